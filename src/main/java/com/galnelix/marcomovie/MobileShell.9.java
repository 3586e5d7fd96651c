package com.galnelix.marcomovie;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Builds the mobile live channel cards and badges, the library tab and the settings entry points.
 * activeTab and mySubTab are static, so they persist across instances.
 */
final class MobileShell {
    private final MainActivity a;
    static int activeTab = 0;

    private FrameLayout contentContainer;
    private Cms.Site currentSite;

    // 0 = 观看历史，1 = 我的收藏，2 = 我的下载
    static int mySubTab = 0;

    // 直播分组切换：有搜索词时先清空搜索，否则直接按新分组重绘
    void onGroupChipClick(int[] activeIdx, int gi, EditText search, LiveCatalog.Source src, LiveCatalog.Catalog hit, LinearLayout groupStrip, LinearLayout listCol, View view) {
        // The group index is stored before the early return, so whatever redraws after the search
        // is cleared already sees the new group. This method itself does not redraw in that case.
        activeIdx[0] = gi;
        if (search != null && search.getText().length() > 0) {
            search.setText("");
            return;
        }
        renderLiveGroupsAndChannels(src, hit, activeIdx, "", search, 120, groupStrip, listCol);
    }

    private LinearLayout buildMobileLiveChannelCard( LiveCatalog.Source src,LiveCatalog.Channel ch,String groupName) {
        LinearLayout row = a.row();
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10),a.dp(10),a.dp(10),a.dp(10));
        row.setBackground(glassBg(0xB81C2522, 0xB8141A18,a.dp(16), a.dp(0.8f), 0x28FFFFFF));
        MobileDetailScreen.bindTouchFeedback(row);
        TextView badge = buildSmartChannelBadgeView(a, ch.name);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(a.dp(40), a.dp(40));
        bl.rightMargin = a.dp(9);
        row.addView(badge, bl);
        LinearLayout col = a.vertical();
        TextView name = a.text(ch.name, 13, 0xFFF5F5F7);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(name);
        LinearLayout sub = a.row();
        sub.setGravity(android.view.Gravity.CENTER_VERTICAL);
        sub.setPadding(0, a.dp(3), 0, 0);
        // 分类名 + 线路数
        TextView category = a.text(groupName + " · " + (ch.streams.size() > 1 ? ch.streams.size() + "源" : "直连"), 11, 0xFF9CA3AF);
        category.setSingleLine(true);
        category.setEllipsize(TextUtils.TruncateAt.END);
        sub.addView(category, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        col.addView(sub);
        row.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // 点击播放第一条线路，多线路时长按可选择线路
        row.setOnClickListener(v-> {
            // A channel with no streams still gets a card, but a tap on it does nothing.
            if (ch.streams.isEmpty()) return;
            a.playLive(src,ch,ch.streams.get(0));
        });
        // The long-press picker is only attached when there is more than one stream, so
        // single-stream cards have no long-press action.
        if (ch.streams.size() > 1) {
            row.setOnLongClickListener(v-> {
                String[] labels = new String[ch.streams.size()];
                for (int si = 0; si < labels.length; si++) {
                    String raw = ch.streams.get(si).label;
                    // The displayed number is 1-based, while si passed to the picker callback is
                    // the 0-based index into streams. For example, raw " HD " at index 0 shows "线路
                    // 1 · HD"; a null or blank label shows "线路 1".
                    labels[si] = "线路 " + (si + 1) + (raw == null || raw.trim().isEmpty() ? "" : " · " + raw.trim());
                }
                showDrawerPicker(a,ch.name + " · 选择直播线路","长按频道可手动切换不同直播源线路",
                        labels,0,si -> a.playLive(src, ch, ch.streams.get(si)));
                return true;
            });
        }
        return row;
    }



    //  根据频道名生成直播频道徽标：识别央视、卫视、港台、4K/8K 等类别。
    static TextView buildSmartChannelBadgeView(MainActivity activity, String name) {
        // A null name becomes "TV", which falls through to the generic branch and is shown as
        // "TV".
        String clean = name == null ? "TV" : name.trim();
        // Locale.ROOT keeps the upper-casing independent of the device language, so the "CCTV",
        // "TVB" and "4K" matches behave the same everywhere.
        String upper = clean.toUpperCase(Locale.ROOT);
        String label;
        int bg;

        // The CCTV branch is checked before the 4K/8K branch, so "CCTV4K" becomes "CC\n4K" and
        // never gets the purple 4K badge.
        if (upper.startsWith("CCTV")) {
            label = "CCTV";
            // For example, "CCTV-13新闻" loses its prefix to give "13新闻", then non-[0-9A-Z+]
            // characters are dropped, giving "13" and the label "CC\n13". "CCTV5+" gives "CC\n5+".
            // A bare "CCTV" leaves the label as "CCTV".
            String suffix = upper.replaceFirst("^CCTV[-\\s]*", "").replaceAll("[^0-9A-Z+]", "");
            if (!suffix.isEmpty()) label = "CC\n" + (suffix.length() > 3 ? suffix.substring(0, 3) : suffix);
            bg = 0xFFE11D48;
        } else if (clean.contains("卫视")) {
            label = "卫视";
            // Everything from "卫视" onward is cut, so "湖南卫视HD" gives "湖南". A base shorter than two
            // characters keeps the label "卫视".
            String base = clean.replaceAll("卫视.*$", "").trim();
            if (base.length() >= 2) label = base.substring(0, 2);
            bg = 0xFFD97706;
        } else if (clean.contains("翡翠") || clean.contains("明珠") || clean.contains("凤凰") || upper.contains("TVB")) {
            // "凤凰" wins over the other keywords; "翡翠", "明珠" or "TVB" alone give "TVB".
            label = clean.contains("凤凰") ? "凤凰" : "TVB";
            bg = 0xFF059669;
        } else if (upper.contains("4K") || upper.contains("8K")) {
            label = upper.contains("8K") ? "8K" : "4K";
            bg = 0xFF7C3AED;
        } else {
            // Bracketed parts are removed, with mixed ASCII and full-width brackets matched
            // lazily. "东方影院(高清)" becomes "东方影院" and then "东方". If nothing is left, the label is
            // "TV"; a single character is kept as is.
            label = clean.replaceAll("[\\[\\(（【].*?[\\]\\)）】]", "").trim();
            if (label.length() >= 2) label = label.substring(0, 2);
            else if (label.isEmpty()) label = "TV";
            bg = 0xFF2563EB;
        }

        TextView badge = activity.text(label, 11, 0xFFFFFFFF);
        badge.setTypeface(null, Typeface.BOLD);
        badge.setGravity(android.view.Gravity.CENTER);
        badge.setBackground(activity.bg(bg, 10));
        return badge;
    }



    private void renderMyTab() {
        LinearLayout our = a.vertical();
        // The status bar height is added to the top padding so the title row starts below the
        // status bar.
        our.setPadding(a.dp(16), statusBarHeight() + a.dp(10), a.dp(16), 0);
        contentContainer.addView(our, new FrameLayout.LayoutParams(-1, -1));

        // ── 顶部标题行 ─────────────────────────────────────────────────
        LinearLayout head = a.row();
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, a.dp(10));

        TextView title = a.text("片库", 22, 0xFFFFFFFF);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));

        // 私密模式下隐藏同步入口
        if (!a.privateMode) {
            TextView syncBtn = a.text("多端同步", 12, 0xFF5ACCFA);
            syncBtn.setTypeface(null, Typeface.BOLD);
            syncBtn.setTag("library-cloud-sync");
            syncBtn.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
            syncBtn.setBackground(glassBg(0x400A84FF, 0x220A84FF, a.dp(999), a.dp(0.8f), 0x555ACCFA));
            MobileDetailScreen.bindTouchFeedback(syncBtn);
            syncBtn.setOnClickListener(v -> CloudSyncDialog.show(a, () -> show(a)));
            head.addView(syncBtn);
        }

        our.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // TAB 状态变量
        final boolean[] showFav = { mySubTab == 1 };
        final boolean[] showLibrary = { mySubTab == 2 };

        // 胶囊切换按钮
        LinearLayout pillRow = a.row();
        pillRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView historyTab = a.text("观看历史", 13.5f, 0xFFFFFFFF);
        TextView favTab = a.text("我的收藏", 13.5f, 0xFFA1A1AA);
        TextView downloadTab = a.text("我的下载", 13.5f, 0xFFA1A1AA);
        downloadTab.setTag("my-downloads");
        TextView clear = a.text("清空历史", 12, 0xFFEF4444);
        HorizontalScrollView tabScroll = new HorizontalScrollView(a);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabStrip = a.row();
        tabScroll.addView(tabStrip);
        tabStrip.addView(historyTab);
        tabStrip.addView(new View(a), new LinearLayout.LayoutParams(a.dp(8), 1));
        tabStrip.addView(favTab);
        tabStrip.addView(new View(a), new LinearLayout.LayoutParams(a.dp(8), 1));
        tabStrip.addView(downloadTab);
        pillRow.addView(tabScroll, new LinearLayout.LayoutParams(0, -2, 1f));
        pillRow.addView(clear);
        our.addView(pillRow, new LinearLayout.LayoutParams(-1, -2));
        a.gap(our, 12);

        // 统一滚动器
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        our.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout listBox = a.vertical();
        listBox.setPadding(0, 0, 0, a.dp(106));
        scroll.addView(listBox, new FrameLayout.LayoutParams(-1, -2));

        // ── 子 TAB 渲染逻辑 ─────────────────────────────────────────
        Runnable renderList = new Runnable() {
            @Override public void run() {
                boolean favSel = showFav[0];
                boolean libSel = showLibrary[0];
                boolean histSel = !favSel && !libSel;
                // The choice is written back on every render. If both flags were true, downloads
                // would win.
                mySubTab = libSel ? 2 : favSel ? 1 : 0;

                // 样式切换
                styleLibraryPill(historyTab, histSel);
                styleLibraryPill(favTab, favSel);
                styleLibraryPill(downloadTab, libSel);

                // The clear button only exists on the history sub tab.
                clear.setVisibility(histSel ? View.VISIBLE : View.GONE);

                // The list is emptied first because this runnable is re-run after every tab
                // switch, delete or clear, and it would otherwise append duplicates.
                listBox.removeAllViews();

                if (libSel) {
                    MobileDownloads.render(a, listBox);
                    return;
                }

                if (!favSel) {
                    List<WatchHistory.Entry> all = a.watchHistory();
                    if (all.isEmpty()) {
                        renderCenteredHint(listBox, "暂无观看历史记录");
                        return;
                    }

                    for (WatchHistory.Entry h : all) {
                        LinearLayout row = a.row();
                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
                        MobileDetailScreen.bindTouchFeedback(row);

                        row.setOnClickListener(v -> a.resumeHistory(h));

                        ImageView poster = new ImageView(a);
                        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        poster.setBackground(a.bg(0xFF232B28, 10));
                        poster.setClipToOutline(true);
                        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(a.dp(52), a.dp(74));
                        pl.rightMargin = a.dp(12);
                        row.addView(poster, pl);

                        if (h.poster != null && !h.poster.isEmpty()) {
                            a.poster(h.poster, poster);
                        }

                        LinearLayout infoCol = a.vertical();
                        TextView t = a.text(h.title, 15, 0xFFF5F5F7);
                        t.setTypeface(null, Typeface.BOLD);
                        t.setSingleLine(true);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        infoCol.addView(t);

                        String metaStr = a.historyLabel(h);
                        TextView m = a.text(metaStr, 12, 0xFFA1A1AA);
                        m.setPadding(0, a.dp(5), 0, 0);
                        infoCol.addView(m);

                        row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1f));

                        // 删除按钮
                        TextView del = a.text("删除", 12, 0xFFEF4444);
                        del.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
                        MobileDetailScreen.bindTouchFeedback(del);
                        del.setOnClickListener(v -> {
                            // The key is read before removal, so the same key can be handed to
                            // cloud sync in the completion callback; the list is redrawn only
                            // after removal finishes.
                            String videoKey = h.key();
                            a.removeWatchHistory(videoKey, () -> {
                                CloudSyncDialog.onHistoryDeleted(a, videoKey);
                                run();
                            });
                        });
                        row.addView(del);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = a.dp(8);
                        listBox.addView(row, lp);
                    }
                } else {
                    // Favorites are parsed from prefs on every render, defaulting to an empty JSON
                    // array, so they always reflect the latest toggles.
                    List<Favorites.Entry> favs = Favorites.read(a.prefs.getString("favorites", "[]"));
                    if (favs.isEmpty()) {
                        renderCenteredHint(listBox, "还没有收藏任何影片");
                        return;
                    }

                    for (Favorites.Entry favItem : favs) {
                        LinearLayout row = a.row();
                        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                        row.setPadding(a.dp(10), a.dp(10), a.dp(12), a.dp(10));
                        row.setBackground(glassBg(0xB81B2320, 0xB8131917, a.dp(16), a.dp(0.7f), 0x26FFFFFF));
                        MobileDetailScreen.bindTouchFeedback(row);

                        ImageView poster = new ImageView(a);
                        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        poster.setBackground(a.bg(0xFF232B28, 10));
                        poster.setClipToOutline(true);
                        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(a.dp(52), a.dp(74));
                        pl.rightMargin = a.dp(12);
                        row.addView(poster, pl);

                        if (favItem.poster != null && !favItem.poster.isEmpty()) {
                            a.poster(favItem.poster, poster);
                        }

                        LinearLayout infoCol = a.vertical();
                        TextView t = a.text(favItem.title, 15, 0xFFF5F5F7);
                        t.setTypeface(null, Typeface.BOLD);
                        t.setSingleLine(true);
                        t.setEllipsize(TextUtils.TruncateAt.END);
                        infoCol.addView(t);

                        TextView m = a.text("已收藏 · 点击查看详情", 12, 0xFFA1A1AA);
                        m.setPadding(0, a.dp(5), 0, 0);
                        infoCol.addView(m);

                        row.addView(infoCol, new LinearLayout.LayoutParams(0, -2, 1f));

                        // 移除收藏按钮
                        TextView rem = a.text("移除", 12, 0xFFEF4444);
                        rem.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
                        MobileDetailScreen.bindTouchFeedback(rem);
                        rem.setOnClickListener(v -> {
                            // apply() updates the in-memory prefs at once, so the run() below
                            // already reads the shortened favorites list even before the disk
                            // write finishes.
                            a.prefs.edit().putString("favorites",
                                    Favorites.toggle(a.prefs.getString("favorites", "[]"), favItem.site, favItem.video())).apply();
                            // false is passed because this button only ever removes an entry that
                            // is currently listed.
                            CloudSyncDialog.onFavoriteToggled(a, favItem.site, favItem.id, false);
                            run();
                        });
                        row.addView(rem);

                        row.setOnClickListener(v -> {
                            // The site is matched by key in the current config. If the config is
                            // null or the key is missing, the fallback is a title search.
                            Cms.Site target = null;
                            if (a.config != null) {
                                for (Cms.Site s : a.config.sites) {
                                    if (s.key.equals(favItem.site)) {
                                        target = s;
                                        break;
                                    }
                                }
                            }
                            if (target == null) {
                                a.toast("原片源不在当前订阅中，已自动全网搜索该影片");
                                openSearchTab(a, favItem.title);
                            } else {
                                Cms.Video video = favItem.video();
                                a.openListing(target, video);
                            }
                        });

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                        lp.bottomMargin = a.dp(8);
                        listBox.addView(row, lp);
                    }
                }
            }
        };

        MobileDetailScreen.bindTouchFeedback(historyTab);
        MobileDetailScreen.bindTouchFeedback(favTab);
        MobileDetailScreen.bindTouchFeedback(downloadTab);
        MobileDetailScreen.bindTouchFeedback(clear);
        historyTab.setOnClickListener(v -> {
            showFav[0] = false;
            showLibrary[0] = false;
            renderList.run();
        });
        favTab.setOnClickListener(v -> {
            showFav[0] = true;
            showLibrary[0] = false;
            renderList.run();
        });
        downloadTab.setOnClickListener(v -> {
            showFav[0] = false;
            showLibrary[0] = true;
            renderList.run();
        });

        // ── 清空历史（带安全确认 Dialog） ────────────────────────────
        clear.setOnClickListener(v -> {
            // The clear button only does nothing when the list is empty and neither corruption
            // flag is set. A corrupted store can still be cleared even though it shows no entries.
            if (a.watchHistory().isEmpty()
                    && !WatchHistory.isCorrupted()
                    && !a.prefs.getBoolean("watch_history_corrupted", false)) {
                return;
            }
            new AppDialog.Builder(a)
                    .setTitle("清空观看历史？")
                    .setMessage("清空后将移除所有影片的本地观看进度记录。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("清空", (d, w) -> {
                        // 快照：清空前先取出本地有效历史；数据损坏时不做增量同步
                        boolean recoverCorrupted = WatchHistory.isCorrupted()
                                || a.prefs.getBoolean("watch_history_corrupted", false);
                        List<WatchHistory.Entry> snapshot = recoverCorrupted
                                ? Collections.emptyList()
                                : a.watchHistory();
                        a.clearWatchHistory(() -> {
                            if (!recoverCorrupted) {
                                CloudSyncDialog.onHistoryCleared(a, snapshot);
                            }
                            renderList.run();
                        });
                    }).show();
        });

        renderList.run();
    }

    // 同步写入当前正在加载的站点 key
    private static void commitLoadingSite(MainActivity activity, String siteKey) {
        if (activity == null || activity.prefs == null) {return;}
        // commit() writes synchronously, unlike apply(), so the value is on disk when this
        // returns. A null key is stored as an empty string.
        activity.prefs.edit().putString("loading_site", siteKey == null ? "" : siteKey).commit();
    }

    // ── 片库胶囊按钮的选中/未选中样式 ───────────────────
    private void styleLibraryPill(TextView pill, boolean active) {
        pill.setTextColor(active ? 0xFF000000 : 0xFFE5E7EB);
        pill.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        pill.setPadding(a.dp(15), a.dp(7), a.dp(15), a.dp(7));
        if (active) {
            pill.setBackground(glassBg(0xFFFFFFFF, 0xFFEAEAF0, a.dp(999), 0, 0));
        } else {
            pill.setBackground(glassBg(0xCC262E2B, 0xB81A211F, a.dp(999), a.dp(0.7f), 0x2EFFFFFF));
        }
    }

    /** 渲染「设置」Tab。 */
    private void renderSettingsTab() { renderSettingsTabImpl(); }
    private void renderSettingsTabImpl() {
        MobileIosSettings.render(a, contentContainer, currentSite, this);
    }

    /** 设置页二级菜单局部刷新入口：仅在当前处于设置 Tab 时重绘指定页面。 */
    void refreshSettingsPage(int sub) {
        // activeTab is static and shared. The redraw is skipped unless it equals 4 and the
        // container has been created.
        if (activeTab == 4 && contentContainer != null) {
            MobileIosSettings.render(a, contentContainer, currentSite, this, sub);
        }
    }

    // ── 旧版设置页实现 ──────
    @SuppressWarnings("unused")
    private void renderLegacySettingsTabUnused() {
        contentContainer.removeAllViews();
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        contentContainer.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout our = a.vertical();
        our.setPadding(a.dp(16), statusBarHeight() + a.dp(14), a.dp(16), a.dp(108));
        scroll.addView(our, new FrameLayout.LayoutParams(-1, -2));

        populateSettingsBody(our, scroll);
    }


}
