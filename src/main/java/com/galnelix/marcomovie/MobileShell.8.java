package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// MobileShell: search state helpers, the search result row and the live TV tab.
// Members used here that are declared in other parts of the class:
//   private int statusBarHeight()
//   static GradientDrawable glassBg(int i, int i1, float f, float f1, int i2)
//   private void addMobileActionBtn(LinearLayout layout, String s, int i, int i1, Runnable runnable)
//   private LinearLayout buildMobileLiveChannelCard(LiveCatalog.Source source, LiveCatalog.Channel channel, String s)
//   private void renderCenteredHint(LinearLayout layout, String s)
final class MobileShell {
    private final MainActivity a;

    private FrameLayout contentContainer;

    static int activeTab = 0;

    // ===== 搜索会话状态 =====

    static String cachedSearchKeyword = "";

    static String cachedSearchStatus = "";

    /** 搜索结果的片源筛选。 */
    static String cachedSearchSiteFilter = "";

    /**
     * Static, so hits outlive this instance and can be shown again when the search screen is
     * rebuilt. Only clearSearchState empties it.
     */
    static final List<CachedSearchHit> cachedSearchHits = new ArrayList<>();

    /** 搜索结果列表的滚动位置。 */
    static int cachedSearchScrollY = 0;
    static int cachedSiteFilterScrollX = 0;

    static SearchCoordinator activeSearchCoordinator;

    /**
     * Each hit keeps its source site so a tap opens the listing against the site that returned it.
     */
    static final class CachedSearchHit {
        final Cms.Site site;
        final Cms.Video video;

        CachedSearchHit(Cms.Site site, Cms.Video video) {
            this.site = site;
            this.video = video;
        }
    }

    /** 清空当前搜索结果与关键词缓存，并取消所有在途请求。 */
    void clearSearchState(int[] generation, EditText searchInput, Map siteFailures,
                          boolean[] onlySearchVisibleSites, LinearLayout searchScopeScroll,
                          HorizontalScrollView searchScopeView, LinearLayout body, TextView search, View scopeEdit) {
        // Bumping the generation comes first, so any search callback still in flight is rejected
        // by the token check in applySearchResults.
        generation[0]++;
        if (activeSearchCoordinator != null) {
            activeSearchCoordinator.close();
            activeSearchCoordinator = null;
        }
        a.cancelPageRequests();
        searchInput.setText("");
        cachedSearchKeyword = "";
        cachedSearchStatus = "";
        cachedSearchSiteFilter = "";
        cachedSearchHits.clear();
        siteFailures.clear();
        onlySearchVisibleSites[0] = false;
        cachedSearchScrollY = 0;
        cachedSiteFilterScrollX = 0;
        searchScopeScroll.removeAllViews();
        searchScopeView.setVisibility(View.GONE);
        body.removeAllViews();
        search.setText("输入关键词搜索全部已启用的片源");
    }

    /** 合并一个片源的搜索结果并推进进度/状态显示。 */
    void applySearchResults(int token, int[] generation, int[] failureCount, List<Cms.Video> results,
                            int[] resultCount, String keyword, Cms.Site failedSite, List<Cms.Site> enabled,
                            boolean[] onlySearchVisibleSites, Runnable renderSiteFilter, Runnable[] renderBlankRef,
                            Runnable updatePagerVertical) {
        // Callbacks from an earlier search are dropped here. clearSearchState bumps generation[0],
        // so late results from a cancelled search fail this check. A dropped batch does not
        // advance the progress counters.
        if (token != generation[0] || a.switchingPrivacy
                || a.privateMode != PrivacySpace.active
                || a.isFinishing() || a.isDestroyed()) {
            return;
        }
        // This counts every site that has reported, with or without videos, not only failed ones.
        // Once it reaches enabled.size(), the search is treated as finished.
        failureCount[0]++;
        if (results != null && !results.isEmpty()) {
            for (Cms.Video video : results) {
                resultCount[0]++;
                // 只有当前搜索与缓存关键词一致时才追加，防止用户同时改词时串入脏结果。
                if (keyword.equals(cachedSearchKeyword)) cachedSearchHits.add(new CachedSearchHit(failedSite, video));
            }
            // The final batch rebuilds the site filter bar and clears the visible-sites-only flag.
            // Earlier batches only re-run the blank-state renderer.
            if (failureCount[0] >= enabled.size()) {
                onlySearchVisibleSites[0] = false;
                renderSiteFilter.run();
            } else {
                renderBlankRef[0].run();
            }
        } else if (failureCount[0] >= enabled.size()) {
            // 所有片源都已返回且本批无结果。
            onlySearchVisibleSites[0] = false;
            renderSiteFilter.run();
        }
        // Progress example: 5 enabled sites, 3 reported, 12 videos so far gives "已找到 12 条结果（已完成
        // 3/5 个片源）". When every site has reported, the final wording depends only on whether
        // resultCount is zero.
        if (failureCount[0] < enabled.size()) {
            // 仍有片源未返回：显示进度。
            cachedSearchStatus = "已找到 " + resultCount[0] + " 条结果（已完成 "
                    + failureCount[0] + "/" + enabled.size() + " 个片源）";
        } else {
            cachedSearchStatus = resultCount[0] == 0
                    ? "未找到与“" + keyword + "”相关的影片"
                    : "搜索完成，共找到 " + resultCount[0] + " 条结果（点击上方片源标签可筛选线路）";
        }
        updatePagerVertical.run();
    }

    private View buildSearchResultRow(Cms.Site site, Cms.Video video) {
        LinearLayout row = a.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
        MobileDetailScreen.bindTouchFeedback(row);
        // Closing the active search coordinator stops further result merging once a listing is
        // opened. The tab index is recorded before navigating away.
        row.setOnClickListener(v -> {
            if (activeSearchCoordinator != null) {
                activeSearchCoordinator.close();
                activeSearchCoordinator = null;
            }
            activeTab = 1;
            a.openListing(site, video);
        });
        // Poster
        ImageView poster = new ImageView(a);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(a.bg(0xFF232B28, 10));
        poster.setClipToOutline(true);
        LinearLayout.LayoutParams posterLp = new LinearLayout.LayoutParams(a.dp(60), a.dp(86));
        posterLp.rightMargin = a.dp(12);
        row.addView(poster, posterLp);
        // The poster is loaded only for a non-empty URL. Otherwise the dark rounded background
        // stays as a placeholder.
        if (video.poster != null && !video.poster.isEmpty()) a.poster(video.poster, poster);

        LinearLayout meta = a.vertical();
        // Zero width with weight 1 gives the text column all width left after the fixed 60dp
        // poster and its margin.
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
        TextView title = a.text(video.title, 15, 0xFFF5F5F7);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(title);

        // 辅信息行：来源 / 视频类型 / 漫剧徽章
        LinearLayout subRow = a.row();
        subRow.setGravity(Gravity.CENTER_VERTICAL);
        subRow.setPadding(0, a.dp(4), 0, 0);

        TextView seller = a.text("来源：" + site.name, 12, 0xFF0A84FF);
        seller.setTypeface(null, Typeface.BOLD);
        seller.setSingleLine(true);
        seller.setEllipsize(TextUtils.TruncateAt.END);
        subRow.addView(seller);

        String kind = video.tag == null ? "" : video.tag.trim();
        boolean isComicOrShort = SearchVariants.isComicOrShortDrama(video, site.name);
        // An empty tag or "folder" carries no type. It is replaced by the comic/short-drama label
        // only when the video is classified as such, otherwise no pill is shown.
        if (kind.isEmpty() || "folder".equalsIgnoreCase(kind)) {
            kind = isComicOrShort ? "漫剧/衍生" : "";
        }
        if (!kind.isEmpty()) {
            TextView typePill = a.text(kind, 10.5f, isComicOrShort ? 0xFFFFB84D : 0xFF6EE7B7);
            typePill.setTypeface(null, Typeface.BOLD);
            typePill.setSingleLine(true);
            typePill.setPadding(a.dp(7), a.dp(1.5f), a.dp(7), a.dp(1.5f));
            typePill.setBackground(a.bg(isComicOrShort ? 0x33FF9F0A : 0x2C30D158, 999));
            LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2, -2);
            pillLp.leftMargin = a.dp(7);
            subRow.addView(typePill, pillLp);
        }
        meta.addView(subRow, new LinearLayout.LayoutParams(-1, -2));

        // 年份 / 地区 / 备注
        String extra = ((video.year == null ? "" : video.year) + " "
            + (video.area == null ? "" : video.area) + " "
            + (video.remarks == null ? "" : video.remarks)).trim();
        if (!extra.isEmpty()) {
            TextView meta2 = a.text(extra, 12, 0xFFA1A1AA);
            meta2.setPadding(0, a.dp(4), 0, 0);
            meta2.setSingleLine(true);
            meta2.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(meta2);
        }

        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.bottomMargin = a.dp(10);
        row.setLayoutParams(rowLp);
        return row;
    }

    private void renderLiveTab() {
        LinearLayout body = a.vertical();
        contentContainer.addView(body, new FrameLayout.LayoutParams(-1, -1));
        List<LiveCatalog.Source> liveSources = LiveController.sourcesFor(a);
        // With no live sources, only the hint and an import button are shown. The header, search
        // box and grid are never built.
        if (liveSources.isEmpty()) {
            body.setPadding(a.dp(24), statusBarHeight() + a.dp(24), a.dp(24), 0);
            renderCenteredHint(body, "当前未配置直播源（支持 M3U / TXT / JSON）");
            addMobileActionBtn(body, "导入电视直播源 (M3U / TXT / JSON)", 0xFF0A84FF, 0xFFFFFFFF,
                () -> SourceController.showLiveImportDialog(a));
            return;
        }

        // Header：标题 + 频道搜索框
        LinearLayout headerFrame = a.vertical();
        headerFrame.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), a.dp(8));
        body.addView(headerFrame, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout header = a.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = a.text("电视直播", 22, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // 频道搜索框放在标题右侧
        final EditText channelSearch = new EditText(a);
        channelSearch.setHint("搜索频道…");
        channelSearch.setHintTextColor(0xFF7C858E);
        channelSearch.setTextColor(0xFFFFFFFF);
        channelSearch.setTextSize(12.5f);
        channelSearch.setSingleLine(true);
        channelSearch.setPadding(a.dp(13), a.dp(6), a.dp(13), a.dp(6));
        channelSearch.setBackground(glassBg(0xD4222A27, 0xC4181E1C, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
        LinearLayout.LayoutParams csLp = new LinearLayout.LayoutParams(a.dp(168), -2);
        header.addView(channelSearch, csLp);
        headerFrame.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // 直播源切换栏
        HorizontalScrollView liveSourceScroll = new HorizontalScrollView(a);
        liveSourceScroll.setHorizontalScrollBarEnabled(false);
        liveSourceScroll.setPadding(0, a.dp(10), 0, a.dp(2));
        LinearLayout liveSourceRow = a.row();
        liveSourceScroll.addView(liveSourceRow);
        headerFrame.addView(liveSourceScroll, new LinearLayout.LayoutParams(-1, -2));

        // 分组栏
        HorizontalScrollView groupScroll = new HorizontalScrollView(a);
        groupScroll.setHorizontalScrollBarEnabled(false);
        groupScroll.setPadding(0, a.dp(6), 0, a.dp(2));
        LinearLayout groupRow = a.row();
        groupScroll.addView(groupRow);
        headerFrame.addView(groupScroll, new LinearLayout.LayoutParams(-1, -2));

        // 频道加载状态文字
        TextView liveStatus = a.text("正在加载直播频道…", 13, 0xFFA1A1AA);
        liveStatus.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(16));
        body.addView(liveStatus);

        // 频道网格 ScrollView（纵向）：频道卡按列数逐行排列。
        ScrollView channelVScroll = new ScrollView(a);
        channelVScroll.setVerticalScrollBarEnabled(false);
        // Content may scroll through the padding. The 106dp bottom padding lets the last row be
        // scrolled clear of the bottom edge.
        channelVScroll.setClipToPadding(false);
        LinearLayout channelCol = a.vertical();
        channelCol.setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(106));
        channelVScroll.addView(channelCol);
        // Zero height with weight 1 makes the channel grid take all height left below the header
        // and status text.
        body.addView(channelVScroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // 列表渲染状态
        final int[] activeSrcIdx = new int[]{0};
        final int[] activeGroupIdx = new int[]{0};
        final LiveCatalog.Catalog[] activeCatalog = new LiveCatalog.Catalog[1];
        final Runnable[] renderAll = new Runnable[1];
        final int[] loadGeneration = new int[]{0};

        // 频道搜索 → 改 query 触发重渲染
        channelSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int count) {}
            @Override public void afterTextChanged(Editable e) {
                // Typing before any catalog has loaded renders nothing. The query is picked up by
                // the success callback instead.
                if (activeCatalog[0] != null) {
                    renderLiveGroupsAndChannels(liveSources.get(activeSrcIdx[0]),
                            activeCatalog[0], activeGroupIdx,
                            e.toString().trim(), channelSearch, 120, groupRow, channelCol);
                }
            }
        });

        // 全渲染入口：重建源栏 → 加载 catalog → 渲染分组 + 频道（可重入）。
        renderAll[0] = () -> {
            // Each full render takes a new load generation. A source tapped while an earlier
            // catalog is still loading makes that earlier result fail the check in the posted
            // callbacks.
            int generation = ++loadGeneration[0];
            a.cancelPageRequests();
            // A null catalog makes the search box listener do nothing until the new catalog
            // arrives. Text typed meanwhile is read again when the load completes.
            activeCatalog[0] = null;
            liveSourceRow.removeAllViews();
            for (int i = 0; i < liveSources.size(); i++) {
                boolean sel = (i == activeSrcIdx[0]);
                TextView sourceItem = a.text(liveSources.get(i).name, 12, sel ? 0xFFFFFFFF : 0xFFD1D5DB);
                sourceItem.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
                sourceItem.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
                sourceItem.setBackground(sel ? a.bg(0xFF0A84FF, 999)
                : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
                MobileDetailScreen.bindTouchFeedback(sourceItem);
                final int sourceIndex = i;
                sourceItem.setOnClickListener(v -> {
                            activeSrcIdx[0] = sourceIndex;
                            activeGroupIdx[0] = 0;
                            renderAll[0].run();
                        });
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
                sp.rightMargin = a.dp(8);
                liveSourceRow.addView(sourceItem, sp);
            }
            // 源栏末尾的「＋ 导入直播」按钮
            TextView importBtn = a.text("＋ 导入直播", 12, 0xFF5AC8FA);
            importBtn.setTypeface(null, Typeface.BOLD);
            importBtn.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            importBtn.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(importBtn);
            importBtn.setOnClickListener(v -> SourceController.showLiveImportDialog(a));
            liveSourceRow.addView(importBtn, new LinearLayout.LayoutParams(-2, -2));
            groupRow.removeAllViews();
            channelCol.removeAllViews();
            liveStatus.setVisibility(View.VISIBLE);
            liveStatus.setText("正在加载频道列表…");
            final LiveCatalog.Source activeSource = liveSources.get(activeSrcIdx[0]);
            // This is a second, activity-wide generation, captured at submit time. A result is
            // applied only if both it and loadGeneration are unchanged and the activity is not
            // finishing.
            final int requestGeneration = a.generation;
            a.submitPage(() -> {
                try {
                    LiveCatalog.Catalog catalog = LiveController.loadCatalog(a, activeSource);
                    a.ui.post(() -> {
                        if (requestGeneration != a.generation
                                || a.isFinishing() || generation != loadGeneration[0]) return;
                        activeCatalog[0] = catalog;
                        // The live session is replaced only by a catalog that passed the staleness
                        // checks. A failed load leaves the previous session in place.
                        a.liveSession = new LiveSession(activeSource, catalog);
                        liveStatus.setVisibility(View.GONE);
                        renderLiveGroupsAndChannels(activeSource, catalog, activeGroupIdx,
                            channelSearch.getText().toString().trim(), channelSearch, 120, groupRow, channelCol);
                    });
                } catch (Exception e) {
                    a.ui.post(() -> {
                        if (requestGeneration != a.generation
                                || a.isFinishing() || generation != loadGeneration[0]) return;
                        liveStatus.setVisibility(View.VISIBLE);
                        liveStatus.setText("读取直播源失败：" + a.message(e));
                    });
                }
            });
        };
        renderAll[0].run();
    }

    /** 渲染分组栏 + 频道卡片网格。
     *  filter 非空时只渲染匹配的频道，initialVisible 是显示上限。 */
    private void renderLiveGroupsAndChannels(
            final LiveCatalog.Source src,
            final LiveCatalog.Catalog catalog,
            final int[] activeGroupIdx,
            final String filter, final EditText channelSearch, final int initialVisible,
            final LinearLayout groupRow, final LinearLayout channelCol) {
        groupRow.removeAllViews();
        channelCol.removeAllViews();

        // With no groups, the chips and grid are left empty and no "not found" hint is shown.
        if (catalog.groups.isEmpty()) return;

        int activeIdx = activeGroupIdx[0];
        // Locale.ROOT keeps lower-casing independent of the device language. A non-empty query
        // switches to cross-group search and ignores the selected group.
        String query = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        boolean isFilterMode = !query.isEmpty();

        // 搜索时不高亮任何分组；无搜索且下标为 -1 时「全部」为选中态。
        boolean allSelected = !isFilterMode && activeIdx == -1;

        // 分组切换 chip
        TextView allChip = a.text("全部 (" + catalog.channelCount() + ")", 12,
            allSelected ? 0xFF000000 : 0xFFE5E7EB);
        allChip.setTypeface(null, allSelected ? Typeface.BOLD : Typeface.NORMAL);
        allChip.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
        allChip.setBackground(allSelected
            ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
            : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
        MobileDetailScreen.bindTouchFeedback(allChip);
        allChip.setOnClickListener(v -> {
                    activeGroupIdx[0] = -1;
                    // 同时清空频道搜索框（用户点"全部"语义=看全部，不该继续过滤）；
                    // 重渲染由 channelSearch.addTextChangedListener 触发，但若 text 已空就直接渲染
                    if (channelSearch != null && channelSearch.getText().length() > 0) {
                        channelSearch.setText("");
                        // setText 会触发 afterTextChanged → 自动重渲染（带上 filter=""）
                    } else {
                        renderLiveGroupsAndChannels(src, catalog, activeGroupIdx, "", channelSearch, 120, groupRow, channelCol);
                    }
                });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = a.dp(7);
        groupRow.addView(allChip, lp);

        for (int gi = 0; gi < catalog.groups.size(); gi++) {
            boolean sel = !isFilterMode && gi == activeIdx;
            LiveCatalog.Group g = catalog.groups.get(gi);
            TextView gc = a.text(g.name + " (" + g.channels.size() + ")", 12,
                sel ? 0xFF000000 : 0xFFE5E7EB);
            gc.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
            gc.setSingleLine(true);
            gc.setPadding(a.dp(13), a.dp(5), a.dp(13), a.dp(5));
            gc.setBackground(sel
                ? glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0)
                : glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
            MobileDetailScreen.bindTouchFeedback(gc);
            final int groupIndex = gi;
            gc.setOnClickListener(v -> {
                activeGroupIdx[0] = groupIndex;
                if (channelSearch != null && channelSearch.getText().length() > 0) {
                    channelSearch.setText("");
                } else {
                    renderLiveGroupsAndChannels(src, catalog, activeGroupIdx, "", channelSearch, 120, groupRow, channelCol);
                }
            });
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(-2, -2);
            glp.rightMargin = a.dp(7);
            groupRow.addView(gc, glp);
        }

        // 决定要渲染的频道：filter 非空 → 跨分组搜索匹配；空 → 当前分组（或全部）+ 分页
        java.util.List<LiveCatalog.Channel> toRender = new java.util.ArrayList<>();
        // Kept parallel to toRender: index i holds the group name of channel i, passed to the card
        // builder.
        java.util.List<String> groupNames = new java.util.ArrayList<>();
        if (isFilterMode) {
            for (LiveCatalog.Group g : catalog.groups) {
                for (LiveCatalog.Channel c : g.channels) {
                    // A channel matches on its own name or its group's name, so a query matching a
                    // group name lists that whole group.
                    if (c.name.toLowerCase(java.util.Locale.ROOT).contains(query)
                            || g.name.toLowerCase(java.util.Locale.ROOT).contains(query)) {
                        toRender.add(c);
                        groupNames.add(g.name);
                    }
                }
            }
        } else if (activeIdx == -1) {
            for (LiveCatalog.Group g : catalog.groups) {
                for (LiveCatalog.Channel c : g.channels) {
                    toRender.add(c);
                    groupNames.add(g.name);
                }
            }
        } else {
            // Clamp a stale index to a valid group. For example, index 5 with 3 groups shows group
            // 2. -1 is handled above, so only other negatives clamp to 0.
            int gi = Math.max(0, Math.min(activeIdx, catalog.groups.size() - 1));
            LiveCatalog.Group g = catalog.groups.get(gi);
            for (LiveCatalog.Channel c : g.channels) {
                toRender.add(c);
                groupNames.add(g.name);
            }
        }

        // 渲染频道卡片：按列数逐行排列。
        if (toRender.isEmpty()) {
            TextView empty = a.text("未找到匹配的直播频道", 13, 0xFFA1A1AA);
            empty.setPadding(a.dp(8), a.dp(24), a.dp(8), a.dp(24));
            channelCol.addView(empty);
            return;
        }
        // 列数随屏幕宽度：880dp 及以上 4 列，580dp 及以上 3 列，其余 2 列
        int cols = 2;
        // screenWidthDp reflects the current configuration, so the column count follows rotation
        // or resizing on the next render.
        int swDp = a.getResources().getConfiguration().screenWidthDp;
        if (swDp >= 880) cols = 4;
        else if (swDp >= 580) cols = 3;
        final int COLS = cols;
        // The cap is never below one full row. With 250 matches and a cap of 120, 120 cards are
        // shown. "Load more" then re-renders with 240, then 360, which is limited to 250.
        int visible = Math.min(toRender.size(), Math.max(COLS, initialVisible));
        LinearLayout currentRow = null;
        for (int i = 0; i < visible; i++) {
            if (i % COLS == 0) {
                currentRow = a.row();
                // Baseline alignment is off so cards with differing text line up by their tops
                // instead of shifting to match text baselines.
                currentRow.setBaselineAligned(false);
                LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
                rlp.bottomMargin = a.dp(10);
                channelCol.addView(currentRow, rlp);
            }
            LinearLayout card = buildMobileLiveChannelCard(src, toRender.get(i), groupNames.get(i));
            // weight=1 让同行 cell 平分剩余宽度，整齐对齐
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, -2, 1);
            // Gutter goes on every cell except the last column, so rows stay flush with the right
            // padding.
            if (i % COLS != COLS - 1) clp.rightMargin = a.dp(10);
            currentRow.addView(card, clp);
        }
        // 末行剩余 cell 用空 View 占位，保证 COLS 列宽一致（=补行从左侧起算）
        int rem = visible % COLS;
        if (rem != 0 && currentRow != null) {
            for (int i = rem; i < COLS; i++) {
                android.view.View sp = new android.view.View(a);
                LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(0, 1, 1);
                if (i != COLS - 1) slp.rightMargin = a.dp(10);
                currentRow.addView(sp, slp);
            }
        }
        // 超出显示上限时的「加载更多」按钮
        if (visible < toRender.size()) {
            TextView more = a.text("加载更多频道（已显示 " + visible + " / " + toRender.size() + "）", 13, 0xFF5AC8FA);
            more.setTypeface(null, Typeface.BOLD);
            more.setGravity(Gravity.CENTER);
            more.setPadding(a.dp(16), a.dp(11), a.dp(16), a.dp(11));
            more.setBackground(glassBg(0xCC202926, 0xB8161D1B, a.dp(999), a.dp(0.8f), 0x33FFFFFF));
            MobileDetailScreen.bindTouchFeedback(more);
            more.setOnClickListener(v -> renderLiveGroupsAndChannels(
                    src, catalog, activeGroupIdx, filter, channelSearch, visible + 120, groupRow, channelCol));
            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
            mlp.topMargin = a.dp(4);
            channelCol.addView(more, mlp);
        }
    }

}
