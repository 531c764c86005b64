/*
 * Binds the bottom_sheet_app_picker layout, whose root is a NestedScrollView, to a LinearLayout
 * container and a text input field. inflate creates the layout and hands its root to bind. bind
 * looks up both children in order, then either builds the binding or throws an exception naming
 * the first id it could not find.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.zendalor.R;

@SuppressWarnings("all")
public final class BottomSheetAppPickerBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout appList;

  @NonNull
  public final TextInputEditText appSearch;

  private BottomSheetAppPickerBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout appList, @NonNull TextInputEditText appSearch) {
    this.rootView = rootView;
    this.appList = appList;
    this.appSearch = appSearch;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetAppPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetAppPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout root itself. When
    // attachToParent is true, parent must be non-null, because the root is added to it explicitly.
    View root = inflater.inflate(R.layout.bottom_sheet_app_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetAppPickerBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the error path can name the one that failed.
    int id;
    missingId: {
      id = R.id.appList;
      LinearLayout appList = ViewBindings.findChildViewById(rootView, id);
      if (appList == null) {
        break missingId;
      }

      id = R.id.appSearch;
      TextInputEditText appSearch = ViewBindings.findChildViewById(rootView, id);
      if (appSearch == null) {
        break missingId;
      }

      // No field refers to the root's own id here. The cast throws ClassCastException if the
      // layout's root is not a NestedScrollView.
      return new BottomSheetAppPickerBinding((NestedScrollView) rootView, appList, appSearch);
    }
    // If appList exists but appSearch is absent, id is R.id.appSearch at this point and the
    // message carries that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
