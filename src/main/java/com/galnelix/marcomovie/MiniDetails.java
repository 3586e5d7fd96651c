/*
 * Builds a scrollable detail page for the current video and stacks it directly above the
 * activity's playback layer while the player is in mini mode. The constructor reads the video and
 * site from the activity's playback controls and stretches the playback layer to fill the root
 * behind the page. It then layers a scrim, an off-screen poster and a scroll view into one
 * FrameLayout. The scroll view reports its offset to the scrim, which darkens the video area as
 * the page scrolls. A posted task resizes the video and focuses the return button only if mini
 * mode is still active, and remove() tears the page back out.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/** Detail page laid out over the mini player; its scroll drives a scrim above the live video. */
final class MiniDetails {
    final MainActivity activity;
    final PlaybackControls controls;
    /**
     * Root container of the whole page, inserted into activity.root by the constructor and removed
     * from it by remove().
     */
    final FrameLayout page;
    /**
     * The return-to-fullscreen button; it receives focus after layout, and remove() also looks for
     * it under the playback layer.
     */
    final View hit;

    /**
     * controls.video and controls.site are dereferenced at once, and video.lines later, so all
     * three must be non-null before this runs.
     */
    MiniDetails(MainActivity activity) {
        this.activity = activity; controls = this.activity.playbackControls;
        Cms.Video video = controls.video; Cms.Site site = controls.site;
        UiCompat.setClipToOutline(this.activity.playbackLayer, false);
        this.activity.playbackLayer.setBackgroundColor(Color.BLACK);
        // MATCH_PARENT on both axes makes the video layer cover the whole root, so the transparent
        // page above shows live video everywhere the scrim is not opaque.
        this.activity.playbackLayer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clipping is turned off here and on body, top, panel and selector so children may draw
        // past their parents' bounds.
        page = new FrameLayout(this.activity); page.setTag("mini-details"); page.setClipChildren(false); page.setClipToPadding(false); page.setBackgroundColor(Color.TRANSPARENT);
        // Full-screen scrim so the page text stays readable over the video.
        final LiveVideoScrimView scrim = new LiveVideoScrimView(); page.addView(scrim, new FrameLayout.LayoutParams(-1,-1));
        ImmersivePoster hero = new ImmersivePoster(this.activity, "mini-cover"); hero.immersiveMode = true;
        FrameLayout.LayoutParams shot = new FrameLayout.LayoutParams(this.activity.dp(260), this.activity.dp(390), Gravity.LEFT|Gravity.TOP);
        // With a 260dp width and a -260dp left margin, the poster's right edge lands exactly on
        // the page's left edge, so it stays out of view.
        shot.leftMargin = -this.activity.dp(260);   // start wholly off-screen left
        page.addView(hero, shot); hero.load(video.poster, video.title, video.year, video.actor, video.director, false);
        // fillViewport makes the body at least as tall as the viewport even when its content is
        // shorter.
        TvScrollView tvScroller = new TvScrollView(this.activity); tvScroller.setFillViewport(true); tvScroller.setClipChildren(false); tvScroller.setClipToPadding(false); tvScroller.setVerticalScrollBarEnabled(false);
        // Drive the scrim from the scroll offset.
        MobileShell.bindScrollChanged(tvScroller, () -> scrim.setScrollOffset(tvScroller.getScrollY()));
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1,-1); page.addView(tvScroller, scrollParams);
        LinearLayout body = this.activity.vertical(); body.setClipChildren(false); body.setClipToPadding(false); tvScroller.addView(body, new FrameLayout.LayoutParams(-1,-2));
        LinearLayout top = this.activity.row(); top.setClipChildren(false); top.setClipToPadding(false); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(this.activity.dp(38), this.activity.dp(20), this.activity.dp(38), this.activity.dp(8));
        Button toggle = DetailScreen.glassNavButton(this.activity, "‹ 退出播放", "mini-back", false, this.activity::onBackPressed); toggle.setId(View.generateViewId());
        top.addView(toggle, new LinearLayout.LayoutParams(-2,this.activity.dp(38)));
        top.addView(new View(this.activity), new LinearLayout.LayoutParams(0,1,1));
        // Favorite state comes from the "favorites" preference, defaulting to "[]" when the key is
        // absent, and selects both the button label and its highlighted flag.
        boolean favorite = Favorites.contains(this.activity.prefs.getString("favorites", "[]"), site.key, video.id);
        // The click lambda does nothing on its own; bindFavoriteAction on the following lines
        // attaches the real toggle behaviour to this button.
        Button favoriteButton = DetailScreen.glassNavButton(this.activity, favorite ? "♥ 已收藏" : "♡ 加入收藏", "mini-favorite", favorite, () -> {});
        favoriteButton.setId(View.generateViewId());
        // Explicit focus links need real view ids, which is why both buttons get generated ids
        // first.
        toggle.setNextFocusRightId(favoriteButton.getId()); favoriteButton.setNextFocusLeftId(toggle.getId());
        DetailScreen.bindFavoriteAction(this.activity, site, video, favoriteButton); top.addView(favoriteButton, new LinearLayout.LayoutParams(-2,this.activity.dp(38))); body.addView(top, new LinearLayout.LayoutParams(-1,-2));
        // Spacer height in dp is 16% of the window height converted to dp, clamped to 82..132.
        // Example: a 1080px window at density 2 is 540dp, and 540 × 0.16 = 86.4, which rounds to
        // 86dp. A 1440px window at density 1 gives 230.4, clamped to 132.
        int clearHeight = Math.max(82, Math.min(132, Math.round(this.activity.windowHeight() / this.activity.getResources().getDisplayMetrics().density * .16f)));
        // This transparent gap leaves the video visible, and tapping it expands playback; it is
        // not focusable, so D-pad navigation skips over it.
        View clear = new View(this.activity); clear.setFocusable(false); clear.setOnClickListener(v -> this.activity.expandPlayback());
        body.addView(clear, new LinearLayout.LayoutParams(-1,this.activity.dp(clearHeight)));
        LinearLayout panel = this.activity.vertical(); panel.setGravity(Gravity.LEFT); panel.setClipChildren(false); panel.setClipToPadding(false);
        panel.setPadding(this.activity.dp(48), this.activity.dp(2), this.activity.dp(48), this.activity.dp(8));
        body.addView(panel, new LinearLayout.LayoutParams(-1,-2));
        // The label prefers the resolved stream's name, then the active episode's name, then an
        // empty string, which suppresses the status pill below.
        String nowPlaying = controls.resolved != null && controls.resolved.name != null ? controls.resolved.name
                : activity.activeEpisode != null ? activity.activeEpisode.name : "";
        if (!nowPlaying.isEmpty()) {
            // The prefix switches on activity.playing, so the pill reflects playback state only at
            // construction time.
            TextView nowStatus = this.activity.text((activity.playing ? "● 正在播放 · " : "\u2161 已暂停 · ") + nowPlaying, 12, 0xff90caf9);
            nowStatus.setSingleLine(true); nowStatus.setEllipsize(TextUtils.TruncateAt.END); nowStatus.setMaxWidth(this.activity.dp(620)); nowStatus.setPadding(this.activity.dp(12), this.activity.dp(4), this.activity.dp(12), this.activity.dp(4));
            GradientDrawable nowBack = new GradientDrawable(); nowBack.setCornerRadius(this.activity.dp(14)); nowBack.setColor(0x88101826); nowBack.setStroke(Math.max(1,this.activity.dp(1)), 0x5564b5f6); nowStatus.setBackground(nowBack);
            LinearLayout.LayoutParams nowParams = new LinearLayout.LayoutParams(-2,-2); nowParams.gravity = Gravity.LEFT; nowParams.bottomMargin = this.activity.dp(6); panel.addView(nowStatus, nowParams);
        }
        TextView title = this.activity.text(video.title, 28, 0xfff5f5f7); title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.LEFT); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setShadowLayer(this.activity.dp(12), 0, this.activity.dp(3), 0xcc000000);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2,-2); titleLp.gravity = Gravity.LEFT; panel.addView(title, titleLp);
        LinearLayout badgeRow = this.activity.row(); badgeRow.setGravity(Gravity.LEFT);
        List<String> badges = DetailScreen.collectMetaPills(video);
        for (int i = 0; i < badges.size(); i++) {
            TextView pill = DetailScreen.makeGlassMetaPill(this.activity, badges.get(i));
            // Every pill after the first gets an 8dp left gap, and the row joins the panel only if
            // at least one pill was produced.
            LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(-2,-2); if (i>0) pillLp.leftMargin=this.activity.dp(8); badgeRow.addView(pill,pillLp);
        }
        if (badgeRow.getChildCount()>0) { LinearLayout.LayoutParams badgeParams=new LinearLayout.LayoutParams(-2,-2); badgeParams.gravity=Gravity.LEFT; badgeParams.topMargin=this.activity.dp(7); panel.addView(badgeRow,badgeParams); }
        LinearLayout rating = DetailScreen.buildRatingAndCastRow(this.activity, site, video);
        LinearLayout.LayoutParams ratingLp = new LinearLayout.LayoutParams(-2,-2); ratingLp.gravity = Gravity.LEFT; ratingLp.topMargin = this.activity.dp(6); panel.addView(rating,ratingLp);
        // The synopsis box appears only for a non-empty description. The text is cut to two lines,
        // and the button opens a dialog built from buildFullSynopsisMessage.
        if (video.description != null && !video.description.isEmpty()) {
            LinearLayout storyBox = this.activity.vertical(); storyBox.setGravity(Gravity.LEFT);
            TextView desc = this.activity.text(video.description, 14, 0xdcebebf5); desc.setGravity(Gravity.LEFT); desc.setLineSpacing(this.activity.dp(2),1.04f); desc.setMaxLines(2); desc.setEllipsize(TextUtils.TruncateAt.END); desc.setMaxWidth(this.activity.dp(760)); desc.setShadowLayer(this.activity.dp(6), 0, this.activity.dp(1), 0x88000000); storyBox.addView(desc,new LinearLayout.LayoutParams(-2,-2));
            final Cms.Video fullVideo = video; Button detailsButton = DetailScreen.glassNavButton(this.activity, "展开完整简介与演职员 ›", "mini-synopsis", false, () -> {
                new AppDialog.Builder(this.activity).setTitle(fullVideo.title).setMessage(DetailScreen.buildFullSynopsisMessage(fullVideo)).setPositiveButton("关闭", null).show();});
            detailsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); detailsButton.setMinHeight(this.activity.dp(26)); detailsButton.setMinimumHeight(this.activity.dp(26)); detailsButton.setPadding(this.activity.dp(12), this.activity.dp(3), this.activity.dp(12), this.activity.dp(3));
            LinearLayout.LayoutParams detailsLp = new LinearLayout.LayoutParams(-2,this.activity.dp(26)); detailsLp.topMargin = this.activity.dp(4); storyBox.addView(detailsButton, detailsLp);
            LinearLayout.LayoutParams storyLp = new LinearLayout.LayoutParams(-2,-2); storyLp.gravity = Gravity.LEFT; storyLp.topMargin = this.activity.dp(6); panel.addView(storyBox,storyLp);
        }
        Button playAction = DetailScreen.heroPlayButton(this.activity, "►  返回全屏播放", "mini-expand", this.activity::expandPlayback);
        // The play button doubles as hit, the view focused once layout completes.
        LinearLayout.LayoutParams playActionLp = new LinearLayout.LayoutParams(-2,this.activity.dp(46)); playActionLp.gravity = Gravity.LEFT; playActionLp.topMargin = this.activity.dp(10); panel.addView(playAction,playActionLp); hit = playAction;
        LinearLayout selector = this.activity.vertical(); selector.setClipChildren(false); selector.setClipToPadding(false); selector.setPadding(this.activity.dp(38),this.activity.dp(4),this.activity.dp(38),this.activity.dp(42));
        body.addView(selector,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout seasons=this.activity.vertical(); seasons.setTag("detail-seasons"); selector.addView(seasons,new LinearLayout.LayoutParams(-1,-2)); DetailScreen.populateTvRelatedSeasons(this.activity,site,video,seasons);
        LinearLayout episodes=this.activity.vertical(); episodes.setTag("detail-episodes"); LinearLayout.LayoutParams episodeParams=new LinearLayout.LayoutParams(-1,-2); episodeParams.topMargin=this.activity.dp(8); selector.addView(TvEpisodePanel.wrap(this.activity,episodes),episodeParams);
        // lineIndex is the active line's position in video.lines, falling back to 0 because
        // indexOf returns -1 when it is absent. The episode index is the active episode's position
        // within activity.activeLine, or 0 when there is no active line or no match. pageFor
        // combines that index with the chosen line's episode count and the descending preference
        // to pick the page. With no lines at all, a placeholder message is shown instead.
        if (!video.lines.isEmpty()) { int lineIndex=Math.max(0,video.lines.indexOf(this.activity.activeLine)); this.activity.renderEpisodes(site,video,lineIndex,EpisodeSelection.pageFor(this.activity.activeLine==null?0:Math.max(0,this.activity.activeLine.episodes.indexOf(this.activity.activeEpisode)),video.lines.get(lineIndex).episodes.size(),this.activity.prefs.getBoolean("episodes_descending", false)),episodes); } else episodes.addView(this.activity.text("当前内容没有可选择的剧集。",15,0xffa1a1aa));
        // Place the page directly above the playback layer.
        int layerIndex = this.activity.root.indexOfChild(this.activity.playbackLayer); this.activity.root.addView(page, layerIndex >= 0 ? layerIndex + 1 : 0, new FrameLayout.LayoutParams(-1,-1));
        // Once laid out, resize the video and focus the expand button if still in mini mode.
        this.activity.playbackLayer.post(() -> { if (this.activity.miniMode) { controls.resize(controls.videoWidth, controls.videoHeight); hit.requestFocus(); }});
    }

    /**
     * Detaching page drops the whole view tree built by the constructor. The playback layer keeps
     * the black background and full-screen layout params the constructor gave it.
     */
    void remove() {
        activity.root.removeView(page);
        // The constructor places hit inside panel, so this branch acts only if hit has since been
        // reparented under the playback layer; otherwise removing page already takes it along.
        if (hit != null && hit.getParent() == activity.playbackLayer) activity.playbackLayer.removeView(hit);
        // Any view tagged "mini-hint" is cleared from the playback layer as well; the lookup
        // tolerates its absence.
        View hint = activity.playbackLayer.findViewWithTag("mini-hint"); if (hint != null) activity.playbackLayer.removeView(hint);
    }

    /** Scrim that darkens with the page's scroll depth for readable text over the video. */
    private final class LiveVideoScrimView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Fraction of the darkening threshold scrolled so far, kept within 0..1.
         */
        private float scrollProgress = 0f;

        /**
         * Excluded from accessibility because it only paints gradients and fills.
         */
        LiveVideoScrimView() { super(activity); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }

        void setScrollOffset(int dy) {
            int h = getHeight();
            // The threshold is 42% of the view height, or 240dp before the first layout, and never
            // below 1 so the division cannot blow up. Example: h = 1000 gives 420, so dy = 210
            // yields progress 0.5.
            float threshold = Math.max(1f, h > 0 ? h * .42f : activity.dp(240));
            float next = Math.max(0f, Math.min(1f, dy / threshold));
            // Changes of 0.004 or less skip invalidate(), sparing a redraw for every scrolled
            // pixel.
            if (Math.abs(next - scrollProgress) > .004f) { scrollProgress = next; invalidate(); }
        }

        /**
         * Three fixed layers are drawn first. For h = 1000: a top shade over 0..160, a fade from
         * 249.6 to 780, and solid fill from 780 down to 1000. The scroll overlay then goes on top.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w <= 0 || h <= 0) return;
            float contentTop = h * .78f;
            paint.setShader(new LinearGradient(0, 0, 0, h * .16f,
                    new int[]{0x7C000000, 0x28000000, 0x00000000}, new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h * .16f, paint); paint.setShader(null);
            paint.setShader(new LinearGradient(0, contentTop * .32f, 0, contentTop,
                    new int[]{0x00090c14, 0x58090c14, 0xc8090c14, 0xf2090c14, 0xff090c14},
                    new float[]{0f, .34f, .68f, .88f, 1f}, Shader.TileMode.CLAMP));
            // The fade rectangle reaches 2px past contentTop, so it overlaps the solid block drawn
            // next.
            canvas.drawRect(0, contentTop * .32f, w, contentTop + 2f, paint); paint.setShader(null);
            paint.setColor(0xff090c14); canvas.drawRect(0, contentTop, w, h, paint);
            if (scrollProgress > .005f) {
                // Overlay alpha scales linearly to a cap of 232 out of 255, so the video region
                // never turns fully opaque. Example: progress 0.5 gives alpha 116; below 0.005
                // nothing is drawn.
                int alpha = Math.min(232, Math.round(scrollProgress * 232f));
                paint.setColor(Color.argb(alpha, 0x09, 0x0c, 0x14));
                canvas.drawRect(0, 0, w, contentTop, paint);
                paint.setColor(0xff090c14);
            }
        }
    }
}
