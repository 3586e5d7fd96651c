/*
 * Static helpers for poster cards: one prepares the artwork image, and one changes the card's look
 * and title color as focus moves.
 */
package com.galnelix.marcomovie;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/** 电影海报跟随焦点的静态表现。 */
final class TvPosterCard {

    static void artwork(MainActivity activity, ImageView image) {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(TvSurface.rounded(0xFF252C35, activity.dp(10), 0, 0));
        // Clipping to the outline makes the image follow the rounded corners of its background.
        image.setClipToOutline(true);
    }

    /** 获焦样式交给 FocusMotion，同时切换标题颜色。 */
    static void focus(MainActivity activity, View card, TextView title, boolean focused) {
        FocusMotion.style(activity, card, focused, 0, 0, 12, 0xFFF4F7FA, 0xFFF4F7FA, true, 1.035f);
        title.setTextColor(focused ? 0xFFF2F4F5 : 0xFFA9B2BE);
    }
}
