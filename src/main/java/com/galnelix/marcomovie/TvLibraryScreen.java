/*
 * Builds the focusable cards on the TV home screen inside a caller-supplied LinearLayout. The hero
 * method makes one large resume card for a watch-history entry. The preview method lays out one
 * row of poster cells for CMS videos. Each method clears its target first and returns the
 * focusable views it created, so the caller can wire focus order. Clicks go back to the activity:
 * resumeHistory for the hero card and openListing for a preview cell. Focusing a preview cell also
 * moves homeAmbient, when it is set, to that cell's cover.
 */
package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class TvLibraryScreen {
    static View hero(MainActivity activity, LinearLayout target, WatchHistory.Entry entry) {
        // The target is cleared before the null check, so a null entry leaves it empty and the
        // method returns null instead of a card.
        target.removeAllViews();
        if (entry == null) return null;
        LinearLayout card = activity.vertical();
        card.setTag("home-continue");
        // Gives the card a generated id so other views can refer to it as a focus target.
        card.setId(View.generateViewId());
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(activity.dp(24), activity.dp(18), activity.dp(24), activity.dp(18));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff273b43, 0xff242c39, 0xff171c25});
        bg.setCornerRadius(activity.dp(18));
        card.setBackground(bg);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        card.setClickable(true);
        // The spoken description joins the action text, the title and the same history label that
        // is shown in the meta line.
        card.setContentDescription("继续观看 " + entry.title + " " + activity.historyLabel(entry));
        activity.pressFeedback(card);
        TextView title = activity.text(entry.title, 24, 0xfff2f4f5);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(title);
        TextView meta = activity.text(activity.historyLabel(entry), 14, 0xffa9b2be);
        meta.setSingleLine(true);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = activity.dp(8);
        card.addView(meta, metaParams);
        TextView action = activity.text("▶  继续观看", 15, 0xfff2f4f5);
        action.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = activity.dp(12);
        card.addView(action, actionParams);
        card.setOnClickListener(clicked -> activity.resumeHistory(entry));
        // On the first focus change the gradient is replaced by a flat rounded background, with a
        // border only while the card is focused, and it is swapped again on every later change.
        card.setOnFocusChangeListener((view, focused) -> {
            card.setAlpha(focused ? 1f : 0.9f);
            card.setElevation(focused ? activity.dp(5) : 0f);
            card.setBackground(TvSurface.rounded(focused ? 0xff304750 : 0xff26353f,
                    activity.dp(18), focused ? 0xfff4f7fa : 0, focused ? activity.dp(2) : 0));
        });
        // The card has a fixed height of 164dp and fills the target's width.
        target.addView(card, new LinearLayout.LayoutParams(-1, activity.dp(164)));
        return card;
    }

    static List<View> preview(MainActivity activity, LinearLayout target, Cms.Site site,
                              List<Cms.Video> items, int columns, int width) {
        target.removeAllViews();
        List<View> cards = new ArrayList<>();
        // An empty or null list shows a hint text and returns an empty list, so the caller gets no
        // focusable cards.
        if (items == null || items.isEmpty()) {
            target.addView(activity.text("暂无影片，请打开片库切换分类或重试。", 14, 0xffa1a1aa));
            return cards;
        }
        LinearLayout row = activity.row();
        row.setGravity(Gravity.TOP);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        target.addView(row);
        // Only the first `columns` items are shown; extra items are ignored.
        int visible = Math.min(columns, items.size());
        for (int index = 0; index < visible; index++) {
            Cms.Video video = items.get(index);
            LinearLayout cell = activity.vertical();
            cell.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setClipChildren(false);
            cell.setTag("home-preview:" + index);
            cell.setId(View.generateViewId());
            cell.setFocusable(true);
            cell.setFocusableInTouchMode(true);
            cell.setClickable(true);
            cell.setContentDescription(video.title);
            activity.pressFeedback(cell);
            ImageView cover = new ImageView(activity);
            TvPosterCard.artwork(activity, cover);
            // The cover keeps a 2:3 aspect; for example, width 120 gives 120dp by 180dp.
            cell.addView(cover, new LinearLayout.LayoutParams(activity.dp(width), activity.dp(width * 1.5f)));
            // When the poster is null or empty no image load starts, and the cover keeps the
            // artwork set by TvPosterCard.artwork.
            if (video.poster != null && !video.poster.isEmpty()) {
                activity.poster(video.poster, cover);
            }
            TextView name = activity.text(video.title, 13, 0xffa9b2be);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setPadding(activity.dp(2), activity.dp(7), activity.dp(2), 0);
            cell.addView(name, new LinearLayout.LayoutParams(-1, activity.dp(27)));
            // Applies the unfocused style right away so the cell looks correct before it is ever
            // focused.
            TvPosterCard.focus(activity, cell, name, false);
            cell.setOnFocusChangeListener((view, focused) -> {
                TvPosterCard.focus(activity, cell, name, focused);
                // homeAmbient may be null, so the cover is followed only when it exists and the
                // cell gains focus.
                if (focused && activity.homeAmbient != null) activity.homeAmbient.follow(cover);
            });
            cell.setOnClickListener(v -> activity.openListing(site, video));
            // Width 0 with weight 1 splits the row equally among all `columns` slots.
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, -2, 1f);
            // Only the last column gets no right margin; every other slot has a 14dp gap after it.
            cellParams.rightMargin = activity.dp(index == columns - 1 ? 0 : 14);
            row.addView(cell, cellParams);
            cards.add(cell);
        }
        // Fill the remaining columns with empty views so the cards keep an even width.
        while (visible < columns) {
            // Spacers are 1 pixel high and carry weight 1, so they reserve width but add no
            // visible height; with 5 columns and 3 items, two spacers follow the three cards.
            LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1f);
            // Uses the same margin rule as the cards, so the spacer in the last column also gets
            // no gap.
            spacerParams.rightMargin = activity.dp(visible == columns - 1 ? 0 : 14);
            row.addView(new View(activity), spacerParams);
            visible++;
        }
        return cards;
    }
}
