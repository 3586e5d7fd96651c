/*
 * height() scales each base size by outer, rounds, then scales by inner and rounds again. fit()
 * keeps outer when it already fits, otherwise bisects 24 times and returns the largest tested
 * scale that fits, which can be 0.
 */
package com.galnelix.marcomovie;

final class TvRailMetrics {
  private TvRailMetrics() {}

  static int height(float outer, float inner, int slots) {
    int pad = Math.round(Math.round(outer * 8f) * inner) * 2;
    int title = Math.round(Math.round(outer * 44f) * inner);
    int gap = Math.round(Math.round(outer * 8f) * inner);
    int item = Math.round(Math.round(outer * 42f) * inner) + Math.round(Math.max(3, Math.round(outer * 4f)) * inner) * 2;
    return pad + title + gap + slots * item;
  }

  static float fit(float outer, int available, float inner, int slots) {
    if (height(outer, inner, slots) <= available) return outer;
    float low = 0f, high = outer;
    for (int i = 0; i < 24; i++) {
      float middle = (low + high) / 2f;
      if (height(middle, inner, slots) <= available) low = middle;
      else high = middle;
    }
    return low;
  }
}
