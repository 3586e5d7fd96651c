/*
 * Counts a click as a double click when a positive earlier timestamp came at most 500 ms before
 * it. For example, 1,000 then 1,400 counts, while 1,000 then 1,600 does not.
 */
package com.galnelix.marcomovie;

/** v17 搜索输入的双击判定。 */
final class TvSearchInput {
    static final long DOUBLE_CLICK_MS = 500L;

    private TvSearchInput() {}

    static boolean isDoubleClick(long previous, long current) {
        return previous > 0 && current >= previous && current - previous <= DOUBLE_CLICK_MS;
    }
}
