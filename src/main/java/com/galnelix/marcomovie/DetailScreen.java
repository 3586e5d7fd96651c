/*
 * Builds the phone and tablet detail page for one video. It first allows a redirect or a hand-off
 * to the TV host, then lays out a full-bleed poster backdrop behind a scroll view. The scroll view
 * holds a top bar, a centered hero block (title, meta pills, ratings, description, play button)
 * and a lower area with related seasons and a paged episode grid. One presenter lambda fills the
 * page from data passed in ready, from listing data that already has episodes, or from an
 * asynchronous detail load, and it rebuilds the hero's later children and the lower area each time
 * it runs. Episode cells are appended a few rows per frame, and that chained work and the delayed
 * season search both check the activity's generation counter so callbacks from a superseded render
 * stop. Focus survives rebuilds because the focused view's string tag is kept in
 * activity.current.focus and looked up again afterwards.
 */
package com.galnelix.marcomovie;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class DetailScreen {
    /**
     * Uptime in milliseconds of the most recent left or right D-pad key-down on any line button.
     * It is static, so it is shared by every render, and the line buttons' focus listener reads it
     * to tell a horizontal D-pad move (within 350 ms) from any other focus change.
     */
    private static long lastLineHorizontalDpadTime;

    private DetailScreen() {
    }

    /**
     * Runs in a fixed order: a redirect check, then the TV branch, then the phone layout. A
     * non-null ready video is presented at once and no detail load is started for it.
     */
    static void show(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Video ready) {
        // When redirectListing reports that it handled the navigation, nothing is built here.
        if (activity.redirectListing(site, video)) return;
        if (activity.isTvDevice()) {
            TvDetailHost.show(activity, site, video, ready);
            return;
        }
        activity.renderPage("", "", false);
        // Body padding and clipping are cleared so the scroll content and scaled, focused children
        // can draw up to and past the body edges.
        activity.body.setPadding(0, 0, 0, 0);
        activity.body.setClipChildren(false);
        activity.body.setClipToPadding(false);
        ImmersivePoster poster = new ImmersivePoster(activity, "detail-cover");
        poster.immersiveMode = true;
        // The backdrop and poster go in at root child indices 1 and 2, so the backdrop sits
        // directly under the poster and both sit above the child at index 0.
        activity.root.addView(poster.backdrop, 1, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(activity.dp(260), activity.dp(390), Gravity.START | Gravity.TOP);
        activity.root.addView(poster, 2, posterParams);
        TvScrollView scroll = new TvScrollView(activity);
        scroll.setTag("detail-scroll");
        scroll.setFillViewport(true);
        scroll.setClipChildren(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Every scroll change passes the current scrollY to the backdrop, so the backdrop follows
        // the content offset.
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> poster.backdrop.setScrollOffset(scroll.getScrollY()));
        activity.body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        // Published on the activity so activity-level code can reach this page's scroll view.
        activity.scroll = scroll;
        LinearLayout content = activity.vertical();
        content.setClipChildren(false);
        content.setClipToPadding(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        // ── Top bar with glass-style navigation buttons
        LinearLayout top = activity.row();
        top.setClipChildren(false);
        top.setClipToPadding(false);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(activity.dp(38), activity.dp(20), activity.dp(38), activity.dp(8));
        // The back button runs the activity's normal back handling.
        Button back = glassNavButton(activity, "‹ 返回", "detail-back", false, activity::onBackPressed);
        back.setId(View.generateViewId());
        top.addView(back, new LinearLayout.LayoutParams(-2, activity.dp(38)));
        top.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // Favorite button on the top bar for quick access
        boolean initFav = Favorites.contains(activity.prefs.getString("favorites", "[]"), site.key, video.id);
        // Created with a no-op action, because bindFavoriteAction installs the real click and
        // focus listeners afterwards and again on every presentation.
        Button favBtn = glassNavButton(activity, initFav ? "♥ 已收藏" : "♡ 加入收藏", "detail-favorite", initFav, () -> {});
        favBtn.setId(View.generateViewId());
        // Explicit left and right links let D-pad focus jump between back and favorite across the
        // weighted spacer between them.
        back.setNextFocusRightId(favBtn.getId());
        favBtn.setNextFocusLeftId(back.getId());
        top.addView(favBtn, new LinearLayout.LayoutParams(-2, activity.dp(38)));
        content.addView(top, new LinearLayout.LayoutParams(-1, -2));
        // Gap under the top bar, scaled to the window height and clamped to 76..122
        activity.gap(content, Math.max(76, Math.min(122, Math.round((float) activity.windowHeight() / activity.getResources().getDisplayMetrics().density * 0.15f))));
        LinearLayout hero = activity.vertical();
        hero.setTag("detail-hero");
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setClipChildren(false);
        hero.setClipToPadding(false);
        hero.setPadding(activity.dp(48), activity.dp(2), activity.dp(48), activity.dp(8));
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        // Massive centered Title — own paragraph at top
        TextView title = activity.text(video.title, 28, 0xfff5f5f7);
        title.setTag("detail-title");
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setShadowLayer(activity.dp(12), 0, activity.dp(3), 0xcc000000);
        LinearLayout.LayoutParams ltitle = new LinearLayout.LayoutParams(-2, -2);
        ltitle.gravity = Gravity.CENTER_HORIZONTAL;
        hero.addView(title, ltitle);
        LinearLayout lower = activity.vertical();
        lower.setTag("detail-info-container");
        lower.setClipChildren(false);
        lower.setClipToPadding(false);
        lower.setPadding(activity.dp(38), activity.dp(4), activity.dp(38), activity.dp(42));
        content.addView(lower, new LinearLayout.LayoutParams(-1, -2));
        // The loading line is the hero's second child. The presenter removes it together with
        // every other child after the title.
        TextView loading = activity.text("正在读取详情与剧集…", 14, 0xffa1a1aa);
        loading.setTag("detail-loading");
        loading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lloading = new LinearLayout.LayoutParams(-2, -2);
        lloading.gravity = Gravity.CENTER_HORIZONTAL;
        lloading.topMargin = activity.dp(14);
        hero.addView(loading, lloading);
        // Binds the favorite action to the listing video first, so the button works before any
        // detail response arrives.
        bindFavoriteAction(activity, site, video, favBtn);
        // Mutates the loaded video in place, copying id, poster, title, year, remarks and douban
        // score from the listing video wherever the loaded value is missing or empty, so a sparse
        // detail response still shows the listing values.
        MainActivity.Done<Cms.Video> present = loaded -> {
            if ((loaded.id == null || loaded.id.trim().isEmpty()) && video.id != null) loaded.id = video.id.trim();
            if (loaded.poster == null || loaded.poster.isEmpty()) loaded.poster = video.poster;
            if (loaded.title == null || loaded.title.isEmpty()) loaded.title = video.title;
            if (loaded.year == null || loaded.year.isEmpty()) loaded.year = video.year;
            if (loaded.remarks == null || loaded.remarks.isEmpty()) loaded.remarks = video.remarks;
            if (loaded.doubanScore == null || loaded.doubanScore.isEmpty()) loaded.doubanScore = video.doubanScore;
            // Non-empty lower content means an earlier presentation already ran (listing first,
            // then detail). The focused view's tag is saved so focus can be restored after this
            // rebuild.
            if (lower.getChildCount() > 0 && activity.current != null) {
                View f = activity.getCurrentFocus();
                if (f != null && f.getTag() instanceof String) activity.current.focus = (String) f.getTag();
            }
            title.setText(loaded.title);
            // Reset hero subsequent containers
            while (hero.getChildCount() > 1) hero.removeViewAt(1);
            // The hero keeps only index 0, the title; the loading text and any earlier pills,
            // ratings, description and play button are removed above, and the lower area is
            // cleared in full.
            lower.removeAllViews();
            // Rebinds with the loaded video so toggling uses its id and fields rather than the
            // listing's.
            bindFavoriteAction(activity, site, loaded, favBtn);
            // ─ Glass tag pill Row ─
            LinearLayout metaRow = activity.row();
            metaRow.setGravity(Gravity.CENTER);
            List<String> pillsList = collectMetaPills(loaded);
            for (int i = 0; i < pillsList.size(); i++) {
                TextView pill = makeGlassMetaPill(activity, pillsList.get(i));
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(-2, -2);
                if (i > 0) lpp.leftMargin = activity.dp(8);
                metaRow.addView(pill, lpp);
            }
            // The pill row is added only when at least one pill exists, so a video with no
            // metadata leaves no empty gap.
            if (metaRow.getChildCount() > 0) {
                LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(-2, -2);
                lpp.gravity = Gravity.CENTER_HORIZONTAL;
                lpp.topMargin = activity.dp(7);
                hero.addView(metaRow, lpp);
            }
            // ─ Ratings row · mirrors the mobile detail's badges (douban / rt / site · actors) ─
            LinearLayout ratingRow = buildRatingAndCastRow(activity, site, loaded);
            LinearLayout.LayoutParams lpRating = new LinearLayout.LayoutParams(-2, -2);
            lpRating.gravity = Gravity.CENTER_HORIZONTAL;
            lpRating.topMargin = activity.dp(6);
            hero.addView(ratingRow, lpRating);
            // ─ Elegant description ─
            String desc = loaded.description;
            if (!desc.isEmpty()) {
                LinearLayout descWrap = activity.vertical();
                descWrap.setGravity(Gravity.CENTER_HORIZONTAL);
                TextView d = activity.text(desc, 14, 0xdcebebf5);
                d.setGravity(Gravity.CENTER);
                d.setLineSpacing(activity.dp(2), 1.04f);
                d.setMaxLines(2);
                d.setEllipsize(TextUtils.TruncateAt.END);
                d.setMaxWidth(activity.dp(760));
                d.setShadowLayer(activity.dp(6), 0, activity.dp(1), 0x88000000);
                descWrap.addView(d, new LinearLayout.LayoutParams(-2, -2));
                // Unified "Full synopsis" button — two-line truncation. Cast (actor) already
                // shows compactly in the ratings row above, so the modal reuses it in full.
                Button synoBtn = glassNavButton(activity, "展开完整简介与演职员 ›", "synopsis", false, () -> new AppDialog.Builder(activity).setTitle(loaded.title).setMessage(buildFullSynopsisMessage(loaded)).setPositiveButton("关闭", null).show());
                synoBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                synoBtn.setMinHeight(activity.dp(26));
                synoBtn.setMinimumHeight(activity.dp(26));
                synoBtn.setPadding(activity.dp(12), activity.dp(3), activity.dp(12), activity.dp(3));
                LinearLayout.LayoutParams synoLp = new LinearLayout.LayoutParams(-2, activity.dp(26));
                synoLp.topMargin = activity.dp(4);
                descWrap.addView(synoBtn, synoLp);
                LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(-2, -2);
                ld.gravity = Gravity.CENTER_HORIZONTAL;
                ld.topMargin = activity.dp(6);
                hero.addView(descWrap, ld);
            }
            // Filter out empty lines
            for (Iterator<Cms.Line> iterator = loaded.lines.iterator(); iterator.hasNext(); )
                if (iterator.next().episodes.isEmpty()) iterator.remove();
            // The loop above removes lines without episodes from loaded.lines in place, so every
            // line index used below refers to the filtered list. When none remain, the page shows
            // a notice, focuses back and loads the poster, skipping the play button and the grid.
            if (loaded.lines.isEmpty()) {
                TextView none = activity.text("这部影片没有返回可识别的播放线路。", 15, 0xffa1a1aa);
                none.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams(-2, -2);
                ln.gravity = Gravity.CENTER_HORIZONTAL;
                ln.topMargin = activity.dp(16);
                hero.addView(none, ln);
                back.requestFocus();
                poster.load(loaded.poster, loaded.title, loaded.year, loaded.actor, loaded.director, true);
                return;
            }
            // ─ Play button ─ centered under the description
            WatchHistory.Entry last = null;
            // Takes the first watch-history entry for this site key and video id, so the order of
            // activity.watchHistory decides which entry counts as the last one watched.
            for (WatchHistory.Entry en : activity.watchHistory())
                if (en.site.equals(site.key) && en.id.equals(loaded.id)) { last = en; break; }
            // With history the label names the last episode; without it the label offers a fresh
            // start.
            String btnText = last == null ? "►  开始播放" : "►  继续播放 · " + last.episode;
            final WatchHistory.Entry lastFinal = last;
            // With history the button resumes through playBookmark. Otherwise it starts the first
            // episode of the line chosen by SourcePreferences.lineIndex.
            Button play = heroPlayButton(activity, btnText, "detail-play", () -> {
                if (lastFinal != null) activity.playBookmark(site, loaded, lastFinal);
                else {
                    int startLine = SourcePreferences.lineIndex(activity, loaded);
                    activity.resolvePlayer(site, loaded, loaded.lines.get(startLine), loaded.lines.get(startLine).episodes.get(0));
                }
            });
            LinearLayout.LayoutParams lplay = new LinearLayout.LayoutParams(-2, activity.dp(46));
            lplay.gravity = Gravity.CENTER_HORIZONTAL;
            lplay.topMargin = activity.dp(10);
            hero.addView(play, lplay);
            // The last-watched hint appears only when a matching history entry exists.
            if (last != null) {
                TextView hint = activity.text("上次观看 · " + activity.historyLabel(last), 12, 0xb8ebebf5);
                hint.setTag("detail-history");
                hint.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams lhint = new LinearLayout.LayoutParams(-2, -2);
                lhint.gravity = Gravity.CENTER_HORIZONTAL;
                lhint.topMargin = activity.dp(6);
                hero.addView(hint, lhint);
            }
            // ─ Line & Episode grid ─
            int startLine = SourcePreferences.lineIndex(activity, loaded);
            // The grid opens on the preferred line at page 0, unless a history entry or a stored
            // selection overrides it below.
            int startPage = 0;
            if (last != null) {
                for (int i = 0; i < loaded.lines.size(); i++)
                    if (loaded.lines.get(i).name.equals(last.line)) {
                        // When the history entry's line name matches, that line is selected and
                        // the page is derived from the episode's display position.
                        startLine = i;
                        // For example, with 130 episodes and the last episode at index 120,
                        // ascending order gives page 120 / 50 = 2. Descending order gives display
                        // position 130 − 1 − 120 = 9, so page 0.
                        for (int j = 0; j < loaded.lines.get(i).episodes.size(); j++)
                            if (loaded.lines.get(i).episodes.get(j).name.equals(last.episode))
                                startPage = (activity.prefs.getBoolean("episodes_descending", false) ? loaded.lines.get(i).episodes.size() - 1 - j : j) / 50;
                        break;
                    }
            }
            // A selection stored on activity.current wins over history, so returning to the page
            // keeps the line and page last shown. renderEpisodes records that selection on every
            // render.
            if (activity.current != null && activity.current.selection.selected)
                for (int i = 0; i < loaded.lines.size(); i++)
                    if (loaded.lines.get(i).name.equals(activity.current.selection.line)) {
                        startLine = i;
                        // The stored page is passed through EpisodeSelection.boundPage together
                        // with the line's episode count.
                        startPage = EpisodeSelection.boundPage(activity.current.selection.page, loaded.lines.get(i).episodes.size());
                        break;
                    }
            // ─ Related seasons of the same series ─
            LinearLayout relatedWrap = activity.vertical();
            // Added before the episode grid and left empty until the delayed season search fills
            // it.
            relatedWrap.setTag("detail-seasons");
            lower.addView(relatedWrap, new LinearLayout.LayoutParams(-1, -2));
            populateTvRelatedSeasons(activity, site, loaded, relatedWrap);
            LinearLayout episodeWrap = activity.vertical();
            episodeWrap.setTag("detail-episodes");
            LinearLayout.LayoutParams lep = new LinearLayout.LayoutParams(-1, -2);
            lep.topMargin = activity.dp(8);
            lower.addView(episodeWrap, lep);
            // Passes no focus tag; focus is handled just below and again once the last episode
            // cells are in place.
            renderEpisodes(activity, site, loaded, startLine, startPage, episodeWrap, null);
            // A saved tag other than back is looked up across the whole root. If there is none, or
            // it was back, or it no longer matches a view, the play button takes focus and becomes
            // the saved tag.
            View restore = activity.current != null && activity.current.focus != null && !"detail-back".equals(activity.current.focus) ? activity.root.findViewWithTag(activity.current.focus) : null;
            if (restore != null) restore.requestFocus();
            else {
                if (activity.current != null) activity.current.focus = "detail-play";
                play.requestFocus();
            }
            poster.load(loaded.poster, loaded.title, loaded.year, loaded.actor, loaded.director, true);
        };
        // Ready data is presented synchronously. A failure is logged and leaves a text notice in
        // the lower area instead of the page.
        if (ready != null) try {
            present.accept(ready);
        } catch (Exception e) {
            AppLog.w("DetailScreen", "present ready detail failed", e);
            lower.addView(activity.text("详情数据无法显示，请返回后重试。", 15, 0xffa1a1aa));
        }
        else if (hasPlayableLines(video)) {
            // Listing data that already has playable episodes is shown immediately. A detail load
            // follows only when the description is blank and the activity is not in reduced mode,
            // and it presents a second time.
            try {
                present.accept(video);
            } catch (Exception e) {
                AppLog.w("DetailScreen", "present listing detail failed", e);
            }
            if (!activity.reduced && (video.description == null || video.description.trim().isEmpty()))
                activity.loadDetail(site, video.id, present);
        } else {
            // Without playable lines only the load runs. The poster meanwhile loads from the
            // listing fields so the backdrop is filled.
            activity.loadDetail(site, video.id, present);
            poster.load(video.poster, video.title, video.year, video.actor, video.director, true);
        }
    }

    /**
     * Null-safe at each level. It is true as soon as one non-null line has a non-null, non-empty
     * episode list.
     */
    private static boolean hasPlayableLines(Cms.Video video) {
        if (video == null || video.lines == null || video.lines.isEmpty()) return false;
        for (Cms.Line line : video.lines) {
            if (line != null && line.episodes != null && !line.episodes.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Writes the toggled favorites JSON (default "[]") and then reads it back, so the returned
     * state and the cloud-sync notice reflect the list after the toggle.
     */
    static boolean toggleFavorite(MainActivity activity, Cms.Site site, Cms.Video video) {
        activity.prefs.edit().putString("favorites", Favorites.toggle(activity.prefs.getString("favorites", "[]"), site.key, video)).apply();
        boolean fav = Favorites.contains(activity.prefs.getString("favorites", "[]"), site.key, video.id);
        CloudSyncDialog.onFavoriteToggled(activity, site.key, video.id, fav);
        return fav;
    }

    /**
     * Styles the button from the stored favorite state and replaces its click and focus listeners.
     * The new focus listener re-reads preferences on each change, so the fill follows toggles
     * instead of the value glassNavButton captured when it created the button.
     */
    static void bindFavoriteAction(MainActivity activity, Cms.Site site, Cms.Video video, Button button) {
        boolean initial = Favorites.contains(activity.prefs.getString("favorites", "[]"), site.key, video.id);
        button.setText(initial ? "♥ 已收藏" : "♡ 加入收藏");
        styleGlassButton(activity, button, button.hasFocus(), initial);
        button.setOnClickListener(v -> {
            boolean fav = toggleFavorite(activity, site, video);
            button.setText(fav ? "♥ 已收藏" : "♡ 加入收藏");
            styleGlassButton(activity, button, button.hasFocus(), fav);
        });
        button.setOnFocusChangeListener((v, hasFocus) -> {
            boolean fav = Favorites.contains(activity.prefs.getString("favorites", "[]"), site.key, video.id);
            styleGlassButton(activity, button, hasFocus, fav);
        });
    }

    // ── Rounded glass pill button
    static Button glassNavButton(MainActivity activity, String label, String tag, boolean fav, Runnable action) {
        // The given action goes to activity.button as the click handler. Minimum widths are zeroed
        // so short labels such as the back arrow wrap tightly.
        Button b = activity.button(label, tag, action);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setMinHeight(activity.dp(36));
        b.setMinimumHeight(activity.dp(36));
        b.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(6));
        b.setClipToOutline(false);
        b.setOutlineProvider(null);
        styleGlassButton(activity, b, false, fav);
        // This listener keeps the fav value fixed at creation; bindFavoriteAction overrides it for
        // the favorite button.
        b.setOnFocusChangeListener((v, hasFocus) -> styleGlassButton(activity, b, hasFocus, fav));
        // After each layout the corner radius is set to half the laid-out height, so the pill
        // stays fully round. For example, a 38 dp tall button gets a 19 dp radius.
        b.addOnLayoutChangeListener((v, l, t, r, bm, ol, ot, or, ob) -> {
            int height = bm - t;
            if (height > 0 && b.getBackground() instanceof GradientDrawable)
                ((GradientDrawable) b.getBackground()).setCornerRadius(height / 2f);
        });
        return b;
    }

    /**
     * Builds a fresh GradientDrawable on every call. Padding is read before the background swap
     * and written back after it, and any side that reads as zero falls back to 16 or 6 dp.
     */
    static void styleGlassButton(MainActivity activity, Button button, boolean selected, boolean fav) {
        FocusMotion.unclipAncestors(button);
        int pl = button.getPaddingLeft() > 0 ? button.getPaddingLeft() : activity.dp(16);
        int pt = button.getPaddingTop() > 0 ? button.getPaddingTop() : activity.dp(6);
        int pr = button.getPaddingRight() > 0 ? button.getPaddingRight() : activity.dp(16);
        int pb = button.getPaddingBottom() > 0 ? button.getPaddingBottom() : activity.dp(6);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        // Before the first layout the height reads 0, so the minimum height is used. A 36 dp
        // minimum gives an 18 dp radius, and 19 dp is the last fallback.
        int h = button.getHeight() > 0 ? button.getHeight() : button.getMinimumHeight();
        bg.setCornerRadius(h > 0 ? h / 2f : activity.dp(19));
        // Focused buttons get a light fill, dark text and a 1.04 scale. Unfocused buttons get a
        // dark glass fill, with a blue-tinted fill and rim when marked as a favorite.
        if (selected) {
            bg.setColor(0xfff5f5f7);
            button.setTextColor(0xff101013);
            button.animate().scaleX(1.04f).scaleY(1.04f).setDuration(130).start();
        } else {
            bg.setColor(fav ? 0xcc3a4e68 : 0x781c202c);
            // The rim is at least one pixel wide even on low-density screens.
            bg.setStroke(Math.max(1, activity.dp(1)), fav ? 0x8082b4ff : 0x38ffffff);
            button.setTextColor(0xfff5f5f7);
            button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(130).start();
        }
        button.setBackground(bg);
        button.setPadding(pl, pt, pr, pb);
    }

    /**
     * Follows the same pattern as glassNavButton but larger and bold, with a 240 dp minimum width.
     * A line change in renderEpisodes later replaces its click listener.
     */
    static Button heroPlayButton(MainActivity activity, String label, String tag, Runnable action) {
        Button b = activity.button(label, tag, action);
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(null, Typeface.BOLD);
        b.setMinWidth(activity.dp(240));
        b.setMinimumWidth(activity.dp(240));
        b.setMinHeight(activity.dp(46));
        b.setMinimumHeight(activity.dp(46));
        b.setPadding(activity.dp(32), activity.dp(9), activity.dp(32), activity.dp(9));
        b.setClipToOutline(false);
        b.setOutlineProvider(null);
        styleHeroPlayButton(activity, b, false);
        b.setOnFocusChangeListener((v, hasFocus) -> styleHeroPlayButton(activity, b, hasFocus));
        b.addOnLayoutChangeListener((v, l, t, r, bm, ol, ot, or, ob) -> {
            int height = bm - t;
            if (height > 0 && b.getBackground() instanceof GradientDrawable)
                ((GradientDrawable) b.getBackground()).setCornerRadius(height / 2f);
        });
        return b;
    }

    /**
     * Padding is rewritten to fixed values after the background swap. The 23 dp radius fallback is
     * half the 46 dp minimum height.
     */
    static void styleHeroPlayButton(MainActivity activity, Button button, boolean selected) {
        FocusMotion.unclipAncestors(button);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        int h = button.getHeight() > 0 ? button.getHeight() : button.getMinimumHeight();
        bg.setCornerRadius(h > 0 ? h / 2f : activity.dp(23));
        // Focused: opaque light fill and larger scale; unfocused: translucent white fill with a rim.
        if (selected) {
            bg.setColor(0xfff5f5f7);
            button.setTextColor(0xff090c14);
            button.animate().scaleX(1.05f).scaleY(1.05f).setDuration(140).start();
        } else {
            bg.setColor(0xd8ffffff);
            bg.setStroke(Math.max(1, activity.dp(1)), 0x66ffffff);
            button.setTextColor(0xff0c101a);
            button.animate().scaleX(1.0f).scaleY(1.0f).setDuration(140).start();
        }
        button.setBackground(bg);
        button.setPadding(activity.dp(32), activity.dp(9), activity.dp(32), activity.dp(9));
    }

    /**
     * The order is year, area, up to three tag parts, then either the remarks or an episode count
     * taken from the first line. For example, year "2023", area "US", tag "Drama/Crime, Mystery
     * Thriller" and no remarks, with 24 episodes on the first line, gives 2023, US, Drama, Crime,
     * Mystery and the 24-episode count; Thriller is dropped by the cap of three.
     */
    static List<String> collectMetaPills(Cms.Video video) {
        List<String> out = new ArrayList<>();
        if (video.year != null && !video.year.trim().isEmpty()) out.add(video.year.trim());
        if (video.area != null && !video.area.trim().isEmpty()) out.add(video.area.trim());
        if (video.tag != null && !video.tag.trim().isEmpty()) {
            // Tags are split on runs of slashes, ASCII or full-width commas, enumeration commas
            // and whitespace.
            String[] parts = video.tag.split("[/,，、\\s]+");
            int added = 0;
            for (String p : parts) {
                String t = p.trim();
                // Skips empty parts and duplicates of anything already added, including the year
                // or area. Only parts actually added count toward the cap.
                if (!t.isEmpty() && !out.contains(t)) {
                    out.add(t);
                    if (++added >= 3) break;
                }
            }
        }
        if (video.remarks != null && !video.remarks.trim().isEmpty()) {
            out.add(video.remarks.trim());
        } else if (!video.lines.isEmpty() && !video.lines.get(0).episodes.isEmpty()) {
            out.add("共 " + video.lines.get(0).episodes.size() + " 集");
        }
        return out;
    }

    static TextView makeGlassMetaPill(MainActivity activity, String text) {
        TextView t = activity.text(text, 12, 0xf0ffffff);
        t.setSingleLine(true);
        t.setPadding(activity.dp(11), activity.dp(4), activity.dp(11), activity.dp(4));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(activity.dp(8));
        bg.setColor(0x52181c26); // deep translucent slate
        bg.setStroke(Math.max(1, activity.dp(1)), 0x33ffffff); // restrained light rim
        t.setBackground(bg);
        return t;
    }

    // ── Compact ratings row · douban / rt / site / actors ──
    private static void syncRatingRowVisibility(LinearLayout row) {
        // A null row is ignored.
        if (row == null) return;
        // Hide the row when every child badge is hidden, so we don't leave an empty pill bar.
        boolean any = false;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
                any = true;
                break;
            }
        }
        // Visibility is changed only when it differs. Layout is always requested, so updated badge
        // text is measured again.
        int target = any ? View.VISIBLE : View.GONE;
        if (row.getVisibility() != target) row.setVisibility(target);
        row.requestLayout();
    }

    /**
     * The douban and rating badges start empty and are updated twice: once with placeholder values
     * (0 and -1), and again when resolveMediaRatings calls back. After each update the row's
     * visibility is synced from whatever visibility the badges then have.
     */
    static LinearLayout buildRatingAndCastRow(MainActivity activity, Cms.Site site, Cms.Video video) {
        LinearLayout row = activity.row();
        row.setTag("detail-rating-row");
        row.setGravity(Gravity.CENTER_VERTICAL);
        // douban (green badge)
        TextView douban = activity.text("", 12, 0xff6ee7b7);
        douban.setTag("detail-douban-rating");
        douban.setSingleLine(true);
        douban.setTypeface(null, Typeface.BOLD);
        douban.setPadding(activity.dp(10), activity.dp(3.5f), activity.dp(10), activity.dp(3.5f));
        douban.setBackground(MobileDetailScreen.glassBg(activity, 0x3800b51d, 0x6634d399, 999f));
        LinearLayout.LayoutParams ldb = new LinearLayout.LayoutParams(-2, -2);
        ldb.rightMargin = activity.dp(8);
        row.addView(douban, ldb);
        // Rotten Tomatoes rating badge (orange-red) paired with the douban badge
        TextView rt = activity.text("", 12, 0xffffb4a2);
        rt.setTag("detail-rt-rating");
        rt.setSingleLine(true);
        rt.setTypeface(null, Typeface.BOLD);
        rt.setPadding(activity.dp(10), activity.dp(3.5f), activity.dp(10), activity.dp(3.5f));
        rt.setBackground(MobileDetailScreen.glassBg(activity, 0x38fa320a, 0x66ff6b4a, 999f));
        LinearLayout.LayoutParams lrt = new LinearLayout.LayoutParams(-2, -2);
        lrt.rightMargin = activity.dp(8);
        row.addView(rt, lrt);
        // site name badge
        if (site != null && site.name != null && !site.name.isEmpty()) {
            TextView siteView = activity.text(site.name, 12, 0xe6ffffff);
            siteView.setSingleLine(true);
            siteView.setPadding(activity.dp(10), activity.dp(3.5f), activity.dp(10), activity.dp(3.5f));
            siteView.setBackground(MobileDetailScreen.glassBg(activity, 0x26ffffff, 0x38ffffff, 999f));
            row.addView(siteView);
        }
        if (video.actor != null && !video.actor.trim().isEmpty()) {
            // Runs of whitespace become " / " and the result is cut at 28 characters with an
            // ellipsis. For example, "A  B C" becomes "A / B / C".
            String cleaned = video.actor.trim().replaceAll("\\s+", " / ");
            String head = cleaned.length() > 28 ? cleaned.substring(0, 28) + "…" : cleaned;
            TextView actorView = activity.text("   主演: " + head, 13, 0xc8d8d8e2);
            actorView.setSingleLine(true);
            actorView.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(actorView);
        }
        // Placeholder values fill the badges before the asynchronous ratings arrive.
        MobileDetailScreen.updateRatingBadges(douban, rt, video, 0d, -1);
        syncRatingRowVisibility(row);
        ImmersivePoster.resolveMediaRatings(activity, video, ratings -> {
            MobileDetailScreen.updateRatingBadges(douban, rt, video, ratings.douban, ratings.rtPercent);
            syncRatingRowVisibility(row);
        });
        return row;
    }

    // Full synopsis with director and cast above it, for the dialog behind the
    // two-line truncated hero description.
    static String buildFullSynopsisMessage(Cms.Video video) {
        // A blank line separates the header from the description only when a director or cast line
        // was written. For example, director "X", no cast and description "Y" yields the director
        // line, an empty line, then "Y".
        StringBuilder s = new StringBuilder();
        if (video.director != null && !video.director.trim().isEmpty())
            s.append("导演：").append(video.director.trim()).append("\n");
        if (video.actor != null && !video.actor.trim().isEmpty())
            s.append("主演：").append(video.actor.trim()).append("\n");
        if (s.length() > 0) s.append("\n");
        // A null description becomes an empty string, so the dialog still shows the header.
        s.append(video.description == null ? "" : video.description.trim());
        return s.toString();
    }

    // ── Episode grid · line buttons + 3–5 column episode rows (empty last-row cells backfilled) ──
    static void renderEpisodes(MainActivity activity, Cms.Site site, Cms.Video video, int line, int page, LinearLayout wrap, String focusTag) {
        // Records the shown line name, page and episode count on activity.current.selection before
        // building; show() reads this back to reopen on the same line and page.
        if (activity.current != null) activity.current.selection.select(video.lines.get(line).name, page, video.lines.get(line).episodes.size());
        // The whole grid is rebuilt on every line, page or order change; nothing is patched in
        // place.
        wrap.removeAllViews();
        Cms.Line selected = video.lines.get(line);
        boolean descending = activity.prefs.getBoolean("episodes_descending", false);
        // ─ Line subheading ─
        LinearLayout lineHead = activity.row();
        lineHead.setGravity(Gravity.CENTER_VERTICAL);
        lineHead.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6));
        TextView lhTitle = activity.text("播放线路", 16, 0xfff5f5f7);
        lhTitle.setTypeface(null, Typeface.BOLD);
        lineHead.addView(lhTitle);
        lineHead.addView(activity.text("  " + video.lines.size() + " 条可用线路", 12, 0xffa1a1aa), new LinearLayout.LayoutParams(0, -2, 1));
        // Opens the chooser for the default line of this video.
        lineHead.addView(activity.navButton("默认播放线路", "line-preferred", () -> SourcePreferences.chooseLine(activity, video)));
        wrap.addView(lineHead, new LinearLayout.LayoutParams(-1, -2));
        CategoryFlow lineFlow = new CategoryFlow(activity, () -> {
        });
        lineFlow.setTag("detail-line-buttons");
        lineFlow.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(12));
        wrap.addView(lineFlow, new LinearLayout.LayoutParams(-1, -2));
        for (int i = 0; i < video.lines.size(); i++) {
            final boolean selectedLine = i == line;
            final int clickedLine = i;
            // Clicking a line re-renders it at page 0 and repoints the play button to that line's
            // first episode, with a fresh-start label. resumeAt is reset first so no earlier
            // resume offset carries over. Because the rebuild replaced the clicked button, the new
            // button with the same tag is focused afterwards.
            Button b = activity.button(video.lines.get(i).name, "detail-line:" + i, () -> {
                renderEpisodes(activity, site, video, clickedLine, 0, wrap, null);
                View playBtn = activity.root.findViewWithTag("detail-play");
                if (playBtn instanceof Button) {
                    ((Button) playBtn).setText("►  开始播放");
                    playBtn.setOnClickListener(v -> {
                        activity.resumeAt = 0;
                        activity.resolvePlayer(site, video, video.lines.get(clickedLine), video.lines.get(clickedLine).episodes.get(0));
                    });
                }
                View focused = wrap.findViewWithTag("detail-line:" + clickedLine);
                if (focused != null) focused.requestFocus();
            });
            // Marks the current line. Its fill differs both here and in the focus style below.
            b.setSelected(selectedLine);
            b.setSingleLine(true);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            b.setTextSize(13);
            b.setMinHeight(activity.dp(36));
            b.setMinimumHeight(activity.dp(36));
            b.setBackground(activity.bg(selectedLine ? 0xff3b5472 : 0x991c202b, 18));
            b.setPadding(activity.dp(15), activity.dp(7), activity.dp(15), activity.dp(7));
            // Delegates to FocusMotion.key and timestamps horizontal key-downs. It returns false
            // so normal focus search still moves focus.
            b.setOnKeyListener((v, keyCode, event) -> {
                FocusMotion.key(activity, v, keyCode, event);
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
                    lastLineHorizontalDpadTime = SystemClock.uptimeMillis();
                return false;
            });
            b.setOnFocusChangeListener((v, hasFocus) -> {
                // Same light focus feedback as play + favorite; the currently-selected
                // line keeps its own fill when unfocused.
                FocusMotion.style(activity, b, hasFocus, selectedLine ? 0xff3b5472 : 0x991c202b, 0xfff5f5f7, 18, 0xfff5f5f7, 0xff101013, false, 1.03f);
                // Padding is reset after FocusMotion.style so the button keeps its own insets.
                b.setPadding(activity.dp(15), activity.dp(7), activity.dp(15), activity.dp(7));
                // On TV, moving onto another line with left/right switches to it shortly after
                if (hasFocus && activity.isTvDevice() && !selectedLine && SystemClock.uptimeMillis() - lastLineHorizontalDpadTime < 350L)
                    b.postDelayed(() -> {
                        if (b.hasFocus() && UiCompat.isAttached(b) && !selectedLine) b.performClick();
                    }, 120L);
            });
            lineFlow.addView(b);
        }
        // ─ Episodes subheading · prominent title + helper line ─
        LinearLayout epHead = activity.row();
        epHead.setGravity(Gravity.CENTER_VERTICAL);
        epHead.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(8));
        TextView epTitle = activity.text("选集列表", 17, 0xfff5f5f7);
        epTitle.setTypeface(null, Typeface.BOLD);
        epHead.addView(epTitle);
        epHead.addView(activity.text("   共 " + selected.episodes.size() + " 集 · 完整剧集名称直显", 13, 0xffa1a1aa), new LinearLayout.LayoutParams(0, -2, 1));
        // Flips the stored order and re-renders this line at page 0. The "episodes-order" focus
        // tag brings focus back to the rebuilt order button.
        final Button orderBtn = activity.navButton(descending ? "↓ 倒序" : "↑ 正序", "episodes-order", () -> {
            boolean next = !descending;
            activity.prefs.edit().putBoolean("episodes_descending", next).apply();
            renderEpisodes(activity, site, video, line, 0, wrap, "episodes-order");
        });
        orderBtn.setSelected(descending);
        orderBtn.setContentDescription("选集排序：" + (descending ? "倒序，点击改为正序" : "正序，点击改为倒序"));
        epHead.addView(orderBtn);
        wrap.addView(epHead, new LinearLayout.LayoutParams(-1, -2));
        // Fifty episodes per page in display order. For example, page 2 of 130 gives start 100 and
        // finish 130, shown as items 101 to 130.
        int start = page * 50, finish = Math.min(start + 50, selected.episodes.size());
        // The pager row appears only when the line has more than one page.
        if (selected.episodes.size() > 50) {
            LinearLayout pages = activity.row();
            pages.setGravity(Gravity.CENTER_VERTICAL);
            pages.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(10));
            if (page > 0)
                activity.addButton(pages, activity.navButton("上一组", "episodes-previous", () -> renderEpisodes(activity, site, video, line, page - 1, wrap, null)));
            if (finish < selected.episodes.size())
                activity.addButton(pages, activity.navButton("下一组", "episodes-next", () -> {
                    renderEpisodes(activity, site, video, line, page + 1, wrap, null);
                    View f = wrap.findViewWithTag("episode:" + selected.name + ":" + (descending ? selected.episodes.size() - 1 - finish : finish));
                    if (f != null) f.requestFocus();
                }));
            // The dialog lists every episode in display order, and the chosen position is mapped
            // back to a list index. For example, descending with 130 episodes, choice 0 plays
            // index 129.
            activity.addButton(pages, activity.navButton("全部选集 (" + selected.episodes.size() + ")", "episodes-all", () -> {
                String[] names = new String[selected.episodes.size()];
                for (int i = 0; i < names.length; i++)
                    names[i] = selected.episodes.get(descending ? selected.episodes.size() - 1 - i : i).name;
                new AppDialog.Builder(activity).setTitle(selected.name).setItems(names, (ignored, which) -> activity.resolvePlayer(site, video, selected, selected.episodes.get(descending ? selected.episodes.size() - 1 - which : which))).setNegativeButton("取消", null).show();
            }));
            // Shows a 1-based range, for example items 51 to 100 on page 1.
            pages.addView(activity.text("  当前显示第 " + (start + 1) + " - " + finish + " 项", 12, 0xffa1a1aa));
            wrap.addView(pages, new LinearLayout.LayoutParams(-1, -2));
        }
        // Column count from the longest visible episode name
        int computedColumns = computeColumnsPerRow(selected, start, finish, descending);
        // Mark the cells holder with a fresh identity token so stale frame callbacks from the
        // previous render can detect that they are orphaned and self-exit.
        Object cellsToken = new Object();
        wrap.setTag(cellsToken);
        LinearLayout cells = activity.vertical();
        cells.setClipChildren(false);
        cells.setClipToPadding(false);
        wrap.addView(cells, new LinearLayout.LayoutParams(-1, -2));
        // Passes the generation as it is now, so a later page change makes the chained appends
        // stop.
        appendEpisodeCells(activity, site, video, selected, start, finish, computedColumns, cells, wrap, cellsToken, activity.generation, descending, focusTag);
        // Runs after the first synchronous batch, so the order button takes focus once the grid
        // has begun to build.
        if ("episodes-order".equals(focusTag)) orderBtn.requestFocus();
    }

    // Dynamic column count based on maximum name length
    private static int computeColumnsPerRow(Cms.Line line, int start, int finish, boolean descending) {
        // Only the names on the current page count. For example, names like "Episode 01" (10
        // characters) give 5 columns, a longest name of 15 gives 4, and 24 or more gives 3.
        int maxLen = 0;
        for (int i = start; i < finish; i++) {
            int actual = descending ? line.episodes.size() - 1 - i : i;
            String name = line.episodes.get(actual).name;
            if (name != null && name.length() > maxLen) maxLen = name.length();
        }
        if (maxLen >= 24) return 3;
        if (maxLen >= 13) return 4;
        return 5;
    }

    /**
     * Appends up to four rows of cells per call and chains the rest to later animation frames. It
     * stops quietly when the generation or the wrapper's token has changed.
     */
    static void appendEpisodeCells(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Line line, int index, int finish, int columns, LinearLayout cells, LinearLayout wrap, Object cellsToken, int gen, boolean descending, String focusTag) {
        // Self-cancel: orphaned callback from a prior render
        if (gen != activity.generation || wrap.getTag() != cellsToken) return;
        // Add at most four rows per frame
        int size = Math.min(finish, index + columns * 4);
        List<LinearLayout> rows = new ArrayList<>();
        LinearLayout row = null;
        for (int i = index; i < size; i++) {
            if ((i - index) % columns == 0) {
                row = activity.row();
                row.setGravity(Gravity.TOP);
                row.setClipChildren(false);
                row.setClipToPadding(false);
                cells.addView(row, new LinearLayout.LayoutParams(-1, -2));
                rows.add(row);
            }
            // Converts the display position to a list index, mirroring the order for descending
            // display.
            int actualIndex = descending ? line.episodes.size() - 1 - i : i;
            Cms.Episode ep = line.episodes.get(actualIndex);
            String cellName = ep.name;
            // The tag uses the line name and list index, so an episode keeps the same tag in
            // either order. Saved focus and the next-page lookup rely on this.
            Button b = activity.button(cellName, "episode:" + line.name + ":" + actualIndex, () -> {
                activity.resumeAt = 0;
                activity.resolvePlayer(site, video, line, ep);
            });
            // Per-episode accessibility label with the full episode name.
            b.setContentDescription(ep.name);
            b.setSingleLine(false);
            b.setMaxLines(6);
            b.setEllipsize(null);
            b.setIncludeFontPadding(false);
            // Uses a slightly smaller text size when only three wide columns are shown.
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, columns <= 3 ? 13.5f : 14f);
            b.setLineSpacing(activity.dp(2), 1.06f);
            // Long episode titles read left-aligned/multi-line cleanly; short tags stay centered.
            b.setGravity(ep.name != null && ep.name.length() > 12
                    ? Gravity.START | Gravity.CENTER_VERTICAL
                    : Gravity.CENTER);
            b.setMinHeight(activity.dp(54));
            b.setMinimumHeight(activity.dp(54));
            b.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            b.setBackground(activity.bg(0xb81b202c, 12));
            b.setOnFocusChangeListener((v, hasFocus) -> {
                // Same light focus feedback as play + favorite, so all primary actions on
                // the detail page share one consistent focus signal.
                FocusMotion.style(activity, b, hasFocus, 0xb81b202c, 0xfff5f5f7, 12, 0xfff5f5f7, 0xff101013, false, 1.022f);
                // Records the focused episode index and line on activity.current.
                if (hasFocus && activity.current != null) {
                    activity.current.episodeFocus = actualIndex;
                    activity.current.episodeFocusLine = line.name;
                }
            });
            LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0, -2, 1);
            lb.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6));
            row.addView(b, lb);
            // Focuses the cell whose tag matches the requested focus tag while it is being built.
            if (focusTag != null && focusTag.equals(b.getTag()))
                b.requestFocus();
        }
        // Backfill: for positions not filled in the last row, pad with invisible frames with weight 1 for symmetrical splitting.
        if (row != null) {
            // Only the final batch can leave a partial row. For example, 18 cells in 5 columns
            // leave a remainder of 3, so two weighted spacers keep the cells the same width as
            // full rows.
            int rem = (size - index) % columns;
            if (rem > 0) {
                for (int k = rem; k < columns; k++) {
                    View spacer = new View(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1);
                    lp.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6));
                    row.addView(spacer, lp);
                }
            }
        }
        // After layout, raise every button in a row to the height of its tallest button
        for (LinearLayout r : rows) {
            // Posted so heights are measured first. Each row's buttons are raised to the tallest
            // button's height, never below 54 dp, which makes multi-line titles line up across the
            // row.
            r.post(() -> {
                int maxH = activity.dp(54);
                for (int m = 0; m < r.getChildCount(); m++) {
                    View c = r.getChildAt(m);
                    if (c instanceof Button && c.getHeight() > maxH) maxH = c.getHeight();
                }
                for (int m = 0; m < r.getChildCount(); m++) {
                    View c = r.getChildAt(m);
                    if (c instanceof Button && c.getHeight() < maxH) {
                        Button bt = (Button) c;
                        bt.setMinHeight(maxH);
                        bt.setMinimumHeight(maxH);
                    }
                }
            });
        }
        // The next batch resumes at the current end on the next animation frame, with the same
        // token and generation.
        if (size < finish)
            cells.postOnAnimation(() -> appendEpisodeCells(activity, site, video, line, size, finish, columns, cells, wrap, cellsToken, gen, descending, focusTag));
        else {
            // Once every cell exists, a saved episode tag is restored, but only when nothing is
            // focused or focus sits on play or back, the defaults that show() may have chosen
            // before the cell existed.
            if (activity.current != null && activity.current.focus != null && activity.current.focus.startsWith("episode:")) {
                View cur = activity.getCurrentFocus();
                Object curTag = cur == null ? null : cur.getTag();
                if (cur == null || "detail-play".equals(curTag) || "detail-back".equals(curTag)) {
                    View restore = wrap.findViewWithTag(activity.current.focus);
                    if (restore != null) restore.requestFocus();
                }
            }
        }
    }

    // ── TV · related seasons row ──
    static void populateTvRelatedSeasons(MainActivity activity, Cms.Site site, Cms.Video current, LinearLayout wrap) {
        // Only titles that parseSeasonMeta marks as explicit get a season row. The base title is
        // lowercased and stripped of spaces and punctuation to form the key that candidates must
        // match.
        MobileDetailScreen.SeasonMeta meta = MobileDetailScreen.parseSeasonMeta(current.title);
        if (!meta.explicit) return;
        String baseLower = meta.baseTitle == null ? "" : meta.baseTitle.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s·:：\\-—_（）()【】\\[\\]《》〈〉\"“”'’!！?？,，.。]", "").trim();
        // An empty key after stripping would match too loosely, so the search is skipped.
        if (baseLower.isEmpty()) return;
        // Captured so the delayed search and the UI update can tell when the page has been rebuilt
        // since.
        final int currentGen = activity.generation;
        // Runs after a short delay so the first paint is not held up by the search.
        wrap.postDelayed(() -> {
            // Bails out when the activity is finishing or destroyed, or when a newer render has
            // started during the 450 ms delay.
            if (activity.isFinishing() || activity.isDestroyed() || currentGen != activity.generation) return;
            // The search runs inside activity.submitPage, and the view work is posted back through
            // activity.ui. Any exception in the search is swallowed, leaving the row empty.
            activity.submitPage(() -> {
                try {
                    // Searches the first page of results with the raw base title, not the stripped
                    // key.
                    List<Cms.Video> videos = Cms.listing(SourceController.engine(activity, site).search(meta.baseTitle, 1)).videos;
                    if (videos == null || videos.isEmpty()) return;
                    // De-dup by season number; only keep candidates whose base title matches
                    Map<Integer, Cms.Video> bySeason = new TreeMap<>();
                    Map<Integer, String> labels = new TreeMap<>();
                    bySeason.put(meta.seasonNumber, current);
                    labels.put(meta.seasonNumber, meta.seasonLabel);
                    for (Cms.Video candidate : videos) {
                        if (candidate == null || candidate.title == null) continue;
                        MobileDetailScreen.SeasonMeta candidateMeta = MobileDetailScreen.parseSeasonMeta(candidate.title);
                        String candidateBase = candidateMeta.baseTitle.toLowerCase(Locale.ROOT).replaceAll("[\\s·:：\\-—_（）()【】\\[\\]《》〈〉\"“”'’!！?？,，.。]", "").trim();
                        if (!baseLower.equals(candidateBase)) continue;
                        if (!meta.explicit && !candidateMeta.explicit && !Objects.equals(candidate.id, current.id)) continue;
                        // Within each season number the first matching candidate in search-result
                        // order is kept.
                        if (bySeason.containsKey(candidateMeta.seasonNumber)) continue;
                        bySeason.put(candidateMeta.seasonNumber, candidate);
                        labels.put(candidateMeta.seasonNumber, candidateMeta.seasonLabel);
                    }
                    // Nothing is shown unless at least one other season was found.
                    if (bySeason.size() < 2) return;
                    List<Integer> sortedKeys = new ArrayList<>(bySeason.keySet());
                    activity.ui.post(() -> {
                        if (activity.isFinishing() || activity.isDestroyed() || currentGen != activity.generation) return;
                        // Checks the generation again on the UI side, then rebuilds the wrapper
                        // with a gap and one chip per season.
                        wrap.removeAllViews();
                        activity.gap(wrap, 10);
                        CategoryFlow seasonFlow = new CategoryFlow(activity, () -> {});
                        seasonFlow.setTag("detail-season-buttons");
                        seasonFlow.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                        wrap.addView(seasonFlow, new LinearLayout.LayoutParams(-1, -2));
                        for (Integer key : sortedKeys) {
                            Cms.Video target = bySeason.get(key);
                            String label = labels.get(key);
                            // A chip is active when it is the current video by id or has the
                            // current season number.
                            boolean active = Objects.equals(target.id, current.id) || key.intValue() == meta.seasonNumber;
                            // Choosing another season opens show() for it with no ready data.
                            // Choosing the current video does nothing.
                            Button chip = activity.button(label, "detail-season:" + key, () -> {
                                if (!Objects.equals(target.id, current.id)) {
                                    show(activity, site, target, null);
                                }
                            });
                            chip.setSingleLine(true);
                            chip.setMinWidth(0);
                            chip.setMinimumWidth(0);
                            chip.setMinHeight(activity.dp(36));
                            chip.setMinimumHeight(activity.dp(36));
                            chip.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
                            // Only the active chip gets the highlighted fill and its own focus
                            // style; the others keep the default button look.
                            if (active) {
                                chip.setBackground(activity.bg(0xff465c76, 10));
                                chip.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
                                chip.setOnFocusChangeListener((v, hasFocus) -> {
                                    FocusMotion.style(activity, chip, hasFocus, 0xff465c76, 0xfff5f5f7, 10, 0xfff5f5f7, 0xff101013, true, 1.02f);
                                    chip.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
                                });
                            }
                            seasonFlow.addView(chip);
                        }
                    });
                } catch (Exception ignored) {
                }
            });
        }, 450);
    }
}
