/*
 * Scroll step is one screen of rows less two, times columns, at least visibleRows, capped at rows:
 * rows 30, columns 3 and visibleRows 10 give 24.
 */
package com.galnelix.marcomovie;

final class TvReadingScrollPolicy {
  static int step(int rows, int columns, int visibleRows) {
    if (rows <= 0) return 0;
    int safeColumns = Math.max(1, columns);
    int oneScreen = Math.max(1, rows / safeColumns - 2);
    return Math.min(rows, Math.max(Math.min(visibleRows, rows), oneScreen * safeColumns));
  }
}
