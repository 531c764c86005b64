/*
 * Binds one key row layout: a connect button, a delete image button, a plain status view, two text
 * views, and the row root. inflate builds R.layout.item_outline_key and passes its root to bind.
 * bind finds each child by id in a fixed order, then builds the holder. keyRow is the root itself
 * rather than a separate child, so keyRow and getRoot() are the same object. Any missing child
 * stops bind with a NullPointerException naming it.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;

public final class ItemOutlineKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnKeyConnect;

  @NonNull
  public final ImageButton btnKeyDelete;

  /**
   * Typed only as View, so any widget under this id is accepted without a cast failure.
   */
  @NonNull
  public final View keyDot;

  @NonNull
  public final TextView keyPing;

  @NonNull
  public final LinearLayout keyRow;

  @NonNull
  public final TextView keyTitle;

  private ItemOutlineKeyBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnKeyConnect, @NonNull ImageButton btnKeyDelete,
      @NonNull View keyDot, @NonNull TextView keyPing, @NonNull LinearLayout keyRow,
      @NonNull TextView keyTitle) {
    this.rootView = rootView;
    this.btnKeyConnect = btnKeyConnect;
    this.btnKeyDelete = btnKeyDelete;
    this.keyDot = keyDot;
    this.keyPing = keyPing;
    this.keyRow = keyRow;
    this.keyTitle = keyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOutlineKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOutlineKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the row root is returned and handed to bind. The parent only gives
    // layout params.
    View root = inflater.inflate(R.layout.item_outline_key, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOutlineKeyBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks to the throw; id keeps the id that failed. For example, with keyPing
    // missing, the connect button, delete button and keyDot are found first, then the break fires.
    missingId: {
      id = R.id.btnKeyConnect;
      MaterialButton btnKeyConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyConnect == null) {
        break missingId;
      }

      id = R.id.btnKeyDelete;
      // Assigned as an ImageButton, so a view of another class under this id throws
      // ClassCastException.
      ImageButton btnKeyDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyDelete == null) {
        break missingId;
      }

      id = R.id.keyDot;
      View keyDot = ViewBindings.findChildViewById(rootView, id);
      if (keyDot == null) {
        break missingId;
      }

      id = R.id.keyPing;
      TextView keyPing = ViewBindings.findChildViewById(rootView, id);
      if (keyPing == null) {
        break missingId;
      }

      // Taken from the root by cast, not by lookup, so it has no null check.
      LinearLayout keyRow = (LinearLayout) rootView;

      id = R.id.keyTitle;
      TextView keyTitle = ViewBindings.findChildViewById(rootView, id);
      if (keyTitle == null) {
        break missingId;
      }

      return new ItemOutlineKeyBinding((LinearLayout) rootView, btnKeyConnect, btnKeyDelete,
          keyDot, keyPing, keyRow, keyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
