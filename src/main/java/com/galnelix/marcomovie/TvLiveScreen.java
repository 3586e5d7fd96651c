/*
 * Drives the TV live-channel screens: a list of live sources, then for a chosen source a catalog
 * of channel groups paged in blocks of channels, then playback of a chosen stream. The show method
 * lists the sources, and each source button pushes a SourcePage. That page loads the source's
 * catalog once and caches it, then hands off to showCatalog. Group tabs and pager buttons
 * re-render through openList with a saved focus tag. A TvSearchContext snapshot taken when the
 * page is created is checked at each step, so results from an older config, private mode or engine
 * epoch are dropped or refused.
 */
package com.galnelix.marcomovie;

import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class TvLiveScreen {
    /**
     * The number of channel buttons shown on one page of a group.
     */
    private static final int PAGE_SIZE = 40;

    private final MainActivity activity;

    TvLiveScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        activity.renderPage("电视直播", "");
        // The import button is added before the empty check, so it is still there when no source
        // exists.
        activity.addButton(activity.body, activity.navButton(
                "导入直播源", "v17-live-import", () -> SourceController.showLiveImportDialog(activity)));
        List<LiveCatalog.Source> sources = LiveController.sourcesFor(activity);
        if (sources.isEmpty()) {
            activity.paragraph("暂无直播源。导入 M3U、TXT 或 JSON 后即可浏览频道。");
            return;
        }
        activity.gap(activity.body, 12);
        for (int index = 0; index < sources.size(); index++) {
            LiveCatalog.Source source = sources.get(index);
            activity.addButton(activity.body, activity.navButton(
                    source.name, "v17-live-source:" + index,
                    () -> {
                        // Each click creates a new SourcePage, so a cached catalog lives only as
                        // long as that page's screen entry.
                        SourcePage page = new SourcePage(source);
                        activity.open(new MainActivity.Screen(page::show), true);
                    }));
        }
    }

    private final class SourcePage {
        final LiveCatalog.Source source;
        /**
         * Records config, privateMode and engineEpoch as they are when the page is created; later
         * matches calls compare the live values against this snapshot.
         */
        final TvSearchContext context = new TvSearchContext(
                activity.config, activity.privateMode, activity.engineEpoch);
        LiveCatalog.Catalog catalog;

        SourcePage(LiveCatalog.Source source) {
            this.source = source;
        }

        void show() {
            if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)) {
                activity.renderPage(source.name, "电视直播");
                activity.paragraph("来源已更改，请返回重新打开直播。");
                return;
            }
            // When the screen is shown again, a catalog that is already loaded is rendered at
            // once, starting from the first group and first page, without reloading.
            if (catalog != null) {
                showCatalog(source, catalog, context, 0, 0);
                return;
            }
            activity.renderPage(source.name, "电视直播");
            // Remembers which screen was current, so that after the load the view is restored only
            // if the user has not moved to another screen meanwhile.
            MainActivity.Screen parent = activity.current;
            activity.load("正在读取频道…", () -> LiveController.loadCatalog(activity, source), loaded -> {
                // A result that arrives after the source settings have changed is dropped and not
                // cached.
                if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)) return;
                catalog = loaded;
                showCatalog(source, catalog, context, 0, 0);
                if (activity.current == parent) activity.restore(parent);
            });
        }
    }

    private void showCatalog(LiveCatalog.Source source, LiveCatalog.Catalog catalog,
                             TvSearchContext context, int selectedGroup, int selectedPage) {
        activity.renderPage(source.name, "电视直播");
        // The page title is rendered before this check, so a stale context still shows a titled
        // page with a message.
        if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)) {
            activity.paragraph("来源已更改，请返回重新打开直播。");
            return;
        }
        if (catalog.groups.isEmpty()) {
            activity.paragraph("这个直播源没有频道分组。");
            return;
        }
        // Clamps the requested group into range; for example, 7 with 3 groups becomes 2.
        int groupIndex = Math.max(0, Math.min(selectedGroup, catalog.groups.size() - 1));

        LinearLayout tabRow = activity.row();
        tabRow.setGravity(Gravity.CENTER_VERTICAL);
        for (int index = 0; index < catalog.groups.size(); index++) {
            LiveCatalog.Group group = catalog.groups.get(index);
            // A final copy of the loop index, so each tab's lambda captures its own group number.
            final int target = index;
            activity.addButton(tabRow, activity.navButton(
                    group.name + " · " + group.channels.size(), "v17-live-group:" + index,
                    () -> openList(() -> showCatalog(source, catalog, context, target, 0),
                            "v17-live-group:" + target)));
        }
        HorizontalScrollView tabs = new HorizontalScrollView(activity);
        tabs.setHorizontalScrollBarEnabled(false);
        tabs.addView(tabRow);
        activity.body.addView(tabs);
        activity.gap(activity.body, 12);

        LiveCatalog.Group group = catalog.groups.get(groupIndex);
        if (group.channels.isEmpty()) {
            activity.paragraph("此分组暂无频道。");
            return;
        }
        // The value is the index of the last page, not a count; 85 channels give (85 - 1) / 40 =
        // 2, so there are pages 0 to 2.
        int pages = (group.channels.size() - 1) / PAGE_SIZE;
        int page = Math.max(0, Math.min(selectedPage, pages));
        int start = page * PAGE_SIZE;
        // For page 2 of 85 channels this gives start 80 and end min(85, 120) = 85.
        int end = Math.min(group.channels.size(), start + PAGE_SIZE);

        LinearLayout content = activity.row();
        content.setGravity(Gravity.TOP);
        content.setClipChildren(false);
        LinearLayout channels = activity.vertical();
        LinearLayout.LayoutParams channelsLayout = new LinearLayout.LayoutParams(0, -2, 1f);
        channelsLayout.rightMargin = activity.dp(30);
        content.addView(channels, channelsLayout);
        LinearLayout info = activity.vertical();
        info.setPadding(activity.dp(22), activity.dp(20), activity.dp(22), activity.dp(20));
        info.setBackground(TvSurface.rounded(
                activity.prefs.getBoolean("reduced_transparency", false) ? 0xff222a34 : 0xe6222a34,
                activity.dp(18), 0x2affffff, activity.dp(1)));
        // The info panel starts with the first channel on the page, which is safe because the
        // group was checked to be non-empty.
        TextView infoTitle = activity.text(group.channels.get(start).name, 24, 0xfff2f4f5);
        info.addView(infoTitle);
        activity.gap(info, 10);
        TextView status = activity.text("暂无可显示的节目单", 15, 0xffa9b2be);
        info.addView(status);
        content.addView(info, new LinearLayout.LayoutParams(0, -2, 1f));
        activity.body.addView(content);

        for (int index = start; index < end; index++) {
            LiveCatalog.Channel channel = group.channels.get(index);
            // The route count is added to the label only when a channel has more than one stream.
            String label = channel.streams.size() > 1
                    ? channel.name + " · " + channel.streams.size() + " 条线路"
                    : channel.name;
            // The tag uses the channel's absolute index, so the pager's focus tags, which are the
            // index of the first channel of the target page, land on a real button.
            Button button = activity.navButton(label, "v17-live-channel:" + index,
                    () -> play(source, catalog, channel, context));
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // This listener styles the button and, when it gains focus, updates the info panel
            // with that channel's name and a status line chosen by whether it has any stream.
            button.setOnFocusChangeListener((view, focused) -> {
                FocusMotion.style(activity, button, focused, 0xff222a34,
                        0xfff4f7fa, 12, 0xfff2f4f5, 0xff101013, false, 1.01f);
                if (focused) {
                    infoTitle.setText(channel.name);
                    status.setText(channel.streams.isEmpty()
                            ? "此频道暂无可播放的线路"
                            : "暂无可显示的节目单");
                }
            });
            LinearLayout.LayoutParams channelLayout =
                    new LinearLayout.LayoutParams(-1, activity.dp(52));
            channelLayout.bottomMargin = activity.dp(8);
            channels.addView(button, channelLayout);
        }

        LinearLayout pager = activity.row();
        // The previous button appears only after the first page, and the next button only before
        // the last page, so neither one can go out of range.
        if (page > 0) {
            activity.addButton(pager, activity.navButton(
                    "上一页", "v17-live-prev",
                    () -> openList(() -> showCatalog(source, catalog, context, groupIndex, page - 1),
                            "v17-live-channel:" + ((page - 1) * PAGE_SIZE))));
        }
        if (page < pages) {
            activity.addButton(pager, activity.navButton(
                    "下一页", "v17-live-next",
                    () -> openList(() -> showCatalog(source, catalog, context, groupIndex, page + 1),
                            "v17-live-channel:" + ((page + 1) * PAGE_SIZE))));
        }
        // The pager goes at the bottom of the channel column, under the buttons.
        channels.addView(pager);
    }

    /**
     * Wraps a renderer in a Screen that carries the view tag to focus once it is shown.
     */
    private void openList(Runnable screen, String focus) {
        MainActivity.Screen saved = new MainActivity.Screen(screen);
        saved.focus = focus;
        activity.open(saved, false);
    }

    private void play(LiveCatalog.Source source, LiveCatalog.Catalog catalog,
                      LiveCatalog.Channel channel, TvSearchContext context) {
        // Checked again at play time, because the source settings can change while a catalog page
        // stays open.
        if (!context.matches(activity.config, activity.privateMode, activity.engineEpoch)) {
            activity.notice("来源已更改，请重新打开直播。");
            return;
        }
        if (channel.streams.isEmpty()) {
            activity.notice("此频道没有可播放的线路。");
            return;
        }
        // A channel with exactly one stream plays it at once, with no picker.
        if (channel.streams.size() == 1) {
            LiveController.playFromCatalog(activity, source, catalog, channel, channel.streams.get(0), context);
            return;
        }
        String[] labels = new String[channel.streams.size()];
        for (int index = 0; index < labels.length; index++) {
            String label = channel.streams.get(index).label;
            // A null or blank stream label is replaced by a numbered fallback that counts from 1.
            labels[index] = label == null || label.trim().isEmpty() ? "线路 " + (index + 1) : label;
        }
        new AppDialog.Builder(activity)
                .setTitle(channel.name)
                .setItems(labels, (dialog, which) -> LiveController.playFromCatalog(
                        activity, source, catalog, channel, channel.streams.get(which), context))
                .setNegativeButton("取消", null)
                .show();
    }
}
