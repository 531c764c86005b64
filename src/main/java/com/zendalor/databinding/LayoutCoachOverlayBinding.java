/*
 * Binds a coach overlay whose views are inflated straight into a caller-supplied parent instead of
 * under a root of their own. inflate requires that parent, adds the layout's views to it, and then
 * binds against the parent, so getRoot returns the parent itself. bind looks up seven child views
 * by ID in a fixed order and throws at the first missing one, naming its resource.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.zendalor.R;
import com.zendalor.ui.SpotlightCanvasView;

/**
 * A view binding class for the layout file layout_coach_overlay.xml.
 */
public final class LayoutCoachOverlayBinding implements ViewBinding {
    /**
     * Typed as plain View because it is whatever parent the layout was inflated into, or whatever
     * view was passed to bind.
     */
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView coachBody;

    @NonNull
    public final MaterialButton coachNext;

    @NonNull
    public final LinearLayout coachPanel;

    @NonNull
    public final TextView coachSkip;

    @NonNull
    public final TextView coachStepDots;

    @NonNull
    public final TextView coachTitle;

    @NonNull
    public final SpotlightCanvasView spotlightCanvas;

    private LayoutCoachOverlayBinding(@NonNull View rootView, @NonNull TextView coachBody,
            @NonNull MaterialButton coachNext, @NonNull LinearLayout coachPanel,
            @NonNull TextView coachSkip, @NonNull TextView coachStepDots,
            @NonNull TextView coachTitle, @NonNull SpotlightCanvasView spotlightCanvas) {
        this.rootView = rootView;
        this.coachBody = coachBody;
        this.coachNext = coachNext;
        this.coachPanel = coachPanel;
        this.coachSkip = coachSkip;
        this.coachStepDots = coachStepDots;
        this.coachTitle = coachTitle;
        this.spotlightCanvas = spotlightCanvas;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * A parent is mandatory because the layout's views are added to it, and a null parent is
     * rejected explicitly despite the annotation.
     */
    @NonNull
    public static LayoutCoachOverlayBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // With a non-null root and no attach flag, LayoutInflater attaches the inflated content to
        // parent, so the overlay's views become its children.
        inflater.inflate(R.layout.layout_coach_overlay, parent);
        // Binding the parent rather than the inflated view works because the lookups search the
        // parent's descendants, which now include the overlay's views.
        return bind(parent);
    }

    @NonNull
    public static LayoutCoachOverlayBinding bind(@NonNull View rootView) {
        // No cast is applied to the root, so any view containing these IDs can be bound. The
        // labelled block leaves id at the lookup that failed: if coachBody and coachNext are found
        // but coachPanel is not, the message names coachPanel.
        int id;
        missingId: {
            id = R.id.coachBody;
            TextView coachBody = ViewBindings.findChildViewById(rootView, id);
            if (coachBody == null) {
                break missingId;
            }

            id = R.id.coachNext;
            MaterialButton coachNext = ViewBindings.findChildViewById(rootView, id);
            if (coachNext == null) {
                break missingId;
            }

            id = R.id.coachPanel;
            LinearLayout coachPanel = ViewBindings.findChildViewById(rootView, id);
            if (coachPanel == null) {
                break missingId;
            }

            id = R.id.coachSkip;
            TextView coachSkip = ViewBindings.findChildViewById(rootView, id);
            if (coachSkip == null) {
                break missingId;
            }

            id = R.id.coachStepDots;
            TextView coachStepDots = ViewBindings.findChildViewById(rootView, id);
            if (coachStepDots == null) {
                break missingId;
            }

            id = R.id.coachTitle;
            TextView coachTitle = ViewBindings.findChildViewById(rootView, id);
            if (coachTitle == null) {
                break missingId;
            }

            id = R.id.spotlightCanvas;
            SpotlightCanvasView spotlightCanvas = ViewBindings.findChildViewById(rootView, id);
            if (spotlightCanvas == null) {
                break missingId;
            }

            return new LayoutCoachOverlayBinding(rootView, coachBody, coachNext, coachPanel,
                    coachSkip, coachStepDots, coachTitle, spotlightCanvas);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
