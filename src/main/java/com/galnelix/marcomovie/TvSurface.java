/*
 * Creates the GradientDrawable backgrounds shared by the TV pages: a rounded fill with an optional
 * stroke, a panel background, and left-to-right darkening edges. panel and navigationEdge switch
 * to opaque colors when the theme asks for reduced transparency.
 */
package com.galnelix.marcomovie;

import android.graphics.drawable.GradientDrawable;

/** v17 跨页面复用的圆角表面工厂。 */
final class TvSurface {

    static GradientDrawable rounded(int color, float radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(radius);
        // A stroke is added only for a positive width, so callers passing 0 get a plain fill.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }

    /** 半透明面板背景；减少透明度时改用不透明底色。 */
    static GradientDrawable panel(TvTheme theme, float radius) {
        int color = theme.reducedTransparency ? 0xFF222A34 : 0xE6222A34;
        return rounded(color, radius, 0x2AFFFFFF, 1);
    }

    /** 导航边缘从左到右渐隐的暗化背景。 */
    static GradientDrawable navigationEdge(TvTheme theme) {
        return navigationEdge(theme, false);
    }

    /** {@code emphasized} 时使用更深的渐变。 */
    static GradientDrawable navigationEdge(TvTheme theme, boolean emphasized) {
        // With reduced transparency, emphasized is ignored. Every stop but the last is opaque, and
        // only the last stop fades out.
        if (theme.reducedTransparency) {
            return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { 0xFF1B222B, 0xFF1B222B, 0xFF1B222B, 0x001B222B });
        }
        // The emphasized gradient has four stops and the default has three; both end fully
        // transparent.
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                emphasized ? new int[] { 0xFA141B24, 0xF51B242F, 0xE019222E, 0x0019222E }
                : new int[] { 0xEE10151D, 0xA6121720, 0x00121720 });
    }
}
