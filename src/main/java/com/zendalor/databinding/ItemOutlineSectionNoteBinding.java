/*
 * Binds a LinearLayout row that holds two TextViews, a note and its title. Both inflate overloads
 * create the view and delegate to bind. bind looks up each child by ID and builds the binding only
 * when both are found; otherwise it throws a NullPointerException carrying the resource name of
 * the missing view.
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

/**
 * A view binding class for the layout file item_outline_section_note.xml.
 */
public final class ItemOutlineSectionNoteBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView sectionNote;

    @NonNull
    public final TextView sectionNoteTitle;

    private ItemOutlineSectionNoteBinding(@NonNull LinearLayout rootView,
            @NonNull TextView sectionNote, @NonNull TextView sectionNoteTitle) {
        this.rootView = rootView;
        this.sectionNote = sectionNote;
        this.sectionNoteTitle = sectionNoteTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemOutlineSectionNoteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemOutlineSectionNoteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_outline_section_note, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemOutlineSectionNoteBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block is left at the first failed lookup, and id still holds that lookup's
        // ID, so when both views are absent the message names sectionNote, which is checked first.
        missingId: {
            id = R.id.sectionNote;
            TextView sectionNote = ViewBindings.findChildViewById(rootView, id);
            if (sectionNote == null) {
                break missingId;
            }

            id = R.id.sectionNoteTitle;
            TextView sectionNoteTitle = ViewBindings.findChildViewById(rootView, id);
            if (sectionNoteTitle == null) {
                break missingId;
            }

            // The cast assumes the layout's top element is a LinearLayout; any other type throws
            // ClassCastException.
            return new ItemOutlineSectionNoteBinding((LinearLayout) rootView, sectionNote,
                    sectionNoteTitle);
        }
        // getResourceName turns the numeric ID into its full resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
