/*
 * Binds the two buttons of the banner dialog layout to final fields. inflate creates
 * R.layout.dialog_maxvibe_banner and passes its root to bind. bind requires both buttons to be
 * present and throws NullPointerException naming the first one missing.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;

public final class DialogMaxvibeBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton bannerLaterBtn;

  @NonNull
  public final MaterialButton bannerOpenBtn;

  private DialogMaxvibeBannerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton bannerLaterBtn, @NonNull MaterialButton bannerOpenBtn) {
    this.rootView = rootView;
    this.bannerLaterBtn = bannerLaterBtn;
    this.bannerOpenBtn = bannerOpenBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMaxvibeBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMaxvibeBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not the parent. The parent
    // only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_maxvibe_banner, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMaxvibeBannerBinding bind(@NonNull View rootView) {
    int id;
    // Each null result jumps past the return to the throw; id still holds the id that failed.
    missingId: {
      id = R.id.bannerLaterBtn;
      MaterialButton bannerLaterBtn = ViewBindings.findChildViewById(rootView, id);
      if (bannerLaterBtn == null) {
        break missingId;
      }

      id = R.id.bannerOpenBtn;
      MaterialButton bannerOpenBtn = ViewBindings.findChildViewById(rootView, id);
      if (bannerOpenBtn == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException before any holder
      // is built.
      return new DialogMaxvibeBannerBinding((LinearLayout) rootView, bannerLaterBtn, bannerOpenBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
