/*
 * Binds the title and subtitle texts of a section header layout. inflate builds
 * R.layout.item_outline_section and passes the root to bind. bind requires both text views and
 * throws NullPointerException naming the first missing one.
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

import com.zendalor.R;

public final class ItemOutlineSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionSubtitle;

  @NonNull
  public final TextView sectionTitle;

  private ItemOutlineSectionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView sectionSubtitle, @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionSubtitle = sectionSubtitle;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOutlineSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the header is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOutlineSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only layout params come from the parent here. Attaching waits for the check below, so the
    // returned view is the header root.
    View root = inflater.inflate(R.layout.item_outline_section, parent, false);
    if (attachToParent) {
      // If parent is null while attachToParent is true, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOutlineSectionBinding bind(@NonNull View rootView) {
    int id;
    // The subtitle is checked first, then the title. Either null result breaks out, leaving id at
    // that view's id.
    missingId: {
      id = R.id.sectionSubtitle;
      TextView sectionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionSubtitle == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // Both texts were found. The root is cast to LinearLayout and throws ClassCastException if
      // it is another type.
      return new ItemOutlineSectionBinding((LinearLayout) rootView, sectionSubtitle, sectionTitle);
    }
    // The failed id becomes a resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
