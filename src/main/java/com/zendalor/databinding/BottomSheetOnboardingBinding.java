/*
 * Wraps the bottom_sheet_onboarding layout, a LinearLayout root whose seven required children are
 * three step blocks, a battery block with a skip button, a dots TextView and a next button. Both
 * inflate overloads build the tree and hand its root to bind. bind finds every child by id and
 * either returns a binding with all fields set or throws, naming the first id it could not find.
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

public final class BottomSheetOnboardingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout batteryBlock;

  @NonNull
  public final MaterialButton batterySkip;

  @NonNull
  public final TextView onboardingDots;

  @NonNull
  public final MaterialButton onboardingNext;

  @NonNull
  public final LinearLayout step1;

  @NonNull
  public final LinearLayout step2;

  @NonNull
  public final LinearLayout step3;

  /**
   * Only bind calls this, and only after each lookup has returned a view, so no field is ever
   * null.
   */
  private BottomSheetOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout batteryBlock, @NonNull MaterialButton batterySkip,
      @NonNull TextView onboardingDots, @NonNull MaterialButton onboardingNext,
      @NonNull LinearLayout step1, @NonNull LinearLayout step2, @NonNull LinearLayout step3) {
    this.rootView = rootView;
    this.batteryBlock = batteryBlock;
    this.batterySkip = batterySkip;
    this.onboardingDots = onboardingDots;
    this.onboardingNext = onboardingNext;
    this.step1 = step1;
    this.step2 = step2;
    this.step3 = step3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from parent yet return the
    // inflated root itself rather than parent. The addView below does the attaching and needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetOnboardingBinding bind(@NonNull View rootView) {
    int id;
    // Each break jumps past the return to the throw. Because id is set just before each lookup, it
    // then holds the id that failed, and later ids are never searched.
    missingId: {
      id = R.id.batteryBlock;
      LinearLayout batteryBlock = ViewBindings.findChildViewById(rootView, id);
      if (batteryBlock == null) {
        break missingId;
      }

      id = R.id.batterySkip;
      MaterialButton batterySkip = ViewBindings.findChildViewById(rootView, id);
      if (batterySkip == null) {
        break missingId;
      }

      id = R.id.onboardingDots;
      TextView onboardingDots = ViewBindings.findChildViewById(rootView, id);
      if (onboardingDots == null) {
        break missingId;
      }

      id = R.id.onboardingNext;
      MaterialButton onboardingNext = ViewBindings.findChildViewById(rootView, id);
      if (onboardingNext == null) {
        break missingId;
      }

      id = R.id.step1;
      LinearLayout step1 = ViewBindings.findChildViewById(rootView, id);
      if (step1 == null) {
        break missingId;
      }

      id = R.id.step2;
      LinearLayout step2 = ViewBindings.findChildViewById(rootView, id);
      if (step2 == null) {
        break missingId;
      }

      id = R.id.step3;
      LinearLayout step3 = ViewBindings.findChildViewById(rootView, id);
      if (step3 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout; it runs only after
      // all seven children were found.
      return new BottomSheetOnboardingBinding((LinearLayout) rootView, batteryBlock, batterySkip,
          onboardingDots, onboardingNext, step1, step2, step3);
    }
    // If step2 were the missing view, the message would read "Missing required view with ID: "
    // followed by its full resource name ending in ":id/step2".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
