package com.galnelix.marcomovie;
import android.content.Context;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galnelix.catpaw.CatPawHost;

final class MobileShell {
    /**
     * These are static, so the search session outlives each rebuild of the tab, and can then be
     * restored with its filter and scroll offsets.
     */
    static String pendingSearchKeyword = "";
    static String cachedSearchKeyword = "";
    static String cachedSearchStatus = "";
    static String cachedSearchSiteFilter = "";
    static final java.util.List<CachedSearchHit> cachedSearchHits = new java.util.ArrayList<>();
    static int cachedSearchScrollY = 0;
    static int cachedSiteFilterScrollX = 0;
    static boolean cachedSearchPrivate = false;
    static SearchCoordinator activeSearchCoordinator;
    private final MainActivity a;
    private FrameLayout contentContainer;
    private Cms.Site currentSite;

    /**
     * One search result tied to the site it came from. Either field may be null, and the code
     * handles that case when filtering and building keys.
     */
    static final class CachedSearchHit {
        final Cms.Site site;
        final Cms.Video video;
        CachedSearchHit(Cms.Site site, Cms.Video video) {
            this.site = site;
            this.video = video;
        }
    }

    /**
     * Rebuilds the search tab inside contentContainer. It restores a cached session or runs a
     * pending keyword, and wires throttled incremental rendering of concurrent site results.
     */
    private void renderSearchTab() {
        // Hits gathered in one privacy mode are never shown in the other: switching mode since the
        // last render wipes the cached session before anything is restored.
        if (cachedSearchPrivate != a.privateMode) clearSearchSession();
        cachedSearchPrivate = a.privateMode;

        LinearLayout page = a.vertical();
        page.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), 0);
        contentContainer.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout searchBar = a.row();
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView run = a.text("‹", 22, 0xFFFFFFFF);
        run.setGravity(Gravity.CENTER);
        run.setBackground(glassBg(0xB034343A, 0xC01E1E22, a.dp(999), a.dp(0.8f), 0x38FFFFFF));
        MobileDetailScreen.bindTouchFeedback(run);
        run.setOnClickListener(v -> switchTab(0));
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(a.dp(38), a.dp(38));
        backParams.rightMargin = a.dp(10);
        searchBar.addView(run, backParams);

        LinearLayout searchBox = a.row();
        searchBox.setGravity(Gravity.CENTER_VERTICAL);
        searchBox.setPadding(a.dp(14), a.dp(3), a.dp(5), a.dp(3));
        searchBox.setBackground(glassBg(0xD4222A27, 0xC4181E1C, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
        EditText input = new EditText(a);
        input.setHint("搜索片名、演员或拼音首字母…");
        input.setHintTextColor(0xFF7C858E);
        input.setTextColor(0xFFF5F5F7);
        input.setTextSize(14);
        input.setSingleLine(true);
        input.setBackgroundColor(0x00000000);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setPadding(a.dp(2), a.dp(7), a.dp(8), a.dp(7));
        // The pending keyword fills the box here for the first layout. It is consumed further
        // down, after the listeners are wired.
        if (!pendingSearchKeyword.isEmpty()) {
            input.setText(pendingSearchKeyword);
            input.setSelection(pendingSearchKeyword.length());
        }
        searchBox.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        TextView clear = a.text("✕", 13, 0xFFA1A1AA);
        clear.setGravity(Gravity.CENTER);
        clear.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6));
        MobileDetailScreen.bindTouchFeedback(clear);
        searchBox.addView(clear);
        TextView run2 = a.text("搜索", 13, 0xFFFFFFFF);
        run2.setTypeface(null, Typeface.BOLD);
        run2.setGravity(Gravity.CENTER);
        run2.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
        run2.setBackground(a.bg(0xFF0A84FF, 999));
        MobileDetailScreen.bindTouchFeedback(run2);
        searchBox.addView(run2);
        searchBar.addView(searchBox, new LinearLayout.LayoutParams(0, -2, 1));
        page.addView(searchBar, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout historyContainer = a.vertical();
        page.addView(historyContainer, new LinearLayout.LayoutParams(-1, -2));

        TextView status = a.text("输入关键词搜索全部已启用的片源", 12, 0xFFA1A1AA);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(a.dp(4), a.dp(10), a.dp(4), a.dp(6));
        page.addView(status);

        HorizontalScrollView siteFilterScroll = new HorizontalScrollView(a);
        siteFilterScroll.setHorizontalScrollBarEnabled(false);
        siteFilterScroll.setPadding(0, a.dp(2), 0, a.dp(8));
        siteFilterScroll.setVisibility(View.GONE);
        siteFilterScroll.getViewTreeObserver().addOnScrollChangedListener(() -> cachedSiteFilterScrollX = siteFilterScroll.getScrollX());
        LinearLayout siteFilterRow = a.row();
        siteFilterRow.setGravity(Gravity.CENTER_VERTICAL);
        siteFilterScroll.addView(siteFilterRow);
        page.addView(siteFilterScroll, new LinearLayout.LayoutParams(-1, -2));

        ScrollView resultsScroll = new ScrollView(a);
        resultsScroll.setFillViewport(true);
        resultsScroll.setVerticalScrollBarEnabled(false);
        resultsScroll.setClipToPadding(false);
        resultsScroll.getViewTreeObserver().addOnScrollChangedListener(() -> cachedSearchScrollY = resultsScroll.getScrollY());
        // These one-element arrays hold mutable state shared by the lambdas below, which can only
        // capture effectively final locals.
        final boolean[] userTouching = {false};
        final boolean[] pendingUpdate = {false};
        final Runnable[] flushPendingRender = new Runnable[1];
        // Returns false so the ScrollView still handles the gesture. On lift, a deferred render is
        // replayed 48 ms later rather than inside the touch dispatch.
        resultsScroll.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) userTouching[0] = true;
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                userTouching[0] = false;
                if (pendingUpdate[0] && flushPendingRender[0] != null) {
                    pendingUpdate[0] = false;
                    a.ui.postDelayed(flushPendingRender[0], 48);
                }
            }
            return false;
        });
        page.addView(resultsScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout results = a.vertical();
        results.setPadding(0, 0, 0, a.dp(106));
        resultsScroll.addView(results, new FrameLayout.LayoutParams(-1, -2));
        // Each search and each clear bumps this counter. Coordinator callbacks and the delayed
        // status reset compare it with their captured token, so results from an earlier search are
        // dropped.
        final int[] version = {0};
        // Built result rows, keyed by site key and video id, reused across re-renders.
        final java.util.Map<String, View> searchRowPool = new java.util.HashMap<>();
        final boolean[] applyScheduled = {false};
        final long[] lastApplyTime = {0};

        final Runnable updateStatus = () -> {
            int nl = cachedSearchStatus.indexOf('\n');
            String base = nl < 0 ? cachedSearchStatus : cachedSearchStatus.substring(0, nl);
            if (!cachedSearchSiteFilter.isEmpty() && !cachedSearchHits.isEmpty()) {
                int n = 0;
                String siteName = cachedSearchSiteFilter;
                for (CachedSearchHit hit : cachedSearchHits) {
                    if (hit.site != null && cachedSearchSiteFilter.equals(hit.site.key)) {
                        n++;
                        siteName = hit.site.name;
                    }
                }
                base = "已筛选「" + siteName + "」：" + n + " 条（共 " + cachedSearchHits.size() + " 条）";
            }
            status.setText(base);
        };

        final Runnable[] applySearchResults = new Runnable[1];
        final Runnable[] renderSiteFilters = new Runnable[1];
        final String activeSiteKey = currentSite != null ? currentSite.key : a.prefs.getString("selected_site", "");
        applySearchResults[0] = () -> {
            java.util.List<CachedSearchHit> visible = new java.util.ArrayList<>();
            for (CachedSearchHit hit : cachedSearchHits) {
                // While a site filter is set, hits with no site are hidden.
                if (!cachedSearchSiteFilter.isEmpty() && (hit.site == null || !cachedSearchSiteFilter.equals(hit.site.key))) continue;
                visible.add(hit);
            }
            String query = cachedSearchKeyword;
            // Scores are recomputed on every comparison and sorted highest first. Collections.sort
            // is stable, so equal scores keep arrival order.
            java.util.Collections.sort(visible, (left, right) -> {
                boolean leftCurrent = left.site != null && activeSiteKey != null && activeSiteKey.equals(left.site.key);
                boolean rightCurrent = right.site != null && activeSiteKey != null && activeSiteKey.equals(right.site.key);
                int leftScore = SearchVariants.scoreVideo(query, left.video, left.site == null ? "" : left.site.name, leftCurrent);
                int rightScore = SearchVariants.scoreVideo(query, right.video, right.site == null ? "" : right.site.name, rightCurrent);
                return Integer.compare(rightScore, leftScore);
            });
            // At most 180 rows are shown. cachedSearchHits itself is not capped, and the counts in
            // the status and chips use the full list.
            int limit = Math.min(visible.size(), 180);
            java.util.List<View> targetRows = new java.util.ArrayList<>(limit);
            for (int i = 0; i < limit; i++) {
                CachedSearchHit hit = visible.get(i);
                // The NUL separator keeps the pair unambiguous: site "a" with id "bc" and site
                // "ab" with id "c" get different keys. A missing site or video contributes an
                // empty part.
                String rowKey = (hit.site == null ? "" : hit.site.key) + "\0" + (hit.video == null ? "" : hit.video.id);
                View row = searchRowPool.get(rowKey);
                if (row == null) {
                    row = buildSearchResultRow(hit.site, hit.video);
                    searchRowPool.put(rowKey, row);
                }
                targetRows.add(row);
            }
            // When the same rows are already shown in the same order, the container is left
            // untouched. This avoids relayout and keeps the scroll position.
            boolean unchanged = results.getChildCount() == targetRows.size();
            if (unchanged) {
                for (int i = 0; i < targetRows.size(); i++) {
                    if (results.getChildAt(i) != targetRows.get(i)) { unchanged = false; break; }
                }
            }
            if (!unchanged) {
                results.removeAllViews();
                for (int i = 0; i < targetRows.size(); i++) {
                    View row = targetRows.get(i);
                    // A pooled row can still be attached to a parent. addView throws
                    // IllegalStateException for a child that already has a parent, so it is
                    // detached first.
                    if (row.getParent() instanceof ViewGroup) ((ViewGroup) row.getParent()).removeView(row);
                    results.addView(row);
                }
            }
            lastApplyTime[0] = SystemClock.uptimeMillis();
            updateStatus.run();
            if (renderSiteFilters[0] != null) renderSiteFilters[0].run();
        };
        // Re-renders at most once per 220 ms; while the list is touched only the status is refreshed
        // and the render is replayed once the finger lifts.
        flushPendingRender[0] = () -> {
            if (userTouching[0]) {
                pendingUpdate[0] = true;
                updateStatus.run();
                return;
            }
            long now = SystemClock.uptimeMillis();
            // Throttle arithmetic: last apply at 1000 ms and now at 1100 ms gives wait = 120, so
            // one render is posted 120 ms later. At 1300 ms, wait = -80 and the render runs at
            // once. applyScheduled keeps bursts of callbacks from stacking several posts.
            long wait = 220 - (now - lastApplyTime[0]);
            if (wait <= 0) {
                applyScheduled[0] = false;
                pendingUpdate[0] = false;
                applySearchResults[0].run();
            } else if (!applyScheduled[0]) {
                applyScheduled[0] = true;
                a.ui.postDelayed(() -> {
                    applyScheduled[0] = false;
                    // The finger may have gone down during the delay. In that case the render is
                    // deferred again and replayed from the touch listener on lift.
                    if (userTouching[0]) { pendingUpdate[0] = true; updateStatus.run(); }
                    else { pendingUpdate[0] = false; applySearchResults[0].run(); }
                }, Math.max(32, wait));
            }
        };
        renderSiteFilters[0] = () -> {
            siteFilterRow.removeAllViews();
            if (cachedSearchHits.isEmpty()) { siteFilterScroll.setVisibility(View.GONE); return; }

            java.util.Map<String, Cms.Site> sitesInOrder = new java.util.LinkedHashMap<>();
            java.util.Map<String, Integer> siteCount = new java.util.HashMap<>();

            // The current site is put into the LinkedHashMap first so its chip comes first.
            // Putting the same key again below does not change its position.
            if (activeSiteKey != null && !activeSiteKey.isEmpty()) {
                for (CachedSearchHit h : cachedSearchHits) {
                    if (h.site != null && activeSiteKey.equals(h.site.key)) {
                        sitesInOrder.put(h.site.key, h.site);
                        break;
                    }
                }
            }
            for (CachedSearchHit hit : cachedSearchHits) {
                // Hits whose site or site key is missing are left out of the chips and the
                // per-site counts.
                if (hit.site != null && hit.site.key != null) {
                    sitesInOrder.put(hit.site.key, hit.site);
                    Integer c = siteCount.get(hit.site.key);
                    siteCount.put(hit.site.key, c == null ? 1 : c + 1);
                }
            }

            // A filter that no current hit matches is cleared. This only affects later renders;
            // the list just applied already used the old filter.
            if (!cachedSearchSiteFilter.isEmpty() && !siteCount.containsKey(cachedSearchSiteFilter)) {
                cachedSearchSiteFilter = "";
            }

            siteFilterScroll.setVisibility(View.VISIBLE);

            // The picker entry only appears when there are at least two sites to choose between.
            if (sitesInOrder.size() >= 2) {
                TextView lineFilter = a.text("筛选线路 ▾", 12, 0xFF5AC8FA);
                lineFilter.setTypeface(null, Typeface.BOLD);
                lineFilter.setSingleLine(true);
                lineFilter.setPadding(a.dp(12), a.dp(5), a.dp(12), a.dp(5));
                lineFilter.setBackground(glassBg(0xD81B2A34, 0xC8131F28, a.dp(999), a.dp(0.8f), 0x405AC8FA));
                MobileDetailScreen.bindTouchFeedback(lineFilter);
                lineFilter.setOnClickListener(vv -> {
                    java.util.List<String> keys = new java.util.ArrayList<>();
                    java.util.List<String> labels = new java.util.ArrayList<>();
                    keys.add(""); labels.add("全部线路（" + cachedSearchHits.size() + "）");
                    int initialIndex = 0;
                    for (java.util.Map.Entry<String, Cms.Site> e : sitesInOrder.entrySet()) {
                        String k = e.getKey(); Cms.Site s = e.getValue();
                        int n = siteCount.containsKey(k) ? siteCount.get(k) : 0;
                        // keys.size() before the add is this entry's index in the picker. Index 0
                        // is always "all sites".
                        if (k.equals(cachedSearchSiteFilter)) initialIndex = keys.size();
                        keys.add(k); labels.add(s.name + "（" + n + "）");
                    }
                    showDrawerPicker(a, "筛选搜索线路", "选择仅展示指定片源的搜索结果，或恢复查看全部线路", labels.toArray(new String[0]), initialIndex, which -> {
                        if (which >= 0 && which < keys.size()) {
                            cachedSearchSiteFilter = keys.get(which);
                            cachedSearchScrollY = 0;
                            resultsScroll.scrollTo(0, 0);
                            applySearchResults[0].run();
                        }
                    });
                });
                LinearLayout.LayoutParams lineFilterParams = new LinearLayout.LayoutParams(-2, -2);
                lineFilterParams.rightMargin = a.dp(7);
                siteFilterRow.addView(lineFilter, lineFilterParams);
            }

            boolean allSelected = cachedSearchSiteFilter.isEmpty();
            TextView all = a.text("全部 (" + cachedSearchHits.size() + ")", 12, allSelected ? 0xFF000000 : 0xFFE5E7EB);
            all.setTypeface(null, allSelected ? Typeface.BOLD : Typeface.NORMAL);
            all.setSingleLine(true);
            all.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            all.setBackground(allSelected
                    ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                    : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(all);
            all.setOnClickListener(v -> {
                if (!cachedSearchSiteFilter.isEmpty()) {
                    cachedSearchSiteFilter = "";
                    cachedSearchScrollY = 0;
                    resultsScroll.scrollTo(0, 0);
                    applySearchResults[0].run();
                }
            });
            LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(-2, -2);
            allParams.rightMargin = a.dp(7);
            siteFilterRow.addView(all, allParams);

            for (java.util.Map.Entry<String, Cms.Site> e : sitesInOrder.entrySet()) {
                String k = e.getKey();
                Cms.Site s = e.getValue();
                int n = siteCount.containsKey(k) ? siteCount.get(k) : 0;
                boolean sel = k.equals(cachedSearchSiteFilter);
                TextView chip = a.text(s.name + " (" + n + ")", 12, sel ? 0xFF000000 : 0xFFE5E7EB);
                chip.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
                chip.setSingleLine(true);
                chip.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
                chip.setBackground(sel
                        ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                        : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                MobileDetailScreen.bindTouchFeedback(chip);
                chip.setOnClickListener(v -> {
                    // Tapping the selected chip switches the filter back to all sites.
                    cachedSearchSiteFilter = sel ? "" : k;
                    cachedSearchScrollY = 0;
                    resultsScroll.scrollTo(0, 0);
                    applySearchResults[0].run();
                });
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, -2);
                chipParams.rightMargin = a.dp(7);
                siteFilterRow.addView(chip, chipParams);
            }
        };

        clear.setOnClickListener(v -> {
            // Bumping the version drops callbacks still arriving from the closed search. The 1200
            // ms hint reset only applies if no newer search or clear has happened in between.
            ++version[0];
            final int token = version[0];
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            input.setText("");
            searchRowPool.clear();
            pendingUpdate[0] = false;
            cachedSearchKeyword = "";
            cachedSearchSiteFilter = "";
            cachedSearchStatus = "";
            cachedSearchHits.clear();
            cachedSearchScrollY = 0;
            cachedSiteFilterScrollX = 0;
            siteFilterRow.removeAllViews();
            siteFilterScroll.setVisibility(View.GONE);
            a.cancelPageRequests();
            results.removeAllViews();
            status.setText("已取消搜索");
            a.ui.postDelayed(() -> {
                if (version[0] == token) status.setText("输入关键词搜索全部已启用的片源");
            }, 1200);
        });

        final Runnable[] runSearch = new Runnable[1];
        final Runnable[] loadSearchHistory = new Runnable[1];
        loadSearchHistory[0] = () -> {
            historyContainer.removeAllViews();
            try {
                // History is a JSON array string in prefs. Any parse failure is swallowed and
                // leaves the history area empty.
                org.json.JSONArray hist = new org.json.JSONArray(a.prefs.getString("global_search_history", "[]"));
                if (hist.length() == 0) return;
                LinearLayout hdr = a.row();
                hdr.setPadding(a.dp(2), a.dp(10), a.dp(2), a.dp(4));
                hdr.addView(a.text("历史搜索", 12, 0xFFA1A1AA), new LinearLayout.LayoutParams(0, -2, 1));
                TextView clearHist = a.text("清空", 12, 0xFF0A84FF);
                MobileDetailScreen.bindTouchFeedback(clearHist);
                clearHist.setOnClickListener(cv -> {
                    a.prefs.edit().putString("global_search_history", "[]").apply();
                    historyContainer.removeAllViews();
                });
                hdr.addView(clearHist);
                historyContainer.addView(hdr);
                HorizontalScrollView histScroll = new HorizontalScrollView(a);
                histScroll.setHorizontalScrollBarEnabled(false);
                LinearLayout histRow = a.row();
                histScroll.addView(histRow);
                // At most 12 entries are shown, and empty entries are skipped.
                for (int i = 0; i < Math.min(12, hist.length()); i++) {
                    String kw = hist.optString(i);
                    if (kw.isEmpty()) continue;
                    TextView ht = a.text(kw, 12, 0xFFE5E7EB);
                    ht.setPadding(a.dp(13), a.dp(6), a.dp(13), a.dp(6));
                    ht.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                    MobileDetailScreen.bindTouchFeedback(ht);
                    ht.setOnClickListener(hv -> {
                        input.setText(kw);
                        input.setSelection(kw.length());
                        runSearch[0].run();
                    });
                    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
                    hp.rightMargin = a.dp(8);
                    histRow.addView(ht, hp);
                }
                historyContainer.addView(histScroll);
            } catch (Exception ignored) {}
        };

        runSearch[0] = () -> {
            String keyword = input.getText().toString().trim();
            if (keyword.isEmpty()) { a.toast("请输入搜索关键词"); return; }
            if (a.config == null || a.config.sites.isEmpty()) { showMobileImportDialog(a); return; }

            try {
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            } catch (Exception ignored) {}

            // Private mode never writes history. The new keyword goes first, older copies of it
            // are removed, and the list is capped at 16. For example, [a, b, c] after searching
            // "b" becomes [b, a, c].
            if (!a.privateMode) {
                try {
                    org.json.JSONArray hist = new org.json.JSONArray(a.prefs.getString("global_search_history", "[]"));
                    org.json.JSONArray trimmed = new org.json.JSONArray();
                    trimmed.put(keyword);
                    for (int i = 0; i < hist.length() && trimmed.length() < 16; i++) {
                        String existing = hist.optString(i);
                        if (!existing.isEmpty() && !existing.equals(keyword)) trimmed.put(existing);
                    }
                    a.prefs.edit().putString("global_search_history", trimmed.toString()).apply();
                } catch (Exception ignored) {}
            }
            // History is reloaded even in private mode, so the list stays in sync with prefs.
            loadSearchHistory[0].run();

            final int token = ++version[0];
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            // Everything from the previous search is reset before the new coordinator starts,
            // including the row pool, so no stale rows are reused.
            a.cancelPageRequests();
            results.removeAllViews();

            cachedSearchKeyword = keyword;
            cachedSearchSiteFilter = "";
            cachedSearchHits.clear();
            searchRowPool.clear();
            pendingUpdate[0] = false;
            cachedSearchScrollY = 0;
            cachedSiteFilterScrollX = 0;
            siteFilterRow.removeAllViews();
            siteFilterScroll.setVisibility(View.GONE);

            final java.util.List<Cms.Site> searchSites = new java.util.ArrayList<>();
            for (Cms.Site site : SourcePreferences.prioritized(a, a.config.sites)) if (a.available(site) && site.searchable) searchSites.add(site);
            final String currentSiteKey = currentSite != null ? currentSite.key : a.prefs.getString("selected_site", "");
            // false sorts before true, so the current site goes first. The stable sort keeps the
            // prioritized order for the remaining sites.
            java.util.Collections.sort(searchSites, (left, right) -> Boolean.compare(!left.key.equals(currentSiteKey), !right.key.equals(currentSiteKey)));
            // Only sites that are available and marked searchable are queried. If none qualify,
            // the search stops here and no coordinator is created.
            if (searchSites.isEmpty()) {
                cachedSearchStatus = "当前没有可搜索的片源";
                status.setText(cachedSearchStatus);
                return;
            }
            final java.util.List<String> terms = SearchVariants.mergeTerms(keyword, java.util.Collections.singletonList(keyword));
            cachedSearchStatus = "正在并发搜索 " + searchSites.size() + " 个片源…";
            status.setText(cachedSearchStatus);
            final int[] siteDone = {0};
            final int[] hitTotal = {0};
            int configuredSearchThreads = a.prefs.getInt("search_threads", 6);
            SearchCoordinator.configureThreads(configuredSearchThreads);
            // Videos with a non-empty action are dropped from each site's results. The
            // verification-required source error is mapped to the coordinator's own exception, and
            // any other source error is rethrown unchanged.
            activeSearchCoordinator = new SearchCoordinator((site, term) -> SearchVariants.run(term, terms, out -> true, query -> {
                        java.util.List<Cms.Video> productive = new java.util.ArrayList<>();
                        try {
                            for (Cms.Video video : Cms.listing(a.engine(site).search(query, 1)).videos) {
                                if (video.action == null || video.action.isEmpty()) productive.add(video);
                            }
                            return productive;
                        } catch (CatPawHost.DrpySourceException e) {
                            if ("drpy_verification_required".equals(e.code)) {
                                throw new SearchCoordinator.VerificationRequiredException();
                            }
                            throw e;
                        }
                    }), (site, videos, error) -> a.ui.post(() -> {
                        if (version[0] != token) return;
                        siteDone[0]++;
                        if (videos == null || videos.isEmpty()) {
                            cachedSearchStatus = "正在并发搜索 " + searchSites.size() + " 个片源…";
                            flushPendingRender[0].run();
                            return;
                        }
                        int fresh = 0;
                        // Duplicates are matched by site key plus video id against every cached
                        // hit, so the cost grows with the total hit count. Only new hits count
                        // toward the running total.
                        for (Cms.Video video : videos) {
                            boolean dup = false;
                            for (CachedSearchHit ex : cachedSearchHits) {
                                if ((ex.site != null && site.key.equals(ex.site.key)) && ex.video != null && ex.video.id.equals(video.id)) { dup = true; break; }
                            }
                            if (!dup) {
                                cachedSearchHits.add(new CachedSearchHit(site, video));
                                fresh++;
                            }
                        }
                        hitTotal[0] += fresh;
                        cachedSearchStatus = fresh > 0
                                ? "正在搜索…已完成 " + siteDone[0] + "/" + searchSites.size() + " 个片源，累计 " + hitTotal[0] + " 条"
                                : "正在并发搜索 " + searchSites.size() + " 个片源…";
                        flushPendingRender[0].run();
                    }), Prefs.clampSearchTimeoutSeconds(a.prefs.getInt("search_timeout", 20)) * 1000L, 90_000L);
            activeSearchCoordinator.start(searchSites, keyword);
            return;
        };

        run2.setOnClickListener(v -> runSearch[0].run());
        input.setOnEditorActionListener((v, act, ev) -> {
            // The search fires for the IME search action, or for a hardware Enter key-down.
            // Everything else is passed on.
            if (act != EditorInfo.IME_ACTION_SEARCH && (ev == null || ev.getKeyCode() != KeyEvent.KEYCODE_ENTER || ev.getAction() != KeyEvent.ACTION_DOWN)) return false;
            runSearch[0].run();
            return true;
        });

        loadSearchHistory[0].run();

        if (!pendingSearchKeyword.isEmpty()) {
            // The keyword is consumed here so a later re-render does not act on it again. A
            // matching keyword with cached hits restores the old results; any other keyword starts
            // a new search.
            String pending = pendingSearchKeyword;
            pendingSearchKeyword = "";
            input.setText(pending);
            input.setSelection(pending.length());
            if (pending.equals(cachedSearchKeyword) && !cachedSearchHits.isEmpty()) {
                // Offsets are copied before applySearchResults runs, because rebuilding the rows
                // can fire the scroll listeners and overwrite the cached values. The scrollTo
                // calls are posted so they land after layout, when the content is tall enough to
                // scroll.
                int restoreY = cachedSearchScrollY;
                int restoreX = cachedSiteFilterScrollX;
                if (cachedSearchStatus.isEmpty()) cachedSearchStatus = "已保留搜索结果，共 " + cachedSearchHits.size() + " 条";
                applySearchResults[0].run();
                if (restoreX > 0) siteFilterScroll.post(() -> siteFilterScroll.scrollTo(restoreX, 0));
                if (restoreY > 0) resultsScroll.post(() -> resultsScroll.scrollTo(0, restoreY));
            } else {
                runSearch[0].run();
            }
        } else if (!cachedSearchKeyword.isEmpty()) {
            input.setText(cachedSearchKeyword);
            input.setSelection(cachedSearchKeyword.length());
            // Same restore as above, for returning to the tab with no pending keyword. The offsets
            // are copied first for the same reason.
            int restoreY = cachedSearchScrollY;
            int restoreX = cachedSiteFilterScrollX;
            if (cachedSearchStatus.isEmpty()) cachedSearchStatus = "已保留搜索结果，共 " + cachedSearchHits.size() + " 条";
            applySearchResults[0].run();
            if (restoreX > 0) siteFilterScroll.post(() -> siteFilterScroll.scrollTo(restoreX, 0));
            if (restoreY > 0) resultsScroll.post(() -> resultsScroll.scrollTo(0, restoreY));
        }
    }

}
