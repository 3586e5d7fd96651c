/*
 * Splits the available width among count items with gaps, never below the minimum: 1000 across 4
 * items with gap 20 gives (1000-60)/4 = 235.
 */
package com.galnelix.marcomovie;

final class TvMineActionMetrics {
  static int width(int available, int minimum, int gap, int count) {
    if (count <= 0) return Math.max(1, minimum);
    int safeMinimum = Math.max(1, minimum);
    return Math.max(safeMinimum, (available - Math.max(0, gap) * (count - 1)) / count);
  }
}
