/*
 * Gives typed access to the views of the maintenance dialog layout. Either inflate overload builds
 * the tree from R.layout.dialog_maintenance and passes its root to bind. bind finds each required
 * child by id and stores them in final fields, or throws naming the first id it cannot find.
 * maintenanceRoot and getRoot() refer to the same LinearLayout: the root itself, taken by cast
 * rather than by lookup.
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

public final class DialogMaintenanceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView maintenanceBody;

  @NonNull
  public final MaterialButton maintenanceOkBtn;

  @NonNull
  public final LinearLayout maintenanceRoot;

  @NonNull
  public final TextView maintenanceTimer;

  @NonNull
  public final TextView maintenanceTitle;

  private DialogMaintenanceBinding(@NonNull LinearLayout rootView,
      @NonNull TextView maintenanceBody, @NonNull MaterialButton maintenanceOkBtn,
      @NonNull LinearLayout maintenanceRoot, @NonNull TextView maintenanceTimer,
      @NonNull TextView maintenanceTitle) {
    this.rootView = rootView;
    this.maintenanceBody = maintenanceBody;
    this.maintenanceOkBtn = maintenanceOkBtn;
    this.maintenanceRoot = maintenanceRoot;
    this.maintenanceTimer = maintenanceTimer;
    this.maintenanceTitle = maintenanceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMaintenanceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent nothing is attached, so the caller places getRoot() in a dialog or container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMaintenanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below so that inflate returns the layout's own root, which bind needs, rather
    // than the parent.
    View root = inflater.inflate(R.layout.dialog_maintenance, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this line throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMaintenanceBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it is the id of the view that was
    // missing.
    int id;
    // A null lookup breaks out of this labeled block, which skips the constructor and reaches the
    // throw below. Checks run in the order written, so only the first missing view is reported.
    missingId: {
      id = R.id.maintenanceBody;
      TextView maintenanceBody = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceBody == null) {
        break missingId;
      }

      id = R.id.maintenanceOkBtn;
      MaterialButton maintenanceOkBtn = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceOkBtn == null) {
        break missingId;
      }

      // This is not looked up, because the root view itself fills this field. The cast throws
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout maintenanceRoot = (LinearLayout) rootView;

      id = R.id.maintenanceTimer;
      TextView maintenanceTimer = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceTimer == null) {
        break missingId;
      }

      id = R.id.maintenanceTitle;
      TextView maintenanceTitle = ViewBindings.findChildViewById(rootView, id);
      if (maintenanceTitle == null) {
        break missingId;
      }

      return new DialogMaintenanceBinding((LinearLayout) rootView, maintenanceBody,
          maintenanceOkBtn, maintenanceRoot, maintenanceTimer, maintenanceTitle);
    }
    // Resolves the numeric id to its full resource name, so the message names the view rather than
    // an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
