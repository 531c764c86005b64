/*
 * Holds the action button, body text and close button of the promo banner dialog. inflate builds
 * R.layout.dialog_promo_banner and delegates to bind. bind looks up the three children by id and
 * returns a holder only when all are found; otherwise it throws with the resource name of the
 * first absent one.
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

public final class DialogPromoBannerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton promoActionBtn;

  @NonNull
  public final TextView promoBody;

  @NonNull
  public final MaterialButton promoCloseBtn;

  private DialogPromoBannerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton promoActionBtn, @NonNull TextView promoBody,
      @NonNull MaterialButton promoCloseBtn) {
    this.rootView = rootView;
    this.promoActionBtn = promoActionBtn;
    this.promoBody = promoBody;
    this.promoCloseBtn = promoCloseBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPromoBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPromoBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take layout params from the parent
    // while the method still returns the root itself.
    View root = inflater.inflate(R.layout.dialog_promo_banner, parent, false);
    if (attachToParent) {
      // This is only reached when the caller asked to attach; a null parent then throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPromoBannerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run as action button, then body, then close button. The first one that returns null
    // breaks out, so later views are never checked.
    missingId: {
      id = R.id.promoActionBtn;
      MaterialButton promoActionBtn = ViewBindings.findChildViewById(rootView, id);
      if (promoActionBtn == null) {
        break missingId;
      }

      id = R.id.promoBody;
      TextView promoBody = ViewBindings.findChildViewById(rootView, id);
      if (promoBody == null) {
        break missingId;
      }

      id = R.id.promoCloseBtn;
      MaterialButton promoCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (promoCloseBtn == null) {
        break missingId;
      }

      // The root is cast, not looked up; a root of any other type throws ClassCastException here.
      return new DialogPromoBannerBinding((LinearLayout) rootView, promoActionBtn, promoBody,
          promoCloseBtn);
    }
    // id is left at the failed lookup, so this message names that view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
