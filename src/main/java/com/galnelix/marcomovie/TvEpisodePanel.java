/*
 * Wraps a given table view in a padded FrameLayout with a rounded, bordered background that does
 * not clip its children, so it reads as a framed panel.
 */
package com.galnelix.marcomovie;

import android.view.View;
import android.widget.FrameLayout;

final class TvEpisodePanel {
    private TvEpisodePanel() {}

    static FrameLayout wrap(MainActivity activity, View table) {
        FrameLayout panel = new FrameLayout(activity);
        panel.setTag("tv-v17-episode-panel");
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        panel.setPadding(activity.dp(18), activity.dp(14), activity.dp(18), activity.dp(14));
        panel.setBackground(TvSurface.rounded(0xe61b2528, activity.dp(18), 0x2affffff, activity.dp(1)));
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the table fills the panel's
        // width and keeps its own height.
        panel.addView(table, new FrameLayout.LayoutParams(-1, -2));
        return panel;
    }
}
