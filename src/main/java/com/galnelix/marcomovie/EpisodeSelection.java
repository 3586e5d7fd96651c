/*
 * Holds the chosen episode line and page and maps indexes to 50-episode pages, clamping
 * out-of-range values.
 */
package com.galnelix.marcomovie;

// Remembers an explicitly selected episode line and page; pages hold 50 episodes.
final class EpisodeSelection {

    boolean selected;
    int page;
    String line = "";

    void select(String selectedLine, int selectedPage, int total) {
        line = selectedLine;
        page = boundPage(selectedPage, total);
        selected = true;
    }

    static int boundPage(int requestedPage, int total) {
        // With 120 episodes the last page is (119)/50 = 2, so a request for page 5 becomes 2; a
        // total of 0 gives page 0.
        return Math.max(0, Math.min(requestedPage, Math.max(0, (total - 1) / 50)));
    }

    static int pageFor(int globalIndex, int total, boolean descending) {
        int last = total - 1;
        int index = Math.max(0, Math.min(globalIndex, Math.max(0, last)));
        // Descending order counts from the end: with 120 episodes, index 0 maps to order 119,
        // which is page 2.
        int order = descending ? Math.max(0, last - index) : index;
        return order / 50;
    }
}
