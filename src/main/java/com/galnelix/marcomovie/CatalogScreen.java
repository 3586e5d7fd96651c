/*
 * Builds the catalog and watch-history pages of the app: a site's category list, a paged poster
 * grid of videos for a category, the latest items or a keyword search, and the history page. Each
 * builder calls renderPage, then appends views to activity.body. Remote data goes through
 * activity.load, which takes a loader lambda and a callback that fills the page with the result.
 * Navigation wraps a call back into these static methods in a MainActivity.Screen and passes it to
 * activity.open, so a screen can be rebuilt from the same arguments. History entries are mapped
 * back to a site and video by resumeHistory, and playBookmark picks the saved line and episode.
 */
package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Holds only static page builders that take the activity as their first argument; the private
 * constructor keeps it from being instantiated.
 */
final class CatalogScreen {
    private CatalogScreen() {}

    /**
     * Adds a back button of fixed 82×32 dp that calls onBackPressed, followed by an 8 dp gap. Both
     * catalog pages pass "catalog-back" as its focus key.
     */
    static void addBack(MainActivity activity, String focus) {
        activity.body.addView(activity.navButton("‹ 返回", focus, activity::onBackPressed),
                new LinearLayout.LayoutParams(activity.dp(82), activity.dp(32)));
        activity.gap(activity.body, 8);
    }

    static void categories(MainActivity activity, Cms.Site site) {
        // The chosen site key is stored as soon as the page opens, before any category request is
        // made.
        activity.prefs.edit().putString("selected_site", site.key).apply();
        activity.renderPage(site.name, "CHOOSE A CATEGORY");
        addBack(activity, "catalog-back");
        LinearLayout quick = activity.row();
        activity.addButton(quick, activity.button("全局搜索", "search", activity::globalSearchDialog));
        activity.addButton(quick, activity.button("最新内容", "latest",
                () -> activity.open(new MainActivity.Screen(() -> videos(activity, site, "", "最新内容", 1, null)), true)));
        activity.body.addView(quick);
        // The loader parses the engine's home response into categories. The callback adds one
        // button per category, tagged "category:" plus its id, which opens page 1 of that
        // category.
        activity.load("正在读取分类…", () -> Cms.categories(activity.engine(site).home()), categories -> {
            // An empty list only adds this hint; the loop below then adds no buttons.
            if (categories.isEmpty()) activity.paragraph("来源没有返回分类，可尝试“最新内容”或搜索。");
            for (Cms.Category category : categories) {
                activity.addButton(activity.body, activity.button(category.name, "category:" + category.id,
                        () -> activity.open(new MainActivity.Screen(() ->
                                videos(activity, site, category.id, category.name, 1, null)), true)));
            }
        });
    }

    /**
     * A null keyword lists the category; any non-null keyword, even an empty one, runs a search
     * instead. Pages are 1-based, as the "第 N 页" label shows.
     */
    static void videos(MainActivity activity, Cms.Site site, String categoryId, String title,
                       int page, String keyword) {
        activity.renderPage(title, "EXPLORE THE LIBRARY");
        addBack(activity, "catalog-back");
        activity.paragraph(site.name + " · 第 " + page + " 页");
        activity.load("正在读取影片…", () -> {
            SourceEngine engine = activity.engine(site);
            return Cms.listing(keyword != null ? engine.search(keyword, page) : engine.category(categoryId, page));
        }, listing -> {
            if (listing.videos.isEmpty()) activity.paragraph("这一页没有影片。");
            // The width is turned from pixels into dp by dividing by the display density. For
            // example, 1920 px at density 2 gives 960 dp. catalogColumns must return at least 1,
            // because the row logic below divides by it.
            final int columns = TvLayoutPolicy.catalogColumns(
                    (activity.windowWidth() / activity.getResources().getDisplayMetrics().density),
                    activity.formFactor, activity.isPortrait());
            LinearLayout current = null;
            for (int i = 0; i < listing.videos.size(); i++) {
                // A new row starts at indices 0, columns, 2×columns and so on. With 4 columns and
                // 10 videos, rows begin at 0, 4 and 8, and current always points to the row being
                // filled.
                if (i % columns == 0) {
                    current = activity.row();
                    current.setGravity(Gravity.TOP);
                    current.setClipChildren(false);
                    current.setClipToPadding(false);
                    activity.body.addView(current);
                }
                Cms.Video item = listing.videos.get(i);
                LinearLayout card = activity.vertical();
                card.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(10));
                card.setClipChildren(false);
                // Zero width with weight 1 makes every card in a row share the width equally.
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                cardParams.setMargins(activity.dp(5), activity.dp(5), activity.dp(14), activity.dp(19));
                current.addView(card, cardParams);
                FrameLayout media = new FrameLayout(activity);
                // The gradient stays visible behind the image until a poster is drawn, or if none
                // loads.
                media.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFF304C70, 0xFF141C2C}));
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                media.addView(image, new FrameLayout.LayoutParams(-1, -1));
                card.addView(media, new LinearLayout.LayoutParams(-1, activity.dp(185)));
                activity.poster(item.poster, image);
                TextView cardTitle = activity.text(item.title, 16, 0xFFF5F5F7);
                cardTitle.setPadding(activity.dp(5), activity.dp(10), activity.dp(5), 0);
                cardTitle.setLines(2);
                cardTitle.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(cardTitle);
                TextView remarks = activity.text(item.remarks, 12, 0xFFA1A1AA);
                remarks.setMaxLines(1);
                remarks.setEllipsize(TextUtils.TruncateAt.END);
                card.addView(remarks);
                // Cards take focus only on TV. On touch devices, focusable-in-touch-mode would
                // make the first tap focus the card instead of clicking it.
                card.setFocusable(activity.isTvDevice());
                card.setFocusableInTouchMode(activity.isTvDevice());
                card.setClickable(true);
                // The first card is tagged "primary"; every other card is tagged "video:" plus its
                // id.
                card.setTag(i == 0 ? "primary" : "video:" + item.id);
                card.setOnClickListener(v -> activity.openListing(site, item));
                card.setOnFocusChangeListener((v, focused) ->
                        FocusMotion.style(activity, card, focused, 0x101C30, 0xFF435C7C, 10,
                                0xFFF5F5F7, 0xFFF5F5F7, true, 1.035f));
            }
            // Fill the last row with invisible spacers so cards keep an equal width.
            if (current != null) {
                // The spacers carry the same margins as the cards, so the widths still match. With
                // 10 videos and 4 columns the remainder is 2, and spacers are added for i = 2 and
                // 3. A remainder of 0 adds nothing.
                int remainder = listing.videos.size() % columns;
                if (remainder > 0) {
                    for (int i = remainder; i < columns; i++) {
                        LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 1, 1);
                        spacer.setMargins(activity.dp(5), activity.dp(5), activity.dp(14), activity.dp(19));
                        current.addView(new View(activity), spacer);
                    }
                }
            }
            // Previous appears only when page > 1, and next only while page < listing.pageCount.
            // Both rebuild this page with the same category, title and keyword, passing false to
            // open where the category drill-down passes true.
            LinearLayout pages = activity.row();
            if (page > 1) activity.addButton(pages, activity.button("上一页", "previous",
                    () -> activity.open(new MainActivity.Screen(
                            () -> videos(activity, site, categoryId, title, page - 1, keyword)), false)));
            if (page < listing.pageCount) activity.addButton(pages, activity.button("下一页", "next",
                    () -> activity.open(new MainActivity.Screen(
                            () -> videos(activity, site, categoryId, title, page + 1, keyword)), false)));
            activity.body.addView(pages);
            // This runs last, once every card and page button exists in the body.
            activity.restore(activity.current);
        });
    }

    /**
     * Gives "episode · 已看完" for a finished entry, otherwise "episode · position / duration". The "
     * / duration" part is left out when duration is not positive.
     */
    static String historyLabel(WatchHistory.Entry entry) {
        return entry.episode + " · " + (entry.complete() ? "已看完" : PlaybackController.formatTime(entry.position)
                        + (entry.duration > 0 ? " / " + PlaybackController.formatTime(entry.duration) : ""));
    }

    /**
     * The site is found by key. The loop does not break, so if keys repeat the last match wins.
     * There are four outcomes: open the detail page, show a notice, search at once (touch), or ask
     * first (TV).
     */
    static void resumeHistory(MainActivity activity, WatchHistory.Entry entry) {
        Cms.Site site = null;
        if (activity.config != null) for (Cms.Site item : activity.config.sites) if (item.key.equals(entry.site)) site = item;
        if (site != null && activity.available(site)) {
            // Only id, title and poster come from the entry; the detail screen receives this stub
            // video.
            Cms.Video stub = new Cms.Video();
            stub.id = entry.id;
            stub.title = entry.title;
            stub.poster = entry.poster;
            // A final copy is needed because site is reassigned above and so cannot be captured by
            // the lambda.
            final Cms.Site owner = site;
            activity.open(new MainActivity.Screen(() -> activity.detail(owner, stub)), true);
        } else if (activity.config == null || entry.title == null || entry.title.trim().isEmpty()) {
            activity.notice("这条记录的来源已不可用，记录仍保留在本机。");
        } else if (!activity.isTvDevice()) {
            activity.toast("原片源不在当前订阅中，已自动全网搜索该影片");
            activity.openSearch(entry.title);
        } else {
            new AppDialog.Builder(activity)
                    .setTitle("原片源不在当前订阅中")
                    .setMessage("这条观看记录来自其他设备或旧订阅源，是否在当前片库中全网搜索「" + entry.title + "」？")
                    .setPositiveButton("全网搜索", (dialog, which) -> activity.openSearch(entry.title))
                    .setNegativeButton("保留记录", null)
                    .show();
        }
    }

    /**
     * The line is matched by name, falling back to the first line. The episode is matched by name,
     * falling back to the saved index when it is in range. If no episode is found, the player is
     * not started.
     */
    static void playBookmark(MainActivity activity, Cms.Site site, Cms.Video video, WatchHistory.Entry entry) {
        Cms.Line line = null;
        // candidate.name is the receiver here, so a null entry.line simply matches nothing.
        for (Cms.Line candidate : video.lines) if (candidate.name.equals(entry.line)) { line = candidate; break; }
        if (line == null && !video.lines.isEmpty()) line = video.lines.get(0);
        Cms.Episode episode = null;
        if (line != null) {
            for (Cms.Episode candidate : line.episodes) if (candidate.name.equals(entry.episode)) {
                episode = candidate;
                break;
            }
            // The index fallback is used only when 0 ≤ index < episodes.size(). An index of 3 on a
            // two-episode line leaves episode null.
            if (episode == null && entry.index >= 0 && entry.index < line.episodes.size()) {
                episode = line.episodes.get(entry.index);
            }
        }
        if (episode == null) {
            activity.notice("上次的线路或集数已变更，请在下方重新选集。");
            return;
        }
        // resumeAt is set before resolvePlayer, so the resume position is already in place when
        // the player is resolved.
        activity.resumeAt = entry.resume();
        activity.resolvePlayer(site, video, line, episode);
    }


    /**
     * The text overlaid on a history poster.
     */
    private static String historyProgressBadge(WatchHistory.Entry entry) {
        if (entry.complete()) return "已看完";
        if (entry.duration > 0) {
            // The percentage is clamped to 1..99 so an unfinished entry never reads 0% or 100%.
            // For example, 30 s of 3600 s rounds to 1%, and 3590 of 3600 rounds to 100 but shows
            // 99%.
            int progress = Math.round(entry.position * 100f / entry.duration);
            return "已看 " + Math.max(1, Math.min(99, progress)) + "%";
        }
        if (entry.position > 0) return "已看 " + PlaybackController.formatTime(entry.position);
        return "刚刚观看";
    }

    /**
     * The subtitle under a history card. The episode text is trimmed, and a null episode counts as
     * empty.
     */
    private static String historyTimeSummary(WatchHistory.Entry entry) {
        String episode = entry.episode == null ? "" : entry.episode.trim();
        if (entry.complete()) return episode.isEmpty() ? "已看完" : episode + " · 已看完";
        if (entry.duration > 0) {
            return PlaybackController.formatTime(entry.position) + " / "
                    + PlaybackController.formatTime(entry.duration);
        }
        if (entry.position > 0) return "观看至 " + PlaybackController.formatTime(entry.position);
        return episode.isEmpty() ? "继续观看" : episode;
    }

    private static void confirmClearHistory(MainActivity activity) {
        new AppDialog.Builder(activity)
                .setTitle("清空观看历史？")
                .setMessage("只清除本机观看记录，保留配置和账号。")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (dialog, which) -> {
                    // The history counts as corrupted if either WatchHistory reports it or the
                    // saved preference flag is set.
                    boolean wasCorrupted = WatchHistory.isCorrupted()
                            || activity.prefs.getBoolean("watch_history_corrupted", false);
                    // The list is captured before clearing. When the history is corrupted, an
                    // empty list is used and cloud sync is not told about the removal.
                    List<WatchHistory.Entry> removed = wasCorrupted
                            ? Collections.<WatchHistory.Entry>emptyList() : activity.watchHistory();
                    activity.clearWatchHistory(() -> {
                        if (!wasCorrupted) CloudSyncDialog.onHistoryCleared(activity, removed);
                        activity.refresh();
                    });
                })
                .show();
    }

    /**
     * Item 0 resumes the entry; any other item removes it by key, tells cloud sync, then refreshes
     * the page.
     */
    private static void manageHistoryEntry(MainActivity activity, WatchHistory.Entry entry) {
        String title = entry.title == null || entry.title.isEmpty() ? "观看记录" : entry.title;
        new AppDialog.Builder(activity)
                .setTitle(title)
                .setItems(new String[]{"继续观看", "移除此记录"}, (dialog, which) -> {
                    if (which == 0) {
                        resumeHistory(activity, entry);
                    } else {
                        // The key is computed once and shared by the local removal and the cloud
                        // notification.
                        String key = entry.key();
                        activity.removeWatchHistory(key, () -> {
                            CloudSyncDialog.onHistoryDeleted(activity, key);
                            activity.refresh();
                        });
                    }
                })
                .setNegativeButton("返回", null)
                .show();
    }

    /**
     * Renders one of three layouts: an empty or corrupted notice, a poster grid on TV, or a list
     * of buttons elsewhere.
     */
    static void historyPage(MainActivity activity) {
        activity.renderPage("观看历史", "CONTINUE WATCHING");
        List<WatchHistory.Entry> history = activity.watchHistory();
        if (history.isEmpty()) {
            boolean corrupted = WatchHistory.isCorrupted()
                    || activity.prefs.getBoolean("watch_history_corrupted", false);
            // A corrupted history gets a reset button, which reuses the clear confirmation.
            activity.paragraph(corrupted
                    ? "观看历史数据异常，已暂停更新并保留本地损坏备份。可重置历史后恢复记录。"
                    : "播放后会在这里记录集数和进度。");
            if (corrupted) activity.addButton(activity.body, activity.navButton(
                    "重置观看历史（保留损坏备份）", "history-reset-corrupted",
                    () -> confirmClearHistory(activity)));
            // Cloud sync is offered only outside private mode; the same check is repeated in both
            // layouts below.
            if (!activity.privateMode) activity.addButton(activity.body, activity.navButton(
                    "多端云同步", "history-cloud-sync",
                    () -> CloudSyncDialog.show(activity, activity::refresh)));
            return;
        }
        if (activity.isTvDevice()) {
            LinearLayout toolbar = activity.row();
            toolbar.setClipChildren(false);
            toolbar.setClipToPadding(false);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            TextView hint = activity.text(history.size() + " 部观看记录 · 确认继续观看，长按确认或按菜单键管理", 13, 0xFFA1A1AA);
            toolbar.addView(hint, new LinearLayout.LayoutParams(0, -2, 1));
            if (!activity.privateMode) {
                Button sync = activity.navButton("多端云同步", "history-cloud-sync",
                        () -> CloudSyncDialog.show(activity, activity::refresh));
                LinearLayout.LayoutParams syncParams =
                        new LinearLayout.LayoutParams(-2, activity.dp(36));
                syncParams.rightMargin = activity.dp(8);
                toolbar.addView(sync, syncParams);
            }
            Button clear = activity.navButton("清空观看历史", "history-clear", () -> confirmClearHistory(activity));
            toolbar.addView(clear, new LinearLayout.LayoutParams(-2, activity.dp(36)));
            activity.body.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(activity.body, 10);

            float availableDp = activity.windowWidth() / activity.getResources().getDisplayMetrics().density;
            // The column count comes from the "home_columns" preference (default 6), clamped to
            // 4..6.
            int columns = Math.max(4, Math.min(6, activity.prefs.getInt("home_columns", 6)));
            // For example, 960 dp of width with 6 columns gives (960 − 92) / 6 = 144, minus 20 =
            // 124 dp, which is above the 108 dp floor. The height is 1.5× that, 186 dp.
            int posterWidthDp = Math.max(108, (int) ((availableDp - 92) / columns) - 20);
            int posterHeightDp = Math.round(posterWidthDp * 1.5f);
            LinearLayout current = null;
            for (int i = 0; i < history.size(); i++) {
                WatchHistory.Entry entry = history.get(i);
                if (i % columns == 0) {
                    current = activity.row();
                    current.setGravity(Gravity.TOP);
                    current.setClipChildren(false);
                    current.setClipToPadding(false);
                    activity.body.addView(current);
                }
                LinearLayout card = activity.vertical();
                card.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(8));
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setClipChildren(false);
                card.setClipToPadding(false);
                // Each card gets a generated id and a "history:" plus key tag.
                card.setId(View.generateViewId());
                card.setTag("history:" + entry.key());
                card.setFocusable(true);
                card.setFocusableInTouchMode(true);
                card.setClickable(true);

                FrameLayout media = new FrameLayout(activity);
                GradientDrawable mediaBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFF282D38, 0xFF171A22});
                mediaBg.setCornerRadius(activity.dp(10));
                media.setBackground(mediaBg);
                media.setClipToOutline(true);

                // Title shown behind the poster until (or unless) the image loads.
                String posterTitle = entry.title == null || entry.title.isEmpty() ? "影片" : entry.title;
                // The low-alpha fallback text shows through wherever no image has been drawn.
                TextView fallback = activity.text(posterTitle, 13, 0x55FFFFFF);
                fallback.setGravity(Gravity.CENTER);
                fallback.setMaxLines(2);
                fallback.setEllipsize(TextUtils.TruncateAt.END);
                fallback.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(28));
                media.addView(fallback, new FrameLayout.LayoutParams(-1, -1));

                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image is added after the fallback so it draws on top of it.
                media.addView(image, new FrameLayout.LayoutParams(-1, -1));
                activity.poster(entry.poster, image);

                String episode = entry.episode == null ? "" : entry.episode.trim();
                if (!episode.isEmpty()) {
                    TextView episodeBadge = activity.text(episode, 10.5f, 0xFFEDF1F7);
                    episodeBadge.setSingleLine(true);
                    episodeBadge.setEllipsize(TextUtils.TruncateAt.END);
                    // The badge is capped at the poster width minus 16 dp, with a 48 dp minimum,
                    // so long episode names ellipsize.
                    episodeBadge.setMaxWidth(activity.dp(Math.max(48, posterWidthDp - 16)));
                    episodeBadge.setPadding(activity.dp(7), activity.dp(2.5f), activity.dp(7), activity.dp(2.5f));
                    GradientDrawable badgeBg = new GradientDrawable();
                    badgeBg.setColor(0xD214171F);
                    badgeBg.setCornerRadius(activity.dp(6));
                    // The stroke is at least 1 px so it stays visible when 0.8 dp rounds down to
                    // zero.
                    badgeBg.setStroke(Math.max(1, activity.dp(0.8f)), 0x24FFFFFF);
                    episodeBadge.setBackground(badgeBg);
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                            -2, -2, Gravity.TOP | Gravity.RIGHT);
                    badgeParams.setMargins(activity.dp(6), activity.dp(6), activity.dp(6), 0);
                    media.addView(episodeBadge, badgeParams);
                }

                LinearLayout progressBox = activity.vertical();
                progressBox.setGravity(Gravity.BOTTOM);
                progressBox.setPadding(activity.dp(8), activity.dp(14), activity.dp(8), activity.dp(7));
                progressBox.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x00000000, 0xAA0E1016, 0xEB0B0D12}));
                TextView progressLabel = activity.text(historyProgressBadge(entry), 10.5f, 0xFFF3F5F9);
                progressLabel.setTypeface(null, Typeface.BOLD);
                progressLabel.setSingleLine(true);
                progressLabel.setEllipsize(TextUtils.TruncateAt.END);
                progressBox.addView(progressLabel, new LinearLayout.LayoutParams(-1, -2));
                FrameLayout progressTrack = new FrameLayout(activity);
                progressTrack.setBackground(activity.bg(0x3AFFFFFF, 2));
                LinearLayout.LayoutParams progressTrackParams =
                        new LinearLayout.LayoutParams(-1, activity.dp(3.5f));
                progressTrackParams.topMargin = activity.dp(4);
                // Finished entries show a full bar. With a known duration the bar is clamped to
                // 0.04..1 (600 s of 3600 s gives about 0.167). A position without a duration shows
                // a fixed 0.18, and no progress at all gives 0, which adds no fill.
                float progress = entry.complete() ? 1f
                        : entry.duration > 0 ? Math.max(0.04f, Math.min(1f, entry.position / (float) entry.duration))
                        : entry.position > 0 ? 0.18f : 0f;
                if (progress > 0f) {
                    View progressFill = new View(activity);
                    progressFill.setBackground(activity.bg(0xFFF5F7FB, 2));
                    // The fill width comes from the poster width minus the 8 dp side padding,
                    // because the track has not been measured yet. The fill is at least 4 dp wide.
                    int trackWidth = Math.max(activity.dp(6), activity.dp(posterWidthDp - 16));
                    int fillWidth = Math.max(activity.dp(4), Math.round(trackWidth * progress));
                    progressTrack.addView(progressFill,
                            new FrameLayout.LayoutParams(fillWidth, -1, Gravity.LEFT));
                }
                progressBox.addView(progressTrack, progressTrackParams);
                media.addView(progressBox, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                card.addView(media, new LinearLayout.LayoutParams(activity.dp(posterWidthDp), activity.dp(posterHeightDp)));

                TextView title = activity.text(entry.title == null || entry.title.isEmpty() ? "未命名影片" : entry.title,
                        13, 0xFFF5F5F7);
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setPadding(activity.dp(2), activity.dp(8), activity.dp(2), 0);
                card.addView(title, new LinearLayout.LayoutParams(-1, -2));
                TextView subtitle = activity.text(historyTimeSummary(entry), 11, 0xFFA1A1AA);
                subtitle.setSingleLine(true);
                subtitle.setEllipsize(TextUtils.TruncateAt.END);
                subtitle.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), 0);
                card.addView(subtitle, new LinearLayout.LayoutParams(-1, -2));

                // A click resumes the entry; a long click opens the manage dialog.
                card.setOnClickListener(v -> resumeHistory(activity, entry));
                card.setOnLongClickListener(v -> {
                    manageHistoryEntry(activity, entry);
                    return true;
                });
                activity.pressFeedback(card);
                card.setOnKeyListener((v, keyCode, event) -> {
                    // The menu key is consumed on both down and up, but opens the dialog only on
                    // ACTION_UP, so one press opens it once.
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        if (event.getAction() == KeyEvent.ACTION_UP) manageHistoryEntry(activity, entry);
                        return true;
                    }
                    return false;
                });
                card.setOnFocusChangeListener((v, focused) -> FocusMotion.style(activity, card, focused,
                        0x00000000, 0xFF29292F, 14, 0xFFF5F5F7, 0xFFF5F5F7, true, 1.035f));

                LinearLayout.LayoutParams cardParams =
                        new LinearLayout.LayoutParams(0, -2, 1);
                cardParams.setMargins(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(16));
                current.addView(card, cardParams);
                // The first card requests focus only when the current screen has no saved focus.
                // The request is posted so it runs after the card is attached.
                if (i == 0 && activity.current != null && activity.current.focus == null) {
                    activity.ui.post(card::requestFocus);
                }
            }
            // Fill the last row with invisible spacers so cards keep an equal width.
            if (current != null) {
                // When the remainder is 0 the loop does not run; otherwise it pads the last row up
                // to the column count.
                int remainder = history.size() % columns;
                for (int i = remainder; i > 0 && i < columns; i++) {
                    LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 1, 1);
                    spacer.setMargins(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(16));
                    current.addView(new View(activity), spacer);
                }
            }
            return;
        }
        // Non-TV layout: action buttons, then one row per entry with a resume button and a remove
        // button.
        LinearLayout actions = activity.row();
        if (!activity.privateMode) {
            activity.addButton(actions, activity.navButton("多端云同步", "history-cloud-sync",
                    () -> CloudSyncDialog.show(activity, activity::refresh)));
        }
        activity.addButton(actions, activity.navButton("清空观看历史", "history-clear", () -> confirmClearHistory(activity)));
        activity.body.addView(actions);
        for (WatchHistory.Entry entry : history) {
            LinearLayout row = activity.row();
            row.setClipChildren(false);
            row.setClipToPadding(false);
            row.setPadding(0, activity.dp(6), 0, activity.dp(6));
            // The button text joins the title with historyLabel, and is ellipsized to a single
            // line.
            Button open = activity.button(entry.title + " · " + historyLabel(entry), "history:" + entry.key(),
                    () -> resumeHistory(activity, entry));
            open.setSingleLine(true);
            open.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(open, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
            // Removal works like the dialog path: remove locally by key, tell cloud sync, then
            // refresh.
            activity.addButton(row, activity.navButton("移除", "history-remove:" + entry.key(), () -> {
                String key = entry.key();
                activity.removeWatchHistory(key, () -> {
                    CloudSyncDialog.onHistoryDeleted(activity, key);
                    activity.refresh();
                });
            }));
            activity.body.addView(row);
            activity.gap(activity.body, 8);
        }
    }

}
