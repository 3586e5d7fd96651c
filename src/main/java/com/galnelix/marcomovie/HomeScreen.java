/*
 * Builds and runs the home page for one content source. It lays out watch history, category tabs,
 * inline filters and a poster grid, plus a hero, a library preview and a separate library section
 * when the TV dock sits on the left. Home data comes from this screen's saved State, the
 * activity's in-memory map, a disk snapshot under the cache directory, or the source engine.
 * Network work runs through activity.submitPage, and results are posted back to the UI thread,
 * where the ticket and request counters drop stale answers. Grid cards are appended in
 * time-budgeted chunks across animation frames inside a bounded window, and D-pad focus links are
 * rewired after every layout change. The whole view tree can be retained and reattached by resume
 * when the window size, font scale, engine epoch, appearance preferences and selected site are
 * unchanged.
 */
package com.galnelix.marcomovie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one source and one page entry. It keeps references to the activity's root,
 * body and scroll so they can be reattached. Per-entry data such as the selected category, loaded
 * videos, filters and scroll offsets lives in State, which outlives this object through
 * activity.current.homeState.
 */
final class HomeScreen {
    /**
     * Upper bound on cards kept in the grid at once. windowSize rounds it down to a whole number
     * of rows: with 7 columns it gives 51 rows of 7, so 357 cards.
     */
    static final int MAX_RETAINED_CARDS = 360;
    final MainActivity activity;
    final Cms.Site site;
    /**
     * Multiplier taken from the nav_scale_percent preference. It scales pill heights, paddings,
     * text size and the dock-dependent paddings computed in show.
     */
    final float navScale;
    /**
     * Fixed when the screen is constructed. Changing the column preference or the window width
     * needs a new HomeScreen, which resume forces by comparing the stored appearance and window
     * size.
     */
    final int COLUMNS;
    /**
     * Shared background effect taken from the activity in show and resume. History and grid cards
     * call follow on it when focused, and AmbientPoster reports loaded bitmaps to it.
     */
    HomeAmbient ambient;

    State state;
    /**
     * ticket records activity.generation at show or resume, and active() compares it to detect a
     * replaced page. request is bumped by every load, choose and resume, so posted results whose
     * captured value no longer matches are discarded. gridEpoch is bumped by cancelGrid so already
     * queued appendCards chunks return at once.
     */
    int ticket, request, gridEpoch;
    /**
     * busy marks an outstanding home or category load and blocks new loads and window moves.
     * buildingTabs and applyingFilters keep tab focus changes from switching category while tabs
     * are rebuilt or filters applied. switchedOnFocus lasts one UI tick after a focus-driven
     * switch, so the click that follows does not toggle the filters.
     */
    boolean busy, buildingTabs, applyingFilters, switchedOnFocus;
    Snapshot snapshot;

    /**
     * The retained fields record the views and conditions captured at the end of show. resume
     * reattaches the views only when every recorded condition still matches the activity.
     */
    FrameLayout retainedRoot;
    LinearLayout retainedBody;
    ScrollView retainedScroll;
    HomeDock retainedDock;
    int retainedWidth, retainedHeight, retainedEngineEpoch;
    float retainedFontScale;
    Map<String, Object> retainedAppearance;
    /**
     * Poster width in dp, derived in show from the window width, the paddings and the column gaps.
     * Poster height is always 1.5 times this width.
     */
    int posterWidth;
    LinearLayout content;
    /**
     * Tag of a view that should take focus once it exists, such as the first card of a new window.
     * resolvePendingFocus clears it when it finds a target.
     */
    String pendingFocus;
    /**
     * The next chunk queued by appendCards, kept so cancelGrid can remove it from both the UI
     * handler and the content view.
     */
    Runnable pendingGrid;
    TextView status, more, earlier, source, allHistory, openLibrary;
    LinearLayout heroHost, previewHost, historyHost, libraryHost, homeHost;
    View continueHero;
    CategoryFlow filters;
    HorizontalScrollView categoryScroll;
    InlineFilters inlineFilters;
    /**
     * Maps each category tab to its category id, with an empty string for the recommendations tab.
     * The overflow and filter pills are not keys, which is how updateTabs and selectedTab tell
     * them apart.
     */
    final Map<View, String> tabIds = new HashMap<>();
    final List<View> historyCards = new ArrayList<>(), tabs = new ArrayList<>();
    /**
     * Cards actually rendered in the current window, grouped by grid row. It is used both to count
     * rendered cards and to wire focus between rows.
     */
    final List<List<View>> rows = new ArrayList<>();
    final List<View> previewCards = new ArrayList<>();

    /**
     * Reads the navigation scale and column count once. For example, a nav_scale_percent of 120
     * passes through the clamp and becomes a navScale of 1.2.
     */
    HomeScreen(MainActivity activity, Cms.Site site) {
        this.activity = activity;
        this.site = site;
        navScale = Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100f;
        COLUMNS = TvLayoutPolicy.responsiveHomeColumns(
                activity.windowWidth() / activity.getResources().getDisplayMetrics().density,
                activity.prefs.getInt("home_columns", 5), activity.formFactor,
                activity.isPortrait());
    }

    boolean active() { return ticket == activity.generation && !activity.isFinishing(); }

    /**
     * Rebuilds the page from scratch: layout, paddings and poster width, then the sections, then
     * data. Data comes from the saved or in-memory snapshot, then the disk snapshot, then the
     * network, in that order.
     */
    void show() {
        activity.renderPage("", "", true);
        ambient = activity.homeAmbient;
        ticket = activity.generation;
        if (activity.current != null) activity.current.home = true;
        // Reuses the page entry's State only when it belongs to this site and was made under the
        // current engine epoch. Otherwise a fresh State is installed on the entry, and the
        // previous category, videos and filters are dropped.
        state = activity.current == null ? null : activity.current.homeState;
        if (state == null || !site.key.equals(state.site)
                || state.engineEpoch != activity.engineEpoch) {
            state = new State(site.key);
            state.engineEpoch = activity.engineEpoch;
            if (activity.current != null) activity.current.homeState = state;
        }
        boolean tvLeft = activity.homeDock != null && activity.homeDock.tvLeft;
        boolean bottom = !tvLeft && activity.useBottomDock();
        // Right padding in dp. With a left TV dock or a top dock it is a flat 34. Otherwise it
        // leaves room for a side dock: navScale 1 gives max(100, 44 + 56) = 100, and navScale 1.5
        // gives 44 + 84 = 128.
        int right = tvLeft ? 34 : (activity.useTopDock() ? 34
                : Math.max(100, 44 + Math.round(navScale * 56f)));
        int horizontal = 34;
        // Bottom padding for a bottom dock. navScale 1 gives max(86, 36 + 50) = 86 dp, and larger
        // scales grow it.
        int bottomPadding = Math.max(86, 36 + Math.round(navScale * 50f));
        if (bottom) activity.body.setPadding(activity.dp(18), activity.dp(16),
                activity.dp(18), activity.dp(bottomPadding));
        else activity.body.setPadding(activity.dp(tvLeft
                ? Math.max(80, 30 + Math.round(navScale * 56f)) : horizontal),
                activity.dp(18), activity.dp(right), activity.dp(36));
        activity.body.setClipChildren(false); activity.body.setClipToPadding(false);
        activity.scroll.setClipChildren(false);
        // Poster width in dp is the usable width divided among the columns, minus 8 dp of card
        // padding. Example: a 1280 dp window without a bottom or left dock subtracts 34 + 100
        // padding and 4 gaps of 14 for 5 columns, giving (1280 - 134 - 56) / 5 - 8 = 210. With a
        // bottom dock only 36 dp is subtracted for padding. The result never drops below 48.
        posterWidth = Math.max(48, (int) ((activity.windowWidth() / activity.getResources()
                .getDisplayMetrics().density - (bottom ? 36
                : (tvLeft ? Math.max(80, 30 + Math.round(navScale * 56f)) : horizontal) + right)
                - (COLUMNS - 1) * 14) / COLUMNS) - 8);
        // With a left TV dock, the page splits into a home section (hero, history and library
        // preview) and a library section holding the full category grid. applySectionVisibility
        // shows only one of them at a time.
        if (tvLeft) {
            homeHost = activity.vertical();
            homeHost.setClipChildren(false); homeHost.setClipToPadding(false);
            activity.body.addView(homeHost, new LinearLayout.LayoutParams(-1, -2));
            TextView home = activity.text("首页", 28, 0xFFF5F5F7);
            home.setTypeface(null, Typeface.BOLD);
            homeHost.addView(home); activity.gap(homeHost, 16);
            heroHost = activity.vertical(); heroHost.setClipChildren(false);
            homeHost.addView(heroHost); refreshHero();
        }
        historyHost = activity.vertical(); historyHost.setClipChildren(false);
        historyHost.setClipToPadding(false);
        (tvLeft ? homeHost : activity.body).addView(historyHost,
                new LinearLayout.LayoutParams(-1, -2));
        // Watch history is placed before the category controls, inside homeHost on the left-dock
        // layout and directly in the body otherwise.
        historySection();

        if (tvLeft) {
            LinearLayout libraryHeader = activity.row(); libraryHeader.setGravity(Gravity.CENTER_VERTICAL);
            TextView library = activity.text("我的片库", 21, 0xFFF5F5F7);
            library.setTypeface(null, Typeface.BOLD);
            libraryHeader.addView(library, new LinearLayout.LayoutParams(0, -2, 1));
            // Switches to the library section, where the full grid and the tabs live.
            openLibrary = pill("查看全部  ›", "home-open-library", () -> showSection(true));
            libraryHeader.addView(openLibrary, new LinearLayout.LayoutParams(-2, activity.dp(40)));
            homeHost.addView(libraryHeader); activity.gap(homeHost, 8);
            previewHost = activity.vertical(); previewHost.setClipChildren(false);
            previewHost.setClipToPadding(false); homeHost.addView(previewHost);
            libraryHost = activity.vertical(); libraryHost.setClipChildren(false);
            libraryHost.setClipToPadding(false);
            activity.body.addView(libraryHost, new LinearLayout.LayoutParams(-1, -2));
        }

        // Everything from here on (source row, tabs, filters, status, grid and the load-more
        // button) goes into the library section on the left-dock layout and into the body
        // otherwise.
        LinearLayout root = tvLeft ? libraryHost : activity.body;

        LinearLayout line = activity.row();
        line.setClipChildren(false); line.setClipToPadding(false);
        line.setPadding(0, activity.dp(6), 0, activity.dp(6));
        TextView logo = activity.text("发现", 22, 0xFFF5F5F7);
        logo.setTypeface(null, Typeface.BOLD); line.addView(logo, new LinearLayout.LayoutParams(-2, -2));
        // The source pill opens the source chooser. A trailing chevron drawable is attached, and
        // the pill's width is capped so long source names do not push the layout.
        source = pill(site.name, "source-switcher", activity::chooseSources);
        source.setPadding(activity.dp(Math.round(14 * navScale)), 0, activity.dp(Math.round(14 * navScale)), 0);
        source.setCompoundDrawablePadding(activity.dp(9));
        source.setCompoundDrawables(null, null, new SourceChevron(activity), null);
        source.setOnFocusChangeListener((view, focused) -> styleSource(focused));
        styleSource(false);
        source.setMaxWidth(activity.dp(Math.round(220 * Math.max(1f, navScale))));
        source.setContentDescription("当前片源：" + site.name + "，按确认键切换");
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-2, activity.dp(Math.round(34 * navScale)));
        sourceParams.leftMargin = activity.dp(14);
        line.addView(source, sourceParams);
        root.addView(line);

        // The flow layout calls wireNavigation back after it arranges the tabs into lines, so
        // focus links follow the wrapped layout.
        filters = new CategoryFlow(activity, this::wireNavigation);
        filters.setPadding(0, activity.dp(2), 0, activity.dp(8));

        // TV shows the categories as one horizontally scrolling strip.
        if (activity.isTvDevice()) {
            // The scroller itself is not focusable, so D-pad focus stays on the tabs.
            // scrollCategoryIntoView moves it as the selected or focused tab changes.
            categoryScroll = new HorizontalScrollView(activity);
            categoryScroll.setTag("home-category-scroll");
            categoryScroll.setHorizontalScrollBarEnabled(false);
            categoryScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            categoryScroll.setFocusable(false);
            categoryScroll.setClipToPadding(false);
            categoryScroll.addView(filters,
                    new FrameLayout.LayoutParams(-2, -2));
            root.addView(categoryScroll, new LinearLayout.LayoutParams(-1, -2));
        } else { categoryScroll = null; root.addView(filters); }
        // Inline filter rows sit between the tabs and the status line, and their chips are wired
        // into D-pad navigation by wireNavigation.
        inlineFilters = new InlineFilters(this);
        root.addView(inlineFilters, new LinearLayout.LayoutParams(-1, -2));
        status = activity.text("正在整理片单…", 13, 0xFFA1A1AA);
        status.setPadding(activity.dp(4), activity.dp(12), 0, activity.dp(12)); root.addView(status);
        // Steps the window back by one window size, clamped at zero. showWindow ignores the call
        // while a load is busy.
        earlier = pill("查看前面的影片", "home-earlier", () -> showWindow(Math.max(0, state.windowStart - windowSize())));
        earlier.setVisibility(View.GONE);
        root.addView(earlier, new LinearLayout.LayoutParams(activity.dp(180), activity.dp(40)));

        content = activity.vertical(); content.setClipChildren(false); content.setClipToPadding(false);
        root.addView(content);
        // Chooses by state. With no snapshot, or with recommendations still pending on the
        // recommendations tab, the whole home is loaded again. If the current window does not
        // reach the end of the loaded videos, the next window is shown. Otherwise the next source
        // page is loaded, or the first page again if the last category load never finished.
        more = pill("加载更多", "home-load-more", () -> {
            if (snapshot == null || (snapshot.recommendationsPending && state.category.isEmpty())) loadHome();
            else if (windowEnd() < state.videos.size())
                showWindow(state.windowStart + windowSize());
            else loadCategory(!state.ready);
        });
        LinearLayout moreRow = activity.row();
        moreRow.setClipChildren(false); moreRow.setClipToPadding(false);
        moreRow.setGravity(Gravity.CENTER); moreRow.setPadding(0, activity.dp(14), 0, activity.dp(8));
        moreRow.addView(more, new LinearLayout.LayoutParams(activity.dp(180), activity.dp(40)));
        root.addView(moreRow); more.setVisibility(View.GONE);
        // Scrolling within 260 dp of the content bottom triggers maybeAutoLoadMore. On the
        // left-dock layout this only happens while the library section is shown.
        MobileShell.bindScrollChanged(activity.scroll, () -> {
            if (!active() || activity.scroll == null || activity.scroll.getScrollY() <= 0
                    || (homeHost != null && !state.library)) return;
            View child = activity.scroll.getChildAt(0);
            if (child == null) return;
            if (child.getBottom() - (activity.scroll.getHeight()
                    + activity.scroll.getScrollY()) <= activity.dp(260))
                maybeAutoLoadMore();
        });
        // The preview is first drawn with no videos. renderPreview fills it once a snapshot is
        // rendered.
        if (tvLeft) {
            TvLibraryScreen.preview(activity, previewHost, site, null, COLUMNS, posterWidth);
            applySectionVisibility();
        }
        wireNavigation();
        // Captures the views and conditions that resume later checks. This must happen after the
        // layout is built and before any data arrives, so a quick return to the page can reuse
        // this tree.
        retainedRoot = activity.root; retainedBody = activity.body;
        retainedScroll = activity.scroll; retainedDock = activity.homeDock;
        retainedWidth = activity.windowWidth();
        retainedHeight = activity.windowHeight();
        retainedFontScale = activity.getResources().getConfiguration().fontScale;
        retainedEngineEpoch = activity.engineEpoch;
        retainedAppearance = appearance();
        if (activity.current != null) activity.current.retainedHome = this;

        // A snapshot saved in State is always reused. One from the activity's memory map is reused
        // only while younger than 300000 ms (five minutes); an older one falls through to the disk
        // and network paths.
        Snapshot existing = state.snapshot != null ? state.snapshot
                : activity.homeData.get(site.key);
        if (existing != null && (state.snapshot != null
                || System.currentTimeMillis() - existing.time < 300_000)) {
            snapshot = existing; renderSnapshot(); return;
        }
        // The disk snapshot is skipped in reduced mode and for sources whose API contains
        // fixture.test. A restored snapshot is painted at once, and if it is five minutes old or
        // more, a background refresh follows without blocking the page.
        if (!activity.reduced && (site.api == null || !site.api.contains("fixture.test"))) {
            Snapshot restored = readDiskSnapshot(activity, site.key);
            if (restored != null && !restored.videos.isEmpty()) {
                snapshot = restored; activity.homeData.put(site.key, restored);
                renderSnapshot();
                if (System.currentTimeMillis() - restored.time >= 300_000)
                    refreshHomeSilently();
                return;
            }
        }
        loadHome();
    }

    // Accepts an HTML body or a JSON body carrying a "list"; anything else
    // yields an empty listing.
    static Cms.Listing parseHomeListing(String rawHome) {
        // Null or blank input gives an empty listing before any parsing is tried.
        if (rawHome == null || rawHome.trim().isEmpty()) return new Cms.Listing();
        try {
            if (rawHome.trim().startsWith("<")) return Cms.listing(rawHome);
            // A JSON object without a list key, text that is not valid JSON, or a parse failure
            // all end in the empty listing below.
            if (new JSONObject(rawHome).has("list")) return Cms.listing(rawHome);
        } catch (Throwable ignored) {}
        return new Cms.Listing();
    }

    // Refreshes a stale cached home in the background and stores the result
    // on disk; the visible grid is only replaced while it still shows page one
    // of the recommendations.
    void refreshHomeSilently() {
        // Captures the request counter. Any load, category switch or resume before the refresh
        // finishes bumps request, so the result is then only partly applied.
        int refreshTicket = request;
        activity.submitPage(() -> {
            try {
                SourceEngine engine = activity.engine(site);
                String rawHome = engine.home();
                // A throw from here or from any later step lands in the outer catch, which drops
                // the refresh without touching the page.
                RequestScope.checkCurrent();
                List<Cms.Category> remoteCategories = Cms.categories(rawHome);
                Cms.Listing parsedHome = parseHomeListing(rawHome);
                clean(parsedHome.videos);
                // Uses the same fallback order as loadHome: home videos if the home response has
                // none, then the first page of the first category. That category's id becomes the
                // snapshot's skip value.
                if (parsedHome.videos.isEmpty()) {
                    try {
                        parsedHome = Cms.listing(engine.homeVideos());
                        clean(parsedHome.videos);
                    } catch (Throwable ignored) {}
                }
                RequestScope.checkCurrent();
                String firstCategory = "";
                if (parsedHome.videos.isEmpty() && !remoteCategories.isEmpty()) {
                    firstCategory = remoteCategories.get(0).id;
                    parsedHome = Cms.listing(engine.category(firstCategory, 1));
                    clean(parsedHome.videos);
                }
                // Nothing useful was fetched, so neither the disk nor the in-memory cache is
                // overwritten.
                if (parsedHome.videos.isEmpty() && remoteCategories.isEmpty())
                    return;
                RequestScope.checkCurrent();
                Snapshot stored = new Snapshot(parsedHome.videos, remoteCategories,
                        firstCategory, parsedHome.pageCount);
                stored.filterSchema = rawHome;
                writeDiskSnapshot(activity, site.key, stored);
                // The in-memory map is updated even when this screen is no longer active, so the
                // next show finds the fresh data.
                activity.ui.post(() -> {
                    activity.homeData.put(site.key, stored);
                    if (!active() || snapshot == null) return;
                    // The fresh snapshot replaces the shown one only when no load is running, no
                    // other request has started, and the recommendations page one is shown.
                    boolean stillCurrent = !busy && refreshTicket == request
                            && state != null
                            && (state.category == null || state.category.isEmpty())
                            && state.page == 1;
                    if (stillCurrent) {
                        // An identical result keeps the current grid, so focus and scroll are not
                        // disturbed. A changed one clears ready so renderSnapshot goes through
                        // choose and rebuilds the grid from the new videos.
                        boolean visuallyChanged = !sameSnapshotContent(snapshot, stored);
                        snapshot = stored; state.snapshot = stored;
                        if (visuallyChanged) { state.ready = false; renderSnapshot(); }
                        else if (inlineFilters != null) inlineFilters.render();
                    } else {
                        // Another view is active: carry over only the filter schema.
                        snapshot.filterSchema = stored.filterSchema;
                        if (inlineFilters != null) inlineFilters.render();
                    }
                });
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Compares everything a render depends on: page count, skip, filter schema and pending flag,
     * then categories by id and name, then videos field by field down to episode name, url,
     * headers and the string form of media. The snapshot time is ignored, so a refetch with the
     * same content counts as equal.
     */
    static boolean sameSnapshotContent(Snapshot left, Snapshot right) {
        if (left == right) return true;
        if (left == null || right == null || left.pages != right.pages
                || !Objects.equals(left.skip, right.skip)
                || !Objects.equals(left.filterSchema, right.filterSchema)
                || left.recommendationsPending != right.recommendationsPending
                || left.categories.size() != right.categories.size()
                || left.videos.size() != right.videos.size()) return false;
        for (int i = 0; i < left.categories.size(); i++) {
            Cms.Category a = left.categories.get(i);
            Cms.Category b = right.categories.get(i);
            if (!Objects.equals(a.id, b.id)
                    || !Objects.equals(a.name, b.name)) return false;
        }
        for (int i = 0; i < left.videos.size(); i++) {
            Cms.Video a = left.videos.get(i);
            Cms.Video b = right.videos.get(i);
            if (!Arrays.asList(a.id, a.title, a.poster, a.remarks, a.year,
                    a.area, a.genre, a.actor, a.director, a.description,
                    a.action, a.tag, a.doubanScore).equals(Arrays.asList(
                    b.id, b.title, b.poster, b.remarks, b.year, b.area,
                    b.genre, b.actor, b.director, b.description,
                    b.action, b.tag, b.doubanScore))
                    || a.lines.size() != b.lines.size()) return false;
            for (int line = 0; line < a.lines.size(); line++) {
                Cms.Line lineA = a.lines.get(line);
                Cms.Line lineB = b.lines.get(line);
                if (!Objects.equals(lineA.name, lineB.name)
                        || lineA.episodes.size() != lineB.episodes.size())
                    return false;
                for (int episode = 0; episode < lineA.episodes.size();
                        episode++) {
                    Cms.Episode itemA = lineA.episodes.get(episode);
                    Cms.Episode itemB = lineB.episodes.get(episode);
                    if (!Objects.equals(itemA.name, itemB.name)
                            || !Objects.equals(itemA.url, itemB.url)
                            || !itemA.headers.equals(itemB.headers)
                            || !String.valueOf(itemA.media).equals(
                            String.valueOf(itemB.media)))
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the preferences that shape this layout. Absent keys map to null, so a preference
     * being set for the first time also counts as a change when resume compares the maps.
     */
    Map<String, Object> appearance() {
        Map<String, Object> values = new LinkedHashMap<>();
        Map<String, ?> all = activity.prefs.getAll();
        for (String key : new String[]{"home_columns", "home_rows", "home_sections",
                "home_ambient", "wallpaper_enabled", "wallpaper_dim",
                "reduced", "reduced_transparency", "ui_scale_percent",
                "nav_scale_percent", "tv_dock_position", "tv_navigation_mode",
                "tv_ambient_percent"}) values.put(key, all.get(key));
        return values;
    }

    /**
     * Reattaches the retained view tree instead of rebuilding. It returns false, so the caller
     * builds a fresh page, when nothing is retained, the grid is not ready, a load is busy, or the
     * window size, font scale, engine epoch, appearance or selected site changed.
     */
    boolean resume() {
        if (retainedRoot == null || state == null || !state.ready || busy
                || retainedWidth != activity.windowWidth()
                || retainedHeight != activity.windowHeight()
                || retainedFontScale != activity.getResources().getConfiguration().fontScale
                || retainedEngineEpoch != activity.engineEpoch || !appearance().equals(retainedAppearance)
                || !site.key.equals(activity.prefs.getString("selected_site", "")))
            return false;
        activity.preparePage(true);
        ticket = activity.generation;
        // Bumping request drops results of loads started before the page was left. cancelGrid
        // stops queued chunks from the old ticket.
        request++;
        cancelGrid();
        activity.root = retainedRoot; activity.body = retainedBody;
        activity.scroll = retainedScroll; activity.homeDock = retainedDock;
        activity.homeAmbient = ambient;
        // The retained root is made the activity's content again, then the sections that can
        // change while away (hero, history and section visibility) are rebuilt.
        activity.setContentView(retainedRoot);
        refreshHero();
        historySection();
        applySectionVisibility();

        // Finish appending any cards of the current window that were still queued.
        int rendered = state.windowStart;
        for (List<View> row : rows) rendered += row.size();
        if (rendered < windowEnd()) {
            appendCards(rendered, gridEpoch, true);
        }
        // Posters whose loads did not finish before the page was left are requested again.
        resumeMissingPosters(retainedRoot);
        updateMore(); wireNavigation();
        return true;
    }

    // Reloads posters of image views that still have no drawable but carry
    // their poster address as a tag.
    void resumeMissingPosters(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() == null
                && view.getTag() instanceof String)
            activity.poster((String) view.getTag(), (ImageView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                resumeMissingPosters(group.getChildAt(i));
        }
    }

    // Persists the key of the source whose home is loading; cleared once the
    // load finishes.
    private static void commitLoadingSite(MainActivity activity, String key) {
        if (activity == null || activity.prefs == null) return;
        activity.prefs.edit().putString("loading_site", key == null ? "" : key)
                .commit();
    }

    /**
     * Fetches the home on the page worker and renders it. Only one load runs at a time, guarded by
     * busy. The request value captured in current lets later calls discard this result.
     */
    void loadHome() {
        if (busy) return;
        busy = true; status.setVisibility(View.VISIBLE); status.setText("正在整理片单…");
        more.setVisibility(View.GONE); int current = ++request;
        commitLoadingSite(activity, site.key);
        activity.submitPage(() -> {
            try {
                SourceEngine engine = activity.engine(site);
                String rawHome = engine.home();
                RequestScope.checkCurrent();
                List<Cms.Category> remoteCategories = Cms.categories(rawHome);
                Cms.Listing homePage = parseHomeListing(rawHome);
                clean(homePage.videos);
                // Sources that are not configured or netdisk sites and whose home has categories
                // but no videos get their tabs shown early. Configured and netdisk sites wait for
                // the full result.
                boolean fallbackToCategory = homePage.videos.isEmpty()
                        && !remoteCategories.isEmpty()
                        && !SourceController.isConfigOrNetdiskSite(site);

                // Publish the category tabs while the recommendations are
                // still being read.
                if (fallbackToCategory) {
                    // The early snapshot has no videos and is flagged as pending. While it is
                    // shown, picking the recommendations tab or pressing load more calls loadHome,
                    // which returns at once while busy.
                    Snapshot categoriesOnly = new Snapshot(new ArrayList<>(),
                            remoteCategories, "", 1);
                    categoriesOnly.filterSchema = rawHome;
                    categoriesOnly.recommendationsPending = true;
                    activity.ui.post(() -> {
                        if (!active() || current != request) return;
                        snapshot = categoriesOnly; renderSnapshot();
                        status.setText("正在读取推荐…");
                    });
                }
                // A failure in the secondary home-videos call is ignored, and the empty listing
                // falls through to the category fallback.
                if (homePage.videos.isEmpty()) {
                    try {
                        homePage = Cms.listing(engine.homeVideos());
                        clean(homePage.videos);
                    } catch (Throwable ignored) {}
                }
                RequestScope.checkCurrent();
                String skip = "";
                // When the home still has no videos, the first category's first page stands in for
                // the recommendations, and its id is kept as skip. renderSnapshot and buildTabs
                // use skip to select that category on configured sources.
                if (homePage.videos.isEmpty() && !remoteCategories.isEmpty()) {
                    skip = remoteCategories.get(0).id;
                    homePage = Cms.listing(engine.category(skip, 1));
                    clean(homePage.videos);
                }
                Snapshot loaded = new Snapshot(homePage.videos, remoteCategories,
                        skip, homePage.pageCount);
                RequestScope.checkCurrent();
                loaded.filterSchema = rawHome;
                // The disk write goes to a separate worker, so posting the result to the UI is not
                // delayed by file IO.
                if (!activity.reduced && (site.api == null
                        || !site.api.contains("fixture.test")))
                    activity.worker.execute(() -> writeDiskSnapshot(
                            activity, site.key, loaded));
                activity.ui.post(() -> {
                    // The loading mark is cleared even when the result is stale, because the fetch
                    // itself has finished.
                    activity.prefs.edit().putString("loading_site", "")
                            .apply();
                    if (!active() || current != request) return;
                    busy = false; snapshot = loaded; activity.homeData.put(site.key, loaded); renderSnapshot();
                });
            } catch (Throwable error) {
                // A failure shows the error in the status line and turns load more into a retry
                // button. For any error it leaves busy false, so that button can start loadHome
                // again.
                AppLog.w("HomeScreen", "loadHome failed for " + site.key, error);
                activity.ui.post(() -> {
                    activity.prefs.edit().putString("loading_site", "")
                            .apply();
                    if (!active() || current != request) return;
                    busy = false; status.setText(activity.message(error));
                    // Replace the preview with the error and offer a retry.
                    if (previewHost != null) {
                        previewHost.removeAllViews(); previewHost.addView(activity.text(activity.message(error), 14, 0xFFA1A1AA));
                    }
                    more.setText("重新加载"); more.setVisibility(View.VISIBLE); wireNavigation();
                    if (source != null && source.isShown()) source.requestFocus();
                });
            }
        });
    }

    // Disk-backed home snapshot: the parsed home (categories and up to 40
    // videos) is stored per source under cache/home_snap_v1/ so a start can
    // paint it before the network answers. Entries older than 72h are ignored.
    private static File snapshotCacheFile(MainActivity activity, String key) {
        try {
            File dir = new File(activity.getCacheDir(), "home_snap_v1");
            if (!dir.exists()) dir.mkdirs();
            // Hash the site key so arbitrary keys give a valid file name.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((key == null ? "" : key)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(32);
            for (int i = 0; i < 16 && i < hash.length; i++)
                name.append(String.format(Locale.US, "%02x",
                        hash[i] & 0xFF));
            return new File(dir, name + ".json");
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Snapshots with neither videos nor categories are not written. Null text fields are stored as
     * empty strings. Only the first 40 videos are kept, and their lines, episodes and score are
     * not stored, so a restored video carries only the listing fields.
     */
    private static void writeDiskSnapshot(MainActivity activity, String key,
                                          Snapshot snap) {
        if (activity == null || snap == null || (snap.videos.isEmpty()
                && snap.categories.isEmpty())) return;
        File file = snapshotCacheFile(activity, key);
        if (file == null) return;
        try {
            JSONObject root = new JSONObject();
            root.put("skip", snap.skip == null ? "" : snap.skip);
            root.put("pages", snap.pages);
            root.put("filterSchema", snap.filterSchema == null ? "{}" : snap.filterSchema);
            JSONArray categories = new JSONArray();
            for (Cms.Category category : snap.categories) {
                JSONObject item = new JSONObject();
                item.put("id", category.id); item.put("name", category.name);
                categories.put(item);
            }
            root.put("categories", categories);
            JSONArray videos = new JSONArray();
            int n = Math.min(40, snap.videos.size());
            for (int i = 0; i < n; i++) {
                Cms.Video v = snap.videos.get(i);
                JSONObject object = new JSONObject();
                object.put("id", v.id == null ? "" : v.id);
                object.put("title", v.title == null ? "" : v.title);
                object.put("poster", v.poster == null ? "" : v.poster);
                object.put("remarks", v.remarks == null ? "" : v.remarks);
                object.put("year", v.year == null ? "" : v.year);
                object.put("area", v.area == null ? "" : v.area);
                object.put("genre", v.genre == null ? "" : v.genre);
                object.put("actor", v.actor == null ? "" : v.actor);
                object.put("director", v.director == null ? "" : v.director);
                object.put("description", v.description == null ? "" : v.description);
                object.put("tag", v.tag == null ? "" : v.tag);
                object.put("action", v.action == null ? "" : v.action);
                videos.put(object);
            }
            root.put("videos", videos);
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            // Any failure during the write is swallowed. The stream is closed by the
            // try-with-resources block.
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns null for a missing, empty or oversized file (over 512 KiB), for a file last modified
     * more than 72 hours ago, for unparsable content, or when no video survives. The caller then
     * falls back to the network.
     */
    private static Snapshot readDiskSnapshot(MainActivity activity, String key) {
        File file = snapshotCacheFile(activity, key);
        if (file == null || !file.exists() || file.length() <= 0
                || file.length() > 512L * 1024L) return null;
        if (System.currentTimeMillis() - file.lastModified() > 72L * 3600_000L)
            return null;
        try (InputStream in = new FileInputStream(file)) {
            JSONObject root = new JSONObject(Cms.read(in, 512 * 1024));
            String skip = root.optString("skip", "");
            // The page count is clamped to at least 1, whatever the file holds.
            int pages = Math.max(1, root.optInt("pages", 1));
            List<Cms.Category> categories = new ArrayList<>();
            JSONArray categoryArray = root.optJSONArray("categories");
            if (categoryArray != null) for (int i = 0; i < categoryArray.length(); i++) {
                JSONObject item = categoryArray.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", ""), name = item.optString("name", "");
                // Categories missing an id or a name are dropped.
                if (!id.isEmpty() && !name.isEmpty()) categories.add(new Cms.Category(id, name));
            }
            List<Cms.Video> videos = new ArrayList<>();
            JSONArray videoArray = root.optJSONArray("videos");
            if (videoArray != null) for (int i = 0; i < videoArray.length(); i++) {
                JSONObject object = videoArray.optJSONObject(i);
                if (object == null) continue;
                Cms.Video v = new Cms.Video();
                v.id = object.optString("id", ""); v.title = object.optString("title", "");
                v.poster = object.optString("poster", ""); v.remarks = object.optString("remarks", "");
                v.year = object.optString("year", ""); v.area = object.optString("area", "");
                // When the genre key is absent, the tag value is used as the genre.
                v.genre = object.optString("genre", object.optString("tag", ""));
                v.actor = object.optString("actor", ""); v.director = object.optString("director", "");
                v.description = object.optString("description", "");
                v.tag = object.optString("tag", ""); v.action = object.optString("action", "");
                // Videos need both an id and a title to be kept, which matches clean's rule that
                // grid cards are keyed by id.
                if (!v.id.isEmpty() && !v.title.isEmpty()) videos.add(v);
            }
            if (videos.isEmpty()) return null;
            Snapshot out = new Snapshot(videos, categories, skip, pages);
            out.time = file.lastModified(); // age counts from the file's write time
            out.filterSchema = root.optString("filterSchema", "{}");
            return out;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Rebuilds the history section from the current watch history and does nothing when there is
     * none. It shows at most four entries: stacked vertically with a bottom dock, otherwise in a
     * row whose weight sum of 4 keeps every card a quarter wide even when fewer are shown.
     */
    void historySection() {
        if (historyHost == null) return; historyHost.removeAllViews(); historyCards.clear(); allHistory = null;
        List<WatchHistory.Entry> entries = activity.watchHistory(); if (entries.isEmpty()) return;
        boolean bottomDock = activity.useBottomDock();
        LinearLayout section = activity.vertical(); section.setTag("home-history-section"); section.setGravity(Gravity.TOP); section.setClipChildren(false); section.setClipToPadding(false); historyHost.addView(section, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout head = activity.row(); head.setClipChildren(false); head.setClipToPadding(false); TextView title = activity.text(homeHost != null ? "继续观看" : "历史记录", 17, 0xFFF5F5F7); title.setTag("home-history-title"); title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        allHistory = pill("全部历史  ›", "home-history-all", () -> activity.open(new MainActivity.Screen(activity::historyPage), true));
        head.addView(allHistory, new LinearLayout.LayoutParams(-2, activity.dp(Math.round(30 * navScale)))); section.addView(head, new LinearLayout.LayoutParams(-1, -2)); activity.gap(section, 6);
        LinearLayout strip = bottomDock ? activity.vertical() : activity.row();
        if (!bottomDock) strip.setWeightSum(4f); strip.setTag("home-history-list");
        strip.setClipChildren(false); strip.setClipToPadding(false);
        section.addView(strip, new LinearLayout.LayoutParams(-1, -2));
        int visible = Math.min(4, entries.size());
        for (int i = 0; i < visible; i++) {
            LinearLayout.LayoutParams params = bottomDock
                    ? new LinearLayout.LayoutParams(-1, activity.dp(72))
                    : new LinearLayout.LayoutParams(0, activity.dp(72), 1);
            boolean last = i == visible - 1;
            // In a row, the last card's right margin is (4 - visible) * 12 dp. Two entries give 24
            // dp and four give 0; earlier cards get the 12 dp gap.
            params.rightMargin = activity.dp(bottomDock ? 0 : (last ? (4 - visible) * 12 : 12));
            params.bottomMargin = activity.dp(bottomDock && !last ? 10 : 0);
            WatchHistory.Entry entry = entries.get(i);
            LinearLayout card = activity.row();
            card.setPadding(activity.dp(9), activity.dp(6), activity.dp(12), activity.dp(6));
            card.setBackground(activity.bg(0xFF222228, 14));
            ImageView poster = new AmbientPoster();
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(activity.bg(0xFF303038, 7)); poster.setClipToOutline(true);
            LinearLayout.LayoutParams posterParams = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(60));
            posterParams.rightMargin = activity.dp(12); card.addView(poster, posterParams);
            activity.poster(entry.poster, poster);
            LinearLayout text = activity.vertical(); text.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            TextView name = activity.text(entry.title, 14, 0xFFF5F5F7); single(name); text.addView(name);
            activity.gap(text, 6); TextView position = activity.text(activity.historyLabel(entry), 11, 0xFFA1A1AA);
            single(position); text.addView(position); activity.gap(text, 9);
            FrameLayout track = new FrameLayout(activity);
            track.setBackground(activity.bg(0xFF45454E, 2));
            track.setClipToOutline(true);
            text.addView(track, new LinearLayout.LayoutParams(-1, activity.dp(3)));
            View fill = new View(activity); fill.setBackgroundColor(0xFFEDEDF2);
            // Progress is position over duration, clamped to 0..1, and 0 when the duration is not
            // positive. For example, position 30 of 120 gives 0.25.
            float progress = entry.duration > 0 ? Math.max(0, Math.min(1f, (float) entry.position / entry.duration)) : 0f;
            track.addView(fill, new FrameLayout.LayoutParams(0, -1));
            // The fill width follows the track's laid-out width: a 200 px track at 0.25 gets a 50
            // px fill. The width is set only when it differs, so the layout pass it triggers does
            // not repeat.
            track.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oright, ob) -> {
                ViewGroup.LayoutParams progressParams = fill.getLayoutParams();
                int progressWidth = Math.round((r - l) * progress);
                if (progressParams.width != progressWidth) {
                    progressParams.width = progressWidth;
                    fill.setLayoutParams(progressParams);
                }
            });
            // The tag home-history:i is what topTarget, navigationKey and focus restoring look up.
            focusable(card, "home-history:" + i);
            outline(card, false, 14, 0xFF222228);
            card.setContentDescription(entry.title + "，" + activity.historyLabel(entry));
            card.setOnClickListener(view -> activity.resumeHistory(entry));
            card.setOnFocusChangeListener((view, focused) -> {
                outline(card, focused, 14, 0xFF222228);
                if (focused && ambient != null) ambient.follow(poster);
                // Keeping focus on an entry for a moment prefetches its detail
                // from the entry's source.
                if (focused && !activity.reduced && activity.config != null)
                    view.postDelayed(() -> {
                        if (!view.hasFocus() || !active()
                                || activity.config == null) return;
                        for (Cms.Site source : activity.config.sites)
                            if (source.key.equals(entry.site)) {
                                Cms.Video stub = new Cms.Video();
                                stub.id = entry.id;
                                stub.title = entry.title;
                                stub.poster = entry.poster;
                                SourceController.prefetchDetail(activity, source, stub);
                                break;
                            }
                    }, 500);
            });
            // The first history card drives the ambient background unless a view it follows is
            // still attached.
            if (i == 0 && ambient != null && (ambient.wanted == null || !ambient.wanted.isAttachedToWindow()))
                ambient.follow(poster);
            strip.addView(card, params); historyCards.add(card);
        }
        activity.gap(historyHost, 4);
    }

    /**
     * The hero is built from the newest history entry, or with null when there is no history.
     * Bottom padding is added only when a hero view is returned.
     */
    void refreshHero() {
        if (heroHost == null) return;
        List<WatchHistory.Entry> entries = activity.watchHistory();
        continueHero = TvLibraryScreen.hero(activity, heroHost,
                entries.isEmpty() ? null : entries.get(0));
        heroHost.setPadding(0, 0, 0, continueHero == null ? 0 : activity.dp(18));
    }

    /**
     * Rebuilds the library preview from the snapshot's videos. If a preview card had focus, focus
     * moves to the rebuilt card with the same tag, but only while the home section is shown.
     */
    void renderPreview() {
        if (previewHost == null || snapshot == null) return;
        View focused = activity.getCurrentFocus();
        String restoreTag = focused != null && previewCards.contains(focused)
                ? String.valueOf(focused.getTag()) : null;
        previewCards.clear();
        previewCards.addAll(TvLibraryScreen.preview(activity, previewHost,
                site, snapshot.videos, COLUMNS, posterWidth));
        wireHomeNavigation();
        if (restoreTag != null && homeHost.isShown()) {
            View replacement = previewHost.findViewWithTag(restoreTag);
            if (replacement != null) replacement.requestFocus();
        }
    }

    /**
     * Applies the current snapshot to the page. The first render for this State picks the starting
     * category: the skip category on configured and netdisk sources, with its already loaded page
     * seeded into the category cache; otherwise the recommendations.
     */
    void renderSnapshot() {
        // The home has been received; clear the persisted loading mark.
        activity.prefs.edit().putString("loading_site", "").apply();
        state.snapshot = snapshot; renderPreview();
        boolean first = !state.initialized;
        if (first) {
            state.initialized = true;
            if (SourceController.isConfigOrNetdiskSite(site)
                    && !snapshot.skip.isEmpty()) {
                state.category = snapshot.skip;
                // Seed the cache with the page already loaded for this category.
                if (!snapshot.videos.isEmpty()) {
                    Cms.Listing seeded = new Cms.Listing();
                    seeded.videos.addAll(snapshot.videos);
                    seeded.pageCount = snapshot.pages;
                    state.categoryCache.put(snapshot.skip, seeded);
                }
            } else state.category = "";
        }
        buildTabs();
        // A first render without a saved focus picks a default target.
        if (first && activity.current != null && activity.current.focus == null) {
            // The default focus on the left-dock home section is the hero, then the first history
            // card, then the open-library pill. Elsewhere it is the selected tab.
            View desired = (homeHost != null && !state.library)
                    ? (continueHero != null ? continueHero : (!historyCards.isEmpty()
                    ? historyCards.get(0) : openLibrary)) : selectedTab();
            activity.current.focus = String.valueOf(desired.getTag());
            restoreFocus();
        }
        // A ready grid, as after a silent refresh that changed nothing, is only redrawn. Otherwise
        // choose starts the category from scratch, because ready is false and the early return in
        // choose does not apply unless a load is busy.
        if (state.ready) { drawGrid(false); restoreFocus(); }
        else choose(state.category, false);
    }

    // Drops cached data and reloads the current category, or the whole page
    // when no category is selected.
    void reloadCurrentCategory() {
        if (!active() || site == null) return;
        // Drops both the in-memory snapshot for the site and every cached category page, so the
        // reload reads fresh data.
        activity.homeData.remove(site.key); state.categoryCache.clear();
        if (state.category.isEmpty() && snapshot != null
                && !snapshot.skip.isEmpty()) state.category = snapshot.skip;
        if (state.category.isEmpty()) { activity.refresh(); return; }
        // Clearing ready and busy makes choose reload even though the category is unchanged.
        state.ready = false; busy = false; choose(state.category, false);
    }

    /**
     * Rebuilds all tab pills. A recommendations tab comes first as home-tab:0, unless a configured
     * source has a skip category, in which case categories start at index 0. Visible categories
     * are capped at 128 on TV, 16 on configured sources and 4 otherwise; the rest go behind an
     * overflow pill.
     */
    void buildTabs() {
        buildingTabs = true; filters.removeAllViews(); filters.lines.clear(); tabs.clear(); tabIds.clear();
        boolean configuredSource = SourceController.isConfigOrNetdiskSite(site);
        boolean large = activity.isTvDevice();
        int index = 1;
        if (configuredSource && !snapshot.skip.isEmpty()) index = 0;
        else addTab("推荐", "", 0);
        int limit = large ? Math.min(128, snapshot.categories.size())
                : configuredSource
                ? Math.min(16, snapshot.categories.size())
                : Math.min(4, snapshot.categories.size());
        for (int i = 0; i < limit; i++) addTab(snapshot.categories.get(i).name, snapshot.categories.get(i).id, index++);
        if (snapshot.categories.size() > limit) {
            // The overflow pill opens a single-choice dialog of all categories, with the current
            // one checked. Choosing an entry calls choose as a user action.
            TextView more = pill("更多分类  ⌄", "home-category-more", () -> {
                String[] labels = new String[snapshot.categories.size()]; int checked = -1;
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = snapshot.categories.get(i).name;
                    if (snapshot.categories.get(i).id.equals(state.category)) checked = i;
                }
                new AppDialog.Builder(activity).setTitle("选择分类").wrapChoices().setSingleChoiceItems(labels, checked,
                        (dialog, which) -> choose(snapshot.categories.get(which).id, true)).setNegativeButton("关闭", null).show();
            });
            more.setOnFocusChangeListener((view, focused) -> updateTabs()); addTabView(more);
        }
        // Phones and tablets on non-configured sources get a filters pill. On TV the filters open
        // from the selected tab instead.
        if (!large && !configuredSource) addTabView(pill("筛选", "home-filters", this::showFilters));
        updateTabs(); wireNavigation(); buildingTabs = false;
    }

    /**
     * The recommendations tab borrows the first category's filter definitions. For supported
     * sites, keys outside VideoFilters.allowedKey are marked non-remote, so they are applied
     * locally instead of being sent to the source.
     */
    List<VideoFilters.Definition> filterDefinitions() {
        String category = state.category;
        if (category.isEmpty() && !snapshot.categories.isEmpty())
            category = snapshot.categories.get(0).id;
        List<VideoFilters.Definition> filters =
                VideoFilters.definitions(snapshot.filterSchema, category,
                        snapshot.videos);
        if (site.supported()) for (VideoFilters.Definition definition : filters)
            if (!VideoFilters.allowedKey(definition.key))
                definition.remote = false;
        return filters;
    }

    /**
     * On TV it only toggles the inline filter rows. Elsewhere it opens a dialog listing each
     * filter with its current value, plus a final entry that clears all filters.
     */
    void showFilters() {
        if (snapshot == null) return;
        if (activity.isTvDevice()) {
            state.filtersExpanded = !state.filtersExpanded; inlineFilters.render();
            updateTabs(); wireNavigation(); return;
        }
        List<VideoFilters.Definition> definitions = filterDefinitions();
        String[] labels = new String[definitions.size() + 1];
        for (int i = 0; i < definitions.size(); i++) {
            VideoFilters.Definition definition = definitions.get(i);
            labels[i] = definition.label + "："
                    + definition.labelFor(state.selectedFilters.get(
                    definition.dimension));
        }
        labels[definitions.size()] = "清除全部筛选";
        new AppDialog.Builder(activity).setTitle("影视筛选")
                .wrapChoices()
                .setItems(labels, (dialog, index) -> {
                    if (index == definitions.size()) {
                        if (!state.selectedFilters.isEmpty()) {
                            state.selectedFilters.clear(); applyFilters();
                        }
                        return;
                    }
                    VideoFilters.Definition definition = definitions.get(index);
                    String[] choices = new String[definition.choices.size()];
                    // Defaults to the first choice when the stored value matches none.
                    int selected = 0;
                    for (int i = 0; i < choices.length; i++) {
                        choices[i] = definition.choices.get(i).label;
                        if (definition.choices.get(i).value.equals(state.selectedFilters.get(definition.dimension)))
                            selected = i;
                    }
                    new AppDialog.Builder(activity)
                            .setTitle(definition.label + (definition.remote ? "" : " · 按影片资料筛选")).wrapChoices()
                            .setSingleChoiceItems(choices, selected, (choiceDialog, choice) -> {
                                String value = definition.choices.get(choice).value;
                                // An empty choice value means no filter on that dimension, so the
                                // key is removed rather than stored empty.
                                if (value.isEmpty())
                                    state.selectedFilters.remove(definition.dimension);
                                else
                                    state.selectedFilters.put(definition.dimension, value);
                                applyFilters();
                            }).setNegativeButton("取消", null).show();
                }).setNegativeButton("关闭", null).show();
    }

    /**
     * Reloads the grid with the current filter selection and then puts focus back on the chip that
     * was used.
     */
    void applyFilters() {
        String category = state.category;
        // Filters need a category, so filtering on the recommendations tab switches to the first
        // category.
        if (category.isEmpty() && !state.selectedFilters.isEmpty()
                && !snapshot.categories.isEmpty())
            category = snapshot.categories.get(0).id;
        // Remember the focused control so it can be focused again afterwards.
        View focused = activity.getCurrentFocus();
        String focusTag = focused == null ? "" : String.valueOf(focused.getTag());
        boolean reset = "home-filter-reset".equals(focusTag);
        // When the focus was not a filter chip, the target becomes the first card after a TV
        // reset, the selected tab otherwise on TV, or the filters pill on other devices.
        if (!focusTag.startsWith("home-filter:"))
            focusTag = activity.isTvDevice()
                    ? (reset ? "home-video:0"
                    : String.valueOf(selectedTab().getTag())) : "home-filters";
        applyingFilters = true;
        try {
            // The reset chip is about to be rebuilt; move focus off it first.
            if (reset && activity.isTvDevice()) selectedTab().requestFocus();
            // Clearing ready and busy forces choose to reload the same category with the new
            // filters, dropping any load in flight.
            state.category = category; state.ready = false; busy = false;
            if (activity.current != null) activity.current.focus = focusTag;
            choose(category, false);
            View restored;
            // After a reset on TV focus goes to the first card; otherwise it
            // returns to the chip that was used.
            if (reset && activity.isTvDevice()) {
                restored = activity.root.findViewWithTag("home-video:0");
                if (restored != null) restored.requestFocus();
                else pendingFocus = "home-video:0";
            } else {
                restored = activity.root.findViewWithTag(focusTag);
                if (restored != null) restored.requestFocus();
            }
        } finally { applyingFilters = false; }
    }

    /**
     * Adds one category tab. On TV, clicking the already selected, loaded or loading category of a
     * non-configured source toggles the inline filters instead of reloading it. The
     * recommendations tab and tabs of configured sources always go through choose.
     */
    void addTab(String label, String category, int index) {
        TextView tab = pill(label, "home-tab:" + index, () -> {
            if (activity.isTvDevice() && !switchedOnFocus
                    && category.equals(state.category) && !category.isEmpty()
                    && !SourceController.isConfigOrNetdiskSite(site)
                    && (state.ready || busy)) {
                state.filtersExpanded = !state.filtersExpanded; inlineFilters.render();
                updateTabs(); wireNavigation(); return;
            }
            choose(category, true);
        });
        tabIds.put(tab, category);
        // On TV, moving focus to a tab switches to its category at once, except while tabs are
        // being rebuilt or filters are being applied.
        tab.setOnFocusChangeListener((view, focused) -> {
            styleTab(tab);
            if (focused && !buildingTabs && !applyingFilters && activity.isTvDevice() && active()) {
                scrollCategoryIntoView(tab);
                if (!category.equals(state.category)) {
                    // 焦点移到 tab 即载入分类内容；
                    // switchedOnFocus 让随后的点击不再切换筛选
                    switchedOnFocus = true; view.post(() -> switchedOnFocus = false);
                    choose(category, true);
                }
            }
        });
        addTabView(tab);
    }

    /**
     * On TV a tab stays on one line so the strip scrolls horizontally. Elsewhere labels may wrap
     * inside the flow layout.
     */
    void addTabView(TextView view) {
        boolean large = activity.isTvDevice();
        view.setSingleLine(large); view.setMaxLines(large ? 1 : Integer.MAX_VALUE); view.setEllipsize(null);
        view.setMinHeight(activity.dp(Math.round(34 * navScale)));
        int horizontal = activity.dp(Math.round(15 * navScale)), vertical = activity.dp(Math.round(8 * navScale));
        view.setPadding(horizontal, vertical, horizontal, vertical); filters.addView(view, new ViewGroup.LayoutParams(-2, -2));
        tabs.add(view);
    }

    /**
     * Restyles one tab from the current state. On TV, the selected category tab of a
     * non-configured source carries an up or down chevron and a spoken hint for toggling the
     * filters.
     */
    void styleTab(TextView tab) {
        String category = tabIds.get(tab); boolean selected = state.category.equals(category);
        styleCategory(tab, selected); if (selected && activity.isTvDevice() && category != null
                && !category.isEmpty() && !SourceController.isConfigOrNetdiskSite(site)) {
            tab.setCompoundDrawablePadding(activity.dp(5));
            tab.setCompoundDrawables(null, null, new FilterChevron(activity, state.filtersExpanded), null);
            tab.setContentDescription(tab.getText() + "，按确认键" + (state.filtersExpanded ? "收起筛选" : "展开筛选"));
        } else { tab.setCompoundDrawables(null, null, null, null); tab.setContentDescription(tab.getText()); }
    }

    /**
     * Selection also updates the flow's selection indicator and scrolls the strip so the selected
     * tab shows.
     */
    void styleCategory(TextView tab, boolean selected) {
        tab.setSelected(selected);
        // 无边框，仅以字体颜色区分（选中白、未选中浅灰）
        FocusMotion.style(activity, tab, false, 0, 0, Math.round(17 * navScale), 0xFFF5F5F7, 0xFFF5F5F7, false, 1f);
        tab.setBackground(null);
        tab.setTextColor(selected ? 0xFFFFFFFF : 0xFFC8D0DF);
        if (selected) {
            filters.selection.select(tab);
            scrollCategoryIntoView(tab);
        }
    }

    // 把分类滚动到可视位置并居中
    void scrollCategoryIntoView(View tab) {
        if (categoryScroll == null || tab == null) return;
        // Measure on the next tick, after layout has settled.
        categoryScroll.post(() -> {
            if (categoryScroll == null || !tab.isAttachedToWindow()) return;
            int viewport = categoryScroll.getWidth();
            if (viewport <= 0) return;
            int range = Math.max(0, filters.getWidth() - viewport);
            // A tab wider than the viewport keeps its start visible instead of
            // being centered.
            int target = tab.getWidth() >= viewport
                    ? tab.getLeft() : tab.getLeft() - (viewport - tab.getWidth()) / 2;
            target = Math.max(0, Math.min(range, target));
            if (activity.reduced) categoryScroll.scrollTo(target, 0);
            else categoryScroll.smoothScrollTo(target, 0);
        });
    }

    // Focusing a video card collapses the inline filter rows on TV.
    void collapseFiltersForBrowsing() {
        // Does nothing on other devices, during tab rebuilds or filter application, or when the
        // filters are already collapsed.
        if (!activity.isTvDevice() || buildingTabs || applyingFilters
                || state == null || !state.filtersExpanded) return;
        state.filtersExpanded = false;
        if (inlineFilters != null) inlineFilters.render();
        updateTabs();
        wireNavigation();
        // Rewire and reveal the focused view once the collapsed layout is done.
        activity.body.post(() -> {
            if (!active()) return;
            wireNavigation();
            View focused = activity.getCurrentFocus();
            if (focused != null && activity.scroll instanceof TvScrollView)
                ((TvScrollView) activity.scroll).reveal(focused);
        });
    }

    /**
     * Restyles every pill in tabs. Category tabs use styleTab. The filters pill shows the count of
     * active filters and, on TV, a caret. The overflow pill shows the selected category's name
     * when that category lies beyond the visible tabs.
     */
    void updateTabs() {
        for (View one : tabs) {
            TextView tab = (TextView) one; String category = tabIds.get(tab);
            if (category != null) { styleTab(tab); continue; }
            if ("home-filters".equals(tab.getTag())) {
                int active = state.selectedFilters.size();
                tab.setText((active == 0 ? "筛选" : "筛选 · " + active)
                        + (activity.isTvDevice() ? (state.filtersExpanded
                        ? "  ⌃" : "  ⌄") : ""));
                tab.setContentDescription(
                        (state.filtersExpanded ? "收起" : "展开")
                                + "类型、国家地区、年份筛选"); continue;
            }
            // Mirrors the visible-tab limit of buildTabs, so only categories behind the overflow
            // pill are checked. On non-configured non-TV sources the plain 4 just makes the loop
            // empty when there are fewer categories.
            int start = activity.isTvDevice() ? Math.min(128, snapshot.categories.size())
                    : SourceController.isConfigOrNetdiskSite(site)
                    ? Math.min(16, snapshot.categories.size()) : 4;
            String label = "更多分类"; boolean current = false;
            for (int i = start; i < snapshot.categories.size(); i++)
                if (snapshot.categories.get(i).id.equals(state.category)) {
                    label = snapshot.categories.get(i).name;
                    current = true; break;
                }
            tab.setText(label + "  ⌄");
            if (current) styleCategory(tab, true);
            else { tab.setSelected(false); FocusMotion.style(activity, tab, tab.hasFocus(),
                    0xFF24242B, 0xFF36363E, Math.round(17 * navScale),
                    0xFFF5F5F7, 0xFFF5F5F7, true, 1.02f); }
        }
        if (inlineFilters != null) inlineFilters.render();
    }

    /**
     * Prefers the selected category tab, then a selected overflow pill, then the first pill. With
     * no tabs it returns the source pill, so callers always get a view.
     */
    View selectedTab() {
        for (View one : tabs) if (tabIds.containsKey(one) && one.isSelected()) return one;
        for (View one : tabs) if ("home-category-more".equals(one.getTag())
                && one.isSelected()) return one;
        return tabs.isEmpty() ? source : tabs.get(0);
    }

    /**
     * Switches to a category. It returns early when the category is already current and loaded or
     * loading. Otherwise it cancels page work, resets the videos, window and paging, then fills
     * the grid from the snapshot, the category cache or the network.
     */
    void choose(String category, boolean user) {
        if (category.equals(state.category) && (state.ready || busy)) return;
        activity.cancelPageRequests();
        // Bumping request makes any result still on its way from an earlier load be ignored.
        request++; busy = false; state.categoryFailed = false;
        // Filters belong to one category and are dropped when it changes.
        boolean categoryChanged = !state.category.equals(category);
        if (categoryChanged) state.selectedFilters.clear();
        state.category = category;
        // On TV the inline filters close when switching category, on the recommendations tab, and
        // on configured sources.
        if (activity.isTvDevice() && (category.isEmpty()
                || SourceController.isConfigOrNetdiskSite(site)
                || categoryChanged)) state.filtersExpanded = false;
        state.ready = false; state.videos.clear(); state.windowStart = 0; state.page = 1; state.pages = 1; pendingFocus = null;
        // When user is true, focus and saved scroll move to the selected tab and the tab strip is
        // brought on screen. A programmatic call leaves focus for restoreFocus.
        cancelGrid(); clearGrid(); more.setVisibility(View.GONE); updateTabs(); wireNavigation(); if (user) {
            if (activity.current != null) {
                activity.current.focus = String.valueOf(selectedTab().getTag());
                activity.current.scroll = 0;
            }
            selectedTab().requestFocus();
            // Bring the category strip on screen.
            View revealTarget = categoryScroll != null ? categoryScroll : filters;
            revealTarget.requestRectangleOnScreen(new Rect(0, -activity.dp(8),
                    revealTarget.getWidth(), revealTarget.getHeight()), false);
        }
        // Recommendations still pending means only categories are known, so the home load is
        // retried.
        if (category.isEmpty() && snapshot.recommendationsPending) loadHome();
        else if (category.isEmpty()) {
            // Recommendations are filtered locally from the snapshot. Paging applies only when
            // they came from a skip category; otherwise there is a single page.
            state.videos.addAll(VideoFilters.apply(snapshot.videos, filterDefinitions(), state.selectedFilters));
            state.pages = snapshot.skip.isEmpty() ? 1 : snapshot.pages; state.ready = true; drawGrid(false);
            if (!user) restoreFocus();
        } else if (state.selectedFilters.isEmpty()
                && state.categoryCache.containsKey(category)) {
            Cms.Listing cached = state.categoryCache.get(category);
            state.videos.addAll(cached.videos);
            state.pages = Math.max(1, cached.pageCount); state.ready = true;
            drawGrid(false); if (!user) restoreFocus();
        } else loadCategory(true);
    }

    /**
     * Loads a category page on the page worker. With replace it loads page 1 and rebuilds the
     * grid; otherwise it loads the next page and appends. The recommendations tab loads the skip
     * category, and without a skip category nothing happens.
     */
    void loadCategory(boolean replace) {
        if (busy || snapshot == null) return;
        String category = state.category.isEmpty() ? snapshot.skip : state.category;
        if (category.isEmpty()) return;
        busy = true; state.categoryFailed = false; int current = ++request, page = replace ? 1 : state.page + 1;
        List<VideoFilters.Definition> definitions = filterDefinitions();
        // The selected filters are copied so later UI changes do not alter what this request sends
        // or matches.
        Map<String, String> selected = new LinkedHashMap<>(state.selectedFilters);
        Map<String, String> remote = VideoFilters.remoteValues(definitions,
                selected, site.supported());
        status.setVisibility(replace ? View.VISIBLE : View.GONE);
        status.setText("正在读取分类…"); more.setVisibility(View.GONE);
        // Filter values are captured on the UI thread; the source is read on
        // the page worker.
        DetailRequest timing = new DetailRequest("MovieCategoryTiming");
        activity.submitPage(() -> {
            int lastPage = page;
            try {
                timing.dispatched = SystemClock.elapsedRealtime();
                SourceEngine engine = activity.engine(site);
                timing.engineReady = SystemClock.elapsedRealtime();
                // The two cells receive the nanoseconds spent waiting at the source gate and
                // inside the engine call; they are copied into the timing record below.
                long[] buckets = new long[2];
                String rawList = SourceGate.measured(buckets,
                        () -> engine.category(category, page, remote));
                timing.returned = SystemClock.elapsedRealtime();
                timing.gateWaitNanos = buckets[0]; timing.delegateNanos = buckets[1];
                RequestScope.checkCurrent();
                Cms.Listing parsed = Cms.listing(rawList); clean(parsed.videos);
                int rawCount = parsed.videos.size();
                List<Cms.Video> matches = new ArrayList<>(
                        VideoFilters.apply(parsed.videos, definitions,
                                selected));
                // An empty page ends paging at this page; otherwise the count is at least the
                // requested page. For example, page 3 returning no items gives a count of 3, so no
                // further page is asked for.
                int pageCount = rawCount == 0 ? lastPage
                        : Math.max(page, parsed.pageCount);
                // When local filters leave less than one row of matches, read
                // up to two further pages.
                boolean localFilters = VideoFilters.hasLocal(definitions,
                        selected);
                // Example with 5 columns: page 1 yields 2 local matches out of 20 items and the
                // count is 10, so pages 2 and 3 are read. After those two followups it stops even
                // if there are still fewer than 5 matches.
                for (int followups = 1; localFilters && matches.size() < COLUMNS
                        && rawCount > 0 && lastPage < pageCount && followups < 3;
                        followups++) {
                    int nextPage = lastPage + 1;
                    String nextRaw = engine.category(category, nextPage,
                            remote);
                    RequestScope.checkCurrent();
                    Cms.Listing next = Cms.listing(nextRaw); clean(next.videos);
                    // An empty followup page means the source has no more pages, so the count is
                    // cut to the last page that had items.
                    if (next.videos.isEmpty()) { pageCount = lastPage; break; }
                    pageCount = Math.max(nextPage, next.pageCount);
                    matches.addAll(VideoFilters.apply(next.videos, definitions,
                            selected));
                    lastPage = nextPage;
                }
                timing.parsed = SystemClock.elapsedRealtime();
                int requestedPage = lastPage;
                int requestedPageCount = pageCount;
                activity.ui.post(() -> {
                    if (!active() || current != request) return;
                    // Results are merged by video id, so items seen on earlier pages are not added
                    // twice.
                    busy = false; int oldSize = state.videos.size(); boolean focusMore = more.hasFocus();
                    Set<String> seen = new HashSet<>();
                    for (Cms.Video video : state.videos) seen.add(video.id);
                    int added = 0;
                    for (Cms.Video video : matches)
                        if (seen.add(video.id)) { state.videos.add(video); added++; }
                    // Advance the window only when the previous one was already full.
                    int previousWindow = state.windowStart;
                    // Example with 5 columns (window 360): 360 cards already fill the window, so
                    // 15 new videos move windowStart to 360 and the grid starts fresh at the new
                    // window.
                    if (added > 0 && oldSize >= windowEnd())
                        state.windowStart = (oldSize / windowSize()) * windowSize();
                    boolean windowChanged = previousWindow != state.windowStart;
                    // An append that adds nothing without filters counts as the end, so pages is
                    // set to the current page and auto loading stops.
                    boolean exhausted = !replace && added == 0
                            && selected.isEmpty();
                    state.page = requestedPage;
                    state.pages = exhausted ? requestedPage : requestedPageCount;
                    state.ready = true;
                    // Only a first page loaded without filters is cached, so choose can show it
                    // again without a request.
                    if (replace && selected.isEmpty() && !state.videos.isEmpty()) {
                        Cms.Listing cached = new Cms.Listing();
                        cached.videos.addAll(state.videos);
                        cached.pageCount = state.pages;
                        state.categoryCache.put(category, cached);
                    }
                    // If load more had focus, focus moves to the first newly added card.
                    pendingFocus = !replace && focusMore ? "home-video:" + oldSize : null;
                    // An append in the same window keeps the rendered cards and only adds new
                    // ones; a replace or a window change redraws from the window start.
                    drawGrid(!replace && !windowChanged);
                    // Mark the timing ready on the next animation frame.
                    content.postOnAnimation(timing::ready);
                    if (replace && activity.current != null && activity.current.focus != null
                            && activity.current.focus.startsWith("home-video:")) restoreFocus();
                });
            } catch (Throwable error) {
                AppLog.w("HomeScreen", "loadCategory failed for " + site.key, error);
                // Only the latest request reports its error. categoryFailed turns load more into a
                // retry button and stops auto loading.
                activity.ui.post(() -> { if (active() && current == request) {
                    busy = false; state.categoryFailed = true; status.setVisibility(View.VISIBLE);
                    status.setText(activity.message(error)); more.setText("重新加载");
                    more.setVisibility(View.VISIBLE); wireNavigation();
                }});
            }
        });
    }

    static void clean(List<Cms.Video> videos) {
        // Drops rows without an id and repeated ids; ids serve as card keys.
        Set<String> seen = new HashSet<>();
        // Null entries are also removed, and the first video with a given id wins.
        for (Iterator<Cms.Video> iterator = videos.iterator(); iterator.hasNext();) {
            Cms.Video video = iterator.next();
            if (video == null || video.id == null || video.id.trim().isEmpty()
                    || !seen.add(video.id)) iterator.remove();
        }
    }

    /**
     * Raising the epoch makes chunks already handed to the handler return at their epoch check,
     * while removeCallbacks drops the one not yet run.
     */
    void cancelGrid() { gridEpoch++; if (pendingGrid != null) { activity.ui.removeCallbacks(pendingGrid); content.removeCallbacks(pendingGrid); } pendingGrid = null; }
    void clearGrid() {
        // Each child of content is a grid row, and each card's first child is its poster view.
        for (int i = 0; i < content.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) content.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++)
                if (row.getChildAt(j) instanceof ViewGroup && ((ViewGroup) row.getChildAt(j)).getChildCount() > 0)
                    // Clear the tag of each card's poster view before the rows go.
                    ((ViewGroup) row.getChildAt(j)).getChildAt(0).setTag(null);
        }
        content.removeAllViews(); rows.clear();
    }
    /**
     * Windows are whole rows. With 5 columns it gives 72 * 5 = 360 cards, with 7 it gives 357, and
     * with more than 360 columns it is one row.
     */
    int windowSize() { return Math.max(COLUMNS, (MAX_RETAINED_CARDS / COLUMNS) * COLUMNS); }
    /**
     * Exclusive end index of the current window, clamped to the number of loaded videos.
     */
    int windowEnd() { return Math.min(state.videos.size(), state.windowStart + windowSize()); }
    /**
     * Jumps the grid to the window starting at start and scrolls to the top. It is ignored while
     * busy or when start is outside the loaded videos. The first card of the new window becomes
     * the focus target.
     */
    void showWindow(int start) {
        if (busy || start < 0 || start >= state.videos.size()) return;
        state.windowStart = start;
        pendingFocus = "home-video:" + start;
        if (activity.current != null) activity.current.focus = pendingFocus;
        drawGrid(false);
        activity.smoothHomeScroll(0);
    }

    /**
     * Redraws the grid for the current window. With preservePrefix the rows already rendered stay
     * and drawing resumes after them; otherwise the grid is cleared and drawing starts at
     * windowStart.
     */
    void drawGrid(boolean preservePrefix) {
        cancelGrid(); int start = state.windowStart;
        for (List<View> row : rows) start += row.size();
        if (!preservePrefix) { clearGrid(); start = state.windowStart; }
        updateEarlier();
        // Only titles not yet rendered in this window are passed on.
        if (start < windowEnd()) activity.learnTitles(state.videos.subList(
                start, windowEnd()));
        // The status text is chosen in advance for the empty case: one message without filters and
        // another with filters. Local filters with results replace it with a hint that more can be
        // loaded.
        status.setText(state.selectedFilters.isEmpty()
                ? "这个分类暂无内容，可切换其他分类或使用全局搜索。"
                : "当前已读取的影片没有匹配结果，可继续加载或调整筛选。");
        List<VideoFilters.Definition> definitions = filterDefinitions();
        boolean local = VideoFilters.hasLocal(definitions, state.selectedFilters);
        if (local && !state.videos.isEmpty())
            status.setText("按片源已提供的影片资料筛选，可继续加载更多结果。");
        status.setVisibility(state.videos.isEmpty() || local
                ? View.VISIBLE : View.GONE);
        // A focused "load more" button stays visible while focus is pending.
        if (pendingFocus == null || !more.hasFocus()) more.setVisibility(View.GONE);
        appendCards(start, gridEpoch, !preservePrefix);
    }

    /**
     * Focuses the pending target once it exists. When the whole window is done and the tag was not
     * found, the first card of the last row is used instead.
     */
    void resolvePendingFocus(boolean completed) {
        if (pendingFocus == null) return;
        View target = activity.root.findViewWithTag(pendingFocus);
        if (target == null && completed && !rows.isEmpty()) {
            List<View> lastRow = rows.get(rows.size() - 1);
            target = lastRow.isEmpty() ? null : lastRow.get(0);
        }
        if (target == null) return; pendingFocus = null;

        // Focus the target once it has been laid out.
        if (target.isLaidOut()) target.requestFocus();
        else target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View view, int l, int t, int r, int b,
                                                  int ol, int ot, int or, int ob) {
                view.removeOnLayoutChangeListener(this);
                if (active() && view.isAttachedToWindow()) view.requestFocus();
                if (pendingGrid == null) updateMore();
            }
        });
    }
    /**
     * While focused, the earlier button stays visible even at window start zero, so focus is not
     * lost from under the user.
     */
    void updateEarlier() { if (state == null) return;
        if (state.windowStart > 0) earlier.setVisibility(View.VISIBLE); else if (!earlier.hasFocus()) earlier.setVisibility(View.GONE);
    }
    /**
     * After a failed load, or a not-ready grid whose button already says retry, the button stays
     * as retry. Otherwise it is hidden unless it holds focus.
     */
    void updateMore() { updateEarlier();
        if (state != null && (state.categoryFailed || (!state.ready && "重新加载".equals(String.valueOf(more.getText()))))) { more.setText("重新加载"); more.setVisibility(View.VISIBLE); return; }
        if (!more.hasFocus()) more.setVisibility(View.GONE);
    }
    // Counts rendered cards, not fetched results, since cards are appended
    // over several frames.
    boolean renderedWindowComplete() {
        int rendered = 0;
        for (List<View> row : rows) rendered += row.size();
        return rendered >= windowEnd() - state.windowStart;
    }

    // Moves to the next window or loads the next source page once the current
    // window is fully rendered.
    void maybeAutoLoadMore() {
        // Auto loading needs an active, idle, ready and error-free grid whose window is fully
        // rendered, and on the left-dock layout the library section must be shown. It first moves
        // to the next window of loaded videos and only then reads the next page.
        if (active() && !busy && state != null && state.ready && !state.categoryFailed
                && snapshot != null && renderedWindowComplete()
                && (homeHost == null || state.library)) {
            if (windowEnd() < state.videos.size())
                showWindow(state.windowStart + windowSize());
            else if (state.page < state.pages) loadCategory(false);
        }
    }

    /**
     * Renders cards from start to the window end in chunks, queuing the next chunk until the
     * window is done. A chunk ends after maxCards cards or once its time budget is used up. The
     * very first chunk of a list is larger: with 5 columns, up to 10 cards and 12 ms versus 5
     * cards and 5 ms.
     */
    void appendCards(int start, int epoch, boolean restore) {
        pendingGrid = null; if (!active() || epoch != gridEpoch) return;
        int cap = COLUMNS, maxCards = start == 0 ? Math.max(COLUMNS * 2, 10) : Math.max(COLUMNS, 5);
        long nanoBudget = start == 0 ? 12_000_000L : 5_000_000L, began = System.nanoTime();
        int i = start, added = 0;
        while (i < windowEnd() && added < maxCards) {
            // Uses the absolute index modulo the column count. windowStart is always a multiple of
            // COLUMNS, so each window begins on column 0 and a new row.
            int column = i % cap; LinearLayout grid;
            List<View> currentRow;
            if (column == 0) {
                grid = activity.row(); grid.setGravity(Gravity.TOP);
                grid.setClipChildren(false); grid.setClipToPadding(false);
                grid.setPadding(0, activity.dp(5), 0, activity.dp(18));
                content.addView(grid); currentRow = new ArrayList<>(); rows.add(currentRow);
                // 先用占位 View 填满整行，卡片逐个替换占位
                for (int c = 0; c < cap; c++) {
                    // Equal-weight slots keep card widths the same even while a row is only partly
                    // filled.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                    params.rightMargin = activity.dp(c == cap - 1 ? 0 : 14);
                    grid.addView(new View(activity), params);
                }
            } else { grid = (LinearLayout) content.getChildAt(content.getChildCount() - 1); currentRow = rows.get(rows.size() - 1); }
            ViewGroup.LayoutParams insertParams = grid.getChildAt(column).getLayoutParams();
            grid.removeViewAt(column);
            View card = card(state.videos.get(i), i);
            grid.addView(card, column, insertParams);
            currentRow.add(card);
            i++; added++;
            if (System.nanoTime() - began >= nanoBudget) break;
        }
        // Rewiring starts one row before this chunk, so the last old row gets its down links to
        // the new row.
        wireNavigation(Math.max(0, (start - state.windowStart) / cap - 1));
        resolvePendingFocus(false);
        if (i < windowEnd()) {
            // The chunk keeps its epoch. If cancelGrid runs in between, the posted step and the
            // chunk both stop at their epoch checks.
            int next = i; pendingGrid = () -> appendCards(next, epoch, restore);
            Runnable frameStep = pendingGrid;
            // Queue the next chunk after the next animation frame.
            content.postOnAnimation(() -> {
                if (active() && epoch == gridEpoch) activity.ui.post(frameStep);
            });
        } else {
            // With the window finished, pending focus falls back to the last row, load more is
            // refreshed and the final rows are wired. A redraw then restores a saved card focus.
            resolvePendingFocus(true); updateMore(); wireNavigation(Math.max(0, rows.size() - 1));
            if (restore && activity.current != null && activity.current.focus != null
                    && activity.current.focus.startsWith("home-video:")) restoreFocus();
        }
    }

    /**
     * Builds one poster card tagged home-video:index with the absolute video index. Clicking opens
     * the listing. Focusing collapses inline filters, may trigger auto loading, scrolls the card
     * into view and, after 500 ms of focus, prefetches its detail.
     */
    View card(Cms.Video video, int index) {
        LinearLayout card = activity.vertical(); card.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
        card.setGravity(Gravity.CENTER_HORIZONTAL); card.setClipChildren(false);
        ImageView poster = new AmbientPoster();
        if (activity.isTvDevice()) TvPosterCard.artwork(activity, poster);
        else {
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(activity.bg(0xFF25252D, 10)); poster.setClipToOutline(true);
        }
        card.addView(poster, new LinearLayout.LayoutParams(activity.dp(posterWidth), activity.dp(posterWidth * 1.5f)));
        activity.poster(video.poster, poster);
        TextView title = activity.text(video.title, 13, 0xFFC8C8D0); single(title);
        title.setPadding(activity.dp(2), activity.dp(7), activity.dp(2), 0);
        card.addView(title, new LinearLayout.LayoutParams(-1, activity.dp(27)));
        focusable(card, "home-video:" + index); outline(card, false, 13, 0); card.setContentDescription(video.title);
        card.setOnClickListener(view -> activity.openListing(site, video));
        card.setOnFocusChangeListener((view, focused) -> {
            if (activity.isTvDevice()) TvPosterCard.focus(activity, card, title, focused);
            else { outline(card, focused, 13, 0); title.setTextColor(focused ? 0xFFFFFFFF : 0xFFC8C8D0); }
            if (focused && ambient != null) ambient.follow(poster);
            if (focused) {
                collapseFiltersForBrowsing();
                // Auto loading starts once focus reaches the last two rendered rows. With 10 rows,
                // rows 8 and 9 trigger it; with one or two rows, any row from 1 does.
                int renderedRow = (index - state.windowStart)
                        / Math.max(1, COLUMNS);
                if (renderedRow >= Math.max(1, rows.size() - 2))
                    maybeAutoLoadMore();
            }
            if (focused) { view.requestRectangleOnScreen(new Rect(0, -activity.dp(8), view.getWidth(), view.getHeight() + activity.dp(10)), false); }
            // Keeping focus on a card for a moment prefetches its detail.
            if (focused && !activity.reduced) view.postDelayed(() -> {
                if (view.hasFocus() && active()) SourceController.prefetchDetail(
                        activity, site, video);
            }, 500);
        });
        // The first card drives the ambient background when nothing it follows is attached.
        if (index == 0 && ambient != null && (ambient.wanted == null
                || !ambient.wanted.isAttachedToWindow())) ambient.follow(poster);
        return card;
    }

    /**
     * Text pills grow to 1.02 when focused and other views to 1.035.
     */
    void outline(View view, boolean focused, int radius, int fill) {
        FocusMotion.style(activity, view, focused, fill, fill, radius, 0xFFF5F5F7,
                0xFFF5F5F7, true, view instanceof TextView ? 1.02f : 1.035f);
    }
    void single(TextView view) { view.setSingleLine(true); view.setEllipsize(TextUtils.TruncateAt.END); }

    /**
     * A generated id is needed because focus links are set by id. The tag is what findViewWithTag
     * lookups use.
     */
    void focusable(View view, String tag) {
        view.setTag(tag);
        view.setId(View.generateViewId());
        view.setFocusable(true); view.setFocusableInTouchMode(true); view.setClickable(true);
        activity.pressFeedback(view);
    }

    /**
     * Builds the rounded text button used for every pill. Its text size, padding and radius follow
     * navScale, and its outline follows focus.
     */
    TextView pill(String label, String tag, Runnable action) {
        TextView button = activity.text(label, 12 * navScale, 0xFFF5F5F7); single(button);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        int horizontal = activity.dp(Math.round(15 * navScale));
        int radius = Math.round(18 * navScale);
        button.setPadding(horizontal, 0, horizontal, 0); focusable(button, tag);
        button.setBackground(activity.bg(0xFF24242B, radius)); button.setOnClickListener(view -> action.run());
        button.setOnFocusChangeListener((view, focused) -> outline(button, focused, radius, 0xFF24242B));
        return button;
    }

    /**
     * Links each view to its neighbors. The first view's left and the last view's right point to
     * themselves, so focus stops at the row edges.
     */
    void horizontal(List<View> cards) { for (int i = 0; i < cards.size(); i++) {
        cards.get(i).setNextFocusLeftId(cards.get(Math.max(0, i - 1)).getId());
        cards.get(i).setNextFocusRightId(cards.get(Math.min(cards.size() - 1, i + 1)).getId());
    } }

    /**
     * On the left-dock layout, shows exactly one of the home and library sections and tells the
     * dock which one is selected.
     */
    void applySectionVisibility() { if (homeHost == null || state == null) return;
        homeHost.setVisibility(state.library ? View.GONE : View.VISIBLE);
        libraryHost.setVisibility(state.library ? View.VISIBLE : View.GONE);
        if (activity.homeDock != null) activity.homeDock.selectSection(state.library);
    }

    /**
     * The view that should get focus when moving up to the top of the page. A hidden or disabled
     * preferred view falls back to tag lookups, and null is returned if none of them is shown and
     * focusable.
     */
    View topTarget() {
        View preferred = null;
        if (homeHost != null && state != null)
            preferred = state.library ? selectedTab() : (continueHero != null
                    ? continueHero : (!historyCards.isEmpty() ? historyCards.get(0)
                    : openLibrary));
        if (preferred != null && preferred.isShown() && preferred.isFocusable()
                && preferred.isEnabled()) return preferred;
        for (String tag : homeHost != null && state != null && state.library
                ? new String[]{"source-switcher"}
                : new String[]{"home-history:0", "home-tab:0", "source-switcher"}) {
            View view = activity.root.findViewWithTag(tag);
            if (view != null && view.isShown() && view.isFocusable() && view.isEnabled()) return view;
        }
        return null;
    }

    /**
     * Switches between the home and library sections on the left-dock layout. The section being
     * left saves its scroll and focused tag, and the section being entered restores its own,
     * falling back to the selected tab or the first home target.
     */
    void showSection(boolean library) { if (homeHost == null || state == null) return;
        View focused = activity.getCurrentFocus(); boolean changed = state.library != library;
        boolean inDock = activity.homeDock != null && activity.homeDock.contains(focused); View target = null;
        if (changed) {
            String tag = focused != null && focused.getTag() instanceof String
                    ? (String) focused.getTag() : null;
            // Coming from the dock, the view focused before entering the dock is what gets saved.
            if (activity.homeDock != null && activity.homeDock.contains(focused)
                    && activity.current != null) tag = activity.current.homeReturnFocus;
            View tagged = tag == null ? null : activity.root.findViewWithTag(tag);
            if (tagged == null || !tagged.isShown()) tag = null;
            if (state.library) { state.libraryScroll = activity.scroll.getScrollY(); state.libraryFocus = tag; }
            else { state.homeScroll = activity.scroll.getScrollY(); state.homeFocus = tag; }
            state.library = library;
        }
        applySectionVisibility(); wireNavigation(); String preferredTag = library ? state.libraryFocus
                : state.homeFocus; if (!changed && inDock && activity.current != null)
            preferredTag = activity.current.homeReturnFocus;
        if (preferredTag != null) target = activity.root.findViewWithTag(preferredTag);
        if (target == null || !target.isShown() || !target.isFocusable()) target = library ? selectedTab()
                : (continueHero != null ? continueHero
                : (!historyCards.isEmpty() ? historyCards.get(0) : openLibrary));
        if (target != null) { target.requestFocus(); if (activity.current != null)
            activity.current.focus = String.valueOf(target.getTag()); }
        if (changed) activity.scroll.scrollTo(0, library ? state.libraryScroll
                : state.homeScroll);
    }

    /**
     * Wires the home section. Preview cards go up to the open-library pill and stop going down.
     * The pill links up to the history or hero and down to the first preview card, and the hero
     * and history cards link to each other.
     */
    void wireHomeNavigation() { if (homeHost == null || openLibrary == null) return;
        horizontal(previewCards); for (int i = 0; i < previewCards.size(); i++) {
            View card = previewCards.get(i); card.setNextFocusUpId(openLibrary.getId());
            card.setNextFocusDownId(card.getId());
        } if (activity.homeDock != null && !previewCards.isEmpty())
            activity.homeDock.leftEdge(previewCards.get(0), false);
        openLibrary.setNextFocusDownId(previewCards.isEmpty() ? openLibrary.getId()
                : previewCards.get(0).getId());
        openLibrary.setNextFocusUpId(historyCards.isEmpty() ? (continueHero == null
                ? openLibrary.getId() : continueHero.getId()) : historyCards.get(0).getId());
        if (continueHero != null) {
            continueHero.setNextFocusUpId(continueHero.getId());
            continueHero.setNextFocusDownId(historyCards.isEmpty() ? openLibrary.getId()
                    : historyCards.get(0).getId());
            if (activity.homeDock != null) activity.homeDock.leftEdge(continueHero, false);
            for (View card : historyCards) card.setNextFocusUpId(continueHero.getId());
            if (allHistory != null) allHistory.setNextFocusUpId(continueHero.getId());
        }
        if (activity.homeDock != null) activity.homeDock.leftEdge(openLibrary, false);
        for (View card : historyCards) card.setNextFocusDownId(openLibrary.getId());
        if (allHistory != null) allHistory.setNextFocusDownId(openLibrary.getId());
    }

    void wireNavigation() { wireNavigation(0); }
    /**
     * Sets explicit D-pad links for the whole page, top to bottom: history, source pill, tab
     * lines, inline filters, then grid rows. Only grid rows from firstRow on are rewired, so
     * appending chunks does not walk the whole grid.
     */
    void wireNavigation(int firstRow) {
        View home = activity.root.findViewWithTag("nav-home");
        if (home != null && home.getId() == View.NO_ID) home.setId(View.generateViewId());
        boolean tvLeft = activity.homeDock != null && activity.homeDock.tvLeft;
        boolean bottom = !tvLeft && activity.useBottomDock();
        horizontal(historyCards); for (int i = 0; i < historyCards.size(); i++) {
            // Up from a history card goes to the card above when stacked, to the matching dock
            // item with a top dock, and to itself otherwise.
            View card = historyCards.get(i); card.setNextFocusUpId(bottom ? (i == 0
                    ? allHistory : historyCards.get(i - 1)).getId()
                    : (!tvLeft && activity.useTopDock() && activity.homeDock != null)
                    ? activity.homeDock.items[Math.min(i,
                    activity.homeDock.items.length - 1)].getId() : card.getId());
            card.setNextFocusDownId((bottom && i + 1 < historyCards.size()) ? historyCards.get(i + 1).getId() : source.getId());
            if (bottom) { card.setNextFocusLeftId(card.getId()); card.setNextFocusRightId(card.getId()); }
        } if (!historyCards.isEmpty()) { View last = historyCards.get(historyCards.size() - 1);
            if (!bottom) last.setNextFocusRightId(allHistory.getId());
            allHistory.setNextFocusLeftId(bottom ? allHistory.getId() : last.getId());
            allHistory.setNextFocusDownId(bottom ? historyCards.get(0).getId() : source.getId());
            if (!tvLeft && activity.useTopDock() && activity.homeDock != null) allHistory.setNextFocusUpId(activity.homeDock.items[activity.homeDock.items.length - 1].getId());
        } source.setNextFocusUpId(historyCards.isEmpty() ? ((!tvLeft && activity.useTopDock() && activity.homeDock != null)
                ? activity.homeDock.items[0].getId() : source.getId())
                : historyCards.get(bottom ? historyCards.size() - 1 : 0).getId());
        if (homeHost != null && state.library) source.setNextFocusUpId(source.getId());
        source.setNextFocusDownId(selectedTab().getId());
        // The first view below the filters: the earlier button, the first card, or load more, and
        // NO_ID when none exists.
        int firstContent = earlier.isShown() ? earlier.getId() : (rows.isEmpty() ? (more.isShown() ? more.getId() : View.NO_ID) : rows.get(0).get(0).getId());
        boolean inlineRows = inlineFilters != null && inlineFilters.expanded();
        boolean interactiveSummary = inlineFilters != null && inlineFilters.summaryShown();
        View firstSummary = inlineRows ? inlineFilters.entryChip(0) : null;
        for (int row = 0; row < filters.lines.size(); row++) {
            List<View> currentLine = filters.lines.get(row); horizontal(currentLine);
            // Link the end of each tab line to the start of the next and back.
            if (!currentLine.isEmpty() && row + 1 < filters.lines.size()) {
                List<View> nextLine = filters.lines.get(row + 1);
                if (!nextLine.isEmpty()) currentLine.get(currentLine.size() - 1)
                        .setNextFocusRightId(nextLine.get(0).getId());
            }
            if (!currentLine.isEmpty() && row > 0) {
                List<View> previousLine = filters.lines.get(row - 1);
                if (!previousLine.isEmpty())
                    currentLine.get(0).setNextFocusLeftId(
                            previousLine.get(previousLine.size() - 1).getId());
            }
            for (View tab : currentLine) { tab.setNextFocusUpId(row == 0
                    ? source.getId() : filters.nearest(filters.lines.get(row - 1), tab).getId());
                // Down from a tab goes to the first inline filter chip, else the expand button,
                // else the first content, and stays put when there is nothing.
                int down = firstSummary != null ? firstSummary.getId()
                        : (interactiveSummary ? inlineFilters.expandButton.getId()
                        : (firstContent == View.NO_ID ? tab.getId() : firstContent));
                if (row + 1 < filters.lines.size()) {
                    View nearest = filters.nearest(filters.lines.get(row + 1), tab);
                    // Goes down to the next tab line only when the nearest tab there overlaps
                    // horizontally. Otherwise the down target stays below the tabs.
                    if (nearest != null && nearest.getRight() > tab.getLeft()
                            && nearest.getLeft() < tab.getRight()) down = nearest.getId();
                }
                tab.setNextFocusDownId(down);
            } if (activity.homeDock != null && !currentLine.isEmpty() && row + 1 == filters.lines.size()) activity.homeDock.rightEdge(currentLine.get(currentLine.size() - 1)); }
        if (inlineRows) { for (int y = 0; y < inlineFilters.rows.size(); y++) {
            List<View> chips = inlineFilters.rows.get(y); horizontal(chips);
            for (View tab : chips) { View above = filters.findViewWithTag("home-filters");
                tab.setNextFocusUpId(y == 0 ? (above != null ? above.getId() : selectedTab().getId()) : inlineFilters.nearest(inlineFilters.rows.get(y - 1), tab).getId());
                // The last filter row links down to the horizontally nearest card of the first
                // row, unless the earlier button sits in between.
                tab.setNextFocusDownId(y + 1 < inlineFilters.rows.size()
                        ? inlineFilters.nearest(inlineFilters.rows.get(y + 1), tab).getId()
                        : (!rows.isEmpty() && !earlier.isShown() ? inlineFilters.nearest(rows.get(0), tab).getId()
                        : (firstContent == View.NO_ID ? tab.getId() : firstContent))); }
            if (activity.homeDock != null && !chips.isEmpty()) activity.homeDock.rightEdge(chips.get(chips.size() - 1)); } }
        else if (interactiveSummary) { horizontal(Arrays.asList(new View[]{inlineFilters.expandButton, inlineFilters.resetButton}));
            int tabId = selectedTab().getId(); inlineFilters.expandButton.setNextFocusUpId(tabId);
            inlineFilters.expandButton.setNextFocusDownId(firstContent == View.NO_ID ? inlineFilters.expandButton.getId() : firstContent);
            inlineFilters.resetButton.setNextFocusUpId(tabId); inlineFilters.resetButton.setNextFocusDownId(firstContent == View.NO_ID ? inlineFilters.resetButton.getId() : firstContent);
            if (activity.homeDock != null) activity.homeDock.rightEdge(inlineFilters.resetButton); }
        int inlineLast = inlineRows ? inlineFilters.rows.size() - 1 : -1;
        for (int y = Math.max(0, firstRow); y < rows.size(); y++) { List<View> chips = rows.get(y); horizontal(chips); for (int x = 0; x < chips.size(); x++) {
            // Up and down clamp the column to the shorter row. For example, x = 4 going to a row
            // of 2 cards lands on index 1. The top row goes up to the earlier button, inline
            // filters, the expand button or the selected tab, in that order.
            View card = chips.get(x); card.setNextFocusUpId(y == 0 ? (earlier.isShown() ? earlier.getId()
                    : (inlineRows ? inlineFilters.nearest(inlineFilters.rows.get(inlineLast), card).getId()
                    : (interactiveSummary ? inlineFilters.expandButton.getId() : selectedTab().getId())))
                    : rows.get(y-1).get(Math.min(x, rows.get(y-1).size()-1)).getId());
            card.setNextFocusDownId(y + 1 < rows.size() ? rows.get(y+1).get(Math.min(x, rows.get(y+1).size()-1)).getId() : (more.isShown() ? more.getId() : card.getId()));
        } }
        // With the left dock, the first views of every line, row and button become its left edges
        // so the dock can be reached.
        if (tvLeft) { activity.homeDock.leftEdge(source, true); if (!historyCards.isEmpty()) activity.homeDock.leftEdge(historyCards.get(0), false);
            for (List<View> line : filters.lines) if (!line.isEmpty()) activity.homeDock.leftEdge(line.get(0), true);
            if (inlineRows) { for (List<View> chips : inlineFilters.rows) if (!chips.isEmpty()) activity.homeDock.leftEdge(chips.get(0), true); }
            else if (interactiveSummary) activity.homeDock.leftEdge(inlineFilters.expandButton, true);
            for (List<View> chips : rows) if (!chips.isEmpty()) activity.homeDock.leftEdge(chips.get(0), true); activity.homeDock.leftEdge(earlier, true);
            activity.homeDock.leftEdge(more, true); } if (homeHost != null && !state.library) wireHomeNavigation();
        earlier.setNextFocusUpId(inlineRows ? inlineFilters.rows.get(inlineLast).get(0).getId()
                : (interactiveSummary ? inlineFilters.expandButton.getId() : selectedTab().getId()));
        earlier.setNextFocusDownId(rows.isEmpty() ? more.getId() : rows.get(0).get(0).getId());
        more.setNextFocusUpId(rows.isEmpty() ? (inlineRows
                ? inlineFilters.rows.get(inlineLast).get(0).getId()
                : (interactiveSummary ? inlineFilters.expandButton.getId()
                : selectedTab().getId())) : rows.get(rows.size() - 1).get(0).getId());
        if (activity.homeDock != null) { activity.homeDock.rightEdge(source);
            activity.homeDock.rightEdge(allHistory); activity.homeDock.rightEdge(more);
            activity.homeDock.rightEdge(earlier);
            if (!tabs.isEmpty()) activity.homeDock.rightEdge(tabs.get(tabs.size() - 1));
            for (int y = Math.max(0, firstRow); y < rows.size(); y++) {
                List<View> chips = rows.get(y);
                if (!chips.isEmpty()) activity.homeDock.rightEdge(chips.get(chips.size()-1));
            } }
    }

    /**
     * Moves focus along the explicit links for D-pad keys on views inside the page scroll. It
     * returns false, leaving the default handling, when there is no focus or the target is
     * missing, hidden or not focusable. Otherwise it consumes both key down and key up, acting
     * only on key down.
     */
    static boolean navigationKey(MainActivity activity, KeyEvent event) {
        int key = event.getKeyCode(); if (key != KeyEvent.KEYCODE_DPAD_UP
                && key != KeyEvent.KEYCODE_DPAD_DOWN && key != KeyEvent.KEYCODE_DPAD_LEFT
                && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        View focused = activity.getCurrentFocus(); if (focused == null || activity.scroll == null) return false;
        ViewParent parent = focused.getParent(); while (parent != null && parent != activity.scroll) parent = parent.getParent();
        if (parent != activity.scroll) return false;
        int nextId = key == KeyEvent.KEYCODE_DPAD_UP ? focused.getNextFocusUpId()
                : key == KeyEvent.KEYCODE_DPAD_DOWN ? focused.getNextFocusDownId()
                : key == KeyEvent.KEYCODE_DPAD_LEFT ? focused.getNextFocusLeftId()
                : focused.getNextFocusRightId(); View next = nextId == View.NO_ID ? null : activity.root.findViewById(nextId);
        if (next == null || !next.isShown() || !next.isFocusable()) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Pressing down where the target is the focused view itself (the
            // bottom row) asks the retained home to load more.
            if (key == KeyEvent.KEYCODE_DPAD_DOWN && next == focused
                    && activity.current != null && activity.current.retainedHome != null)
                activity.current.retainedHome.maybeAutoLoadMore();
            next.requestFocus(); String tag = String.valueOf(next.getTag());
            // Going up to history, or pressing up at the top, scrolls to the page start. Other
            // moves outside a TvScrollView scroll the target into view with 12 dp of margin.
            if (key == KeyEvent.KEYCODE_DPAD_UP && (tag.startsWith("home-history:")
                    || tag.equals("home-history-all") || next == focused))
                activity.smoothHomeScroll(0);
            else if (!(activity.scroll instanceof TvScrollView))
                next.requestRectangleOnScreen(new Rect(0, -activity.dp(12), next.getWidth(), next.getHeight() + activity.dp(12)), false);
        } return true;
    }

    /**
     * Gives the source pill a tinted background that is brighter when focused.
     */
    void styleSource(boolean focused) { FocusMotion.style(activity, source, focused, 0x66343452,
            0xFF344452, 17, 0xFFD7E2ED, 0xFFFFFFFF, true, 1.02f); }

    /**
     * Posted so it runs after pending layout. It focuses the saved tag only when nothing is
     * focused, the auto-chosen view is focused, or the target already has focus, so a user's own
     * choice is not taken away. It then scrolls to the saved offset.
     */
    void restoreFocus() { activity.ui.post(() -> {
        if (!active() || activity.current == null) return;
        View found = activity.current.focus == null ? null : activity.root.findViewWithTag(activity.current.focus);
        View currentFocus = activity.getCurrentFocus();
        if (found != null && found.isShown() && found.isFocusable()
                && (currentFocus == null || currentFocus == activity.autoFocus
                || currentFocus == found)) {
            found.requestFocus(); activity.autoFocus = found;
            activity.scroll.scrollTo(0, activity.current.scroll);
        }
    }); }

    /**
     * An immutable home listing for one source. time starts at creation, while a disk read sets it
     * to the file's write time. skip is the category whose first page stands in for the
     * recommendations, and empty when the home itself had videos.
     */
    static final class Snapshot {
        final List<Cms.Video> videos; final List<Cms.Category> categories; final String skip; final int pages;
        long time = System.currentTimeMillis();
        // Raw home response, used as the source's filter schema.
        String filterSchema = "{}";
        // Set while only the categories are known and the recommendations
        // are still being read.
        boolean recommendationsPending;
        Snapshot(List<Cms.Video> videos, List<Cms.Category> categories,
                 String skip, int pages) { this.videos = videos;
            this.categories = categories; this.skip = skip; this.pages = pages; }
    }
    /**
     * Per page-entry state that outlives a rebuilt HomeScreen. It holds the selected category and
     * filters, loaded videos, paging and window, section scroll and focus tags, and a cache of
     * unfiltered first pages by category id.
     */
    static final class State {
        String site; boolean ready, initialized, library, categoryFailed,
                filtersExpanded; int homeScroll, libraryScroll;
        String category = "", homeFocus, libraryFocus; int engineEpoch;
        Snapshot snapshot;
        List<Cms.Video> videos = new ArrayList<>(); int page = 1, pages = 1, windowStart = 0;
        final Map<String, String> selectedFilters = new LinkedHashMap<>();
        final Map<String, Cms.Listing> categoryCache = new HashMap<>();
        State(String site) { this.site = site; }
    }

    /**
     * Notifies the ambient effect when a bitmap arrives, so a background following this poster can
     * update once it has an image.
     */
    final class AmbientPoster extends ImageView {
        AmbientPoster() { super(activity); }
        @Override public void setImageBitmap(Bitmap bitmap) { super.setImageBitmap(bitmap); if (ambient != null) ambient.posterReady(this); }
    }

    /**
     * A downward chevron stroked in a 10 dp box, drawn after the source name.
     */
    static final class SourceChevron extends Drawable {
        final MainActivity activity; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        SourceChevron(MainActivity activity) { this.activity = activity; setBounds(0, 0, activity.dp(10), activity.dp(10)); }
        @Override public void draw(Canvas canvas) { Rect bounds = getBounds(); paint.setColor(0xFFD7E2ED);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1.4f));
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path(); path.moveTo(bounds.left + bounds.width()*.15f, bounds.top + bounds.height()*.35f); path.lineTo(bounds.exactCenterX(), bounds.top + bounds.height()*.65f); path.lineTo(bounds.left + bounds.width()*.85f, bounds.top + bounds.height()*.35f); canvas.drawPath(path, paint); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * A chevron stroked in a 9 dp box. When expanded, its middle point is higher than its ends so
     * it points up; when collapsed it points down.
     */
    static final class FilterChevron extends Drawable {
        final MainActivity activity; final boolean expanded; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        FilterChevron(MainActivity activity, boolean expanded) {
            this.activity = activity; this.expanded = expanded;
            setBounds(0, 0, activity.dp(9), activity.dp(9));
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); paint.setColor(0xFFE8EEF6); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(activity.dp(1.35f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            float near = bounds.top + bounds.height() * (expanded ? .66f : .34f), far = bounds.top + bounds.height() * (expanded ? .34f : .66f);
            Path path = new Path(); path.moveTo(bounds.left + bounds.width() * .15f, near); path.lineTo(bounds.exactCenterX(), far); path.lineTo(bounds.left + bounds.width() * .85f, near); canvas.drawPath(path, paint);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
