/*
 * Binds the server audit dialog's seven child views to final fields. These are two buttons, four
 * text views and a LinearProgressIndicator. inflate builds R.layout.dialog_server_audit and sends
 * its root to bind. bind resolves every child by id in a fixed order and builds the holder only
 * after all seven are found. The first missing child stops the sequence and is reported by
 * resource name in a NullPointerException.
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
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.zendalor.R;

/**
 * All fields are final and non-null once constructed, so the view references never change after
 * bind returns.
 */
public final class DialogServerAuditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton auditCloseBtn;

  @NonNull
  public final MaterialButton auditConnectBtn;

  @NonNull
  public final TextView auditPercent;

  @NonNull
  public final LinearProgressIndicator auditProgress;

  @NonNull
  public final TextView auditResult;

  @NonNull
  public final TextView auditStatus;

  @NonNull
  public final TextView auditWarning;

  private DialogServerAuditBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton auditCloseBtn, @NonNull MaterialButton auditConnectBtn,
      @NonNull TextView auditPercent, @NonNull LinearProgressIndicator auditProgress,
      @NonNull TextView auditResult, @NonNull TextView auditStatus, @NonNull TextView auditWarning) {
    this.rootView = rootView;
    this.auditCloseBtn = auditCloseBtn;
    this.auditConnectBtn = auditConnectBtn;
    this.auditPercent = auditPercent;
    this.auditProgress = auditProgress;
    this.auditResult = auditResult;
    this.auditStatus = auditStatus;
    this.auditWarning = auditWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogServerAuditBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached here; the caller adds getRoot() where the dialog shows it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogServerAuditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. Attaching is left to the next step, so the value
    // passed to bind is always the layout root.
    View root = inflater.inflate(R.layout.dialog_server_audit, parent, false);
    if (attachToParent) {
      // attachToParent true with parent null fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogServerAuditBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block to the throw below, and id is left at the
    // failed view. For example, if auditProgress is absent, the close button, connect button and
    // percent text are found first, then the break fires, and the exception names auditProgress.
    missingId: {
      id = R.id.auditCloseBtn;
      MaterialButton auditCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (auditCloseBtn == null) {
        break missingId;
      }

      id = R.id.auditConnectBtn;
      MaterialButton auditConnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (auditConnectBtn == null) {
        break missingId;
      }

      id = R.id.auditPercent;
      TextView auditPercent = ViewBindings.findChildViewById(rootView, id);
      if (auditPercent == null) {
        break missingId;
      }

      id = R.id.auditProgress;
      // The found view is assigned to a LinearProgressIndicator variable, so a view of another
      // class under this id throws ClassCastException.
      LinearProgressIndicator auditProgress = ViewBindings.findChildViewById(rootView, id);
      if (auditProgress == null) {
        break missingId;
      }

      id = R.id.auditResult;
      TextView auditResult = ViewBindings.findChildViewById(rootView, id);
      if (auditResult == null) {
        break missingId;
      }

      id = R.id.auditStatus;
      TextView auditStatus = ViewBindings.findChildViewById(rootView, id);
      if (auditStatus == null) {
        break missingId;
      }

      id = R.id.auditWarning;
      TextView auditWarning = ViewBindings.findChildViewById(rootView, id);
      if (auditWarning == null) {
        break missingId;
      }

      // This return is only reached after all seven lookups succeeded. The root must also be a
      // LinearLayout, or the cast fails.
      return new DialogServerAuditBinding((LinearLayout) rootView, auditCloseBtn, auditConnectBtn,
          auditPercent, auditProgress, auditResult, auditStatus, auditWarning);
    }
    // The id is turned into its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
