/*
 * Wraps a layout whose root is a single TextView: inflate creates the view, adds it to a parent
 * only when asked, and passes it to bind, which casts the root, so getRoot and sectionLink return
 * the same TextView.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zendalor.R;

/**
 * A view binding class for the layout file item_outline_section_link.xml.
 */
public final class ItemOutlineSectionLinkBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView sectionLink;

    private ItemOutlineSectionLinkBinding(@NonNull TextView rootView,
            @NonNull TextView sectionLink) {
        this.rootView = rootView;
        this.sectionLink = sectionLink;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemOutlineSectionLinkBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemOutlineSectionLinkBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false lets the inflater take layout parameters from it
        // without adding the view; attachToParent true then requires a non-null parent for
        // addView.
        View root = inflater.inflate(R.layout.item_outline_section_link, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemOutlineSectionLinkBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // There is no lookup by ID, because the root itself is the link; a root that is not a
        // TextView throws ClassCastException here.
        TextView sectionLink = (TextView) rootView;

        return new ItemOutlineSectionLinkBinding((TextView) rootView, sectionLink);
    }
}
