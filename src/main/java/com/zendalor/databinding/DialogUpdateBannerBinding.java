/*
 * Gives typed access to the update banner dialog: title, body and brand texts, a button, and the
 * root LinearLayout. inflate builds R.layout.dialog_update_banner and passes the root to bind.
 * bind looks up each child by id and throws naming the first one missing. updateBannerRoot and
 * getRoot() return the same object, because bind takes that field from the root by cast.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;

public final class DialogUpdateBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView updateBannerBody;

  @NonNull
  public final TextView updateBannerBrand;

  @NonNull
  public final LinearLayout updateBannerRoot;

  @NonNull
  public final MaterialButton updateBannerTelegramBtn;

  @NonNull
  public final TextView updateBannerTitle;

  private DialogUpdateBannerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView updateBannerBody, @NonNull TextView updateBannerBrand,
      @NonNull LinearLayout updateBannerRoot, @NonNull MaterialButton updateBannerTelegramBtn,
      @NonNull TextView updateBannerTitle) {
    this.rootView = rootView;
    this.updateBannerBody = updateBannerBody;
    this.updateBannerBrand = updateBannerBrand;
    this.updateBannerRoot = updateBannerRoot;
    this.updateBannerTelegramBtn = updateBannerTelegramBtn;
    this.updateBannerTitle = updateBannerTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateBannerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view is not attached; the caller places getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root, which bind expects. The
    // parent, when given, only supplies layout params.
    View root = inflater.inflate(R.layout.dialog_update_banner, parent, false);
    if (attachToParent) {
      // A null parent here, with attachToParent true, throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateBannerBinding bind(@NonNull View rootView) {
    // Records the id being searched, so that after a break it names the missing view.
    int id;
    // Lookups go body, brand, button, then title. A null result breaks out at once, so at most one
    // missing view is reported.
    missingId: {
      id = R.id.updateBannerBody;
      TextView updateBannerBody = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerBody == null) {
        break missingId;
      }

      id = R.id.updateBannerBrand;
      TextView updateBannerBrand = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerBrand == null) {
        break missingId;
      }

      // This field is the root itself rather than a found child, so it has no null check. The cast
      // throws ClassCastException if the root is another type.
      LinearLayout updateBannerRoot = (LinearLayout) rootView;

      id = R.id.updateBannerTelegramBtn;
      MaterialButton updateBannerTelegramBtn = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerTelegramBtn == null) {
        break missingId;
      }

      id = R.id.updateBannerTitle;
      TextView updateBannerTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateBannerTitle == null) {
        break missingId;
      }

      return new DialogUpdateBannerBinding((LinearLayout) rootView, updateBannerBody,
          updateBannerBrand, updateBannerRoot, updateBannerTelegramBtn, updateBannerTitle);
    }
    // Converts the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
