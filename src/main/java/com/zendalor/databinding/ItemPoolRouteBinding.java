/*
 * Binds a route row made of a LinearLayout root with a dot view, latency and text TextViews, and a
 * selection ImageView. bind resolves the four children by ID in a fixed order and stops at the
 * first absent one, reporting its resource name in a NullPointerException. The root itself is
 * reused as routeRow rather than looked up. The inflate overloads only create the view, add it to
 * the parent when asked, and hand it to bind.
 */
package com.zendalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zendalor.R;

/**
 * A view binding class for the layout file item_pool_route.xml.
 */
public final class ItemPoolRouteBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final View routeDot;

    @NonNull
    public final TextView routeLatency;

    /**
     * Same object as the root returned by getRoot, so changes made through either reference affect
     * one view.
     */
    @NonNull
    public final LinearLayout routeRow;

    @NonNull
    public final ImageView routeSelected;

    @NonNull
    public final TextView routeText;

    private ItemPoolRouteBinding(@NonNull LinearLayout rootView, @NonNull View routeDot,
            @NonNull TextView routeLatency, @NonNull LinearLayout routeRow,
            @NonNull ImageView routeSelected, @NonNull TextView routeText) {
        this.rootView = rootView;
        this.routeDot = routeDot;
        this.routeLatency = routeLatency;
        this.routeRow = routeRow;
        this.routeSelected = routeSelected;
        this.routeText = routeText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPoolRouteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPoolRouteBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent true requires a non-null parent, since addView is called on it directly.
        View root = inflater.inflate(R.layout.item_pool_route, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPoolRouteBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.routeDot;
            View routeDot = ViewBindings.findChildViewById(rootView, id);
            if (routeDot == null) {
                break missingId;
            }

            id = R.id.routeLatency;
            TextView routeLatency = ViewBindings.findChildViewById(rootView, id);
            if (routeLatency == null) {
                break missingId;
            }

            // Taken from the root by cast, so it has no ID check, and a missing-view failure can
            // never name routeRow.
            LinearLayout routeRow = (LinearLayout) rootView;

            id = R.id.routeSelected;
            ImageView routeSelected = ViewBindings.findChildViewById(rootView, id);
            if (routeSelected == null) {
                break missingId;
            }

            id = R.id.routeText;
            TextView routeText = ViewBindings.findChildViewById(rootView, id);
            if (routeText == null) {
                break missingId;
            }

            return new ItemPoolRouteBinding((LinearLayout) rootView, routeDot, routeLatency,
                    routeRow, routeSelected, routeText);
        }
        // id holds whichever lookup failed, so if only routeText is missing, the message carries
        // routeText's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
