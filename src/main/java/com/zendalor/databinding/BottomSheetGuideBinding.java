/*
 * Binds the bottom_sheet_guide layout, rooted in a LinearLayout, to three buttons. inflate creates
 * the view tree and passes its root to bind. bind finds each button by id and builds the binding
 * only when all three exist; otherwise it throws an exception naming the first absent id.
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

@SuppressWarnings("all")
public final class BottomSheetGuideBinding implements ViewBinding {
  /**
   * Private root exposed through getRoot as a LinearLayout. The three buttons below are always
   * descendants of it, never the root itself, because the id search skips the root.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton guideCloseBtn;

  @NonNull
  public final MaterialButton guideCoachBtn;

  @NonNull
  public final MaterialButton guideSettingsCoachBtn;

  private BottomSheetGuideBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton guideCloseBtn, @NonNull MaterialButton guideCoachBtn,
      @NonNull MaterialButton guideSettingsCoachBtn) {
    this.rootView = rootView;
    this.guideCloseBtn = guideCloseBtn;
    this.guideCoachBtn = guideCoachBtn;
    this.guideSettingsCoachBtn = guideSettingsCoachBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root has no layout params from a parent until the caller attaches it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the layout root rather than the parent. If attachToParent is true, parent must be
    // non-null, since it is dereferenced to add the view.
    View root = inflater.inflate(R.layout.bottom_sheet_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetGuideBinding bind(@NonNull View rootView) {
    int id;
    // The three lookups run in field order. A break from any of them skips the constructor and
    // leaves id at the lookup that failed.
    missingId: {
      id = R.id.guideCloseBtn;
      MaterialButton guideCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (guideCloseBtn == null) {
        break missingId;
      }

      id = R.id.guideCoachBtn;
      MaterialButton guideCoachBtn = ViewBindings.findChildViewById(rootView, id);
      if (guideCoachBtn == null) {
        break missingId;
      }

      id = R.id.guideSettingsCoachBtn;
      MaterialButton guideSettingsCoachBtn = ViewBindings.findChildViewById(rootView, id);
      if (guideSettingsCoachBtn == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a LinearLayout, even
      // when all three buttons were found.
      return new BottomSheetGuideBinding((LinearLayout) rootView, guideCloseBtn, guideCoachBtn,
          guideSettingsCoachBtn);
    }
    // Converts the numeric id to its resource name for the message, so a missing guideCoachBtn is
    // reported by name rather than as a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
