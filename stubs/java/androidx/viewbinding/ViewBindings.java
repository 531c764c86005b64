// Stand-in for androidx.databinding:viewbinding (not served by the registry here): only what the app calls.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Stand-in for androidx.databinding:viewbinding, which the registry here does not serve. */
public final class ViewBindings {
    private ViewBindings() {}

    /** Like View.findViewById, but searches only the children of {@code rootView}. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            T view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
