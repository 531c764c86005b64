// Stand-in for androidx.databinding:viewbinding (not served by the registry here): only what the app calls.
package androidx.viewbinding;

import android.view.View;

/** Stand-in for androidx.databinding:viewbinding, which the registry here does not serve. */
public interface ViewBinding {
    View getRoot();
}
