/*
 * Remembers the string tag of a view and later finds that view again under a given root. If the
 * view is gone or unusable, it falls back to another view, or to null.
 */
package com.galnelix.marcomovie;

import android.view.View;

/** v17 焦点恢复：记住视图标签，之后按标签找回仍可用的视图。 */
final class TvNavigation {
    private String returnTag;

    void remember(View view) {
        // A view without a String tag leaves the previous tag in place.
        if (view != null && view.getTag() instanceof String tag) returnTag = tag;
    }

    View restore(View current, View fallback) {
        View preferred = returnTag == null ? null : current.findViewWithTag(returnTag);
        if (usable(preferred)) return preferred;
        return usable(fallback) ? fallback : null;
    }

    private boolean usable(View view) {
        return view != null && view.isAttachedToWindow()
                && view.isShown() && view.isFocusable() && view.isEnabled();
    }
}
