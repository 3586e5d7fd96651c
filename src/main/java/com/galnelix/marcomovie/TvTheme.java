/*
 * Holds the app's fixed ARGB palette and per-instance display preferences, and clamps the scale
 * values at construction so dp() stays within a bounded range.
 */
package com.galnelix.marcomovie;

import android.content.Context;

final class TvTheme {
  static final int BACKGROUND = 0xff101318;
  static final int SURFACE = 0xe6222a34;
  static final int OPAQUE_SURFACE = 0xff222a34;
  static final int FOCUS = 0xfff4f7fa;
  static final int TEXT = 0xfff2f4f5;
  static final int MUTED = 0xffa9b2be;
  final float densityScale;
  final float ambientStrength;
  final boolean reducedMotion;
  final boolean reducedTransparency;

  TvTheme(
      float densityScale,
      float ambientStrength,
      boolean reducedMotion,
      boolean reducedTransparency) {
    // Clamped to 0.75–1.4, so a requested 2.0 becomes 1.4 and 0.5 becomes 0.75.
    this.densityScale = Math.max(0.75f, Math.min(1.4f, densityScale));
    this.ambientStrength = Math.max(0f, Math.min(1f, ambientStrength));
    this.reducedMotion = reducedMotion;
    this.reducedTransparency = reducedTransparency;
  }

  int dp(Context context, float dp) {
    // Example: 16 dp at scale 1.25 on a density-2.0 screen gives round(40.0) = 40 px.
    return Math.round(dp * densityScale * context.getResources().getDisplayMetrics().density);
  }
}
