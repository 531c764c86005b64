/*
 * Binds the bottom_sheet_outline_keys layout, whose NestedScrollView root must contain five
 * buttons, the outlineKeyList LinearLayout and the outlineSyncInfo TextView. inflate creates the
 * tree and bind resolves each child by id. bind returns a binding only when all seven are present
 * and otherwise throws for the first absent one. Fields are final and set once, so a binding
 * always refers to the tree it was built from.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;

public final class BottomSheetOutlineKeysBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnAutoDetect;

  @NonNull
  public final MaterialButton btnImportClipboard;

  @NonNull
  public final MaterialButton btnOutlineRefresh;

  @NonNull
  public final MaterialButton btnShowSubscription;

  @NonNull
  public final MaterialButton btnSyncKeys;

  /**
   * Only the container is bound; any children placed in it later are not fields here and must be
   * reached through this LinearLayout.
   */
  @NonNull
  public final LinearLayout outlineKeyList;

  @NonNull
  public final TextView outlineSyncInfo;

  /**
   * Private and reached only through bind. Argument order matters because five parameters in a row
   * are MaterialButtons, and a swap among them would still compile but wire the wrong button to a
   * field.
   */
  private BottomSheetOutlineKeysBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnAutoDetect, @NonNull MaterialButton btnImportClipboard,
      @NonNull MaterialButton btnOutlineRefresh, @NonNull MaterialButton btnShowSubscription,
      @NonNull MaterialButton btnSyncKeys, @NonNull LinearLayout outlineKeyList,
      @NonNull TextView outlineSyncInfo) {
    this.rootView = rootView;
    this.btnAutoDetect = btnAutoDetect;
    this.btnImportClipboard = btnImportClipboard;
    this.btnOutlineRefresh = btnOutlineRefresh;
    this.btnShowSubscription = btnShowSubscription;
    this.btnSyncKeys = btnSyncKeys;
    this.outlineKeyList = outlineKeyList;
    this.outlineSyncInfo = outlineSyncInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetOutlineKeysBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout attributes are not applied, so it takes whatever
    // params its eventual container gives it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetOutlineKeysBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent but false lets the inflater derive layout params from parent while returning
    // the inflated root. The manual addView below then requires a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.bottom_sheet_outline_keys, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetOutlineKeysBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in a fixed order and stop at the first null. For example, if btnShowSubscription
    // is absent, the three lookups before it succeed, id is left as R.id.btnShowSubscription, and
    // btnSyncKeys is never searched.
    missingId: {
      id = R.id.btnAutoDetect;
      MaterialButton btnAutoDetect = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoDetect == null) {
        break missingId;
      }

      id = R.id.btnImportClipboard;
      MaterialButton btnImportClipboard = ViewBindings.findChildViewById(rootView, id);
      if (btnImportClipboard == null) {
        break missingId;
      }

      id = R.id.btnOutlineRefresh;
      MaterialButton btnOutlineRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnOutlineRefresh == null) {
        break missingId;
      }

      id = R.id.btnShowSubscription;
      MaterialButton btnShowSubscription = ViewBindings.findChildViewById(rootView, id);
      if (btnShowSubscription == null) {
        break missingId;
      }

      // The settings sheet looks up the same id, but each search is confined to its own root, so
      // the two layouts resolve it separately.
      id = R.id.btnSyncKeys;
      MaterialButton btnSyncKeys = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncKeys == null) {
        break missingId;
      }

      id = R.id.outlineKeyList;
      LinearLayout outlineKeyList = ViewBindings.findChildViewById(rootView, id);
      if (outlineKeyList == null) {
        break missingId;
      }

      id = R.id.outlineSyncInfo;
      TextView outlineSyncInfo = ViewBindings.findChildViewById(rootView, id);
      if (outlineSyncInfo == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the root cast fails with ClassCastException
      // if the layout's top view is not a NestedScrollView.
      return new BottomSheetOutlineKeysBinding((NestedScrollView) rootView, btnAutoDetect,
          btnImportClipboard, btnOutlineRefresh, btnShowSubscription, btnSyncKeys, outlineKeyList,
          outlineSyncInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
