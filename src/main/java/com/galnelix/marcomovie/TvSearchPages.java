/*
 * An immutable set of paged search results across several query variants, with one Cursor per
 * variant. first fetches page 1 for each variant that SearchVariants.run queries and keeps
 * playable videos, deduplicated by id. next fetches one more page, from the first cursor that has
 * more, and returns a new instance; results are capped at MAX_RESULTS.
 */
package com.galnelix.marcomovie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class TvSearchPages {
    static final int MAX_RESULTS = 5000;
    final String query;
    final List<Cms.Video> videos;
    final List<Cursor> cursors;
    final boolean limited;

    private TvSearchPages(String query, List<Cms.Video> videos,
            List<Cursor> cursors, boolean limited) {
        this.query = query;
        this.videos = Collections.unmodifiableList(new ArrayList<>(videos));
        this.cursors = Collections.unmodifiableList(new ArrayList<>(cursors));
        this.limited = limited;
    }

    boolean hasMore() {
        if (limited) return false;
        for (Cursor c : cursors) if (c.more()) return true;
        return false;
    }

    static TvSearchPages first(String query, List<String> origins,
            SearchVariants.Match matcher, Fetch fetch) throws Exception {
        List<Cursor> cursors = new ArrayList<>();
        List<Cms.Video> first = SearchVariants.run(query, origins, matcher,
                variant -> {
            Cms.Listing page = fetch.get(variant, 1);
            requirePage(page, 1);
            Set<String> seen = new HashSet<>();
            // Each variant keeps its own seen ids, so later pages can be checked for anything new.
            for (Cms.Video v : page.videos) if (playable(v)) seen.add(v.id);
            cursors.add(new Cursor(variant, 1,
                    page.videos.isEmpty() ? 1 : page.pageCount, seen));
            return page.videos;
        });
        List<Cms.Video> videos = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Cms.Video v : first) if (playable(v) && ids.add(v.id)) videos.add(v);
        return new TvSearchPages(query, videos, cursors, false);
    }

    TvSearchPages next(SearchVariants.Match matcher, Fetch fetch) throws Exception {
        // Returns this same instance when every cursor is done or the cap was reached.
        if (!hasMore()) return this;
        List<Cursor> cur = new ArrayList<>(cursors);
        List<Cms.Video> next = new ArrayList<>(videos);
        Set<String> ids = new HashSet<>();
        for (Cms.Video v : videos) ids.add(v.id);
        // The return sits inside the loop, so each call fetches exactly one page.
        for (int i = 0; i < cur.size(); i++) {
            Cursor c = cur.get(i);
            if (!c.more()) continue;
            int page = c.page + 1;
            Cms.Listing page_value = fetch.get(c.term, page);
            requirePage(page_value, page);
            Set<String> seen = new HashSet<>(c.seen);
            // Terms that equal the query or one of its sequel variants skip the matcher filter.
            boolean trusted = c.term.equalsIgnoreCase(query)
                    || SearchVariants.sequelVariants(query).contains(c.term);
            boolean fresh = false;
            boolean limit = false;
            for (Cms.Video v : page_value.videos) {
                if (!playable(v)) continue;
                // fresh records ids new to this variant, even ones already shown through another
                // variant.
                if (seen.add(v.id)) fresh = true;
                if (ids.contains(v.id)) continue;
                if (!trusted && !matcher.test(v.title)) continue;
                if (next.size() == MAX_RESULTS) {
                    limit = true;
                    break;
                }
                ids.add(v.id);
                next.add(v);
            }
            // A page with no new ids ends the cursor, so a source that keeps returning the same
            // items stops being paged. Example: page 3 of 10 with only seen ids gives page 3 of 3.
            cur.set(i, new Cursor(c.term, page, fresh
                    ? Math.max(page, page_value.pageCount) : page, seen));
            // Once the cap is reached, limited makes hasMore false from then on.
            return new TvSearchPages(query, next, cur, limit
                    || next.size() >= MAX_RESULTS);
        }
        return this;
    }

    private static void requirePage(Cms.Listing page, int wanted)
            throws IOException {
        // The returned page number must match the request, and pages with more than 500 videos are
        // rejected.
        if (page == null || page.page != wanted) {
            throw new IOException("来源返回的搜索页码与请求不符，请重试或更换来源");
        }
        if (page.videos.size() > 500) throw new IOException("单页超过 500 项限制");
    }

    private static boolean playable(Cms.Video video) {
        // Only non-empty ids that do not start with "msearch:" count as playable.
        return video != null && video.id != null && !video.id.isEmpty()
                && !video.id.startsWith("msearch:");
    }

    interface Fetch { Cms.Listing get(String term, int page) throws Exception; }

    /**
     * The seen set is copied and made unmodifiable, so cursors never share mutable state.
     */
    static final class Cursor {
        final String term; final int page; final int pages; final Set<String> seen;
        Cursor(String term, int page, int pages, Set<String> seen) {
            this.term = term; this.page = page; this.pages = pages;
            this.seen = Collections.unmodifiableSet(new HashSet<>(seen));
        }
        boolean more() { return page < pages && page < Integer.MAX_VALUE; }
    }
}
