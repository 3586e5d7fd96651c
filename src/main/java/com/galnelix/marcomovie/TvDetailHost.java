/*
 * Shows the detail page for one video from a site. It first draws a placeholder with back,
 * favorite and loading views, then builds a TvDetailScreen once full video data is available. That
 * data comes from the supplied video, from the summary when it already carries episodes, or from
 * activity.loadDetail. Every callback checks a Valid guard built from state captured at entry, so
 * results that arrive after navigation or a context change are dropped. The done callback can run
 * twice (summary first, then a fuller load), and current[0] tracks the attached screen so the
 * second run replaces it; initialSelection picks the starting line and episode page.
 */
package com.galnelix.marcomovie;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Iterator;

final class TvDetailHost {
    static void show(final MainActivity activity, final Cms.Site site, Cms.Video summary, Cms.Video initial) {
        activity.renderPage(summary.title == null ? "详情" : summary.title, "");
        activity.addButton(activity.body, activity.navButton("‹ 返回", "detail-back", activity::onBackPressed));
        // The screen and generation are captured now so Valid can tell later whether the user left
        // this page or the activity rebuilt its screens since this call.
        final MainActivity.Screen parentScreen = activity.current;
        final int generation = activity.generation;
        // Snapshot of config, private mode and engine epoch; Valid rejects callbacks once any of
        // them no longer matches.
        final TvSearchContext detailContext = new TvSearchContext(activity.config, activity.privateMode, activity.engineEpoch);
        // One-element holder shared by the lambdas below; null means the placeholder scroll is
        // still attached, otherwise it holds the screen currently in root.
        final TvDetailScreen[] current = new TvDetailScreen[1];
        final Valid valid = () -> activity.current == parentScreen
                && generation == activity.generation
                && !activity.isFinishing()
                && detailContext.matches(activity.config, activity.privateMode, activity.engineEpoch);
        final Button favorite = DetailScreen.glassNavButton(
                activity,
                "",
                "detail-favorite",
                false,
                () -> {
                });
        DetailScreen.bindFavoriteAction(activity, site, summary, favorite);
        // The click listener is set after bindFavoriteAction so that clicks pass through the
        // validity guard before toggling.
        favorite.setOnClickListener(v -> {
            if (!valid.get()) {
                return;
            }
            boolean active = DetailScreen.toggleFavorite(activity, site, summary);
            favorite.setText(active ? "♥ 已收藏" : "♡ 加入收藏");
            DetailScreen.styleGlassButton(activity, favorite, favorite.hasFocus(), active);
        });
        activity.addButton(activity.body, favorite);
        TextView loading = activity.text("正在加载影片详情…", 16, 0xFFA1A1AA);
        loading.setTag("detail-loading");
        activity.body.addView(loading);
        // Merges the fetched video with the summary: any blank id, title, poster, year, remarks or
        // score is filled from the summary. Only the id is trimmed before the blank check.
        MainActivity.Done<Cms.Video> done = v -> {
            if (!valid.get()) {
                return;
            }
            if (v.id == null || v.id.trim().isEmpty()) v.id = summary.id;
            if (v.title == null || v.title.isEmpty()) v.title = summary.title;
            if (v.poster == null || v.poster.isEmpty()) v.poster = summary.poster;
            if (v.year == null || v.year.isEmpty()) v.year = summary.year;
            if (v.remarks == null || v.remarks.isEmpty()) v.remarks = summary.remarks;
            if (v.doubanScore == null || v.doubanScore.isEmpty()) v.doubanScore = summary.doubanScore;
            // Lines without episodes are dropped, so an empty v.lines later means nothing is
            // playable and play() can safely take episode 0 of any line.
            Iterator<Cms.Line> lines = v.lines.iterator();
            while (lines.hasNext()) if (lines.next().episodes.isEmpty()) lines.remove();
            WatchHistory.Entry bookmark = null;
            // The first history entry matching both site key and video id becomes the bookmark
            // that drives the play label, the resume text and the initial page.
            for (WatchHistory.Entry item : activity.watchHistory()) {
                if (item.site.equals(site.key) && item.id.equals(v.id)) {
                    bookmark = item;
                    break;
                }
            }
            // capture is called only when an earlier detail screen is being replaced, not on the
            // first render over the placeholder.
            if (current[0] != null) activity.capture();
            final WatchHistory.Entry entry = bookmark;
            // A separate holder is needed because the Actions object is created before the screen
            // exists; favorite() reads it only after the assignment below.
            final TvDetailScreen[] screenState = new TvDetailScreen[1];
            boolean isFavorite = Favorites.contains(
                    activity.prefs.getString("favorites", "[]"),
                    site.key,
                    v.id);
            TvDetailScreen screen = new TvDetailScreen(
                    activity,
                    site,
                    v,
                    null,
                    isFavorite,
                    !v.lines.isEmpty(),
                    entry == null ? "► 开始播放" : "► 继续播放 · " + entry.episode,
                    new TvDetailScreen.Actions() {
                        @Override
                        public void back() {
                            if (valid.get()) {
                                activity.onBackPressed();
                            }
                        }

                        @Override
                        public void play() {
                            // Play resumes from the bookmark when one exists; otherwise it uses
                            // the line chosen by SourcePreferences.lineIndex and starts at that
                            // line's first episode.
                            if (!valid.get() || v.lines.isEmpty()) {
                                return;
                            }
                            if (entry != null) {
                                activity.playBookmark(site, v, entry);
                                return;
                            }
                            Cms.Line line = v.lines.get(SourcePreferences.lineIndex(activity, v));
                            activity.resolvePlayer(site, v, line, line.episodes.get(0));
                        }

                        @Override
                        public void favorite() {
                            if (!valid.get()) {
                                return;
                            }
                            boolean active = DetailScreen.toggleFavorite(activity, site, v);
                            screenState[0].setFavorite(active);
                        }

                        @Override
                        public void synopsis() {
                            if (!valid.get()) {
                                return;
                            }
                            new AppDialog.Builder(activity)
                                    .setTitle(v.title)
                                    .setMessage(DetailScreen.buildFullSynopsisMessage(v))
                                    .setPositiveButton("关闭", null)
                                    .show();
                        }
                    });
            screenState[0] = screen;
            if (entry != null) {
                TextView resume = activity.text("上次观看 · " + activity.historyLabel(entry), 13, 0xFFA1A1AA);
                resume.setTag("detail-history");
                // Inserted at seasonHost's index so the resume text sits directly above the season
                // area.
                screen.content.addView(resume, screen.content.indexOfChild(screen.seasonHost));
            }
            TextView episodesLoading = activity.text("", 14, 0xFFA1A1AA);
            episodesLoading.setTag("detail-loading");
            screen.content.addView(episodesLoading, screen.content.indexOfChild(screen.seasonHost));
            // On the first run the placeholder scroll is removed; on a second run the previous
            // detail view is removed instead, so only one detail view is ever in root.
            if (current[0] == null) {
                activity.root.removeView(activity.scroll);
            } else {
                activity.root.removeView(current[0].view);
            }
            current[0] = screen;
            activity.root.addView(screen.view, new FrameLayout.LayoutParams(-1, -1));
            // scroll and body are repointed to the new screen so that later activity calls,
            // including restore below, act on it.
            activity.scroll = screen.scroll;
            activity.body = screen.content;
            if (v.lines.isEmpty()) {
                screen.episodeHost.addView(activity.text("该来源没有返回可播放线路", 16, 0xFFA1A1AA));
                // With no playable lines, focus goes to the favorite button because play has
                // nothing to start.
                parentScreen.focus = "detail-favorite";
            } else {
                int[] selected = initialSelection(v, entry,
                        activity.prefs.getString("preferred_line", ""),
                        parentScreen.selection,
                        activity.prefs.getBoolean("episodes_descending", false));
                DetailScreen.populateTvRelatedSeasons(activity, site, v, screen.seasonHost);
                DetailScreen.renderEpisodes(activity, site, v, selected[0], selected[1],
                        screen.episodeHost, null);
                // Play gets focus only when nothing or the back button was focused, so a focus the
                // user already had is kept.
                if (parentScreen.focus == null || "detail-back".equals(parentScreen.focus)) {
                    parentScreen.focus = "detail-play";
                }
            }
            activity.restore(parentScreen);
        };
        // A supplied video is shown directly, with no network load; a failure while rendering
        // becomes a notice instead of a crash.
        if (initial != null) {
            try {
                done.accept(initial);
            } catch (Exception e) {
                activity.notice("详情数据无法显示，请返回后重试。");
            }
            return;
        }
        // A summary with at least one non-empty line can be rendered immediately without waiting
        // for loadDetail.
        boolean summaryHasEpisodes = false;
        for (Cms.Line line : summary.lines) {
            if (!line.episodes.isEmpty()) {
                summaryHasEpisodes = true;
                break;
            }
        }
        if (!summaryHasEpisodes) {
            activity.loadDetail(site, summary.id, done);
            return;
        }
        try {
            done.accept(summary);
        } catch (Exception e) {
            activity.notice("详情数据无法显示，请返回后重试。");
        }
        // After the summary is shown, a second load runs only in non-reduced mode when the
        // description is blank; it relabels the screen's loading text, and done then replaces the
        // screen.
        if (!activity.reduced
                && (summary.description == null || summary.description.trim().isEmpty())) {
            View loadingView = activity.root.findViewWithTag("detail-loading");
            if (loadingView instanceof TextView) {
                ((TextView) loadingView).setText("正在补全详情…");
            }
            activity.loadDetail(site, summary.id, done);
        }
    }

    /**
     * Returns {lineIndex, pageIndex} with pages of 50 episodes. Each later step overrides the
     * earlier one: preferred line name, then bookmark line, then captured selection. For example,
     * with 120 episodes, a bookmark at index 10 and descending order, the displayed position is
     * 109 and the page is 2. If the bookmark episode is missing, the bookmark line is still chosen
     * but the page stays 0.
     */
    static int[] initialSelection(Cms.Video video, WatchHistory.Entry bookmark, String detailLine,
                                  EpisodeSelection captured, boolean descending) {
        int line = 0;
        int page = 0;
        for (int lineIndex = 0; lineIndex < video.lines.size(); lineIndex++) {
            if (video.lines.get(lineIndex).name.equals(detailLine)) {
                line = lineIndex;
                break;
            }
        }
        if (bookmark != null) {
            for (int lineIndex = 0; lineIndex < video.lines.size(); lineIndex++) {
                Cms.Line lineValue = video.lines.get(lineIndex);
                if (lineValue.name.equals(bookmark.line)) {
                    line = lineIndex;
                    for (int episodeIndex = 0; episodeIndex < lineValue.episodes.size(); episodeIndex++) {
                        if (lineValue.episodes.get(episodeIndex).name.equals(bookmark.episode)) {
                            int displayed = descending
                                    ? lineValue.episodes.size() - 1 - episodeIndex
                                    : episodeIndex;
                            page = displayed / 50;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // A captured selection wins outright, with its page bounded against the episode count of
        // the matched line.
        if (captured != null && captured.selected) {
            for (int lineIndex = 0; lineIndex < video.lines.size(); lineIndex++) {
                if (video.lines.get(lineIndex).name.equals(captured.line)) {
                    line = lineIndex;
                    page = EpisodeSelection.boundPage(
                            captured.page,
                            video.lines.get(lineIndex).episodes.size());
                    break;
                }
            }
        }
        return new int[]{line, page};
    }

    /**
     * Liveness check that every async callback in show runs before touching the UI.
     */
    interface Valid {
        boolean get();
    }
}
