/*
 * Pure functions that turn device traits and available width in dp into a form factor, column
 * counts for the search, home, catalog and episode grids, and a density dpi. Every result is
 * clamped to a fixed range, so extreme widths still give a usable layout.
 */
package com.galnelix.marcomovie;

final class TvLayoutPolicy {
    static final int FORM_TV = 0;
    static final int FORM_TABLET = 1;
    static final int FORM_PHONE = 2;

    /**
     * Only a touchscreen device without leanback is a phone or tablet, with a smallest width of
     * 600dp or more meaning tablet; leanback devices count as TV even when they have touch.
     */
    static int formFactor(boolean leanback, boolean hasTouchscreen,
                          int smallestWidthDp) {
        if (!leanback && hasTouchscreen) {
            return smallestWidthDp >= 600 ? FORM_TABLET : FORM_PHONE;
        }
        return FORM_TV;
    }

    /**
     * Only 110 and 120 pass through; any other scale, including 0 or 150, falls back to 100.
     */
    static int percent(int uiScalePercent) {
        return uiScalePercent == 110 || uiScalePercent == 120
                ? uiScalePercent : 100;
    }

    /**
     * A square or unknown (0) size is never portrait; the largest side must be strictly greater.
     */
    static boolean isPortrait(int touchSmallestDp, int touchLargestDp) {
        return touchSmallestDp > 0 && touchLargestDp > touchSmallestDp;
    }

    static boolean useBottomDock(int touchSmallestDp, int touchLargestDp,
                                 int globalFormFactor) {
        return globalFormFactor != FORM_TV
                && isPortrait(touchSmallestDp, touchLargestDp);
    }

    /** 搜索页至少保留两列结果。 */
    static int searchColumns(float availableDp) {
        // One column per 132dp, kept between 2 and 4: 400dp gives 3, and 200dp gives 1, which is
        // raised to 2.
        return Math.max(2, Math.min(4, (int) (availableDp / 132f)));
    }

    /**
     * 频道页按可用宽度派生列数。
     */
    static int homeColumns(float availableDp, int configuredColumns) {
        // With 1000dp available, (1000-120)/140 = 6, so a configured 8 yields 6; a configured 3 is
        // first raised to 5.
        int configured = Math.max(5, Math.min(8, configuredColumns));
        int maxByWidth = Math.max(3, (int) ((availableDp - 120f) / 140f));
        return Math.max(3, Math.min(configured, maxByWidth));
    }

    /**
     * 非 TV 形态按可用宽度和竖屏容器确定频道页列数。
     */
    static int responsiveHomeColumns(float availableDp, int configuredColumns,
                                     int globalFormFactor,
                                     boolean portraitPhoneContainer) {
        if (globalFormFactor == FORM_TV) {
            return homeColumns(availableDp, configuredColumns);
        }
        if (portraitPhoneContainer || availableDp < 480f) {
            // Narrow containers use 112dp cells after 24dp padding: 360dp gives 3, and 250dp gives
            // 2.
            return Math.max(2, Math.min(3, (int) ((availableDp - 24f) / 112f)));
        }
        if (availableDp < 720f) {
            // Medium widths: 600dp gives (600-72)/136 = 3.88, truncated to 3.
            return Math.max(3, Math.min(4, (int) ((availableDp - 72f) / 136f)));
        }
        return homeColumns(availableDp, configuredColumns);
    }

    static int catalogColumns(float availableDp, int globalFormFactor,
                              boolean portraitPhoneContainer) {
        if (globalFormFactor == FORM_TV) return 4;
        if (portraitPhoneContainer || availableDp < 480f) {
            return Math.max(2, Math.min(3, (int) ((availableDp - 24f) / 116f)));
        }
        if (availableDp < 700f) return 3;
        return 4;
    }

    static int episodeColumns(float availableDp, int globalFormFactor,
                              boolean portraitPhoneContainer) {
        if (globalFormFactor == FORM_TV) return 3;
        if (portraitPhoneContainer && availableDp < 420f) return 3;
        return availableDp >= 720f ? 4 : 3;
    }

    static int densityDpi(int displayWidth, int displayHeight,
                          int uiScalePercent) {
        if (displayWidth <= 0 || displayHeight <= 0) return 160;
        int shortSide = Math.min(displayWidth, displayHeight);
        int longSide = Math.max(displayWidth, displayHeight);
        // Scales against a 960x540 reference on the limiting side: 1920x1080 at 100% gives factor
        // 2, so 320 dpi, clamped to 80..1920.
        float factor = Math.min(longSide / 960f, shortSide / 540f)
                * percent(uiScalePercent) / 100f;
        return Math.max(80, Math.min(1920, Math.round(factor * 160f)));
    }

    /**
     * 手机/平板按照实际短边换算 DPI；TV 沿用 densityDpi。
     */
    static int deviceDensityDpi(int displayWidth, int displayHeight,
                                int uiScalePercent, int formFactor) {
        if (displayWidth <= 0 || displayHeight <= 0) return 160;
        if (formFactor == FORM_TV) {
            return densityDpi(displayWidth, displayHeight, uiScalePercent);
        }
        int shortSide = Math.min(displayWidth, displayHeight);
        // Phones and tablets scale by short side against 390dp or 640dp: a 1080px phone gives
        // 1080/390 × 160 ≈ 443 dpi, with a floor of 120.
        float referenceDp = formFactor == FORM_TABLET ? 640f : 390f;
        float factor = shortSide / referenceDp * percent(uiScalePercent) / 100f;
        return Math.max(120, Math.min(1920, Math.round(factor * 160f)));
    }
}
