/*
 * Builds the favorites page from the "favorites" preference. An empty list shows a hint and a
 * cloud sync button; a non-empty list shows a count header and then a grid of poster cards laid
 * out row by row. Selecting a card opens the favorite's original source if it is still configured
 * and available, or otherwise searches by title. Long press or the menu key opens a dialog that
 * can open the entry or remove it; removal rewrites the preference, tells cloud sync and refreshes
 * the page. The sync button is hidden in private mode.
 */
package com.galnelix.marcomovie;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// Displays the local collection and allows it to resolve against the active source list.
final class FavoritesScreen {

    final MainActivity activity;

    FavoritesScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        activity.renderPage("我的收藏", "YOUR COLLECTION");
        List<Favorites.Entry> entries = Favorites.read(activity.prefs.getString("favorites", "[]"));
        if (entries.isEmpty()) {
            activity.paragraph("把喜欢的内容留在这里。打开影片详情，选择“加入收藏”。");
            if (!activity.privateMode) {
                activity.addButton(activity.body, activity.navButton("多端云同步", "favorites-cloud-sync",
                        () -> CloudSyncDialog.show(activity, activity::refresh)));
            }
            return;
        }
        // On TV the count text takes the leftover width beside a 36dp sync button in one row;
        // elsewhere they stack.
        if (activity.isTvDevice()) {
            LinearLayout actions = activity.row();
            actions.setClipChildren(false);
            actions.setClipToPadding(false);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            actions.addView(activity.text(entries.size() + " 部收藏 · 确认打开详情，长按确认或按菜单键管理",
                    13, 0xffa1a1aa), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!activity.privateMode) {
                actions.addView(activity.navButton("多端云同步", "favorites-cloud-sync",
                        () -> CloudSyncDialog.show(activity, activity::refresh)),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(36)));
            }
            activity.body.addView(actions, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(activity.body, 10);
        } else {
            activity.paragraph(entries.size() + " 部收藏 · 确认打开详情，长按确认或按菜单键管理");
            if (!activity.privateMode) {
                activity.addButton(activity.body, activity.navButton("多端云同步", "favorites-cloud-sync",
                        () -> CloudSyncDialog.show(activity, activity::refresh)));
            }
        }

        // Column count follows the home grid setting; the last row is padded so cards keep equal widths.
        float availableDp = activity.windowWidth() / activity.getResources().getDisplayMetrics().density;
        // home_columns is clamped to 4–6 and defaults to 6.
        int columns = Math.max(4, Math.min(6, activity.prefs.getInt("home_columns", 6)));
        // Example: 1000dp wide with 6 columns gives (1000 - 92) / 6 = 151 after truncation, minus
        // 20 = 131dp wide; posters are 1.5 times as tall as they are wide.
        int posterWidth = (int) ((availableDp - 92) / columns) - 20;
        LinearLayout grid = null;
        for (int i = 0; i < entries.size(); i++) {
            Favorites.Entry entry = entries.get(i);
            // A new row starts every columns cards, so grid is non-null after the first pass.
            if (i % columns == 0) {
                grid = activity.row();
                grid.setGravity(Gravity.TOP);
                // Zoom/elevation must cross the parent's content rectangle without being clipped.
                grid.setClipChildren(false);
                activity.body.addView(grid);
            }
            LinearLayout card = activity.vertical();
            card.setPadding(activity.dp(5), activity.dp(5), activity.dp(5), activity.dp(8));
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            card.setId(View.generateViewId());
            card.setTag("favorite:" + entry.key());
            // Cards are focusable on TV so D-pad navigation can reach them.
            card.setFocusable(activity.isTvDevice());
            card.setFocusableInTouchMode(activity.isTvDevice());
            card.setClickable(true);
            ImageView poster = new ImageView(activity);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(activity.bg(0xff29292e, 10));
            poster.setClipToOutline(true);
            card.addView(poster, new LinearLayout.LayoutParams(activity.dp(posterWidth),
                    activity.dp(posterWidth * 1.5f)));
            activity.poster(entry.poster, poster);
            TextView title = activity.text(entry.title, 13, 0xfff5f5f7);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, activity.dp(9), 0, 0);
            // A fixed title height keeps all cards the same height.
            card.addView(title, new LinearLayout.LayoutParams(-1, activity.dp(30)));
            card.setOnClickListener(view -> open(entry));
            card.setOnLongClickListener(view -> { manage(entry); return true; });
            activity.pressFeedback(card);
            // The menu key is consumed on both down and up, but manage runs only on up, so one
            // press opens one dialog.
            card.setOnKeyListener((keyView, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_UP) manage(entry);
                    return true;
                }
                return false;
            });
            card.setOnFocusChangeListener((view, focused) ->
                    FocusMotion.style(activity, card, focused, 0, 0xff29292f, 16, 0xfff5f5f7, 0xfff5f5f7, true, 1.035f));
            // Zero width with weight 1 splits each row evenly between cards and fillers.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(16));
            grid.addView(card, params);
            // Only the first card takes initial focus, and only when the current page has no saved
            // focus; posting waits until the card has been added.
            if (i == 0 && activity.current != null && activity.current.focus == null) {
                activity.ui.post(card::requestFocus);
            }
        }
        if (grid != null) {
            // Example: 14 entries in 6 columns leave 2 in the last row, so filled goes 2 to 5 and
            // adds four weighted fillers. A full last row gives 0 and adds none.
            for (int filled = entries.size() % columns; filled > 0 && filled < columns; filled++) {
                grid.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * The loop does not break, so if several sites share the key, the last match is used.
     */
    void open(Favorites.Entry entry) {
        Cms.Site source = null;
        if (activity.config != null) {
            for (Cms.Site candidate : activity.config.sites) {
                if (candidate.key.equals(entry.site)) source = candidate;
            }
        }
        if (source != null && activity.available(source)) {
            activity.openListing(source, entry.video());
            return;
        }
        // Without a config or a title there is nothing to search for, so the entry is only
        // reported, not removed.
        if (activity.config == null || entry.title == null || entry.title.trim().isEmpty()) {
            activity.notice("这个收藏的来源暂不可用，收藏仍保留。请检查配置。");
            return;
        }
        // Phones search right away with a toast; TV asks first through a dialog.
        if (!activity.isTvDevice()) {
            activity.toast("原片源不在当前订阅中，已自动全网搜索该影片");
            activity.openSearch(entry.title);
            return;
        }
        new AppDialog.Builder(activity)
                .setTitle("原片源不在当前订阅中")
                .setMessage("这条收藏来自其他设备或旧订阅源，是否在当前片库中全网搜索「"
                        + entry.title + "」？")
                .setPositiveButton("全网搜索", (dialog, which) -> activity.openSearch(entry.title))
                .setNegativeButton("保留收藏", null)
                .show();
    }

    /**
     * The entry came from the stored list, so toggle removes it. The sync callback gets false, and
     * refresh redraws the grid without the card.
     */
    void manage(Favorites.Entry entry) {
                new AppDialog.Builder(activity).setTitle(entry.title)
                        .setItems(new String[] {"打开详情", "取消收藏"}, (dialog, option) -> {
                            if (option == 0) open(entry);
                            else {
                                activity.prefs.edit().putString("favorites",
                                        Favorites.toggle(activity.prefs.getString("favorites", "[]"),
                                                entry.site, entry.video())).apply();
                                CloudSyncDialog.onFavoriteToggled(activity, entry.site, entry.id, false);
                                activity.refresh();
                            }
                        }).setNegativeButton("返回", null).show();
    }
}
