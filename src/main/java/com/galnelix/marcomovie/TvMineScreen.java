/*
 * Builds the "Mine" page into activity.body: a scrollable row of action buttons, then two columns
 * holding the most recent watch-history card and up to three favorites. Every action button gets
 * the same width. That width is first taken from the widest measured label and then recomputed by
 * TvMineActionMetrics.width on each layout of the scroll view. Left and right focus links chain
 * the buttons in array order. When a button gains focus, a post scrolls it into view once layout
 * has settled.
 */
package com.galnelix.marcomovie;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** TV v17 我的页面。 */
final class TvMineScreen {
    private final MainActivity activity;

    TvMineScreen(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        // Everything below is appended to activity.body after renderPage, in this order: actions,
        // gap, columns.
        activity.renderPage("我的", "");
        showActions();
        activity.gap(activity.body, 18);

        LinearLayout columns = activity.row();
        columns.setGravity(Gravity.TOP);
        columns.setClipChildren(false);
        LinearLayout leftColumn = activity.vertical(); LinearLayout rightColumn = activity.vertical();
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        leftParams.rightMargin = activity.dp(28); columns.addView(leftColumn, leftParams);
        // Both columns get zero base width and share the space by weight. For example, 1000 px
        // split 1 : 1.1 gives about 476 px and 524 px.
        columns.addView(rightColumn, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f));
        activity.body.addView(columns);

        List<WatchHistory.Entry> history = activity.watchHistory();
        // Either the WatchHistory check or the stored preference marks the history as corrupted.
        // This check comes before the emptiness check, so the warning wins even when the list is
        // empty.
        boolean historyCorrupted = WatchHistory.isCorrupted()
                || activity.prefs.getBoolean("watch_history_corrupted", false);
        leftColumn.addView(activity.text("继续观看", 22, 0xFFF2F4F5));
        activity.gap(leftColumn, 8);
        if (historyCorrupted) {
            leftColumn.addView(activity.text("观看记录数据损坏，已保留本地备份并暂停更新。请打开全部历史查看恢复选项。",
                    16, 0xFFA9B2BE));
        } else if (history.isEmpty()) {
            leftColumn.addView(activity.text("暂无观看记录", 16, 0xFFA9B2BE));
        } else {
            // The first entry is shown as the latest. A click resumes it; a long press or the menu
            // action opens the full history.
            WatchHistory.Entry latest = history.get(0);
            LinearLayout card = card(latest.poster, latest.title,
                    CatalogScreen.historyLabel(latest), "mine-history:" + latest.key(), 240);
            card.setOnClickListener(v -> activity.resumeHistory(latest));
            card.setOnLongClickListener(v -> { openHistory(); return true; });
            TvMenuAction.bind(card, this::openHistory);
            leftColumn.addView(card, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Favorites are parsed from the stored string, with "[]" used when none is saved.
        List<Favorites.Entry> favorites = Favorites.read(activity.prefs.getString("favorites", "[]"));
        rightColumn.addView(activity.text("收藏 · " + favorites.size() + " 部", 22, 0xFFF2F4F5));
        activity.gap(rightColumn, 8);
        if (favorites.isEmpty()) {
            rightColumn.addView(activity.text("暂无收藏", 16, 0xFFA9B2BE));
        } else {
            LinearLayout grid = activity.row(); grid.setGravity(Gravity.TOP);
            // One FavoritesScreen instance is shared by all of the cards' click and manage
            // actions.
            FavoritesScreen favoritesScreen = new FavoritesScreen(activity);
            int count = Math.min(3, favorites.size());
            for (int i = 0; i < count; i++) {
                Favorites.Entry entry = favorites.get(i);
                LinearLayout card = card(entry.poster, entry.title, "",
                        "mine-favorite:" + entry.key(), 180);
                card.setOnClickListener(v -> favoritesScreen.open(entry));
                card.setOnLongClickListener(v -> { favoritesScreen.manage(entry); return true; });
                TvMenuAction.bind(card, () -> favoritesScreen.manage(entry));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                params.rightMargin = activity.dp(16); grid.addView(card, params);
            }
            // Empty 1-px views fill the unused slots, so one or two favorites keep the width of a
            // three-slot grid. For example, two favorites add one spacer.
            for (int i = count; i < 3; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1f);
                params.rightMargin = activity.dp(16); grid.addView(new View(activity), params);
            }
            rightColumn.addView(grid);
        }
    }

    private void openHistory() {
        activity.open(new MainActivity.Screen(activity::historyPage), true);
    }

    private void showActions() {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setTag("mine-actions-viewport");
        scroll.setFocusable(false);
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(8));
        LinearLayout actions = activity.row();
        actions.setTag("mine-actions"); actions.setClipChildren(false);
        // The array order is both the display order and the left-to-right focus chain.
        Button[] buttons = new Button[] {
            activity.navButton("全部历史", "mine-history", this::openHistory),
            activity.navButton("全部收藏", "mine-favorites", () -> activity.open(
                new MainActivity.Screen(() -> new FavoritesScreen(activity).show()), true)),
            activity.navButton("网盘与账号", "mine-accounts",
                () -> AccountPanel.show(activity, null)),
            activity.navButton("投屏", "mine-cast", () -> activity.open(
                new MainActivity.Screen(activity::castScreen), true)),
            activity.navButton(activity.privateMode ? "退出隐私空间" : "隐私空间", "mine-private",
                () -> PrivacySpace.openTv(activity)),
            activity.navButton("同步", "mine-sync", () -> CloudSyncDialog.show(activity, null)),
            activity.navButton("配置与设置", "mine-settings", () -> activity.open(
                new MainActivity.Screen(activity::settings), true))
        };
        // Starts at 100 dp by 46 dp and grows to fit the widest label plus its padding plus dp(4).
        // For example, a 150 px label with 24 px padding on each side needs 198 px + dp(4).
        int minWidth = activity.dp(100); int height = activity.dp(46);
        for (int index = 0; index < buttons.length; index++) {
            // Fresh IDs are needed so the focus-neighbour links below can refer to each button.
            Button button = buttons[index]; button.setId(View.generateViewId());
            int measured = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()))
                    + button.getPaddingLeft() + button.getPaddingRight() + activity.dp(4);
            minWidth = Math.max(minWidth, measured);
            height = Math.max(height, button.getLineHeight()
                    + button.getPaddingTop() + button.getPaddingBottom() + activity.dp(4));
        }
        // Kept final so the layout listener can capture it.
        final int stableWidth = minWidth;
        int spacing = activity.dp(10);
        for (int index = 0; index < buttons.length; index++) {
            Button button = buttons[index];
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    stableWidth, height);
            if (index < buttons.length - 1) params.rightMargin = spacing;
            actions.addView(button, params);
            // Explicit neighbours keep Left and Right inside row order. The first button has no
            // left link and the last has no right link.
            if (index > 0) button.setNextFocusLeftId(buttons[index - 1].getId());
            if (index < buttons.length - 1) {
                button.setNextFocusRightId(buttons[index + 1].getId());
            }
            // Chain the button's existing focus listener, then scroll the
            // focused button into view.
            View.OnFocusChangeListener baseline = button.getOnFocusChangeListener();
            // The scroll is posted so it runs after focus and layout settle. The post checks again
            // for focus and attachment because it may run after the button has lost focus or the
            // page has been removed. The rectangle extends 3 dp on each side so the focus styling
            // isn't cut off.
            button.setOnFocusChangeListener((view, focused) -> {
                if (baseline != null) baseline.onFocusChange(view, focused);
                if (focused) scroll.post(() -> {
                    if (!button.hasFocus() || !scroll.isAttachedToWindow()) return;
                    scroll.requestChildRectangleOnScreen(actions, new Rect(
                            button.getLeft() - activity.dp(3), 0,
                            button.getRight() + activity.dp(3), actions.getHeight()), true);
                });
            });
        }
        scroll.addView(actions, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Recomputed from the inner width of the scroll view on every layout. Layout params
            // are set only when the width differs, which avoids requesting layout again without
            // end.
            int width = TvMineActionMetrics.width(right - left - scroll.getPaddingLeft()
                    - scroll.getPaddingRight(), stableWidth, spacing, buttons.length);
            for (Button button : buttons) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) button.getLayoutParams();
                if (params.width != width) {
                    params.width = width; button.setLayoutParams(params);
                }
            }
        });
        activity.body.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * avatar is the image height in dp: 240 for the history card and 180 for favorites. The tag
     * names the card, and an empty or null subtitle adds no second line.
     */
    private LinearLayout card(String poster, String title, String subtitle, String tag, int avatar) {
        LinearLayout card = activity.vertical(); card.setTag(tag);
        card.setFocusable(true); card.setFocusableInTouchMode(true); card.setClickable(true);
        card.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(8));
        ImageView image = new ImageView(activity);
        TvPosterCard.artwork(activity, image);
        card.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(avatar)));
        activity.poster(poster, image);
        // A null title shows as empty text, and long titles are cut to one line with an ellipsis.
        TextView titleText = activity.text(title == null ? "" : title, 16, 0xFFF2F4F5);
        titleText.setSingleLine(true); titleText.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(titleText);
        if (subtitle != null && !subtitle.isEmpty()) {
            card.addView(activity.text(subtitle, 12, 0xFFA9B2BE));
        }
        activity.pressFeedback(card);
        card.setOnFocusChangeListener((view, focused) ->
                TvPosterCard.focus(activity, card, titleText, focused));
        return card;
    }
}
