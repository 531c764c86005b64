/*
 * Wraps a layout whose root is a single MaterialButton. bind does no child lookup: both getRoot()
 * and sectionBtn return that same button.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;

public final class ItemOutlineSectionButtonBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  @NonNull
  public final MaterialButton sectionBtn;

  private ItemOutlineSectionButtonBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton sectionBtn) {
    this.rootView = rootView;
    this.sectionBtn = sectionBtn;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOutlineSectionButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOutlineSectionButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the button itself is returned for bind, not the parent.
    View root = inflater.inflate(R.layout.item_outline_section_button, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOutlineSectionButtonBinding bind(@NonNull View rootView) {
    // The only check bind makes, since there are no children to look up. A null root is rejected
    // with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must itself be a MaterialButton, or this cast throws ClassCastException.
    MaterialButton sectionBtn = (MaterialButton) rootView;

    return new ItemOutlineSectionButtonBinding((MaterialButton) rootView, sectionBtn);
  }
}
