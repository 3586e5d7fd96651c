package com.galnelix.marcomovie;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MobileShell {
    private final MainActivity a;

    static int mySubTab = 0;
    static String selectedCategoryId = "";
    static List<Cms.Category> currentCategories = new ArrayList<>();
    static final Map<String, String> selectedFilters = new LinkedHashMap<>();
    static int cachedCatScrollX = 0;

    private Cms.Site currentSite;
    private int currentPage = 1;
    private int totalPages = 1;
    private final List<Cms.Video> currentVideos = new ArrayList<>();
    private LinearLayout homeBody;
    private FrameLayout contentContainer;
    private Runnable resumeHome;
    Runnable reloadCategory;

    private int homeRequest;
    private ScrollView homeScroll;
    private int homeScrollY;

    private void renderHomeTab() {
        // Without a loaded config or a selected site there is nothing to fetch, so the welcome
        // view is shown instead.
        if (a.config == null || currentSite == null) {
            renderEmptyWelcome();
            return;
        }

        // Holder array because the touch handler above captures this before the refresh logic is
        // assigned further down. The null check on release covers a pull made before then.
        Runnable[] triggerPullRefresh = new Runnable[1];
            TextView pullRefreshBadge = a.text("↓ 下拉刷新当前内容", 12.5f, 0xfff5f5f7);
            pullRefreshBadge.setTypeface(null, Typeface.BOLD);
            pullRefreshBadge.setGravity(Gravity.CENTER);
            pullRefreshBadge.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
            pullRefreshBadge.setBackground(glassBg(0xd81e2824, 0xd8141b18, a.dp(999), a.dp(0.8f),
                    0x40ffffff));
            pullRefreshBadge.setElevation(a.dp(12));
            pullRefreshBadge.setVisibility(View.GONE);

            LinearLayout home = a.vertical();
            final int pullSlop = a.dp(10);
            final int pullThreshold = a.dp(44);
            final int pullMaxOffset = a.dp(76);
            ScrollView scroll = new ScrollView(a) {
                private float startX;
                private float startY;
                private boolean trackingTopPull;
                private boolean pullingDown;
                private float currentPullOffset;

                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        startX = event.getRawX();
                        startY = event.getRawY();
                        trackingTopPull = getScrollY() <= 0;
                        pullingDown = false;
                        currentPullOffset = 0f;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // A drag that started mid-list and scrolled back to the top re-arms
                        // tracking here. The start point is reset so the pull distance counts from
                        // where the top was reached, not from the original touch.
                        if (!trackingTopPull && getScrollY() <= 0) {
                            startX = event.getRawX();
                            startY = event.getRawY();
                            trackingTopPull = true;
                        } else if (getScrollY() > 0 && !pullingDown) {
                            trackingTopPull = false;
                        }
                        if (trackingTopPull) {
                            float dx = event.getRawX() - startX;
                            float dy = event.getRawY() - startY;
                            // The pull starts only after 10dp of downward travel that is at least
                            // 1.2 times the sideways travel, so horizontal swipes on the strips
                            // below are not taken over.
                            if (!pullingDown && dy > pullSlop && dy > Math.abs(dx) * 1.2f
                                    && getScrollY() <= 0) {
                                pullingDown = true;
                            }
                            if (pullingDown) {
                                // Offset is damped to 42% of travel past the slop and capped at
                                // 76dp. A 120dp drag gives (120 - 10) * 0.42 = 46.2dp, which
                                // passes the 44dp threshold and arms the refresh.
                                currentPullOffset = Math.max(0f, Math.min(pullMaxOffset,
                                        (dy - pullSlop) * 0.42f));
                                home.setTranslationY(currentPullOffset);
                                pullRefreshBadge.setVisibility(View.VISIBLE);
                                pullRefreshBadge.setAlpha(Math.min(1f, currentPullOffset / pullThreshold));
                                pullRefreshBadge.setText(currentPullOffset >= pullThreshold
                                        ? "↑ 松开刷新当前内容"
                                        : "↓ 下拉刷新当前内容");
                                // Consuming the move keeps ScrollView from also reacting while the
                                // content is being pulled down.
                                return true;
                            }
                        }
                    } else if (action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        if (pullingDown) {
                            // CANCEL never refreshes, even past the threshold; only a real finger
                            // lift does.
                            boolean shouldRefresh = action == MotionEvent.ACTION_UP
                                    && currentPullOffset >= pullThreshold;
                            pullingDown = false;
                            trackingTopPull = false;
                            currentPullOffset = 0f;
                            home.animate().translationY(0).setDuration(180).start();
                            if (shouldRefresh && triggerPullRefresh[0] != null) {
                                pullRefreshBadge.setVisibility(View.VISIBLE);
                                pullRefreshBadge.setAlpha(1f);
                                pullRefreshBadge.setText("正在刷新…");
                                triggerPullRefresh[0].run();
                            } else {
                                pullRefreshBadge.setVisibility(View.GONE);
                            }
                            // The release is consumed so ScrollView does not treat the end of the
                            // pull as a fling or tap.
                            return true;
                        }
                        trackingTopPull = false;
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            homeScroll = scroll;
            // Posted so the saved offset is applied after the first layout; before that the
            // content has no height and the scroll would clamp to 0.
            scroll.post(() -> scroll.scrollTo(0, homeScrollY));
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            a.scroll = scroll;
            contentContainer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The badge sits just below the status bar so it stays visible above the pulled
            // content.
            badgeParams.topMargin = statusBarHeight() + a.dp(10);
            contentContainer.addView(pullRefreshBadge, badgeParams);
            a.body = home;
            homeBody = home;
            home.setPadding(0, statusBarHeight() + a.dp(8), 0, a.dp(106));
            scroll.addView(home, new FrameLayout.LayoutParams(-1, -2));

            View homeHeader = buildHomeTopHeaderRow();
            home.addView(homeHeader, new LinearLayout.LayoutParams(-1, -2));

            LinearLayout history = a.vertical();
            home.addView(history, new LinearLayout.LayoutParams(-1, -2));
            Runnable refreshHistory = () -> {
                history.removeAllViews();
                List<WatchHistory.Entry> entries = a.watchHistory();
                // Views are cleared first so repeated refreshes do not stack rows. The section
                // disappears when there is no history or the preference is off.
                if (entries.isEmpty() || !a.prefs.getBoolean("mobile_show_history", true)) {
                    return;
                }
                LinearLayout titleRow = a.row();
                titleRow.setGravity(Gravity.CENTER_VERTICAL);
                titleRow.setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(8));
                TextView title = a.text("历史记录", 18, 0xfff5f5f7);
                title.setTypeface(null, Typeface.BOLD);
                titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView viewAll = a.text("查看全部", 13, 0xff0a84ff);
                viewAll.setTypeface(null, Typeface.BOLD);
                MobileDetailScreen.bindTouchFeedback(viewAll);
                viewAll.setOnClickListener(viewAllButton -> {
                    // The sub-tab is reset before switching so the fourth tab opens on its first
                    // sub-tab.
                    mySubTab = 0;
                    switchTab(3);
                });
                titleRow.addView(viewAll);
                history.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));

                HorizontalScrollView scroller = new HorizontalScrollView(a);
                scroller.setHorizontalScrollBarEnabled(false);
                scroller.setClipToPadding(false);
                scroller.setPadding(a.dp(16), a.dp(2), a.dp(16), a.dp(2));
                LinearLayout strip = a.row();
                scroller.addView(strip);
                // At most 8 entries are shown in the strip.
                for (int i = 0; i < Math.min(8, entries.size()); i++) {
                    final WatchHistory.Entry entry = entries.get(i);
                    LinearLayout item = a.row();
                    item.setTag("home-history:" + i);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    item.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                    item.setBackground(glassBg(0xb81e2724, 0xb8151b19, a.dp(18), a.dp(0.8f),
                            0x2effffff));
                    MobileDetailScreen.bindTouchFeedback(item);
                    item.setOnClickListener(clickedItem -> a.resumeHistory(entry));
                    ImageView poster = new ImageView(a);
                    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    poster.setBackground(a.bg(0xff232b28, 10));
                    poster.setClipToOutline(true);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(a.dp(46), a.dp(64));
                    pp.rightMargin = a.dp(10);
                    item.addView(poster, pp);
                    if (entry.poster != null && !entry.poster.isEmpty()) {
                        a.poster(entry.poster, poster);
                    }
                    LinearLayout texts = a.vertical();
                    TextView name = a.text(entry.title, 13.5f, 0xfff5f5f7);
                    name.setTypeface(null, Typeface.BOLD);
                    name.setSingleLine(true);
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    texts.addView(name);
                    TextView ep = a.text(a.historyLabel(entry), 11.5f, 0xff9ca3af);
                    ep.setSingleLine(true);
                    ep.setEllipsize(TextUtils.TruncateAt.END);
                    ep.setPadding(0, a.dp(3), 0, a.dp(7));
                    texts.addView(ep);
                    FrameLayout track = new FrameLayout(a);
                    track.setBackground(a.bg(0x33ffffff, 2));
                    // The bar never drops below 12% so a started item still shows progress;
                    // unknown durations show 20%. 30 of 120 seconds gives 0.25, and 126 * 0.25 =
                    // 31.5, rounded to a 32dp fill.
                    float ratio = entry.duration > 0 ? Math.max(0.12f,
                            Math.min(1f, entry.position / (float) entry.duration)) : 0.2f;
                    View fill = new View(a);
                    fill.setBackground(a.bg(0xff0a84ff, 2));
                    track.addView(fill, new FrameLayout.LayoutParams(a.dp(Math.round(126f * ratio)),
                            a.dp(3), Gravity.START));
                    texts.addView(track, new LinearLayout.LayoutParams(a.dp(126), a.dp(3)));
                    item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
                    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(212), a.dp(84));
                    ip.rightMargin = a.dp(12);
                    strip.addView(item, ip);
                }
                history.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
            };
            refreshHistory.run();

            FrameLayout hero = new FrameLayout(a);
            hero.setPadding(a.dp(16), a.dp(14), a.dp(16), 0);
            hero.setVisibility(View.GONE);
            home.addView(hero, new LinearLayout.LayoutParams(-1, -2));

            HorizontalScrollView catBar = new HorizontalScrollView(a) {
                @Override
                protected void dispatchDraw(Canvas canvas) {
                    int save = canvas.save();
                    // The canvas is already shifted by the scroll offset here, so this rect is the
                    // bar's visible window. Chips are clipped to it even though clipToPadding is
                    // off.
                    canvas.clipRect(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
                    super.dispatchDraw(canvas);
                    canvas.restoreToCount(save);
                }
            };
            catBar.setHorizontalScrollBarEnabled(false);
            catBar.setClipChildren(true);
            catBar.setClipToPadding(false);
            catBar.setPadding(
                    a.dp(16), a.dp(14), a.dp(8), a.dp(10));
            catBar.getViewTreeObserver().addOnScrollChangedListener(() -> {
                // The offset is cached only while the bar is laid out, so a detached or zero-width
                // bar reporting 0 does not wipe the remembered position.
                if (catBar.getWidth() > 0) {
                    cachedCatScrollX = catBar.getScrollX();
                }
            });
            LinearLayout cats = a.row();
            cats.setGravity(Gravity.CENTER_VERTICAL);
            catBar.addView(cats);
            LinearLayout categoryRow = a.row();
            categoryRow.setClipChildren(true);
            categoryRow.setGravity(Gravity.CENTER_VERTICAL);
            categoryRow.addView(catBar, new LinearLayout.LayoutParams(0, -2, 1f));
            float chipScale = Prefs.clampNavScale(
                    a.prefs.getInt("nav_scale_percent", 100)) / 100f;
            TextView filterButton = a.text("筛选", 13f * chipScale, 0xfff5f5f7);
            filterButton.setTag("home-filters");
            filterButton.setSingleLine(true);
            filterButton.setGravity(Gravity.CENTER);
            filterButton.setPadding(a.dp(14f * chipScale), a.dp(9f * chipScale),
                    a.dp(14f * chipScale), a.dp(9f * chipScale));
            a.glass(filterButton, 999);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
            fp.leftMargin = a.dp(8);
            fp.rightMargin = a.dp(16);
            fp.topMargin = a.dp(2);
            categoryRow.addView(filterButton, fp);
            home.addView(categoryRow, new LinearLayout.LayoutParams(-1, -2));

            TextView loading = a.text("正在加载片单…", 13, 0xffa1a1aa);
            loading.setGravity(Gravity.CENTER);
            loading.setPadding(a.dp(16), a.dp(24), a.dp(16), a.dp(24));
            home.addView(loading, new LinearLayout.LayoutParams(-1, -2));

            // Video list container; the "加载更多影片" button sits below it.
            LinearLayout moreFooter = a.vertical();
            moreFooter.setPadding(
                    a.dp(16), a.dp(2), a.dp(16), 0);
            home.addView(moreFooter, new LinearLayout.LayoutParams(-1, -2));

            TextView loadMore = a.text("加载更多影片", 13.5f, 0xfff5f5f7);
            loadMore.setTag("home-load-more");
            loadMore.setTypeface(null, Typeface.BOLD);
            loadMore.setGravity(Gravity.CENTER);
            loadMore.setPadding(a.dp(20), a.dp(11), a.dp(20), a.dp(11));
            loadMore.setBackground(glassBg(0xcc262e2b, 0xb81a211f, a.dp(999), a.dp(0.8f),
                    0x33ffffff));
            loadMore.setVisibility(View.GONE);
            MobileDetailScreen.bindTouchFeedback(loadMore);
            LinearLayout.LayoutParams lmp = new LinearLayout.LayoutParams(-1, -2);
            lmp.setMargins(a.dp(16), a.dp(14), a.dp(16), a.dp(8));
            home.addView(loadMore, lmp);

            // Mutable state shared with the lambdas below (avoids Java's effectively-final restriction).
            boolean[] loading_ = {false};
            boolean[] exhausted_ = {false};
            int[] restorePage_ = {0};
            resumeHome = () -> updateHomeChrome(refreshHistory, hero, loading_, exhausted_, restorePage_,
                    loadMore);

            Runnable[] fetchCategoryPage = new Runnable[1];
            reloadCategory = () -> {
                if (currentSite != null && selectedCategoryId.isEmpty()) {
                    // Dropping the cached home snapshot makes the next recommend-tab fetch store
                    // its fresh result, because initialSnapshot will then be null.
                    a.homeData.remove(currentSite.key);
                }
                currentPage = 1;
                if (fetchCategoryPage[0] != null) fetchCategoryPage[0].run();
            };

            triggerPullRefresh[0] = () -> {
                // A pull during an in-flight load is ignored and its badge hidden, instead of
                // starting a second overlapping request.
                if (loading_[0]) {
                    pullRefreshBadge.setVisibility(View.GONE);
                    return;
                }
                if (currentSite != null && selectedCategoryId.isEmpty()) {
                    a.homeData.remove(currentSite.key);
                }
                currentPage = 1;
                if (fetchCategoryPage[0] != null) fetchCategoryPage[0].run();
            };

            Runnable[] renderCats = new Runnable[1];
            TextView filterButtonRef = filterButton;
            filterButtonRef.setOnClickListener(v -> VideoFilterDialog.show(a, mobileFilterDefinitions(),
                    selectedFilters, () -> {
                        // Filters need a category: fall back to the first one, then reset paging and reload.
                        if (selectedCategoryId.isEmpty() && !currentCategories.isEmpty()) {
                            selectedCategoryId = currentCategories.get(0).id;
                            renderCats[0].run();
                        }
                        currentPage = 1;
                        filterButtonRef.setText(selectedFilters.isEmpty()
                                ? "筛选" : "筛选 · " + selectedFilters.size());
                        fetchCategoryPage[0].run();
                    }));
            renderCats[0] = new Runnable() {
                @Override
                public void run() {
                    // A live offset wins over the cached one; the cached one covers a freshly
                    // built bar that has not scrolled yet.
                    int preservedX = catBar.getScrollX() > 0
                            ? catBar.getScrollX() : cachedCatScrollX;
                    boolean isCms = SourceController.isConfigOrNetdiskSite(currentSite);
                    filterButton.setVisibility(isCms ? View.GONE : View.VISIBLE);
                    filterButton.setText(selectedFilters.isEmpty() ? "筛选" : "筛选 · " + selectedFilters.size());
                    // Config and netdisk sites have no recommend feed: they always select the
                    // first category. The recommend chip is shown for them only when there are no
                    // categories at all.
                    if (isCms && selectedCategoryId.isEmpty() && !currentCategories.isEmpty()) {
                        selectedCategoryId = currentCategories.get(0).id;
                    }
                    cats.removeAllViews();
                    if (!isCms || currentCategories.isEmpty()) {
                        addCategoryChip(cats, "推荐", "", renderCats[0],
                                fetchCategoryPage[0]);
                    }
                    for (Cms.Category category : currentCategories) {
                        addCategoryChip(cats, category.name, category.id,
                                renderCats[0], fetchCategoryPage[0]);
                    }
                    // The first scroll is clamped to the old chip widths. The posted repeat runs
                    // after the new chips are measured so the full offset can be reached.
                    if (preservedX > 0) {
                        catBar.scrollTo(preservedX, 0);
                        final int fx = preservedX;
                        catBar.post(() -> catBar.scrollTo(fx, 0));
                    }
                }
            };
            fetchCategoryPage[0] = () -> {
                // Each fetch takes a new id. A response is applied only if it still matches
                // homeRequest, so rapid category switches or refreshes cannot paint an older page
                // over a newer one.
                final int requestId = ++homeRequest;
                loading_[0] = true;
                // Only a first-page load shows the loading text. On the recommend tab the hero is
                // kept until the new page replaces it.
                if (currentPage == 1) {
                    if (!selectedCategoryId.isEmpty()) {
                        hero.removeAllViews();
                        hero.setVisibility(View.GONE);
                    }
                    loading.setVisibility(View.VISIBLE);
                    loading.setText("正在加载…");
                }
                loadMore.setVisibility(View.GONE);
                // Site, category, page, filters and definitions are copied on the UI thread before
                // the background call. Later taps that change these fields therefore cannot alter
                // what this request loads or how its result is judged.
                final Cms.Site site = currentSite;
                final String targetCategory = selectedCategoryId;
                final int targetPage = currentPage;
                final Map<String, String> targetFilters = new LinkedHashMap<>(selectedFilters);
                final List<VideoFilters.Definition> targetDefinitions = mobileFilterDefinitions();
                final int generation = a.generation;
                final HomeScreen.Snapshot initialSnapshot = site == null ? null : a.homeData.get(site.key);
                // Only a first-page recommend load marks the site as loading.
                if (targetCategory.isEmpty() && targetPage == 1 && site != null) {
                    commitLoadingSite(a, site.key);
                }
                a.submitPage(() -> {
                    Cms.Page loaded = null;
                    String failure = null;
                    try {
                        loaded = targetCategory.isEmpty()
                                ? SourceController.getRemoteHome(a.baseConfig, site,
                                        targetPage, a.okHttp, null)
                                : SourceController.getRemoteCategory(a.baseConfig, site,
                                        targetCategory, targetPage, targetFilters, targetDefinitions,
                                        a.okHttp);
                    } catch (Exception e) {
                        failure = e.getMessage();
                    }
                    final Cms.Page page = loaded;
                    final String message = failure;
                    a.runOnUiThread(() -> {
                        Cms.Site effectiveSite = currentSite;
                        // Drop results of a stale request or of a site that is no longer shown.
                        if (generation != a.generation || site == null || effectiveSite == null
                                || effectiveSite.key == null || !effectiveSite.key.equals(site.key)
                                || requestId != homeRequest) {
                            return;
                        }
                        loading_[0] = false;
                        if (page == null) {
                            // A visible badge means the fetch came from a pull, so the failure is
                            // reported there too.
                            if (pullRefreshBadge.getVisibility() == View.VISIBLE) {
                                pullRefreshBadge.setAlpha(1f);
                                pullRefreshBadge.setText("刷新失败");
                                pullRefreshBadge.postDelayed(() -> pullRefreshBadge.setVisibility(View.GONE), 900);
                            }
                            // On a failed later page the footer stays hidden and the rendered list
                            // is kept.
                            if (currentPage == 1) {
                                loading.setText("加载失败：" + message);
                                loading.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        loading.setVisibility(View.GONE);
                        // The home snapshot is stored only when none existed as the request began,
                        // so a cached first page is not overwritten by later pages or re-fetches.
                        if (targetCategory.isEmpty() && initialSnapshot == null) {
                            a.homeData.put(effectiveSite.key, new HomeScreen.Snapshot(
                                    new ArrayList<>(page.videos), page.page, page.totalPages));
                        }
                        totalPages = page.totalPages;
                        // This compares against currentPage, so the footer shows the page just
                        // shown over the total, for example "3/7".
                        boolean hasMore = currentPage < totalPages;
                        if (currentPage == 1) {
                            hero.removeAllViews();
                            hero.setVisibility(View.GONE);
                            currentVideos.clear();
                            moreFooter.removeAllViews();
                            // Categories are re-rendered after the first page because the load may
                            // have changed currentCategories.
                            renderCats[0].run();
                            // The empty message is shown only when the site has neither categories
                            // nor videos.
                            if (currentCategories.isEmpty() && page.videos.isEmpty()) {
                                TextView empty = a.text("这个站点暂时没有可显示的片单", 13, 0xffa1a1aa);
                                empty.setGravity(Gravity.CENTER);
                                empty.setPadding(a.dp(16), a.dp(24), a.dp(16), a.dp(24));
                                homeBody.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                            }
                        }
                        currentVideos.addAll(page.videos);
                        VideoGrid.append(moreFooter, a.body, page.videos,
                                selectedCategoryId.isEmpty());
                        if (hasMore) {
                            loadMore.setVisibility(View.VISIBLE);
                            loadMore.setText("加载更多影片  " + currentPage + "/" + totalPages);
                        } else {
                            loadMore.setVisibility(View.GONE);
                        }
                        exhausted_[0] = !hasMore;
                        restorePage_[0] = currentPage;
                        if (pullRefreshBadge.getVisibility() == View.VISIBLE) {
                            pullRefreshBadge.setAlpha(1f);
                            pullRefreshBadge.setText("刷新完成");
                            pullRefreshBadge.postDelayed(() -> pullRefreshBadge.setVisibility(View.GONE), 800);
                        }
                    });
                });
            };
            loadMore.setOnClickListener(v -> {
                if (loading_[0]) return;
                // The page advances only while more remain; otherwise the click re-requests the
                // current page.
                if (!exhausted_[0] && currentPage < totalPages) {
                    currentPage++;
                }
                fetchCategoryPage[0].run();
            });

            // Auto-load the next page when the user scrolls near the bottom of the rendered list.
            scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
                // The loading flag is set synchronously by the fetch, so repeated scroll callbacks
                // near the bottom bump the page only once per request.
                if (loading_[0] || exhausted_[0] || currentPage >= totalPages) {
                    return;
                }
                View child = scroll.getChildAt(0);
                if (child == null) return;
                int remaining = child.getBottom()
                        - (scroll.getHeight() + scroll.getScrollY());
                // The next page is requested once the list bottom is within 240dp of the visible
                // bottom edge.
                if (remaining <= a.dp(240)) {
                    currentPage++;
                    fetchCategoryPage[0].run();
                }
            });

            renderCats[0].run();
            fetchCategoryPage[0].run();
    }

    void updateHomeChrome(Runnable historyRefresh, FrameLayout hero, boolean[] loading,
            boolean[] exhausted, int[] restoredPage, TextView loadMore) {
        historyRefresh.run();
        // The hero card appears only on the recommend tab of non-config sites with videos loaded
        // and the preference on. It is built from the first video once and reused while it still
        // has a child.
        boolean allowed = !SourceController.isConfigOrNetdiskSite(currentSite)
                && a.prefs.getBoolean("show_hero_banner", true)
                && selectedCategoryId.isEmpty() && !currentVideos.isEmpty();
        if (allowed) {
            if (hero.getChildCount() == 0) {
                hero.addView(buildHeroShowcaseCard(currentSite, currentVideos.get(0)));
            }
            hero.setVisibility(View.VISIBLE);
        } else {
            hero.removeAllViews();
            hero.setVisibility(View.GONE);
        }
        // When the screen resumes while a fetch was still flagged in flight, the flag is cleared.
        // currentPage also rolls back to the last page that actually rendered (at least 1), so a
        // page number bumped by an unfinished load is not skipped.
        if (!loading[0]) return;
        loading[0] = false;
        exhausted[0] = false;
        currentPage = Math.max(1, restoredPage[0]);
        loadMore.setVisibility(View.GONE);
    }

}
