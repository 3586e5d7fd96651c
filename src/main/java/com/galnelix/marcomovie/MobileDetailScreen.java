/*
 * Builds the phone detail page for one video: show stops the previous page's work, bumps
 * activity.generation, lays out a fixed toolbar and a scrolling hero over a PortraitBackdropView,
 * then fills in the description, play controls and episodes in presentDetail once detail data
 * arrives. renderMobileEpisodes rebuilds the episode area on each line, order or page change.
 * populateRelatedSeasons searches in the background and re-renders when it finds more seasons;
 * both share two TreeMaps keyed by season number. PosterHookImageView hands each poster bitmap to
 * the backdrop, which blurs a small copy, derives an ambient colour and paints scroll-driven
 * gradients. Async results are dropped once activity.generation changes.
 */
package com.galnelix.marcomovie;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state of its own. Everything the screen shares lives in MainActivity fields, in views
 * found again by their string tags, and in the season maps passed from call to call.
 */
final class MobileDetailScreen {

    /**
     * The private constructor means the class is never instantiated; every entry point is a static
     * method.
     */
    private MobileDetailScreen() {
    }

    /**
     * Each call replaces any touch listener already on the view. Focus is switched off in both
     * modes so that a first tap is not spent on taking focus and goes straight to the click
     * listener.
     */
    static void bindTouchFeedback(View view) {
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        // The listener returns false so that the view's own click and long-click handling still
        // runs after the alpha change. That lets callers pair this with setOnClickListener or
        // setOnLongClickListener. A cancelled gesture restores full alpha just as a release does.
        view.setOnTouchListener((touchedView, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touchedView.setAlpha(0.72f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchedView.setAlpha(1f);
            }
            return false;
        });
    }

    /**
     * Builds a rounded, filled and stroked rectangle. The stroke width is forced to at least 1
     * pixel, so a thin dp(0.8f) outline never rounds down to nothing. Callers pass 999 as the
     * radius to get fully rounded pill ends on short views, because GradientDrawable limits the
     * radius to what the bounds allow.
     */
    static GradientDrawable glassBg(MainActivity activity, int fillColor, int strokeColor, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(activity.dp(radiusDp));
        drawable.setStroke(Math.max(1, activity.dp(0.8f)), strokeColor);
        return drawable;
    }

    /**
     * Returns at once when redirectListing takes the video. Otherwise it cancels playback loading,
     * artwork and page requests, closes any open search, stops web, magnet and player work, and
     * then increments activity.generation. Callbacks started for the previous page compare against
     * that counter, including the backdrop blur and the related-season search, so the increment
     * must come before any async work below is started.
     */
    static void show(MainActivity activity, Cms.Site site, Cms.Video video, Cms.Video initialDetail) {
        if (activity.redirectListing(site, video)) return;
        activity.clearPlaybackLoading();
        activity.cancelArtwork();
        activity.cancelPageRequests();
        if (MobileShell.activeSearchCoordinator != null) {
            MobileShell.activeSearchCoordinator.close();
            MobileShell.activeSearchCoordinator = null;
        }
        if (activity.current != null) {
            activity.current.home = false;
        }
        activity.stopWeb();
        activity.stopMagnet();
        activity.releasePlayer();
        activity.generation++;
        activity.applyMobileSystemBars(false);

        // The status bar height offsets both the toolbar margin and the backdrop's top scrim, so
        // both sit below the system bar area.
        int statusTop = getStatusBarHeight(activity);
        int rawHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The backdrop is 85% of the screen height, clamped between dp(640) and dp(860). The hero
        // box is 81% of that, clamped between dp(510) and dp(660). Example: heightPixels 2000
        // gives 1700 for the backdrop when that lies inside its bounds, and round(1700 × 0.81) =
        // 1377 for the hero under the same condition.
        int backdropHeight = Math.max(activity.dp(640), Math.min(activity.dp(860), Math.round(rawHeight * 0.85f)));
        int artworkHeight = Math.max(activity.dp(510), Math.min(activity.dp(660), Math.round(backdropHeight * 0.81f)));
        // A hash-based colour gives each title a stable starting background. It is replaced by the
        // extracted poster colour once the backdrop finishes blurring.
        int ambient = defaultAmbientForTitle(video.title);

        activity.root = new FrameLayout(activity);
        activity.root.setBackgroundColor(ambient);
        activity.setContentView(activity.root);

        // The scrim height covers the status bar plus dp(54), so the toolbar row also sits on the
        // darker top band. renderMobileEpisodes later looks the view up by the tag
        // "detail-backdrop" to reuse its poster bitmap for episode stills.
        PortraitBackdropView backdrop =
                new PortraitBackdropView(activity, backdropHeight, statusTop + activity.dp(54), ambient);
        backdrop.setTag("detail-backdrop");
        activity.root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

        // posterImage is never shown; it stays GONE and acts only as a bitmap sink.
        // activity.poster loads into it, and its overridden setImageBitmap passes each bitmap to
        // the backdrop. The Runnable runs after the backdrop applies a finished blur, and it
        // copies the extracted ambient colour onto the root background, guarded against root
        // having been cleared.
        PosterHookImageView posterImage = new PosterHookImageView(activity, backdrop, () -> {
            if (activity.root != null) {
                activity.root.setBackgroundColor(backdrop.getAmbientColor());
            }
        });
        posterImage.setTag("detail-cover");
        posterImage.setVisibility(View.GONE);
        activity.root.addView(posterImage,
                new FrameLayout.LayoutParams(posterImage.targetW, posterImage.targetH));
        if (video.poster != null && !video.poster.isEmpty()) {
            activity.poster(video.poster, posterImage, true);
        }
        // When an HD portrait arrives, setHdBitmap locks it in, so a later normal poster load
        // cannot replace it. The same bitmap is also pushed into every episode still already built
        // under root. The boolean argument is false for comics and short dramas.
        ImmersivePoster.resolveHdPortraitPoster(activity, video.title, video.year, video.actor, video.director, video.poster,
                !SearchVariants.isComicOrShortDrama(video, site.name), bitmap -> {
                    posterImage.setHdBitmap(bitmap);
                    refreshEpisodeStillBitmaps(activity.root, bitmap);
                });

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setTag("detail-scroll");
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        // Every scroll change hands the current scrollY to the backdrop, which turns it into a 0
        // to 1 progress value that drives the blur and the dimming.
        MobileShell.bindScrollChanged(scrollView, () -> backdrop.setScrollOffset(scrollView.getScrollY()));
        activity.scroll = scrollView;
        activity.root.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout contentBox = activity.vertical();
        contentBox.setPadding(0, 0, 0, activity.dp(46));
        scrollView.addView(contentBox, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout heroBox = new FrameLayout(activity);
        heroBox.setTag("detail-hero");
        // The hero box has a fixed artworkHeight and its text box is bottom-aligned, so the poster
        // stays visible above the title while the body starts below the artwork.
        contentBox.addView(heroBox, new LinearLayout.LayoutParams(-1, artworkHeight));

        LinearLayout heroTextBox = activity.vertical();
        heroTextBox.setGravity(Gravity.CENTER_HORIZONTAL);
        heroTextBox.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(14));
        heroBox.addView(heroTextBox,
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        TextView titleText = activity.text(video.title, 28, 0xfff5f5f7);
        titleText.setTag("detail-title");
        titleText.setTypeface(null, Typeface.BOLD);
        titleText.setGravity(Gravity.CENTER);
        titleText.setMaxLines(2);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setShadowLayer(activity.dp(14), 0, activity.dp(4), 0xb3000000);
        heroTextBox.addView(titleText, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout pillsBox = activity.row();
        pillsBox.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pillsParams = new LinearLayout.LayoutParams(-1, -2);
        pillsParams.topMargin = activity.dp(12);
        heroTextBox.addView(pillsBox, pillsParams);
        // After each layout, the top of the text box in scroll-content coordinates (the hero's top
        // plus the box's own top) becomes the backdrop's blur start. This keeps the blurred band
        // behind the title even when the title wraps to two lines. setBlurStartY clamps the value
        // and ignores moves of dp(2) or less.
        heroTextBox.addOnLayoutChangeListener((active, left, top, right, bottom, old1, old2, old3, old4) -> {
            int absoluteBlur = heroBox.getTop() + top;
            backdrop.setBlurStartY(absoluteBlur);
        });

        LinearLayout badgesBox = activity.row();
        badgesBox.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams badgesParams = new LinearLayout.LayoutParams(-2, -2);
        badgesParams.topMargin = activity.dp(10);
        heroTextBox.addView(badgesBox, badgesParams);

        // Both rating badges start empty. updateRatingBadges sets their text and hides or shows
        // them, so neither appears until a score inside the valid range is known.
        TextView doubanBadge = activity.text("", 11.5f, 0xff6ee7b7);
        doubanBadge.setTag("detail-douban-rating");
        doubanBadge.setTypeface(null, Typeface.BOLD);
        doubanBadge.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        doubanBadge.setBackground(glassBg(activity, 0x3800b51d, 0x6634d399, 999));
        LinearLayout.LayoutParams doubanParams = new LinearLayout.LayoutParams(-2, -2);
        doubanParams.rightMargin = activity.dp(7);
        badgesBox.addView(doubanBadge, doubanParams);

        TextView rtBadge = activity.text("", 11.5f, 0xffffb4a2);
        rtBadge.setTag("detail-rt-rating");
        rtBadge.setTypeface(null, Typeface.BOLD);
        rtBadge.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        rtBadge.setBackground(glassBg(activity, 0x38fa320a, 0x66ff6b4a, 999));
        LinearLayout.LayoutParams rtParams = new LinearLayout.LayoutParams(-2, -2);
        rtParams.rightMargin = activity.dp(7);
        badgesBox.addView(rtBadge, rtParams);

        TextView sourceBadge = activity.text(site.name, 11.5f, 0xe6ffffff);
        sourceBadge.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        sourceBadge.setBackground(glassBg(activity, 0x26ffffff, 0x38ffffff, 999));
        badgesBox.addView(sourceBadge);
        // A score of 0 is below the 2.0 threshold, so this first call shows only ratings that
        // extractImmediateRatings finds on the video itself. The async resolve then replaces them
        // with fetched values when those are valid.
        updateRatingBadges(doubanBadge, rtBadge, video, 0);
        ImmersivePoster.resolveMediaRatings(activity, video, ratings ->
                updateRatingBadges(doubanBadge, rtBadge, video, ratings.douban, ratings.rtPercent));

        LinearLayout bodyBox = activity.vertical();
        bodyBox.setPadding(activity.dp(18), 0, activity.dp(18), 0);
        contentBox.addView(bodyBox, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout descriptionBox = activity.vertical();
        descriptionBox.setGravity(Gravity.CENTER_HORIZONTAL);
        bodyBox.addView(descriptionBox, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout actionsBox = activity.vertical();
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = activity.dp(14);
        bodyBox.addView(actionsBox, actionParams);

        // This placeholder is removed in presentDetail before the real content is built.
        final TextView loadingText = activity.text("正在加载剧集资源…", 13.5f, 0xb3ffffff);
        loadingText.setTag("detail-loading");
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(activity.dp(4), activity.dp(24), activity.dp(4), activity.dp(16));
        bodyBox.addView(loadingText, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout episodesBox = activity.vertical();
        LinearLayout.LayoutParams episodeBoxParams = new LinearLayout.LayoutParams(-1, -2);
        episodeBoxParams.topMargin = activity.dp(18);
        bodyBox.addView(episodesBox, episodeBoxParams);

        // The toolbar is added to root, not to the scroll content, so it stays fixed while the
        // page scrolls. Its top margin clears the status bar.
        LinearLayout toolbar = activity.row();
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        toolbarParams.setMargins(activity.dp(16), statusTop + activity.dp(8), activity.dp(16), 0);
        activity.root.addView(toolbar, toolbarParams);

        TextView backButton = activity.text("‹", 22, 0xffffffff);
        backButton.setTag("detail-back");
        backButton.setGravity(Gravity.CENTER);
        backButton.setPadding(0, 0, activity.dp(1), activity.dp(2));
        activity.glass(backButton, 999);
        bindTouchFeedback(backButton);
        backButton.setOnClickListener(view -> activity.onBackPressed());
        toolbar.addView(backButton, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        // A zero-width view with weight 1 takes up the spare width and pushes the source and
        // action controls to the right edge.
        toolbar.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));

        // The label and click handler here apply only until renderMobileEpisodes finds this view
        // by the tag "detail-source-picker" and turns it into a line picker. When the detail has
        // no playable lines, presentDetail instead shows the site name and keeps the cross-search
        // handler.
        TextView sourceButton = activity.text("⇄ 加载片源…", 13, 0xffffffff);
        sourceButton.setTag("detail-source-picker");
        sourceButton.setTypeface(null, Typeface.BOLD);
        sourceButton.setGravity(Gravity.CENTER);
        sourceButton.setSingleLine(true);
        sourceButton.setEllipsize(TextUtils.TruncateAt.END);
        sourceButton.setMaxWidth(activity.dp(156));
        sourceButton.setPadding(activity.dp(13), 0, activity.dp(13), 0);
        activity.glass(sourceButton, 999);
        bindTouchFeedback(sourceButton);
        sourceButton.setOnClickListener(view -> activity.crossSearch(Cms.searchTitle(video)));
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-2, activity.dp(40));
        sourceParams.rightMargin = activity.dp(8);
        toolbar.addView(sourceButton, sourceParams);

        LinearLayout actionPill = activity.row();
        actionPill.setGravity(Gravity.CENTER_VERTICAL);
        actionPill.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        activity.glass(actionPill, 999);
        toolbar.addView(actionPill, new LinearLayout.LayoutParams(-2, activity.dp(40)));

        // Until renderMobileEpisodes rebinds this button through the tag "episodes-download", a
        // tap only shows a wait message.
        TextView downloadButton = activity.text("⬇", 16, 0xffffffff);
        downloadButton.setTag("episodes-download");
        downloadButton.setGravity(Gravity.CENTER);
        downloadButton.setPadding(activity.dp(11), 0, activity.dp(11), 0);
        bindTouchFeedback(downloadButton);
        downloadButton.setOnClickListener(view -> activity.toast("正在加载剧集列表，请稍候…"));
        actionPill.addView(downloadButton,
                new LinearLayout.LayoutParams(-2, activity.dp(36)));

        View pillDivide = new View(activity);
        pillDivide.setBackgroundColor(0x36ffffff);
        actionPill.addView(pillDivide, new LinearLayout.LayoutParams(1, activity.dp(18)));

        TextView favoriteButton = activity.text("♥", 17, 0xffffffff);
        favoriteButton.setTag("detail-favorite");
        favoriteButton.setGravity(Gravity.CENTER);
        favoriteButton.setPadding(activity.dp(11), 0, activity.dp(11), 0);
        bindTouchFeedback(favoriteButton);
        // Reads the favourites JSON from prefs, with "[]" as the default, and checks it by
        // site.key and the list-level video.id. No click listener is set here, so tapping the
        // heart before presentDetail runs only gives the touch dimming.
        Runnable updateFavoriteButton = () -> {
            boolean favorited = Favorites.contains(activity.prefs.getString("favorites", "[]"),
                    site.key, video.id);
            favoriteButton.setText(favorited ? "♥" : "♡");
            favoriteButton.setTextColor(favorited ? 0xffff453a : 0xffffffff);
        };
        updateFavoriteButton.run();
        actionPill.addView(favoriteButton, new LinearLayout.LayoutParams(-2, activity.dp(36)));
        // An episode total of 0 suppresses the episode-count pill until the real line sizes are
        // known in presentDetail.
        populateHeroPills(activity, pillsBox, video, 0);
        // presentDetail mutates the incoming detail. Each id, poster, title, year, remarks or
        // Douban score that is missing or empty is filled from the list-level video, so later UI
        // and favourites see the best available values. A non-empty id is kept as is; a borrowed
        // one is trimmed first.
        MainActivity.Done<Cms.Video> presentDetail = incoming -> {
            if ((incoming.id == null || incoming.id.trim().isEmpty()) && video.id != null) {
                incoming.id = video.id.trim();
            }
            if (incoming.poster == null || incoming.poster.isEmpty()) incoming.poster = video.poster;
            if (incoming.title == null || incoming.title.isEmpty()) incoming.title = video.title;
            if (incoming.year == null || incoming.year.isEmpty()) incoming.year = video.year;
            if (incoming.remarks == null || incoming.remarks.isEmpty()) incoming.remarks = video.remarks;
            if (incoming.doubanScore == null || incoming.doubanScore.isEmpty()) incoming.doubanScore = video.doubanScore;

            titleText.setText(incoming.title);
            // A changed title clears the HD lock so the next poster load can replace the old HD
            // bitmap. The poster is reloaded only when the URL actually differs and is non-empty,
            // and the HD lookup is run again with the detail's title, year and credits.
            if (!Objects.equals(incoming.title, video.title)) {
                posterImage.resetHdLock();
            }
            if (!Objects.equals(incoming.poster, video.poster)
                    && incoming.poster != null && !incoming.poster.isEmpty()) {
                activity.poster(incoming.poster, posterImage, true);
            }
            ImmersivePoster.resolveHdPortraitPoster(activity, incoming.title, incoming.year, incoming.actor, incoming.director, incoming.poster,
                    !SearchVariants.isComicOrShortDrama(incoming, site.name), bitmap -> {
                        posterImage.setHdBitmap(bitmap);
                        refreshEpisodeStillBitmaps(activity.root, bitmap);
                    });
            // Clearing the description, action and episode boxes first means the content built
            // below is the only content in them.
            bodyBox.removeView(loadingText);
            descriptionBox.removeAllViews();
            actionsBox.removeAllViews();
            episodesBox.removeAllViews();
            int totalEpisodes = 0;
            // Lines with no episodes are removed from incoming.lines in place. Every line left
            // then has at least one episode, which the episodes.get(0) calls below rely on.
            Iterator<Cms.Line> lineIterator = incoming.lines.iterator();
            while (lineIterator.hasNext()) {
                Cms.Line currentLine = lineIterator.next();
                if (currentLine.episodes.isEmpty()) lineIterator.remove();
            }
            if (!incoming.lines.isEmpty()) {
                // The hero's episode total comes from the line chosen by
                // SourcePreferences.lineIndex, not from a sum over all lines.
                totalEpisodes = incoming.lines.get(SourcePreferences.lineIndex(activity, incoming))
                        .episodes.size();
            }
            populateHeroPills(activity, pillsBox, incoming, totalEpisodes);
            updateRatingBadges(doubanBadge, rtBadge, incoming, 0);
            ImmersivePoster.resolveMediaRatings(activity, incoming, ratings ->
                    updateRatingBadges(doubanBadge, rtBadge, incoming, ratings.douban, ratings.rtPercent));

            // After toggling, the stored JSON is read back to get the new state instead of
            // assuming it flipped. That state is passed to CloudSyncDialog and used for the icon,
            // colour and toast. The toggle stores the full incoming detail, while the check uses
            // only site.key and incoming.id.
            favoriteButton.setOnClickListener(view -> {
                activity.prefs.edit().putString("favorites",
                        Favorites.toggle(activity.prefs.getString("favorites", "[]"), site.key, incoming)).apply();
                boolean nowFavorited = Favorites.contains(activity.prefs.getString("favorites", "[]"),
                        site.key, incoming.id);
                CloudSyncDialog.onFavoriteToggled(activity, site.key, incoming.id, nowFavorited);
                favoriteButton.setText(nowFavorited ? "♥" : "♡");
                favoriteButton.setTextColor(nowFavorited ? 0xffff453a : 0xffffffff);
                activity.toast(nowFavorited ? "已加入收藏片库" : "已从片库移除");
            });

            // The first text view shows the description, or the actor line when there is no
            // description. A separate actor view is added only when both exist, and it stays
            // hidden until expanded. Tapping the box switches between 2 and 18 lines. The
            // one-element array gives the lambda a flag it can flip.
            String description = incoming.description == null ? "" : incoming.description.trim();
            String actors = incoming.actor == null || incoming.actor.trim().isEmpty()
                    ? "" : "演职员：" + incoming.actor.trim();
            if (!description.isEmpty() || !actors.isEmpty()) {
                TextView descriptionView = activity.text(
                        description.isEmpty() ? actors : description,
                        13.5f, 0xd9ffffff);
                descriptionView.setGravity(Gravity.CENTER);
                descriptionView.setLineSpacing(activity.dp(3.5f), 1f);
                descriptionView.setMaxLines(2);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                descriptionBox.addView(descriptionView, new LinearLayout.LayoutParams(-1, -2));

                TextView actorsView = activity.text(actors, 12, 0x99ffffff);
                actorsView.setGravity(Gravity.CENTER);
                actorsView.setPadding(0, activity.dp(5), 0, 0);
                actorsView.setMaxLines(3);
                actorsView.setEllipsize(TextUtils.TruncateAt.END);
                actorsView.setVisibility(View.GONE);
                if (!description.isEmpty() && !actors.isEmpty()) {
                    descriptionBox.addView(actorsView, new LinearLayout.LayoutParams(-1, -2));
                }

                final boolean[] expanded = {false};
                descriptionBox.setOnClickListener(view -> {
                    expanded[0] = !expanded[0];
                    descriptionView.setMaxLines(expanded[0] ? 18 : 2);
                    if (!description.isEmpty() && !actors.isEmpty()) {
                        actorsView.setVisibility(expanded[0] ? View.VISIBLE : View.GONE);
                    }
                });
            }

            // With no playable lines, the source button shows the site name and an empty message
            // replaces the episodes. Returning here also skips the play button, the resume text
            // and the related-season search.
            if (incoming.lines.isEmpty()) {
                sourceButton.setText("⇄ " + site.name);
                TextView emptyText = activity.text("暂未获取到可播放的剧集资源", 14, 0xb3ffffff);
                emptyText.setGravity(Gravity.CENTER);
                emptyText.setPadding(activity.dp(4), activity.dp(20), activity.dp(4), activity.dp(20));
                episodesBox.addView(emptyText, new LinearLayout.LayoutParams(-1, -2));
                return;
            }

            // The first history entry, in activity.watchHistory() order, whose site and id both
            // match is treated as the resume point.
            WatchHistory.Entry resumeEntry = null;
            for (WatchHistory.Entry entry : activity.watchHistory()) {
                if (entry.site.equals(site.key) && entry.id.equals(incoming.id)) {
                    resumeEntry = entry;
                    break;
                }
            }
            SeasonMeta currentSeason = parseSeasonMeta(incoming.title);
            WatchHistory.Entry finalResumeEntry = resumeEntry;
            // selectedEpisode is 1-based. It stays 1 when there is no history, when the resume
            // line name is not found, or when the episode name is not in that line. Example: a
            // resumed name found at list index 4 gives 5.
            int selectedEpisode = 1;
            if (resumeEntry != null) {
                Cms.Line resumeLine = null;
                for (Cms.Line line : incoming.lines) {
                    if (line.name.equals(resumeEntry.line)) {
                        resumeLine = line;
                        break;
                    }
                }
                if (resumeLine != null) {
                    for (int i = 0; i < resumeLine.episodes.size(); i++) {
                        if (resumeLine.episodes.get(i).name.equals(resumeEntry.episode)) {
                            selectedEpisode = i + 1;
                            break;
                        }
                    }
                }
            }
            // With history, the label comes from the resumed episode's name. Without it, the label
            // comes from the first episode of the preferred line, numbered 1.
            String playText = "▶   播放 · " + (resumeEntry != null
                    ? formatPlayEpisodeLabel(resumeEntry.episode, selectedEpisode)
                    : formatPlayEpisodeLabel(incoming.lines.get(SourcePreferences.lineIndex(activity, incoming))
                    .episodes.get(0).name, 1));
            final Button playButton = new Button(activity);
            playButton.setTag("detail-play");
            playButton.setAllCaps(false);
            playButton.setMaxLines(1);
            playButton.setSingleLine(true);
            playButton.setEllipsize(TextUtils.TruncateAt.END);
            playButton.setGravity(Gravity.CENTER);
            playButton.setIncludeFontPadding(false);
            playButton.setTextSize(14.5f);
            playButton.setTypeface(null, Typeface.BOLD);
            playButton.setTextColor(0xff121215);
            playButton.setBackground(activity.bg(0xf5ffffff, 999));
            playButton.setPadding(activity.dp(18), 0, activity.dp(18), 0);
            bindTouchFeedback(playButton);
            playButton.setText(playText);
            // renderMobileEpisodes, called at the end of this callback, finds this button by the
            // tag "detail-play" and replaces both its text and this listener for the line it
            // renders.
            playButton.setOnClickListener(view -> {
                if (finalResumeEntry != null) {
                    activity.playBookmark(site, incoming, finalResumeEntry);
                } else {
                    activity.resolvePlayer(site, incoming, incoming.lines.get(SourcePreferences.lineIndex(activity, incoming)),
                            incoming.lines.get(SourcePreferences.lineIndex(activity, incoming)).episodes.get(0));
                }
            });
            actionsBox.addView(playButton, new LinearLayout.LayoutParams(-1, activity.dp(48)));

            if (resumeEntry != null) {
                String episodeDisplayName = formatPlayEpisodeLabel(resumeEntry.episode, selectedEpisode);
                // The watched position appears only when it is above zero. Middle ellipsizing
                // keeps both the episode label and the line name visible when the text is too
                // long.
                TextView resumeText = activity.text(resumeEntry.position > 0
                        ? "已观看 [" + episodeDisplayName + "] 至 " + PlaybackController.formatTime(resumeEntry.position)
                        + " · 线路：" + resumeEntry.line
                        : "已观看 [" + episodeDisplayName + "] · 线路：" + resumeEntry.line,
                        12, 0xccffffff);
                resumeText.setSingleLine(true);
                resumeText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                resumeText.setGravity(Gravity.CENTER);
                resumeText.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), 0);
                actionsBox.addView(resumeText, new LinearLayout.LayoutParams(-1, -2));
            }

            // The line and page start from the preferred line and page 0. When history names an
            // existing line, that line is used, and the page is the resumed episode's position in
            // display order divided by 50. Example: 120 episodes, resume at index 9, descending
            // order gives position 110 and page 2; ascending order gives page 0.
            int selectedLine = SourcePreferences.lineIndex(activity, incoming);
            int selectedPage = 0;
            if (resumeEntry != null) {
                for (int lineIndex = 0; lineIndex < incoming.lines.size(); lineIndex++) {
                    if (incoming.lines.get(lineIndex).name.equals(resumeEntry.line)) {
                        selectedLine = lineIndex;
                        for (int episodeIndex = 0; episodeIndex < incoming.lines.get(lineIndex).episodes.size(); episodeIndex++) {
                            if (incoming.lines.get(lineIndex).episodes.get(episodeIndex).name.equals(resumeEntry.episode)) {
                                int index = activity.prefs.getBoolean("episodes_descending", false)
                                        ? incoming.lines.get(lineIndex).episodes.size() - 1 - episodeIndex
                                        : episodeIndex;
                                selectedPage = index / 50;
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            LinearLayout episodesContainer = activity.vertical();
            episodesContainer.setTag("detail-episodes");
            episodesBox.addView(episodesContainer, new LinearLayout.LayoutParams(-1, -2));

            // TreeMaps keep season numbers in ascending order for the strip and the picker. They
            // start with just the current season and are shared by reference with
            // renderMobileEpisodes and populateRelatedSeasons, which adds seasons it finds later.
            Map<Integer, Cms.Video> seasonVideoMap = new TreeMap<>();
            Map<Integer, String> seasonLabelMap = new TreeMap<>();
            seasonVideoMap.put(currentSeason.seasonNumber, incoming);
            seasonLabelMap.put(currentSeason.seasonNumber, currentSeason.seasonLabel);

            // The current season is rendered first. The background search then re-renders only if
            // it adds at least one new season number.
            renderMobileEpisodes(activity, site, incoming, selectedLine, selectedPage, episodesContainer,
                    finalResumeEntry, seasonVideoMap, seasonLabelMap);
            populateRelatedSeasons(activity, site, incoming, episodesContainer, selectedLine, selectedPage,
                    finalResumeEntry, seasonVideoMap, seasonLabelMap);
        };
        // Without a preloaded detail, loadDetail is responsible for calling presentDetail. A
        // preloaded detail is presented at once, and any exception from it is logged, which leaves
        // the loading text on screen.
        if (initialDetail == null) {
            activity.loadDetail(site, video.id, presentDetail);
        } else {
            try {
                presentDetail.accept(initialDetail);
            } catch (Exception exception) {
                AppLog.w("MobileDetailScreen", "present detail failed", exception);
            }
        }
    }

    /**
     * Labels are gathered in a fixed order: year, area, tag, then remarks. A "共N集" episode count
     * is used only when remarks are empty and there is more than one episode. Example: year
     * "2023", no area or tag, empty remarks and a total of 24 give the pills "2023" and "共24集".
     * Old pills are removed first, so the method can be called again with updated data.
     */
    private static void populateHeroPills(MainActivity activity, LinearLayout pillsBox, Cms.Video video, int total) {
        pillsBox.removeAllViews();
        List<String> labels = new ArrayList<>();
        if (video.year != null && !video.year.trim().isEmpty()) labels.add(video.year.trim());
        if (video.area != null && !video.area.trim().isEmpty()) labels.add(video.area.trim());
        if (video.tag != null && !video.tag.trim().isEmpty()) labels.add(video.tag.trim());
        if (video.remarks != null && !video.remarks.trim().isEmpty()) labels.add(video.remarks.trim());
        else if (total > 1) labels.add("共" + total + "集");

        int count = Math.min(4, labels.size());
        for (int index = 0; index < count; index++) {
            TextView pill = activity.text(labels.get(index), 12, 0xf2ffffff);
            pill.setTypeface(null, Typeface.BOLD);
            pill.setSingleLine(true);
            pill.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
            activity.glass(pill, 999);
            LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(-2, -2);
            if (index > 0) pillParams.leftMargin = activity.dp(8);
            pillsBox.addView(pill, pillParams);
        }
    }

    /**
     * Walks the view tree depth-first and hands the HD bitmap to every EpisodeStillCropView it
     * finds. Null parents and null or recycled bitmaps stop the walk at once, so a bitmap recycled
     * elsewhere is never drawn.
     */
    static void refreshEpisodeStillBitmaps(View parent, Bitmap hd) {
        if (parent == null || hd == null || hd.isRecycled()) return;
        if (parent instanceof EpisodeStillCropView) {
            ((EpisodeStillCropView) parent).setImageBitmap(hd);
        } else if (parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                refreshEpisodeStillBitmaps(viewGroup.getChildAt(i), hd);
            }
        }
    }

    /** 渲染剧集区：季数选择、排序、集数按钮、剧集卡片与分页。 */
    static void renderMobileEpisodes(MainActivity activity, Cms.Site site, Cms.Video video, int lineIndex,
                                     int page, LinearLayout container, WatchHistory.Entry resume,
                                     Map<Integer, Cms.Video> seasonVideoMap,
                                     Map<Integer, String> seasonLabelMap) {
        // Each render records the shown line name, page and episode count in
        // activity.current.selection.
        if (activity.current != null) {
            activity.current.selection.select(
                    video.lines.get(lineIndex).name, page, video.lines.get(lineIndex).episodes.size());
        }
        container.removeAllViews();
        // lineIndex must be a valid index into video.lines. Callers pass the preferred or resumed
        // index, the same index again for sort and page changes, or the index chosen in the
        // picker.
        Cms.Line line = video.lines.get(lineIndex);
        boolean descending = activity.prefs.getBoolean("episodes_descending", false);
        SeasonMeta currentSeason = parseSeasonMeta(video.title);

        // selectedEpisode is a 0-based index into the stored episode order. It is taken from
        // history only when this line is the resumed one; otherwise it is 0, which highlights the
        // first stored episode.
        int selectedEpisode = 0;
        if (resume != null && line.name.equals(resume.line)) {
            for (int i = 0; i < line.episodes.size(); i++) {
                if (line.episodes.get(i).name.equals(resume.episode)) { selectedEpisode = i; break; }
            }
        }
        // The toolbar and play button were created in show and are found again by tag, so every
        // render rebinds them to the line it shows. The else branch runs only when the resume
        // entry is not on this line, and then episodeForPlay is 0, so it starts the first episode
        // in stored order.
        if (activity.root != null) {
            View playView = activity.root.findViewWithTag("detail-play");
            if (playView instanceof Button && !line.episodes.isEmpty()) {
                Button playButton = (Button) playView;
                playButton.setText("▶   播放 · " + formatPlayEpisodeLabel(
                        line.episodes.get(selectedEpisode).name, selectedEpisode + 1));
                int episodeForPlay = selectedEpisode;
                playButton.setOnClickListener(view -> {
                    if (resume != null && line.name.equals(resume.line)) {
                        activity.playBookmark(site, video, resume);
                    } else {
                        activity.resumeAt = 0;
                        activity.resolvePlayer(site, video, line, line.episodes.get(episodeForPlay));
                    }
                });
            }

            View sourcePicker = activity.root.findViewWithTag("detail-source-picker");
            if (sourcePicker instanceof TextView) {
                TextView sourcePickerText = (TextView) sourcePicker;
                sourcePickerText.setText("⇄ " + line.name + " ⌄");
                // The picker lists every line with its episode count and site name, with the
                // current line preselected. Choosing one stores the line's name as preferred_line
                // and re-renders that line from page 0. The neutral button runs a cross-site
                // search on the video's search title.
                sourcePickerText.setOnClickListener(view -> {
                    String[] labels = new String[video.lines.size()];
                    for (int lineIndex2 = 0; lineIndex2 < video.lines.size(); lineIndex2++) {
                        Cms.Line item = video.lines.get(lineIndex2);
                        labels[lineIndex2] = item.name + "  (共 " + item.episodes.size() + " 集 · " + site.name + ")";
                    }
                    new AppDialog.Builder(activity)
                            .wrapChoices()
                            .setTitle("切换播放源 (" + video.lines.size() + ")")
                            .setSingleChoiceItems(labels, lineIndex, (dialog, which) -> {
                                dialog.dismiss();
                                activity.prefs.edit().putString("preferred_line", video.lines.get(which).name).apply();
                                renderMobileEpisodes(activity, site, video, which, 0, container, resume, seasonVideoMap, seasonLabelMap);
                            })
                            .setNeutralButton("🔍 跨片源搜索", (dialog, which) ->
                                    activity.crossSearch(Cms.searchTitle(video)))
                            .setNegativeButton("取消", null)
                            .show();
                });
            }
            // Downloads open on the shown line. The resumed episode name is passed only when the
            // resume entry is on this line; otherwise an empty name is passed.
            View downloadView = activity.root.findViewWithTag("episodes-download");
            if (downloadView != null) {
                String pickEpisode = resume != null && line.name.equals(resume.line)
                        ? resume.episode : "";
                downloadView.setOnClickListener(view ->
                        MobileDownloads.pick(activity, site, video, line, pickEpisode));
            }
        }

        LinearLayout head = activity.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(head, new LinearLayout.LayoutParams(-1, -2));

        // The season header shows the current season's label, and a "共N季" count appears only once
        // the map holds more than one season. Tapping it opens the drawer picker, which reads the
        // maps at tap time and so includes seasons added later.
        LinearLayout seasonRow = activity.row();
        seasonRow.setTag("detail-season-picker");
        seasonRow.setGravity(Gravity.CENTER_VERTICAL);
        bindTouchFeedback(seasonRow);
        TextView seasonTitle = activity.text(currentSeason.seasonLabel, 18, 0xffffffff);
        seasonTitle.setTypeface(null, Typeface.BOLD);
        seasonRow.addView(seasonTitle);
        if (seasonVideoMap.size() > 1) {
            TextView badge = activity.text("共" + seasonVideoMap.size() + "季", 10.5f, 0xf2ffffff);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2));
            badge.setBackground(activity.bg(0x2effffff, 999));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.leftMargin = activity.dp(6);
            seasonRow.addView(badge, badgeParams);
        }
        TextView seasonChevron = activity.text(" ⌄", 16, 0xccffffff);
        seasonChevron.setTypeface(null, Typeface.BOLD);
        seasonRow.addView(seasonChevron);
        seasonRow.setOnClickListener(view ->
                showSeasonPickerDialog(activity, site, video, currentSeason, seasonVideoMap, seasonLabelMap));
        head.addView(seasonRow, new LinearLayout.LayoutParams(0, -2, 1));

        // The toggle writes the opposite of the order this render used and re-renders from page 0,
        // because page numbers refer to positions in display order and change meaning when the
        // order flips.
        TextView sort = activity.text(descending ? "↓ 倒序" : "↑ 正序", 12, 0xe6ffffff);
        sort.setTag("episodes-order");
        sort.setTypeface(null, Typeface.BOLD);
        sort.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
        sort.setBackground(glassBg(activity, 0x24ffffff, 0x30ffffff, 999));
        bindTouchFeedback(sort);
        sort.setOnClickListener(view -> {
            activity.prefs.edit().putBoolean("episodes_descending", !descending).apply();
            renderMobileEpisodes(activity, site, video, lineIndex, 0, container, resume, seasonVideoMap, seasonLabelMap);
        });
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(-2, -2);
        sortParams.rightMargin = activity.dp(8);
        head.addView(sort, sortParams);

        // The grid dialog gets the order captured at this render, so it lists episodes in the same
        // direction as the strip.
        TextView grid = activity.text("⊞ 全部剧集 (" + line.episodes.size() + ")", 12, 0xe6ffffff);
        grid.setTag("episodes-all-grid");
        grid.setTypeface(null, Typeface.BOLD);
        grid.setPadding(activity.dp(11), activity.dp(5), activity.dp(11), activity.dp(5));
        grid.setBackground(glassBg(activity, 0x24ffffff, 0x30ffffff, 999));
        bindTouchFeedback(grid);
        grid.setOnClickListener(view ->
                showAllEpisodesDialog(activity, site, video, line, descending, resume));
        head.addView(grid);

        LinearLayout seasonsBox = activity.vertical();
        seasonsBox.setTag("detail-seasons");
        container.addView(seasonsBox, new LinearLayout.LayoutParams(-1, -2));
        // The seasons box is always added so its position in the layout is fixed; the strip is
        // drawn into it only when at least two seasons are known.
        if (seasonVideoMap.size() > 1) {
            renderSeasonStrip(activity, site, video, currentSeason, seasonsBox, seasonVideoMap, seasonLabelMap);
        }

        // A page covers display positions from page×50 up to but not including min(page×50+50,
        // size). Example: 120 episodes on page 2 cover positions 100 to 119.
        int visibleStart = page * 50;
        int visibleEnd = Math.min(visibleStart + 50, line.episodes.size());

        // 当前页的集数按钮
        activity.gap(container, 12);
        HorizontalScrollView stripScroll = new HorizontalScrollView(activity);
        stripScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout pageStrip = activity.row();
        stripScroll.addView(pageStrip);
        container.addView(stripScroll, new LinearLayout.LayoutParams(-1, -2));
        for (int index = visibleStart; index < visibleEnd; index++) {
            // In descending order, display position p maps to stored index size−1−p. Example: 120
            // episodes, position 100 maps to index 19, and the chip shows 20 because chips always
            // show the stored index plus one.
            int episodeIndex = descending ? line.episodes.size() - 1 - index : index;
            Cms.Episode episode = line.episodes.get(episodeIndex);
            boolean selected = episodeIndex == selectedEpisode;
            TextView chip = activity.text(String.valueOf(episodeIndex + 1), 12.5f,
                    selected ? 0xff121215 : 0xd9ffffff);
            chip.setTag("episode:" + line.name + ":" + episodeIndex);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setMinWidth(activity.dp(32));
            chip.setMinimumWidth(activity.dp(32));
            chip.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
            chip.setBackground(selected ? activity.bg(0xffffffff, 999) : glassBg(activity, 0x24ffffff, 0x28ffffff, 999));
            bindTouchFeedback(chip);
            // Every direct episode pick in this screen sets activity.resumeAt to 0 before
            // resolvePlayer; only the playBookmark paths skip that.
            chip.setOnClickListener(view -> {
                activity.resumeAt = 0;
                activity.resolvePlayer(site, video, line, episode);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, activity.dp(30));
            chipParams.rightMargin = activity.dp(7);
            pageStrip.addView(chip, chipParams);
        }

        // 当前页的剧集卡片
        activity.gap(container, 14);
        HorizontalScrollView cardScroll = new HorizontalScrollView(activity);
        cardScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout cardRow = activity.row();
        cardScroll.addView(cardRow);
        container.addView(cardScroll, new LinearLayout.LayoutParams(-1, -2));
        for (int index = visibleStart; index < visibleEnd; index++) {
            int episodeIndex = descending ? line.episodes.size() - 1 - index : index;
            Cms.Episode episode = line.episodes.get(episodeIndex);
            boolean selected = episodeIndex == selectedEpisode;
            String rawName = episode.name;
            int episodeNumber = episodeIndex + 1;
            // The card badge uses the stored position, zero-padded to two digits, not the episode
            // name. Example: index 4 gives "▶ E05" whatever the raw name says.
            EpisodeDisplay display = parseEpisodeDisplay(rawName, episodeNumber);
            String episodeBadge = "▶ E" + String.format(Locale.US, "%02d", episodeNumber);
            String displayTitle = display.cleanTitle;

            LinearLayout card = activity.vertical();
            card.setTag("ep-card:" + line.name + ":" + episodeIndex);
            bindTouchFeedback(card);
            card.setOnClickListener(view -> {
                activity.resumeAt = 0;
                activity.resolvePlayer(site, video, line, episode);
            });
            // A long press queues just this one episode for download. Returning true consumes the
            // gesture so the click handler does not also start playback.
            card.setOnLongClickListener(view -> {
                List<Cms.Episode> one = Collections.singletonList(episode);
                MobileDownloads.enqueue(activity, site, video, line, one);
                return true;
            });

            FrameLayout thumb = new FrameLayout(activity);
            GradientDrawable thumbBg = new GradientDrawable();
            thumbBg.setColor(0xff141d18);
            thumbBg.setCornerRadius(activity.dp(14));
            thumb.setBackground(thumbBg);
            // Clipping to the outline of the rounded background keeps the still image inside the
            // 14dp corners.
            thumb.setClipToOutline(true);

            EpisodeStillCropView episodeStill = new EpisodeStillCropView(activity, episodeIndex);
            thumb.addView(episodeStill, new FrameLayout.LayoutParams(-1, -1));

            // Episode stills reuse the bitmap the backdrop already holds when one exists and is
            // not recycled. Otherwise the poster URL is loaded into each still. An HD bitmap
            // arriving later replaces both through refreshEpisodeStillBitmaps.
            Bitmap stillBitmap = null;
            View backdropStillView = activity.root != null ? activity.root.findViewWithTag("detail-backdrop") : null;
            if (backdropStillView instanceof PortraitBackdropView) {
                stillBitmap = ((PortraitBackdropView) backdropStillView).getPosterBitmap();
            }
            if (stillBitmap != null && !stillBitmap.isRecycled()) {
                episodeStill.setImageBitmap(stillBitmap);
            } else if (video.poster != null && !video.poster.isEmpty()) {
                activity.poster(video.poster, episodeStill, true);
            }

            // The scrim darkens toward the bottom, where the episode chip and line name are drawn
            // over the image.
            View scrim = new View(activity);
            GradientDrawable scrimBg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x18000000, 0x88000000});
            scrimBg.setCornerRadius(activity.dp(14));
            scrim.setBackground(scrimBg);
            thumb.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            // The spec badge appears in the top-right corner only when parseEpisodeDisplay found a
            // leading bracketed tag in the episode name.
            if (display.specBadge != null && !display.specBadge.isEmpty()) {
                TextView technicalBadge = activity.text(display.specBadge, 10, 0xffffffff);
                technicalBadge.setTypeface(null, Typeface.BOLD);
                technicalBadge.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2));
                technicalBadge.setBackground(glassBg(activity, 0xb3121215, 0x40ffffff, 6));
                FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
                badgeParams.setMargins(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                thumb.addView(technicalBadge, badgeParams);
            }

            LinearLayout tagRow = activity.row();
            tagRow.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            tagParams.setMargins(activity.dp(9), activity.dp(8), activity.dp(9), activity.dp(8));
            thumb.addView(tagRow, tagParams);

            TextView cardChip = activity.text(episodeBadge, 10.5f, selected ? 0xff121215 : 0xffffffff);
            cardChip.setTypeface(null, Typeface.BOLD);
            cardChip.setPadding(activity.dp(7), activity.dp(2.5f), activity.dp(7), activity.dp(2.5f));
            cardChip.setBackground(activity.bg(selected ? 0xffffffff : 0xa6121215, 6));
            tagRow.addView(cardChip);

            TextView sourceTag = activity.text(line.name, 10.5f, 0xd9ffffff);
            sourceTag.setTypeface(null, Typeface.BOLD);
            sourceTag.setGravity(Gravity.RIGHT);
            sourceTag.setSingleLine(true);
            sourceTag.setEllipsize(TextUtils.TruncateAt.END);
            tagRow.addView(sourceTag, new LinearLayout.LayoutParams(0, -2, 1));

            // The stroke overlay is added last so it draws above the image, scrim and tags. It is
            // 2dp and opaque white for the selected episode and a faint 0.8dp line otherwise.
            View stroke = new View(activity);
            GradientDrawable strokeDrawable = new GradientDrawable();
            strokeDrawable.setColor(Color.TRANSPARENT);
            strokeDrawable.setCornerRadius(activity.dp(14));
            strokeDrawable.setStroke(activity.dp(selected ? 2 : 0.8f),
                    selected ? 0xffffffff : 0x33ffffff);
            stroke.setBackground(strokeDrawable);
            thumb.addView(stroke, new FrameLayout.LayoutParams(-1, -1));
            card.addView(thumb, new LinearLayout.LayoutParams(activity.dp(224), activity.dp(126)));

            // The subtitle reads as year, then "第N集", then the spec badge, each part joined by " ·
            // " and each left out when absent.
            String distText = video.year != null && !video.year.trim().isEmpty()
                    ? video.year.trim() + " · " : "";
            TextView subtitle = activity.text(distText + "第" + episodeNumber + "集"
                            + (display.specBadge != null ? " · " + display.specBadge : ""),
                    11, 0x99ffffff);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPadding(activity.dp(2), activity.dp(8), activity.dp(2), 0);
            card.addView(subtitle);

            // A cleaned title that already starts with "第" is used as is; any other gets a "第 N 集
            // · " prefix. Example: "[1080P] 03.mp4" at index 2 cleans to "E03", giving the title
            // "第 3 集 · E03" and a subtitle ending in "第3集 · 1080P".
            TextView cardTitle = activity.text(displayTitle.startsWith("第") ? displayTitle
                    : "第 " + episodeNumber + " 集 · " + displayTitle, 13.5f, 0xffffffff);
            cardTitle.setTypeface(null, Typeface.BOLD);
            cardTitle.setSingleLine(true);
            cardTitle.setEllipsize(TextUtils.TruncateAt.END);
            cardTitle.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), 0);
            card.addView(cardTitle);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(activity.dp(224), -2);
            cardParams.rightMargin = activity.dp(14);
            cardRow.addView(card, cardParams);
        }

        // 集数超过 50 时显示分页按钮
        int totalPages = (line.episodes.size() + 49) / 50;
        // The page count is the ceiling of size/50, for example (120+49)/50 = 3. With a single
        // page, no page row is added.
        if (totalPages > 1) {
            activity.gap(container, 12);
            HorizontalScrollView pageButtons = new HorizontalScrollView(activity);
            pageButtons.setHorizontalScrollBarEnabled(false);
            LinearLayout pageRow = activity.row();
            pageButtons.addView(pageRow);
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                boolean current = pageIndex == page;
                int from = pageIndex * 50 + 1;
                int to = Math.min(line.episodes.size(), (pageIndex + 1) * 50);
                // Labels show the display range of each page. Ascending pages read "1 · 50", "51 ·
                // 100" and so on. In descending order they count down and stop at 1. Example: for
                // 120 episodes, page 0 reads "120 · 71" and page 2 reads "20 · 1".
                TextView button = activity.text(descending
                                ? (line.episodes.size() - pageIndex * 50) + " · "
                                + Math.max(1, line.episodes.size() - (pageIndex + 1) * 50 + 1)
                                : from + " · " + to,
                        12.5f, current ? 0xff121215 : 0xd9ffffff);
                button.setTypeface(null, Typeface.BOLD);
                button.setPadding(activity.dp(15), activity.dp(6), activity.dp(15), activity.dp(6));
                button.setBackground(activity.bg(current ? 0xffffffff : 0x24ffffff, 999));
                bindTouchFeedback(button);
                int nextPage = pageIndex;
                button.setOnClickListener(view -> renderMobileEpisodes(activity, site, video, lineIndex,
                        nextPage, container, resume, seasonVideoMap, seasonLabelMap));
                LinearLayout.LayoutParams pageButtonParams = new LinearLayout.LayoutParams(-2, -2);
                pageButtonParams.rightMargin = activity.dp(8);
                pageRow.addView(button, pageButtonParams);
            }
            container.addView(pageButtons, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * An ImageView that crops the same poster differently for each episode index, so neighbouring
     * cards show different parts of one image. The matrix is recomputed whenever the frame changes
     * and whenever a bitmap arrives through setImageBitmap.
     */
    static final class EpisodeStillCropView extends ImageView {
        private final int epIndex;
        private final Matrix cropMatrix = new Matrix();

        EpisodeStillCropView(MainActivity activity, int epIndex) {
            super(activity);
            this.epIndex = epIndex;
            setScaleType(ScaleType.MATRIX);
        }

        @Override protected boolean setFrame(int l, int t, int r, int b) {
            boolean changed = super.setFrame(l, t, r, b);
            updateCropMatrix(r - l, b - t);
            return changed;
        }

        @Override public void setImageBitmap(Bitmap bm) {
            super.setImageBitmap(bm);
            updateCropMatrix(getWidth(), getHeight());
        }

        private void updateCropMatrix(int viewW, int viewH) {
            // Nothing is done until both the drawable and the view have positive sizes. The frame
            // callback covers bitmaps that were set before layout.
            if (getDrawable() == null || viewW <= 0 || viewH <= 0) return;
            int bw = getDrawable().getIntrinsicWidth();
            int bh = getDrawable().getIntrinsicHeight();
            if (bw <= 0 || bh <= 0) return;

            cropMatrix.reset();
            // cropScale cycles through 1.04, 1.07, 1.10 and 1.13 with period 4, and the anchors
            // cycle with period 5, so the combined crop repeats every 20 episodes. Example: a
            // 224×126 view and a 1000×1500 bitmap at index 1 give scale 0.224×1.07 ≈ 0.2397 and a
            // translation of about (−5.96, −84.07).
            float cropScale = 1.04f + ((epIndex % 4) * 0.03f);
            float scale = Math.max((float) viewW / bw, (float) viewH / bh) * cropScale;
            float[] xAnchors = {0.50f, 0.38f, 0.62f, 0.45f, 0.55f};
            float[] yAnchors = {0.22f, 0.36f, 0.50f, 0.30f, 0.44f};
            float ax = xAnchors[epIndex % xAnchors.length];
            float ay = yAnchors[epIndex % yAnchors.length];

            cropMatrix.setScale(scale, scale);
            // The anchors place that fraction of the overflow on the left or top side. 0.5 centres
            // the image, and smaller values keep more of the upper or left part in view.
            cropMatrix.postTranslate(
                    (viewW - bw * scale) * ax,
                    (viewH - bh * scale) * ay);
            setImageMatrix(cropMatrix);
        }
    }

    /**
     * Pairs the cleaned episode title with an optional technical tag. specBadge is null when the
     * name had no leading bracketed tag.
     */
    static final class EpisodeDisplay {
        final String cleanTitle;
        final String specBadge;

        EpisodeDisplay(String cleanTitle, String specBadge) {
            this.cleanTitle = cleanTitle;
            this.specBadge = specBadge;
        }
    }

    /**
     * Only the first line of the name is used, with whitespace runs collapsed. A leading "[tag]"
     * becomes specBadge, and a trailing video file extension is dropped.
     */
    static EpisodeDisplay parseEpisodeDisplay(String rawTitle, int episodeNumber) {
        String text = rawTitle == null ? "" : rawTitle.trim();
        int newlineIndex = text.indexOf('\n');
        String mainTitle = newlineIndex >= 0 ? text.substring(0, newlineIndex).trim() : text;
        mainTitle = mainTitle.replace('\r', ' ').replaceAll("\\s+", " ").trim();

        String specBadge = null;
        Matcher tagMatcher = Pattern.compile("^\\[([^\\]]+)\\]\\s*(.*)$").matcher(mainTitle);
        if (tagMatcher.matches()) {
            specBadge = tagMatcher.group(1).trim();
            mainTitle = tagMatcher.group(2).trim();
        }

        mainTitle = mainTitle.replaceAll("(?i)\\.(mkv|mp4|ts|flv|avi|mov|m3u8)$", "").trim();
        // 标题前后重复（"名 名"）时只保留一半
        if (mainTitle.length() > 12 && mainTitle.length() % 2 == 1) {
            // A name made of two equal halves around a middle space is cut to one half, compared
            // case-insensitively. It must be longer than 12 characters and odd in length. Example:
            // "Pilot Part A Pilot Part A" is 25 long, with a space at index 12, so it becomes
            // "Pilot Part A".
            int mid = mainTitle.length() / 2;
            if (mainTitle.charAt(mid) == ' '
                    && mainTitle.substring(0, mid).equalsIgnoreCase(mainTitle.substring(mid + 1))) {
                mainTitle = mainTitle.substring(0, mid).trim();
            }
        }
        // Empty names and bare numbers such as "07", "e7" or "E007" become "E" plus the position,
        // zero-padded. The position comes from episodeNumber and not from the digits in the name,
        // so "12" at position 3 becomes "E03".
        if (mainTitle.isEmpty() || mainTitle.matches("(?i)^[Ee]?0*\\d+$")) {
            mainTitle = "E" + String.format(Locale.US, "%02d", episodeNumber);
        }
        return new EpisodeDisplay(mainTitle, specBadge);
    }

    /**
     * The checks run in order and the first match wins. A Chinese ordinal in the cleaned title
     * wins, so "第十二集 大结局" gives "第 十二 集". Next, titles of the form "E" plus digits become "第 N 集"
     * using episodeNumber. Short titles of ten characters or fewer, with no dot and no resolution,
     * codec or source word, are returned as they are. Everything else, including empty titles,
     * falls back to "第 N 集".
     */
    static String formatPlayEpisodeLabel(String rawName, int episodeNumber) {
        EpisodeDisplay display = parseEpisodeDisplay(rawName, episodeNumber);
        String title = display.cleanTitle == null ? "" : display.cleanTitle.trim();
        Matcher zhMatcher = Pattern.compile("第\\s*([一二三四五六七八九十百零两\\d]+)\\s*([集话期篇])").matcher(title);
        if (zhMatcher.find()) {
            return "第 " + zhMatcher.group(1) + " " + zhMatcher.group(2);
        }
        if (title.matches("(?i)^[Ee]\\d+$")) {
            return "第 " + episodeNumber + " 集";
        }
        if (title.length() <= 10 && !title.contains(".")
                && !title.matches("(?i).*(1080|2160|720|4k|web|h264|h265|x264|x265|ddp|aac|hdr|dv|remux|bluray).*")) {
            return title.isEmpty() ? "第 " + episodeNumber + " 集" : title;
        }
        return "第 " + episodeNumber + " 集";
    }

    /** 全部剧集网格对话框。 */
    private static void showAllEpisodesDialog(MainActivity activity, Cms.Site site, Cms.Video video,
                                              Cms.Line line, boolean descending, WatchHistory.Entry resume) {
        // The grid has three columns. Its estimated height is rows×dp(50)+dp(12), with rows =
        // ceil(count/3). When that fits under min(dp(460), 60% of the screen height) the scroll
        // view wraps its content; otherwise it is fixed at that maximum and scrolls. Example: 40
        // episodes give 14 rows.
        int episodeCount = line.episodes.size();
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setTag("app-dialog");
        int dialogWidth = Math.min(activity.windowWidth() - activity.dp(28), activity.dp(420));

        LinearLayout panel = activity.vertical();
        panel.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18));
        GradientDrawable panelBg = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xf41c2421, 0xf8111715});
        panelBg.setCornerRadius(activity.dp(28));
        panelBg.setStroke(Math.max(1, activity.dp(1)), 0x36ffffff);
        panel.setBackground(panelBg);

        LinearLayout top = activity.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = activity.text("全部剧集 · " + line.name + " (" + episodeCount + ")", 17, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = activity.text("✕", 14, 0xd9ffffff);
        close.setGravity(Gravity.CENTER);
        close.setBackground(glassBg(activity, 0x24ffffff, 0x2effffff, 999));
        bindTouchFeedback(close);
        close.setOnClickListener(view -> dialog.dismiss());
        top.addView(close, new LinearLayout.LayoutParams(activity.dp(30), activity.dp(30)));
        panel.addView(top, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(panel, 14);

        ScrollView gridScroll = new ScrollView(activity);
        gridScroll.setVerticalScrollBarEnabled(false);
        LinearLayout grid = activity.vertical();
        grid.setPadding(0, activity.dp(2), 0, activity.dp(6));
        gridScroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        int maxGridHeight = Math.min(activity.dp(460),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.60f));
        int rows = (episodeCount + 2) / 3;
        int gridHeightValue = rows * activity.dp(50) + activity.dp(12);
        int scrollHeight = gridHeightValue <= maxGridHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : maxGridHeight;
        panel.addView(gridScroll, new LinearLayout.LayoutParams(-1, scrollHeight));

        LinearLayout row = null;
        for (int index = 0; index < episodeCount; index++) {
            // A new row starts at every third cell, so row is set before the first addView and is
            // null after the loop only when there are no episodes.
            if (index % 3 == 0) {
                row = activity.row();
                grid.addView(row, new LinearLayout.LayoutParams(-1, -2));
            }
            int episodeIndex = descending ? episodeCount - 1 - index : index;
            final Cms.Episode episode = line.episodes.get(episodeIndex);
            // The playing highlight needs both the resume line to be this line and the episode
            // name to match exactly.
            boolean playing = resume != null && line.name.equals(resume.line)
                    && episode.name.equals(resume.episode);

            TextView button = activity.text(parseEpisodeDisplay(episode.name, episodeIndex + 1).cleanTitle, 13,
                    playing ? 0xff111114 : 0xffffffff);
            button.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
            button.setGravity(Gravity.CENTER);
            button.setSingleLine(true);
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10));
            button.setBackground(playing
                    ? activity.bg(0xffffffff, 12)
                    : glassBg(activity, 0x26ffffff, 0x24ffffff, 12));
            bindTouchFeedback(button);
            button.setOnClickListener(view -> {
                dialog.dismiss();
                activity.resumeAt = 0;
                activity.resolvePlayer(site, video, line, episode);
            });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                    0, activity.dp(42), 1);
            cellParams.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
            row.addView(button, cellParams);
        }
        // The last partial row is padded with weighted empty views so its real cells keep a
        // one-third width instead of stretching. Example: 40 episodes leave 1 cell in the last
        // row, which gets 2 spacers.
        if (row != null && episodeCount % 3 != 0) {
            for (int remaining = episodeCount % 3; remaining < 3; remaining++) {
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
                spacerParams.setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4));
                row.addView(new View(activity), spacerParams);
            }
        }

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // The transparent window background lets the panel's rounded gradient show its own
        // corners. The width is the smaller of the window width minus dp(28) and dp(420), and the
        // content behind is dimmed.
        if (window != null) {
            window.getDecorView().setTag("app-dialog");
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.width = dialogWidth;
            attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
            attrs.gravity = Gravity.CENTER;
            attrs.dimAmount = 0.62f;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setAttributes(attrs);
        }
        dialog.show();
        // The scale-and-fade entrance runs only when activity.reduced is false; otherwise the
        // panel appears at once.
        if (!activity.reduced) {
            panel.setScaleX(0.95f);
            panel.setScaleY(0.95f);
            panel.setAlpha(0f);
            panel.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(180).start();
        }
    }

    /** 季数横滑选择条。 */
    private static void renderSeasonStrip(MainActivity activity, Cms.Site site, Cms.Video video, SeasonMeta meta,
                                          LinearLayout seasonsBox, Map<Integer, Cms.Video> seasonVideoMap,
                                          Map<Integer, String> seasonLabelMap) {
        // Chips follow the TreeMap's ascending season order. A chip counts as selected when its
        // video has the same id as the shown video or when its number equals the parsed current
        // season. number is unboxed for the comparison with the int field.
        seasonsBox.removeAllViews();
        activity.gap(seasonsBox, 11);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = activity.row();
        scroll.addView(row);
        seasonsBox.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        for (Integer number : seasonVideoMap.keySet()) {
            Cms.Video seasonVideo = seasonVideoMap.get(number);
            String label = seasonLabelMap.get(number);
            boolean selected = (seasonVideo != null && Objects.equals(seasonVideo.id, video.id))
                    || number == meta.seasonNumber;
            TextView chip = activity.text(label, 12.5f, selected ? 0xff121215 : 0xe6ffffff);
            chip.setTag("detail-season:" + number);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setPadding(activity.dp(14), activity.dp(5), activity.dp(14), activity.dp(5));
            chip.setBackground(selected
                    ? activity.bg(0xffffffff, 999)
                    : glassBg(activity, 0x24ffffff, 0x30ffffff, 999));
            bindTouchFeedback(chip);
            // Tapping the season already shown does nothing. Any other season calls show with no
            // preloaded detail, which tears down this page, bumps activity.generation and loads
            // that season's detail from scratch.
            chip.setOnClickListener(view -> {
                if (seasonVideo == null || Objects.equals(seasonVideo.id, video.id)) return;
                show(activity, site, seasonVideo, null);
            });
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, activity.dp(32));
            chipParams.rightMargin = activity.dp(8);
            row.addView(chip, chipParams);
        }
    }

    /** 底部面板选择季数。 */
    private static void showSeasonPickerDialog(MainActivity activity, Cms.Site site, Cms.Video video,
                                               SeasonMeta currentSeason, Map<Integer, Cms.Video> seasonVideoMap,
                                               Map<Integer, String> seasonLabelMap) {
        // Each entry reads as the season label, then the video title and trimmed remarks in
        // parentheses. The preselected index is the last season that matches by id or by number,
        // and it stays 0 when none does.
        List<Integer> seasonNumbers = new ArrayList<>(seasonVideoMap.keySet());
        String[] labels = new String[seasonNumbers.size()];
        int selectedSeason = 0;
        for (int index = 0; index < seasonNumbers.size(); index++) {
            int number = seasonNumbers.get(index);
            Cms.Video seasonVideo = seasonVideoMap.get(number);
            String label = seasonLabelMap.get(number);
            labels[index] = label + "  (" + (seasonVideo != null ? seasonVideo.title : video.title)
                    + (seasonVideo != null && seasonVideo.remarks != null && !seasonVideo.remarks.trim().isEmpty()
                    ? " · " + seasonVideo.remarks.trim() : "") + ")";
            if ((seasonVideo != null && Objects.equals(seasonVideo.id, video.id))
                    || number == currentSeason.seasonNumber) {
                selectedSeason = index;
            }
        }
        MobileShell.showDrawerPicker(activity,
                seasonNumbers.size() > 1 ? "选择季数（共 " + seasonNumbers.size() + " 季）" : "选择季数",
                labels, selectedSeason, which -> {
                    // Indexes outside the list and the season already shown are ignored; any other
                    // choice rebuilds the page for that season through show.
                    if (which < 0 || which >= seasonNumbers.size()) return;
                    int seasonNumber = seasonNumbers.get(which);
                    Cms.Video target = seasonVideoMap.get(seasonNumber);
                    if (target == null || Objects.equals(target.id, video.id)) return;
                    show(activity, site, target, null);
                });
    }

    /** 解析中文或阿拉伯数字，支持“十/十一/二十一”等写法；识别失败返回 1。 */
    static int parseChineseNumber(String token) {
        // Null, blank, zero and negative input all yield 1. A value too large for int makes
        // parseInt throw; the loop below ignores ASCII digits, so it also yields 1.
        if (token == null) return 1;
        String value = token.trim();
        if (value.isEmpty()) return 1;
        try {
            return Integer.parseInt(value) > 0 ? Integer.parseInt(value) : 1;
        } catch (NumberFormatException ignored) {}

        final String digits = "零一二三四五六七八九";
        if ("十".equals(value) || "拾".equals(value)) return 10;

        // Around 十 or 拾, the character before gives the tens (1 when absent) and the character
        // after gives the units (0 when absent). The split keeps trailing empty parts. Examples:
        // "十一" gives 11, "二十" gives 20 and "二十一" gives 21.
        if (value.contains("十") || value.contains("拾")) {
            String[] parts = value.split("[十拾]", -1);
            int tenPart = parts[0].isEmpty() ? 1 : Math.max(1, digits.indexOf(parts[0].charAt(0)));
            int onePart = parts.length > 1 && !parts[1].isEmpty()
                    ? Math.max(0, digits.indexOf(parts[1].charAt(0))) : 0;
            int parsed = tenPart * 10 + onePart;
            return parsed > 0 ? parsed : 1;
        }

        // Without a tens character, each numeral is read as a decimal digit and 两 counts as 2.
        // Example: "一二" gives 12 and "两" gives 2. Characters that are not numerals are skipped.
        int result = 0;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            int number = digits.indexOf(ch);
            if (ch == '两') number = 2;
            if (number >= 0) {
                result = result * 10 + number;
            }
        }
        return result > 0 ? result : 1;
    }

    /** 从标题识别季数；识别不出时按单季处理。 */
    static SeasonMeta parseSeasonMeta(String rawTitle) {
        // A trailing bracketed quality, language or completion tag is removed first, so "Show
        // S02【1080P】" is parsed as "Show S02". If removing it leaves nothing, the raw title is
        // used instead.
        String title = (rawTitle == null ? "" : rawTitle.trim())
                .replaceAll("(?i)\\s*[\\[【(（](?:4K|2160P|1080P|720P|HD|BD|国语|粤语|中字|双语|完结|全集)[^\\]】)）]*[\\]】)）]\\s*$", "")
                .trim();
        if (title.isEmpty() && rawTitle != null) title = rawTitle.trim();

        // ① 中文季数
        Matcher zh = Pattern.compile(
                "^(.+?)\\s*(?:[（(\\[【·:：\\-—]\\s*)?第\\s*([一二三四五六七八九十百零两\\d]+)\\s*([季部辑篇])(?:\\s*[)）\\]】])?\\s*$")
                .matcher(title);
        // This matches titles that end in 第N季, 第N部, 第N辑 or 第N篇, with an optional separator or
        // brackets. Example: "名侦探 第二季" gives base "名侦探", season 2 and the label "第 2 季". A base
        // that trims to empty falls through to the next pattern.
        if (zh.matches()) {
            String base = zh.group(1).trim();
            int num = parseChineseNumber(zh.group(2));
            String unit = zh.group(3);
            if (!base.isEmpty()) {
                return new SeasonMeta(base, num, "第 " + num + " " + unit, true);
            }
        }

        // ② 英文季数（Season N / SN）
        Matcher en = Pattern.compile(
                "(?i)^(.+?)\\s*(?:[（(\\[【·:：\\-—]\\s*)?(?:Season\\s*0*(\\d{1,2})|S0*(\\d{1,2}))(?:\\s*[)）\\]】])?\\s*$")
                .matcher(title);
        // This matches a trailing "Season N" or "SN" with one or two digits, ignoring case and
        // leading zeros. Example: "Show S02" gives base "Show", season 2 and the label "第 2 季".
        if (en.matches()) {
            String base = en.group(1).trim();
            int num = parseChineseNumber(en.group(2) != null ? en.group(2) : en.group(3));
            if (!base.isEmpty()) {
                return new SeasonMeta(base, num, "第 " + num + " 季", true);
            }
        }

        // ③ 数字(年)+季/期
        Matcher nb = Pattern.compile(
                "^([\\u4e00-\\u9fa5A-Za-z][\\u4e00-\\u9fa5A-Za-z0-9·\\s]{1,20}?)\\s*(?:[（(\\[【·\\-]\\s*)?(20[123]\\d)\\s*[季期](?:\\s*[)）\\]】])?\\s*$")
                .matcher(title);
        // This matches a base of 2 to 21 characters that starts with a Chinese or Latin letter,
        // followed by a year from 2010 to 2039 and 季 or 期. The year itself becomes the season
        // number, so "Show 2023季" gives season 2023 and the label "2023 季".
        if (nb.matches()) {
            String base = nb.group(1).trim();
            int num = parseChineseNumber(nb.group(2));
            if (!base.isEmpty()) {
                return new SeasonMeta(base, num, num + " 季", true);
            }
        }

        // ④ 单季（默认）
        return new SeasonMeta(title, 1, "第 1 季", false);
    }

    /**
     * Passes −1 for the Rotten Tomatoes value, so that badge always comes from the ratings found
     * on the video itself.
     */
    static void updateRatingBadges(TextView douban, TextView rt, Cms.Video video, double doubanScore) {
        updateRatingBadges(douban, rt, video, doubanScore, -1);
    }

    /**
     * A passed Douban score of 2.0 or more wins over the one found on the video, and a positive
     * percentage wins over the video's own. Scores outside 2.0 to 9.9, or percentages outside 1 to
     * 100, clear and hide their badge. Example: a passed 0 with an extracted 8.24 shows "豆瓣 ★
     * 8.2".
     */
    static void updateRatingBadges(TextView douban, TextView rt, Cms.Video video,
                                   double doubanScore, int rtPercent) {
        ImmersivePoster.Ratings immediate = ImmersivePoster.extractImmediateRatings(video);
        double scoreToShow = doubanScore >= 2.0 ? doubanScore : immediate.douban;
        int rtToShow = rtPercent > 0 ? rtPercent : immediate.rtPercent;
        boolean layoutChanged = false;

        if (scoreToShow >= 2.0 && scoreToShow <= 9.9) {
            douban.setText(String.format(Locale.US, "豆瓣 ★ %.1f", scoreToShow));
            if (douban.getVisibility() != View.VISIBLE) {
                douban.setVisibility(View.VISIBLE);
                layoutChanged = true;
            }
        } else {
            douban.setText("");
            if (douban.getVisibility() != View.GONE) {
                douban.setVisibility(View.GONE);
                layoutChanged = true;
            }
        }

        if (rtToShow >= 1 && rtToShow <= 100) {
            rt.setText("烂番茄 " + rtToShow + "%");
            if (rt.getVisibility() != View.VISIBLE) {
                rt.setVisibility(View.VISIBLE);
                layoutChanged = true;
            }
        } else {
            rt.setText("");
            if (rt.getVisibility() != View.GONE) {
                rt.setVisibility(View.GONE);
                layoutChanged = true;
            }
        }

        // The parent is asked to lay out again only when a badge's visibility actually changed,
        // since a text change alone keeps the badges' place in the row.
        if (layoutChanged && douban.getParent() != null) {
            douban.getParent().requestLayout();
        }
    }

    /**
     * Lowercases with Locale.ROOT and strips whitespace and common Chinese and Latin punctuation,
     * so base titles compare equal despite spacing and separators. Example: "Show: Part" and "show
     * part" both become "showpart".
     */
    private static String normalizeBaseKey(String title) {
        if (title == null) return "";
        return title.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s·:：\\-—_（）()【】\\[\\]《》〈〉\"“”'’!！?？,，.。]", "")
                .trim();
    }

    /** 异步搜索同名作品的其他季，找到后重新渲染剧集区。 */
    static void populateRelatedSeasons(MainActivity activity, Cms.Site site, Cms.Video video, LinearLayout container,
                                       int lineIndex, int page, WatchHistory.Entry resume,
                                       Map<Integer, Cms.Video> seasonVideoMap,
                                       Map<Integer, String> seasonLabelMap) {
        // The search runs only for supported sites, for titles whose season was explicitly parsed,
        // and when the normalised base key is non-empty. The generation captured here lets the
        // posted result be dropped if the page has been rebuilt in the meantime.
        if (site == null || !site.supported()) return;
        SeasonMeta current = parseSeasonMeta(video.title);
        if (!current.explicit) return;

        String baseKey = normalizeBaseKey(current.baseTitle);
        if (baseKey.isEmpty()) return;

        boolean currentIsComic = SearchVariants.isComicOrShortDrama(video);
        int generation = activity.generation;
        activity.submitPage(() -> {
            try {
                List<Cms.Video> searchVideos = Cms.listing(SourceController.engine(activity, site)
                        .search(current.baseTitle, 1)).videos;
                if (searchVideos == null || searchVideos.isEmpty()) return;

                Map<Integer, Cms.Video> foundVideos = new TreeMap<>();
                Map<Integer, String> foundLabels = new TreeMap<>();
                // Only page 1 of the results for the base title is searched. Results are kept when
                // their comic or short-drama classification equals the current video's and their
                // normalised base title matches. For each season number, the first result in
                // search order wins.
                for (Cms.Video result : searchVideos) {
                    if (result == null || result.title == null) continue;
                    if (SearchVariants.isComicOrShortDrama(result) != currentIsComic) continue;
                    SeasonMeta resultMeta = parseSeasonMeta(result.title);
                    if (!baseKey.equals(normalizeBaseKey(resultMeta.baseTitle))) continue;
                    if (!current.explicit && !resultMeta.explicit && !Objects.equals(result.id, video.id)) continue;

                    if (!foundVideos.containsKey(resultMeta.seasonNumber)) {
                        foundVideos.put(resultMeta.seasonNumber, result);
                        foundLabels.put(resultMeta.seasonNumber, resultMeta.seasonLabel);
                    }
                }
                if (foundVideos.isEmpty()) return;

                // The maps are merged only in this posted block, after a check that the activity
                // is alive and the generation unchanged. Seasons already present, including the
                // current one, are never overwritten. renderMobileEpisodes does not call this
                // method again, so a re-render here cannot start another search.
                activity.ui.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed() || generation != activity.generation) return;
                    boolean newFound = false;
                    for (Map.Entry<Integer, Cms.Video> found : foundVideos.entrySet()) {
                        if (!seasonVideoMap.containsKey(found.getKey())) {
                            seasonVideoMap.put(found.getKey(), found.getValue());
                            seasonLabelMap.put(found.getKey(), foundLabels.get(found.getKey()));
                            newFound = true;
                        }
                    }
                    if (!newFound || seasonVideoMap.size() < 2) return;
                    renderMobileEpisodes(activity, site, video, lineIndex, page, container,
                            resume, seasonVideoMap, seasonLabelMap);
                });
            } catch (Exception ignored) {
                // 搜索失败时保留当前季展示
            }
        });
    }

    /**
     * Result of parseSeasonMeta. explicit is true only when one of the three title patterns
     * matched; otherwise seasonNumber is 1 and baseTitle is the whole cleaned title.
     */
    static final class SeasonMeta {
        final String baseTitle;
        final int seasonNumber;
        final String seasonLabel;
        final boolean explicit;

        SeasonMeta(String baseTitle, int seasonNumber, String seasonLabel, boolean explicit) {
            this.baseTitle = baseTitle;
            this.seasonNumber = seasonNumber;
            this.seasonLabel = seasonLabel;
            this.explicit = explicit;
        }
    }

    /**
     * A hidden ImageView that receives poster bitmaps and hands them to the backdrop. It is sized
     * at least 1080 wide and 1.5 times that tall, with a minimum height of 1620. Example: a window
     * width of 1440 gives 1440×2160. Calling layout in the constructor gives it real bounds even
     * though GONE keeps its parent from laying it out.
     */
    static final class PosterHookImageView extends ImageView {
        private final PortraitBackdropView target;
        private final Runnable onLoaded;
        private Bitmap lockedHd;
        final int targetW;
        final int targetH;

        PosterHookImageView(MainActivity activity, PortraitBackdropView target, Runnable onLoaded) {
            super(activity);
            this.target = target;
            this.onLoaded = onLoaded;

            setScaleType(ScaleType.CENTER_CROP);
            targetW = Math.max(1080, activity.windowWidth());
            targetH = Math.max(1620, Math.round(targetW * 1.5f));
            setLayoutParams(new FrameLayout.LayoutParams(targetW, targetH));
            layout(0, 0, targetW, targetH);
        }

        /**
         * Null or recycled bitmaps are ignored. The call goes to super directly so it passes the
         * lock check in the override, then locks the bitmap and forwards it to the backdrop.
         */
        void setHdBitmap(Bitmap hd) {
            if (hd == null || hd.isRecycled()) return;
            lockedHd = hd;
            super.setImageBitmap(hd);
            target.setPosterBitmap(hd, onLoaded);
        }

        void resetHdLock() {
            lockedHd = null;
        }

        /**
         * While a locked HD bitmap is alive, any other bitmap, including null, is dropped, so a
         * slower normal poster load cannot overwrite it. resetHdLock or a recycled lock lets
         * bitmaps through again, and each accepted one is forwarded to the backdrop.
         */
        @Override public void setImageBitmap(Bitmap bm) {
            if (lockedHd != null && !lockedHd.isRecycled() && bm != lockedHd) {
                return;
            }
            super.setImageBitmap(bm);
            target.setPosterBitmap(bm, onLoaded);
        }
    }

    /**
     * Draws the poster, a blurred copy, gradient masks and an ambient colour behind the detail
     * page. revision numbers each setPosterBitmap call so that only the latest blur is applied.
     * blurStartY starts at 62% of the poster window and is later set from the hero text's
     * position.
     */
    static final class PortraitBackdropView extends View {
        private final MainActivity activity;
        private final int posterWindowHeight;
        private final int topScrimHeight;
        private Bitmap rawBitmap;
        private Bitmap blurredBitmap;
        private int ambientColor;
        private int revision = 0;
        private float scrollProgress = 0f;
        private int blurStartY;
        private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix drawMatrix = new Matrix();

        PortraitBackdropView(MainActivity activity, int posterWindowHeight, int topScrimHeight, int ambientColor) {
            super(activity);
            this.activity = activity;
            this.posterWindowHeight = posterWindowHeight;
            this.topScrimHeight = topScrimHeight;
            this.ambientColor = ambientColor;
            blurStartY = Math.round(posterWindowHeight * 0.62f);
            // With DST_IN, drawing a mask keeps the pixels already in the layer and scales their
            // alpha by the mask's alpha, which is how the gradients below fade the blur and the
            // poster.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /**
         * The blur start is clamped between dp(120) and the poster window height minus dp(40). A
         * redraw is requested only when it moves by more than dp(2), so small layout changes do
         * not cause redraws.
         */
        void setBlurStartY(int y) {
            int minTop = activity.dp(120);
            int maxTop = posterWindowHeight - activity.dp(40);
            int next = Math.max(minTop, Math.min(maxTop, y));
            if (Math.abs(next - blurStartY) > activity.dp(2)) {
                blurStartY = next;
                invalidate();
            }
        }

        /**
         * Progress is the scroll offset divided by dp(340), clamped to 0 to 1, so a scroll of
         * dp(170) gives 0.5. Changes of 0.008 or less are ignored to avoid a redraw on every
         * scroll pixel.
         */
        void setScrollOffset(int scrollY) {
            float progress = Math.max(0f, Math.min(1f, scrollY / Math.max(1f, activity.dp(340f))));
            if (Math.abs(progress - scrollProgress) > 0.008f) {
                scrollProgress = progress;
                invalidate();
            }
        }

        /**
         * The raw bitmap is stored and drawn at once; a null bitmap also clears the blur. Until
         * the new blur is applied, the previous blurred bitmap stays in use. The revision token
         * and generation captured here let the posted step discard results from superseded calls.
         */
        void setPosterBitmap(Bitmap bitmap, Runnable loaded) {
            rawBitmap = bitmap;
            int token = ++revision;
            int generation = activity.generation;
            if (bitmap == null) {
                blurredBitmap = null;
                invalidate();
                return;
            }

            activity.artwork.execute(() -> {
                int extracted = extractAmbientColor(bitmap, ambientColor);
                int sw = 84;
                int sh = 126;
                int[] pixels = new int[sw * sh];
                // createScaledBitmap can return the source itself when it is already 84×126, and
                // that one must not be recycled, hence the identity check. The 84×126 size keeps a
                // 2:3 portrait ratio.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                scaled.getPixels(pixels, 0, sw, 0, 0, sw, sh);
                if (scaled != bitmap) scaled.recycle();

                // 四次 9x9 均值模糊
                int radius = 4;
                // Each pass is a box average over a 9×9 window, with coordinates clamped at the
                // edges, so every pixel averages exactly 81 samples. Alpha is dropped because
                // Color.rgb produces opaque pixels. Four passes give a smoother, wider blur than
                // one.
                for (int pass = 0; pass < 4; pass++) {
                    int[] next = new int[pixels.length];
                    for (int y = 0; y < sh; y++) {
                        for (int x = 0; x < sw; x++) {
                            int rr = 0, gg = 0, bb = 0, count = 0;
                            for (int dy = -radius; dy <= radius; dy++) {
                                int yy = Math.max(0, Math.min(sh - 1, y + dy));
                                int row = yy * sw;
                                for (int dx = -radius; dx <= radius; dx++) {
                                    int xx = Math.max(0, Math.min(sw - 1, x + dx));
                                    int c = pixels[row + xx];
                                    rr += Color.red(c);
                                    gg += Color.green(c);
                                    bb += Color.blue(c);
                                    count++;
                                }
                            }
                            next[y * sw + x] = Color.rgb(rr / count, gg / count, bb / count);
                        }
                    }
                    pixels = next;
                }

                Bitmap blurred = Bitmap.createBitmap(pixels, sw, sh, Bitmap.Config.ARGB_8888);
                activity.ui.post(() -> {
                    // A blur that finishes after a newer bitmap was set, after the page was
                    // rebuilt, or while the activity is finishing is recycled and never shown.
                    // Only an applied result updates the ambient colour and runs the loaded
                    // callback.
                    if (token != revision || generation != activity.generation || activity.isFinishing()) {
                        blurred.recycle();
                        return;
                    }
                    ambientColor = extracted;
                    blurredBitmap = blurred;
                    if (loaded != null) loaded.run();
                    invalidate();
                });
            });
            invalidate();
        }

        int getAmbientColor() {
            return ambientColor;
        }

        Bitmap getPosterBitmap() {
            return rawBitmap;
        }

        /**
         * Scales the bitmap to cover the area and centres it horizontally. Vertically only 26% of
         * the overflow is shifted off the top, so more of the upper image stays visible. Example:
         * 1000×1500 into 1080×1400 gives scale 1.08 and a translation of (0, −57.2).
         */
        private void configureCenterCropMatrix(Bitmap bitmap, int width, int height) {
            drawMatrix.reset();
            float bw = bitmap.getWidth();
            float bh = bitmap.getHeight();
            if (bw <= 0 || bh <= 0 || width <= 0 || height <= 0) return;
            float scale = Math.max(width / bw, height / bh);
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate((width - bw * scale) * 0.5f, (height - bh * scale) * 0.26f);
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            canvas.drawColor(ambientColor);
            // The art area is the smaller of the view height and the poster window. The blurred
            // band starts dp(10) above blurStartY, clamped between dp(120) and artHeight−dp(56),
            // and is dp(54) tall, capped at artHeight.
            int artHeight = Math.min(h, posterWindowHeight);
            int minBlurTop = activity.dp(120);
            int maxBlurTop = artHeight - activity.dp(56);
            int blurTop = Math.max(minBlurTop, Math.min(maxBlurTop, blurStartY - activity.dp(10)));
            int blurBottom = Math.min(artHeight, blurTop + activity.dp(54));

            if (rawBitmap != null && !rawBitmap.isRecycled() && artHeight > 0) {
                // The outer layer confines both masks to the poster art, so the bottom fade
                // applies to the raw and blurred images together and not to the scrims drawn
                // later.
                int saved = canvas.saveLayer(0, 0, w, artHeight, null);

                configureCenterCropMatrix(rawBitmap, w, artHeight);
                bitmapPaint.setAlpha(255);
                canvas.drawBitmap(rawBitmap, drawMatrix, bitmapPaint);

                if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                    int blurLayer = canvas.saveLayer(0, 0, w, artHeight, null);
                    configureCenterCropMatrix(blurredBitmap, w, artHeight);
                    bitmapPaint.setAlpha(255);
                    canvas.drawBitmap(blurredBitmap, drawMatrix, bitmapPaint);

                    // Above the band, the blurred image's opacity follows scroll, up to 225 of
                    // 255, so at rest the poster is sharp there. Example: progress 0.5 gives
                    // round(112.5) = 113. From the band down the mask is opaque, so the blur
                    // always covers the area behind the text.
                    int aScalar = Math.max(0, Math.min(255, Math.round(scrollProgress * 225)));
                    int alphaMax = 0x00ffffff | (aScalar << 24);

                    // The gradient stops are the band's top and bottom as fractions of the art
                    // height, kept at least 0.04 apart. Example: artHeight 2000 with a band from
                    // 1200 to 1362 gives stops at 0.6 and 0.681.
                    float tetherFraction = Math.max(0.05f, Math.min(0.88f, (float) blurTop / artHeight));
                    float solidFraction = Math.max(tetherFraction + 0.04f,
                            Math.min(0.96f, (float) blurBottom / artHeight));
                    maskPaint.setShader(new LinearGradient(0, 0, 0, artHeight,
                            new int[]{alphaMax, alphaMax, 0xffffffff, 0xffffffff},
                            new float[]{0f, tetherFraction, solidFraction, 1f},
                            Shader.TileMode.CLAMP));
                    canvas.drawRect(0, 0, w, artHeight, maskPaint);
                    maskPaint.setShader(null);
                    canvas.restoreToCount(blurLayer);
                }

                // The second mask keeps the art fully opaque down to 78% of its height, then fades
                // it to fully transparent at the bottom, so the poster blends into the ambient
                // fill below.
                maskPaint.setShader(new LinearGradient(0, 0, 0, artHeight,
                        new int[]{0xffffffff, 0xffffffff, 0xd9ffffff, 0x66ffffff, 0x00ffffff},
                        new float[]{0f, 0.78f, 0.88f, 0.95f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, artHeight, maskPaint);
                maskPaint.setShader(null);
                canvas.restoreToCount(saved);
            }

            // The top scrim darkens the status bar and toolbar area with the ambient colour,
            // fading from alpha 72 to 0 over the scrim height.
            if (topScrimHeight > 0) {
                int top = withAlpha(ambientColor, 72);
                int mid = withAlpha(ambientColor, 26);
                int bottom = withAlpha(ambientColor, 0);
                gradientPaint.setShader(new LinearGradient(0, 0, 0, topScrimHeight,
                        new int[]{top, mid, bottom},
                        new float[]{0f, 0.55f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, topScrimHeight, gradientPaint);
                gradientPaint.setShader(null);
            }

            // The background fade starts dp(8) above the blurred band and reaches the solid
            // ambient colour 48% of the way down to the bottom of the view, behind the body
            // content.
            int backgroundFadeStart = Math.max(0, blurTop - activity.dp(8));
            gradientPaint.setShader(new LinearGradient(0, backgroundFadeStart, 0, h,
                    new int[]{
                            withAlpha(ambientColor, 0),
                            withAlpha(ambientColor, 148),
                            withAlpha(ambientColor, 226),
                            ambientColor,
                            ambientColor
                    },
                    new float[]{0f, 0.16f, 0.34f, 0.48f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, backgroundFadeStart, w, h, gradientPaint);
            gradientPaint.setShader(null);

            // Scrolling adds an even ambient tint over everything, up to alpha 98 at full
            // progress. It is skipped below 0.01 progress.
            if (scrollProgress > 0.01f) {
                int dim = Math.round(scrollProgress * 98);
                canvas.drawColor(withAlpha(ambientColor, dim));
            }
        }

        /**
         * Replaces only the alpha byte, after clamping it to 0 to 255. Example:
         * withAlpha(0xff102030, 72) gives 0x48102030.
         */
        private static int withAlpha(int color, int alpha) {
            int clamped = Math.max(0, Math.min(255, alpha));
            return (clamped << 24) | (color & 0x00ffffff);
        }
    }

    static int extractAmbientColor(Bitmap bitmap, int fallback) {
        // Bitmaps smaller than 4 pixels on either side, or null or recycled ones, return the
        // fallback unchanged.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 4 || bitmap.getHeight() < 4) {
            return fallback;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // About 24 samples per axis are taken from the lower 65% of the image, skipping pixels
        // with alpha below 128. Weights run from 1 to 9 by saturation, plus 3 for mid brightness
        // between 0.12 and 0.92, so vivid mid-tones dominate. With no usable samples, the fallback
        // is returned.
        int start = (int) (h * 0.35f);
        int stepX = Math.max(1, w / 24);
        int stepY = Math.max(1, (h - start) / 24);
        long r = 0, g = 0, b = 0, total = 0;
        float[] hsv = new float[3];
        for (int y = start; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int c = bitmap.getPixel(x, y);
                if (Color.alpha(c) < 128) continue;
                Color.colorToHSV(c, hsv);
                int weight = 1 + (int) (hsv[1] * 8f);
                if (hsv[2] > 0.12f && hsv[2] < 0.92f) weight += 3;
                r += Color.red(c) * weight;
                g += Color.green(c) * weight;
                b += Color.blue(c) * weight;
                total += weight;
            }
        }
        if (total <= 0) return fallback;
        int average = Color.rgb((int) (r / total), (int) (g / total), (int) (b / total));
        float[] output = new float[3];
        Color.RGBToHSV(Color.red(average), Color.green(average), Color.blue(average), output);
        // Saturation between 0.04 and 0.22 is raised to 0.28. Any other value is multiplied by
        // 1.15 and capped at 0.65, so near-grey averages stay grey. Brightness becomes 0.42 times
        // the average, clamped to 0.18 to 0.28, which always yields a dark colour. Example:
        // brightness 0.5 becomes 0.21.
        if (output[1] < 0.22f && output[1] > 0.04f) {
            output[1] = 0.28f;
        } else {
            output[1] = Math.min(0.65f, output[1] * 1.15f);
        }
        output[2] = Math.max(0.18f, Math.min(0.28f, output[2] * 0.42f));
        return Color.HSVToColor(output);
    }

    /**
     * Picks one of the six palette colours by title hash modulo six, so a given title always gets
     * the same starting colour; a null title uses the first colour.
     */
    static int defaultAmbientForTitle(String title) {
        int[] palette = {0xff1a341e, 0xff182638, 0xff2a1d33, 0xff2e2118, 0xff162e2e, 0xff291c24};
        int index = Math.abs(title == null ? 0 : title.hashCode()) % palette.length;
        return palette[index];
    }

    /**
     * Delegates to activity.statusBarHeight, so every layout offset on this page comes from that
     * one source.
     */
    static int getStatusBarHeight(MainActivity activity) {
        return activity.statusBarHeight();
    }
}
