/*
 * Builds the TV detail page for one video as a view tree and exposes the parts callers need to
 * change later. A background artwork image sits at the top right, under a left-to-right gradient
 * scrim, and a TvScrollView on top holds one vertical column. The column has a back button, a
 * metadata line, the title, a ratings row, an optional synopsis, a row of action buttons, and
 * empty season and episode containers. Every click goes to the supplied Actions callbacks, and
 * setFavorite is the only code that changes the favorite button's label and look.
 */
package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * All layout work happens in the constructor; host supplies dp conversion, the text and layout
 * factories, and the poster loading call.
 */
final class TvDetailScreen {
    private final MainActivity host;
    final FrameLayout view;
    final TvScrollView scroll;
    final LinearLayout content;
    final Button play;
    final Button favorite;
    final LinearLayout seasonHost;
    final LinearLayout episodeHost;

    TvDetailScreen(MainActivity host, Cms.Site site, Cms.Video video,
            String selectedSeason, boolean favorited, boolean canPlay,
            String resumeLabel, Actions actions) {
        // These four are dereferenced below, so null is rejected up front; selectedSeason may be
        // null or blank.
        if (host == null || site == null || video == null || actions == null) {
            throw new IllegalArgumentException();
        }
        this.host = host;
        view = new FrameLayout(host);
        view.setTag("tv-v17-detail");
        view.setBackgroundColor(0xFF10181E);

        // A non-blank selectedSeason string becomes the artwork in place of video.poster, shown
        // full width with center-crop. Otherwise the poster is fit-centered in a 360dp box at the
        // right. For example, a selectedSeason of "  " falls back to the poster.
        boolean season_art = selectedSeason != null
                && !selectedSeason.trim().isEmpty();
        String art = season_art ? selectedSeason : video.poster;
        // When neither string is non-blank, no image view is added and only the background color
        // shows behind the scrim.
        if (art != null && !art.trim().isEmpty()) {
            ImageView poster = new ImageView(host);
            poster.setTag("tv-v17-detail-artwork");
            poster.setScaleType(season_art ? ImageView.ScaleType.CENTER_CROP
                    : ImageView.ScaleType.FIT_CENTER);
            view.addView(poster, new FrameLayout.LayoutParams(
                    season_art ? -1 : host.dp(360), host.dp(440),
                    Gravity.TOP | Gravity.RIGHT));
            host.poster(art, poster, true);
        }

        // The scrim is added after the artwork, so it draws over it. It covers the same 440dp
        // band, and its alpha falls from nearly opaque at the left to light at the right.
        View scrim = new View(host);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF710181E, 0xC510181E, 0x5010181E}));
        view.addView(scrim, new FrameLayout.LayoutParams(-1, host.dp(440)));

        // The scroll view is added last, so it sits above the art and scrim. Its clipping is
        // turned off, but TvScrollView still clips drawing to its own viewport.
        scroll = new TvScrollView(host);
        scroll.setFillViewport(true);
        scroll.setClipChildren(false); scroll.setClipToPadding(false);
        view.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        content = host.vertical();
        content.setPadding(host.dp(38), host.dp(24), host.dp(38), host.dp(36));
        content.setClipChildren(false); content.setClipToPadding(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the column wraps its height so that taller
        // content can scroll.
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

        content.addView(DetailScreen.glassNavButton(host, "‹ 返回", "detail-back",
                false, actions::back), new LinearLayout.LayoutParams(-2, host.dp(38)));
        // A fixed 100dp gap pushes the text block down into the artwork band.
        View spacer = new View(host);
        content.addView(spacer, new LinearLayout.LayoutParams(1, host.dp(100)));

        // The metadata pills are joined with a spaced middle dot; for example, pills "2020" and
        // "Drama" give "2020  ·  Drama".
        TextView meta = host.text(TextUtils.join("  ·  ",
                DetailScreen.collectMetaPills(video)), 14, 0xFFA9B2BE);
        content.addView(meta, new LinearLayout.LayoutParams(-1, -2));

        // A null title shows as an empty string, and long titles stop at two lines with an end
        // ellipsis.
        TextView title = host.text(video.title == null ? "" : video.title, 32, 0xFFF2F4F5);
        title.setTag("detail-title");
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams title_params =
                new LinearLayout.LayoutParams(-1, -2);
        title_params.topMargin = host.dp(8);
        content.addView(title, title_params);

        LinearLayout ratings = DetailScreen.buildRatingAndCastRow(host, site, video);
        LinearLayout.LayoutParams rating_params =
                new LinearLayout.LayoutParams(-2, -2);
        rating_params.topMargin = host.dp(6);
        content.addView(ratings, rating_params);

        // The synopsis row is added only for non-blank text and is cut to two lines; the more
        // button calls actions.synopsis.
        if (video.description != null && !video.description.trim().isEmpty()) {
            TextView synopsis = host.text(video.description, 14, 0xFFF2F4F5);
            synopsis.setMaxLines(2);
            synopsis.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams synopsis_params =
                    new LinearLayout.LayoutParams(-1, -2);
            synopsis_params.topMargin = host.dp(10);
            content.addView(synopsis, synopsis_params);
        }

        LinearLayout buttons = host.row();
        buttons.setClipChildren(false); buttons.setClipToPadding(false);
        LinearLayout.LayoutParams button_row = new LinearLayout.LayoutParams(-1, -2);
        button_row.topMargin = host.dp(14);
        content.addView(buttons, button_row);

        // Play is always created and is only disabled when canPlay is false, so the exposed field
        // is never null.
        play = DetailScreen.heroPlayButton(host, resumeLabel, "detail-play", actions::play);
        play.setEnabled(canPlay);
        buttons.addView(play, new LinearLayout.LayoutParams(-2, host.dp(46)));

        // The favorite button is created with empty text. Its focus listener restyles it with the
        // current selected state, so focus changes keep the favorite look.
        favorite = DetailScreen.glassNavButton(host, "", "detail-favorite",
                favorited, actions::favorite);
        favorite.setOnFocusChangeListener((button, focused) ->
                DetailScreen.styleGlassButton(host, favorite, focused,
                        favorite.isSelected()));
        // Gives the initial label, selected state, description and style.
        setFavorite(favorited);
        LinearLayout.LayoutParams favorite_params =
                new LinearLayout.LayoutParams(-2, host.dp(46));
        favorite_params.leftMargin = host.dp(8);
        buttons.addView(favorite, favorite_params);

        Button more = DetailScreen.glassNavButton(host, "⋯ 更多", "synopsis",
                false, actions::synopsis);
        LinearLayout.LayoutParams more_params =
                new LinearLayout.LayoutParams(-2, host.dp(46));
        more_params.leftMargin = host.dp(8);
        buttons.addView(more, more_params);

        // Reserved and left empty, 24dp below the buttons; callers fill it through the exposed
        // field.
        seasonHost = host.vertical();
        seasonHost.setTag("detail-seasons");
        LinearLayout.LayoutParams season_params =
                new LinearLayout.LayoutParams(-1, -2);
        season_params.topMargin = host.dp(24);
        content.addView(seasonHost, season_params);

        episodeHost = host.vertical();
        episodeHost.setTag("detail-episodes");
        LinearLayout.LayoutParams episode_params =
                new LinearLayout.LayoutParams(-1, -2);
        episode_params.topMargin = host.dp(12);
        // episodeHost is added inside the wrapper returned by TvEpisodePanel.wrap, not
        // directly.
        content.addView(TvEpisodePanel.wrap(host, episodeHost), episode_params);
    }

    /**
     * Keeps the text, selected flag, content description and glass style in step. It passes the
     * current focus, so a focused button keeps its focused look when toggled.
     */
    void setFavorite(boolean value) {
        favorite.setText(value ? "♥ 已收藏" : "♡ 收藏");
        favorite.setSelected(value);
        favorite.setContentDescription(value ? "已收藏，点击取消收藏" : "收藏");
        DetailScreen.styleGlassButton(host, favorite, favorite.hasFocus(), value);
    }

    /**
     * Clicks only call these methods, and the screen never flips favorite state on click by
     * itself; the on-screen state changes only through setFavorite.
     */
    interface Actions {
        void back();
        void play();
        void favorite();
        void synopsis();
    }
}
