/*
 * Builds the video player's on-screen controls and picks one of three layouts: modern TV, which
 * scales by modernUnit; older TV; and phone. The parts are the shades, the title heading, the
 * progress bar, the control dock, the play/pause glyph, the seek circles, the lock controls, the
 * loading pill and the clocks. The constructor creates every view, attaches it to
 * activity.playbackLayer and then calls scheduleLayout, which defers relayout to a posted
 * runnable. relayout turns the overlay's size and the insets given to safeInsets into padding,
 * margins and sizes. update, syncClockViews, updatePlaybackHud, switchEpisode and
 * setProgressOnlyMode refresh text and visibility from activity state such as prepared, playing,
 * controlsVisible and miniMode. Cached strings let them skip repeated work, and posted runnables
 * act only while activity.playerChrome is still this instance.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/** Renders and lays out the player's on-screen chrome. */
final class PlayerChrome {
    final MainActivity activity;
    /**
     * The video the chrome was built for; switchEpisode and update rebuild the card title from it
     * and a new episode.
     */
    final Cms.Video chromeVideo;
    /**
     * True only on a TV device whose "tv_player_style" preference is 0. It selects the single-card
     * dock, the scaled text sizes and the hidden resolution and episode labels.
     */
    final boolean modernTv;
    final boolean isLiveStream;
    final FrameLayout overlay;
    final View topShade;
    final View bottomShade;
    final LinearLayout heading;
    /**
     * backBtn and topActions are null on TV devices; callers check them before use.
     */
    final Button backBtn;
    final LinearLayout topActions;
    final TextView titleView;
    final TextView resolution;
    /**
     * wallClock, cardTitleView, actionHost and badgeRow exist only in the modern TV layout and are
     * null otherwise.
     */
    final TextView wallClock;
    final TextView episodeLabel;
    /**
     * fsBtn exists only on non-TV devices. centerRow, rewindBtn, forwardBtn, lockBtn and
     * unlockPill are also null on TV.
     */
    final Button fsBtn;
    final LinearLayout centerRow;
    final TextView rewindBtn;
    final TextView forwardBtn;
    final LinearLayout progress;
    final LinearLayout dock;
    final TextView cardTitleView;
    final LinearLayout actionHost;
    final LinearLayout badgeRow;
    final TextView seekHint;
    final StateGlyph state;
    final FrameLayout lockBtn;
    final LinearLayout unlockPill;
    final LinearLayout loadingPill;
    final TextView loadingText;
    /**
     * tvTopRightHud, hudProgressView and hudDivider are built only on TV devices. persistentClock
     * is built on every device.
     */
    final LinearLayout tvTopRightHud;
    final TextView hudProgressView;
    final View hudDivider;
    final TextView persistentClock;
    /**
     * Starts true so the loading pill can show before the player is ready. update() forces it to
     * false once activity.prepared is set.
     */
    boolean loading = true;
    /**
     * Guard value for setProgressOnlyMode, so repeated calls with the same flag do nothing.
     */
    boolean progressOnlyMode = false;
    /**
     * Insets in window coordinates, stored by safeInsets. relayout converts them into overlay
     * coordinates using the overlay's window location.
     */
    final Rect windowInsets = new Rect();
    /**
     * Set while a relayout runnable is posted, so several layout events in one frame collapse into
     * a single relayout.
     */
    boolean layoutPending;
    /**
     * Last rendered badge list plus scale, as built in renderBadgePills. While it matches, the
     * pills are not rebuilt.
     */
    String lastBadgeSignature = "";
    /**
     * Last "HH:mm" string shown. syncClockViews compares against it to rewrite clock text only
     * when the minute changes.
     */
    String lastWallClock = "";
    /**
     * Last "position/duration" pair drawn in the TV HUD. It is seeded in the constructor so an
     * identical first update is skipped.
     */
    String lastHudProgressKey = "";

    PlayerChrome(MainActivity activity, Cms.Video video, Cms.Episode episode, boolean live) {
        this.activity = activity;
        this.chromeVideo = video;
        this.isLiveStream = live;
        // The preference defaults to 0, so any TV device gets the modern layout unless the
        // preference is set to another value.
        modernTv = activity.isTvDevice() && activity.prefs.getInt("tv_player_style", 0) == 0;
        // One scale factor, computed once here, sizes the modern TV text. relayout recomputes it
        // so a window resize rescales the fonts.
        float unit = modernUnit(activity);
        overlay = new FrameLayout(activity);
        overlay.setTag("player-chrome");
        overlay.setClipChildren(true);
        overlay.setClipToPadding(true);
        // Fires on every layout pass but reschedules only when the overlay's bounds actually move,
        // since relayout depends only on its width and height.
        overlay.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) scheduleLayout();
        });
        topShade = new View(activity);
        // Only TV devices get gradient shades behind the heading and dock, darker on the older TV
        // style. Phones get a transparent view of the same size.
        if (activity.isTvDevice()) topShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{modernTv ? 0x8c000000 : 0xc4000000, Color.TRANSPARENT}));
        else topShade.setBackgroundColor(Color.TRANSPARENT);
        overlay.addView(topShade, new FrameLayout.LayoutParams(-1, modernTv ? vp(activity, 110) : activity.dp(160), Gravity.TOP));
        bottomShade = new View(activity);
        if (activity.isTvDevice()) bottomShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{modernTv ? 0x84000000 : 0xb8000000, Color.TRANSPARENT}));
        else bottomShade.setBackgroundColor(Color.TRANSPARENT);
        overlay.addView(bottomShade, new FrameLayout.LayoutParams(-1, modernTv ? vp(activity, 176) : activity.dp(210),
                Gravity.BOTTOM));

        heading = activity.vertical();
        heading.setTag("player-heading");
        // TV devices have no touch back button or top action row; both fields stay null.
        if (activity.isTvDevice()) {
            backBtn = null;
            topActions = null;
        } else {
            topActions = activity.row();
            topActions.setPadding(0, 0, 0, activity.dp(8));
            backBtn = activity.navButton("‹ 返回", "player-back", activity::leavePlayback);
            backBtn.setTextColor(0xfff5f5f7); backBtn.setBackground(chromeSurface(0xcc22222a, 17, 0x33ffffff));
            topActions.addView(backBtn, new LinearLayout.LayoutParams(-2, activity.dp(34)));
            View spacer = new View(activity);
            // A zero-width view with weight 1 takes the free space and pushes anything added later
            // to the right end of the row.
            topActions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
            heading.addView(topActions, new LinearLayout.LayoutParams(-1, -2));
        }
        LinearLayout titleRow = activity.row(); titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleView = activity.text(video.title, activity.isPortrait() ? 20 : 26, 0xfff5f5f7);
        if (modernTv) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 20.5f);
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            titleView.setIncludeFontPadding(false);
            titleView.setShadowLayer(unit * 3, 0, unit * 1.2f, 0xaa000000);
        } else {
            titleView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            titleView.getPaint().setFakeBoldText(true);
            titleView.setShadowLayer(activity.dp(4), 0, activity.dp(2), 0xdd000000);
        }
        titleView.setSingleLine(); titleView.setEllipsize(TextUtils.TruncateAt.END);
        // In the modern TV layout the title takes all remaining row width, which pushes the wall
        // clock to the right edge. Elsewhere the title wraps its content and the resolution chip
        // follows it directly.
        LinearLayout.LayoutParams tp = modernTv ? new LinearLayout.LayoutParams(0, -2, 1f)
                : new LinearLayout.LayoutParams(-2, -2);
        tp.rightMargin = modernTv ? vp(activity, 14) : activity.dp(10);
        titleRow.addView(titleView, tp);
        resolution = activity.text("分辨率读取中", 11, 0xffeeeef2);
        resolution.setTag("player-resolution");
        resolution.setSingleLine(); resolution.setEllipsize(TextUtils.TruncateAt.END);
        resolution.setPadding(activity.dp(9), activity.dp(3), activity.dp(9), activity.dp(3));
        resolution.setBackground(chromeSurface(0xb824242c, 10, 0x28ffffff));
        // The resolution chip is still created on modern TV so resolution() and update() can
        // always write to it; it is just never shown.
        if (modernTv) resolution.setVisibility(View.GONE);
        titleRow.addView(resolution, new LinearLayout.LayoutParams(-2, -2));
        if (modernTv) {
            // Seeds lastWallClock with the same string the view shows, so the first syncClockViews
            // call sees no change unless the minute has rolled over.
            lastWallClock = formatWallTime();
            wallClock = activity.text("", 15, 0xcaf0f4fb);
            wallClock.setTag("player-wall-clock");
            wallClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit);
            wallClock.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            wallClock.setFontFeatureSettings("tnum");
            wallClock.setLetterSpacing(0.055f);
            wallClock.setIncludeFontPadding(false); wallClock.setSingleLine();
            wallClock.setShadowLayer(2.2f * unit, 0, .8f * unit, 0x66000000);
            wallClock.setText(styledWallTime(lastWallClock));
            titleRow.addView(wallClock, new LinearLayout.LayoutParams(-2, -2));
        } else wallClock = null;
        heading.addView(titleRow, new LinearLayout.LayoutParams(-1, -2));
        // When no line is active the line name is empty and the " · " separator is left out, so
        // the label shows only the episode name.
        String lineName = activity.activeLine == null ? "" : activity.activeLine.name;
        episodeLabel = activity.text(episode.name + (lineName.isEmpty() ? "" : "  ·  " + lineName), 14, 0xffdddddf);
        episodeLabel.setTag("player-episode");
        episodeLabel.setSingleLine(); episodeLabel.setEllipsize(TextUtils.TruncateAt.END);
        episodeLabel.setPadding(0, activity.dp(6), 0, 0);
        if (modernTv) episodeLabel.setVisibility(View.GONE);
        heading.addView(episodeLabel);
        // The status text view is created here and stored on the activity, so each new chrome
        // replaces the activity's reference to the previous one.
        activity.playStatus = activity.text("正在加载所选剧集…", 12, 0xffa1a1aa);
        if (modernTv) {
            activity.playStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit);
            activity.playStatus.setPadding(0, vp(activity, 3), 0, 0);
        } else activity.playStatus.setPadding(0, activity.dp(6), 0, 0);
        heading.addView(activity.playStatus);
        FrameLayout.LayoutParams headingParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
        int surfaceWidth = activity.windowWidth();
        // The content width is clamped between vp(260) and vp(824) and otherwise is 85.5% of the
        // window. For example, at 1920×1080 the unit is 2, and round(1920×0.855)=1642 lies between
        // 520 and 1648, so it is used.
        int contentWidth = Math.max(vp(activity, 260), Math.min(vp(activity, 824),
                Math.round(surfaceWidth * 0.855f)));
        // Portrait and phone landscape use fixed side margins. Modern TV centres the heading over
        // the dock: with the 1642 width above, (1920−1642)/2=139, which beats the vp(24)=48 floor.
        int horizontal = activity.isPortrait() ? activity.dp(20)
                : modernTv ? Math.max(vp(activity, 24), (surfaceWidth - contentWidth) / 2)
                : activity.dp(44);
        headingParams.setMargins(horizontal, modernTv ? vp(activity, 22) : activity.dp(24), horizontal, 0);
        overlay.addView(heading, headingParams);

        // compactHud is true only for a phone held in landscape. It picks the smaller progress and
        // dock sizes below.
        boolean compactHud = !activity.isTvDevice() && !activity.isPortrait();
        // The modern TV card stacks three rows in one dock: title with action host, the progress
        // area (hidden for live streams), and a status row holding the badges, the seek hint and
        // the play clock.
        if (modernTv) {
            fsBtn = null;
            dock = activity.vertical();
            dock.setTag("player-dock");
            dock.setPadding(vp(activity, 20), vp(activity, 12.5f), vp(activity, 20), vp(activity, 11.5f));
            dock.setClipChildren(false);
            dock.setClipToPadding(false);
            dock.setClipToOutline(true);
            dock.setBackground(modernSurface(activity.prefs.getBoolean("reduced_transparency", false)
                    ? 0xf2191b22 : 0xdc181a21, 19, 0x24ffffff));
            // Elevation goes through UiCompat rather than View directly, matching the other
            // elevated surfaces in this class.
            UiCompat.setElevation(dock, vp(activity, 10));
            LinearLayout tvMainRow = activity.row();
            tvMainRow.setGravity(Gravity.CENTER_VERTICAL);
            tvMainRow.setClipChildren(false);
            tvMainRow.setClipToPadding(false);
            cardTitleView = activity.text(formatCardTitle(video, episode), 14.5f, 0xfff5f7fb);
            cardTitleView.setTag("player-card-title");
            cardTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.5f * unit);
            cardTitleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            cardTitleView.setIncludeFontPadding(false);
            cardTitleView.setSingleLine(true);
            cardTitleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1f);
            titleParams.rightMargin = vp(activity, 14);
            tvMainRow.addView(cardTitleView, titleParams);
            actionHost = activity.row();
            actionHost.setTag("player-action-host");
            // The action host sits right-aligned after the weighted title, so buttons added to it
            // later stay at the card's right edge.
            actionHost.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            actionHost.setClipChildren(false);
            actionHost.setClipToPadding(false);
            tvMainRow.addView(actionHost, new LinearLayout.LayoutParams(-2, -2));
            dock.addView(tvMainRow, new LinearLayout.LayoutParams(-1, -2));

            progress = activity.vertical();
            progress.setTag("player-progress");
            progress.setClipChildren(false);
            progress.setClipToPadding(false);
            progress.setVisibility(live ? View.GONE : View.VISIBLE);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, -2);
            progressParams.topMargin = vp(activity, 6);
            progressParams.bottomMargin = vp(activity, 5);
            dock.addView(progress, progressParams);

            LinearLayout statusRow = activity.row();
            statusRow.setGravity(Gravity.CENTER_VERTICAL);
            badgeRow = activity.row();
            badgeRow.setTag("player-badges");
            badgeRow.setGravity(Gravity.CENTER_VERTICAL);
            statusRow.addView(badgeRow, new LinearLayout.LayoutParams(0, -2, 1f));
            // Shows a single placeholder badge until update() receives a non-empty badge list from
            // the player.
            renderBadgePills(Collections.singletonList(live ? "直播频道" : "准备播放"));
            seekHint = activity.text("", 11, 0xffdce2ec);
            seekHint.setTag("player-seek-hint");
            seekHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.5f * unit);
            seekHint.setIncludeFontPadding(false);
            seekHint.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            seekHint.setPadding(0, 0, vp(activity, 10), 0);
            seekHint.setVisibility(View.GONE);
            statusRow.addView(seekHint, new LinearLayout.LayoutParams(-2, -2));
            // For live streams the play clock starts with a live label instead of the "--:-- /
            // --:--" placeholder.
            activity.playClock = activity.text(live ? "直播" : "--:-- / --:--", 11, 0xffe4e9f2);
            activity.playClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit);
            activity.playClock.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            activity.playClock.setFontFeatureSettings("tnum");
            activity.playClock.setIncludeFontPadding(false);
            activity.playClock.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            statusRow.addView(activity.playClock, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
            // The extra top margin is added only for live streams, whose progress area above is
            // GONE.
            if (live) statusParams.topMargin = vp(activity, 8);
            dock.addView(statusRow, statusParams);

            FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(contentWidth, -2,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            dockParams.bottomMargin = vp(activity, 22);
            overlay.addView(dock, dockParams);
        } else {
            // Outside modern TV, the progress area is its own bar at the bottom of the overlay,
            // holding the play clock, the seek hint and (on phones) the fullscreen button. The
            // dock is a separate surface.
            actionHost = null; badgeRow = null; cardTitleView = null;
            progress = activity.vertical(); progress.setTag("player-progress");
            LinearLayout progressRow = activity.row();
            activity.playClock = activity.text("--:-- / --:--", 12, 0xfff5f5f7);
            activity.playClock.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); activity.playClock.setPadding(activity.dp(8), 0, activity.dp(12), 0);
            // The clock has weight 1, so it fills the row and pushes the seek hint and fullscreen
            // button to the right.
            progressRow.addView(activity.playClock, new LinearLayout.LayoutParams(0, -2, 1));
            seekHint = activity.text("", 12, 0xffe5e7eb);
            seekHint.setTag("player-seek-hint");
            seekHint.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            seekHint.setPadding(activity.dp(8), 0, activity.dp(8), 0);
            seekHint.setVisibility(View.GONE);
            progressRow.addView(seekHint, new LinearLayout.LayoutParams(-2, -2));
            if (activity.isTvDevice()) fsBtn = null;
            else {
                // The label depends on the orientation at build time; relayout rewrites it
                // whenever the overlay's aspect changes.
                fsBtn = activity.navButton(activity.isPortrait() ? "⛶ 全屏横屏" : "⛶ 退出全屏", "player-fullscreen",
                        activity::togglePlayerOrientation);
                fsBtn.setTextColor(0xfff5f5f7);
                fsBtn.setTextSize(12); fsBtn.setMinHeight(activity.dp(30)); fsBtn.setMinimumHeight(activity.dp(30));
                fsBtn.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
                fsBtn.setBackground(chromeSurface(0xcc22222a, 15, 0x33ffffff));
                progressRow.addView(fsBtn, new LinearLayout.LayoutParams(-2, activity.dp(30)));
            }
            progress.addView(progressRow, new LinearLayout.LayoutParams(-1, -2));
            FrameLayout.LayoutParams progressParams;
            if (activity.isTvDevice()) {
                // On TV the bar spans the window minus a margin, clamped between dp(220) and
                // dp(760), and sits above the dock.
                int pw = Math.min(activity.dp(760), Math.max(activity.dp(220), surfaceWidth - activity.dp(48)));
                progressParams = new FrameLayout.LayoutParams(pw, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                progressParams.bottomMargin = activity.dp(94);
            } else {
                int side = activity.dp(compactHud ? 20 : 22);
                // On phones the bar spans the window minus equal side gaps, with dp(140) as the
                // lower limit.
                int pw = Math.max(activity.dp(140), surfaceWidth - side * 2);
                progressParams = new FrameLayout.LayoutParams(pw, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                progressParams.leftMargin = side; progressParams.rightMargin = side;
                progressParams.bottomMargin = activity.dp(compactHud ? 12 : 20);
            }
            // Live streams have no seekable range, so the whole progress bar is hidden.
            progress.setVisibility(live ? View.GONE : View.VISIBLE);
            overlay.addView(progress, progressParams);

            // On TV the dock is a wide card at the bottom centre. On phones it is a narrow, tall
            // rail in the bottom-right corner, sized by dw and dh below.
            dock = activity.vertical(); dock.setTag("player-dock");
            if (activity.isTvDevice()) dock.setPadding(activity.dp(6), activity.dp(5), activity.dp(6), activity.dp(5));
            else dock.setPadding(activity.dp(3), activity.dp(5), activity.dp(3), activity.dp(5));
            dock.setClipChildren(true); dock.setClipToPadding(true); dock.setClipToOutline(true);
            dock.setBackground(chromeSurface(0xd81c1c22, activity.isTvDevice() ? 26 : 24, 0x2affffff));
            UiCompat.setElevation(dock, activity.dp(10));
            FrameLayout.LayoutParams dp;
            if (activity.isTvDevice()) {
                int dw = Math.min(activity.dp(612), Math.max(activity.dp(240), surfaceWidth - activity.dp(32)));
                dp = new FrameLayout.LayoutParams(dw, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                dp.bottomMargin = activity.dp(16);
            } else {
                int dw = activity.dp(compactHud ? 48 : 52), dh = activity.dp(compactHud ? 276 : 356);
                dp = new FrameLayout.LayoutParams(dw, dh, Gravity.BOTTOM | Gravity.RIGHT);
                dp.rightMargin = activity.dp(10); dp.bottomMargin = activity.dp(compactHud ? 66 : 82);
            }
            overlay.addView(dock, dp);
        }
        // The state glyph toggles playback and re-shows the controls when tapped. It is not
        // focusable, so D-pad focus never lands on it.
        state = new StateGlyph();
        state.setTag("player-state");
        state.setFocusable(false);
        state.setVisibility(View.GONE);
        state.setOnClickListener(v -> { activity.togglePlayback(); activity.showControls(true); });
        // On TV the glyph is centred alone. On other devices it sits between the two 15-second
        // seek circles in a centred row, with a lock button at the left edge.
        if (activity.isTvDevice()) {
            centerRow = null; rewindBtn = null; forwardBtn = null; lockBtn = null;
            int size = activity.dp(72);
            overlay.addView(state, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        } else {
            centerRow = activity.row(); centerRow.setGravity(Gravity.CENTER);
            rewindBtn = buildSeekCircle("↺ 15s", -15000);
            forwardBtn = buildSeekCircle("15s ↻", 15000);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(activity.dp(58), activity.dp(58));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(activity.dp(76), activity.dp(76));
            mp.leftMargin = activity.dp(28); mp.rightMargin = activity.dp(28);
            // The seek circles are hidden when the episode's media object carries a true "live"
            // flag. A null episode leaves them visible.
            boolean liveNow = episode != null && episode.media.optBoolean("live");
            if (liveNow) { rewindBtn.setVisibility(View.GONE); forwardBtn.setVisibility(View.GONE); }
            centerRow.addView(rewindBtn, sp); centerRow.addView(state, mp); centerRow.addView(forwardBtn, sp);
            overlay.addView(centerRow, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            lockBtn = new FrameLayout(activity); lockBtn.setTag("player-lock");
            lockBtn.setContentDescription("锁定屏幕");
            lockBtn.setClickable(true); lockBtn.setFocusable(false);
            lockBtn.setBackground(chromeSurface(0xb81c1c24, 999, 0x33ffffff));
            PadlockGlyph lock = new PadlockGlyph(false, 0xfff5f5f7);
            lockBtn.addView(lock, new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
            activity.pressFeedback(lockBtn);
            // The lock button locks the player, and the unlock pill built below unlocks it; both
            // are hidden or shown through PlaybackController.
            lockBtn.setOnClickListener(v -> PlaybackController.setPlayerLocked(activity, true));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(activity.dp(44), activity.dp(44), Gravity.CENTER_VERTICAL | Gravity.LEFT);
            lp.leftMargin = activity.dp(16); overlay.addView(lockBtn, lp);
        }
        // The overlay fills the playback layer. The unlock pill, loading pill, TV HUD and
        // persistent clock are added to the layer as siblings, so the overlay's padding does not
        // reach them; relayout moves the clock and pill by margin instead.
        activity.playbackLayer.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        if (activity.isTvDevice()) unlockPill = null;
        else {
        unlockPill = activity.row(); unlockPill.setTag("player-unlock");
        unlockPill.setContentDescription("点击解锁屏幕");
        unlockPill.setClickable(true); unlockPill.setFocusable(false);
        unlockPill.setGravity(Gravity.CENTER_VERTICAL);
        unlockPill.setPadding(activity.dp(14), activity.dp(9), activity.dp(16), activity.dp(9));
        unlockPill.setBackground(chromeSurface(0xdc181a22, 999, 0x3dffffff));
        UiCompat.setElevation(unlockPill, activity.dp(14));
        LinearLayout.LayoutParams lockIconLp = new LinearLayout.LayoutParams(activity.dp(18), activity.dp(18));
        lockIconLp.rightMargin = activity.dp(7); unlockPill.addView(new PadlockGlyph(true, 0xffff9f0a), lockIconLp);
        TextView unlockText = activity.text("点击解锁", 13.5f, 0xfff5f5f7);
        unlockText.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        unlockText.setIncludeFontPadding(false); unlockText.setSingleLine(true);
        unlockPill.addView(unlockText, new LinearLayout.LayoutParams(-2, -2));
        unlockPill.setVisibility(View.GONE); activity.pressFeedback(unlockPill);
        unlockPill.setOnClickListener(v -> PlaybackController.setPlayerLocked(activity, false));
        FrameLayout.LayoutParams unlockLp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        unlockLp.leftMargin = activity.dp(16); activity.playbackLayer.addView(unlockPill, unlockLp); }

        loadingPill = activity.row(); loadingPill.setTag("player-loading");
        loadingPill.setGravity(Gravity.CENTER_VERTICAL);
        loadingPill.setPadding(activity.dp(24), activity.dp(16), activity.dp(24), activity.dp(16));
        loadingPill.setBackground(chromeSurface(0xe01c1c22, 24, 0x2affffff));
        UiCompat.setElevation(loadingPill, activity.dp(10));
        PlaybackLoading.Ring ring = new PlaybackLoading.Ring(activity);
        loadingPill.addView(ring, new LinearLayout.LayoutParams(activity.dp(26), activity.dp(26)));
        // The loading text names the episode when it has a non-empty name, for example "正在加载
        // 第1集…". Otherwise only the base phrase and the ellipsis remain.
        loadingText = activity.text("正在加载"
                + (episode == null || episode.name == null || episode.name.isEmpty() ? "" : " " + episode.name)
                + "…", 14, 0xfff5f5f7);
        loadingText.setPadding(activity.dp(14), 0, 0, 0); loadingPill.addView(loadingText);
        activity.playbackLayer.addView(loadingPill, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        String clock = formatWallTime();
        if (activity.isTvDevice()) {
            tvTopRightHud = activity.row();
            tvTopRightHud.setTag("player-tv-top-right-hud");
            tvTopRightHud.setGravity(Gravity.CENTER_VERTICAL);
            tvTopRightHud.setFocusable(false);
            tvTopRightHud.setClickable(false);
            tvTopRightHud.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // With the reduced-transparency preference on, the HUD pill uses a more opaque fill;
            // the dock above makes the same choice.
            tvTopRightHud.setBackground(modernSurface(activity.prefs.getBoolean("reduced_transparency", false)
                    ? 0xdc161820 : 0x8f12151d, 999, 0x24ffffff));
            tvTopRightHud.setPadding(vp(activity, 12.5f), vp(activity, 5.5f),
                    vp(activity, 12.5f), vp(activity, 5.5f));
            hudProgressView = activity.text("", 12.5f, 0xf2f5f8fd);
            hudProgressView.setTag("player-hud-progress");
            hudProgressView.setFocusable(false);
            hudProgressView.setClickable(false);
            hudProgressView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit);
            hudProgressView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            hudProgressView.setFontFeatureSettings("tnum");
            hudProgressView.setLetterSpacing(0.022f);
            hudProgressView.setIncludeFontPadding(false);
            hudProgressView.setSingleLine();
            hudProgressView.setShadowLayer(1.6f * unit, 0, .6f * unit, 0x55000000);
            // The HUD starts from the saved bookmark: position 0 if none exists, "--:--" as the
            // total unless a positive duration is stored, and a live label with no total for live
            // streams.
            String initialPosition = isLiveStream ? "直播" : PlaybackController.formatTime(
                    activity.playingBookmark == null ? 0 : activity.playingBookmark.position);
            String initialDuration = isLiveStream ? "" : (activity.playingBookmark != null
                    && activity.playingBookmark.duration > 0)
                    ? PlaybackController.formatTime(activity.playingBookmark.duration) : "--:--";
            // Seeding the key with the same pair that is drawn lets updatePlaybackHud skip its
            // first call when the player reports unchanged values.
            lastHudProgressKey = initialPosition + "/" + initialDuration;
            hudProgressView.setText(formatTvHudProgress(initialPosition, initialDuration));
            tvTopRightHud.addView(hudProgressView, new LinearLayout.LayoutParams(-2, -2));
            hudDivider = new View(activity);
            GradientDrawable dividerShape = new GradientDrawable();
            dividerShape.setColor(0x2effffff);
            dividerShape.setCornerRadius(unit);
            hudDivider.setBackground(dividerShape);
            // Rounds the divider to whole pixels but never below 1, so it stays visible when the
            // unit scale falls under 1.
            int dividerWidth = Math.max(1, Math.round(unit));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dividerWidth, vp(activity, 10.5f));
            dividerParams.leftMargin = vp(activity, 9);
            dividerParams.rightMargin = vp(activity, 9);
            tvTopRightHud.addView(hudDivider, dividerParams);
            persistentClock = activity.text("", 12.5f, 0xf4f6f9fe);
            persistentClock.setTag("player-persistent-clock");
            persistentClock.setFocusable(false);
            persistentClock.setClickable(false);
            persistentClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.5f * unit);
            persistentClock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            persistentClock.setFontFeatureSettings("tnum");
            persistentClock.setLetterSpacing(0.045f);
            persistentClock.setIncludeFontPadding(false);
            persistentClock.setSingleLine();
            persistentClock.setShadowLayer(1.6f * unit, 0, .6f * unit, 0x55000000);
            persistentClock.setText(styledWallTime(clock));
            tvTopRightHud.addView(persistentClock, new LinearLayout.LayoutParams(-2, -2));
            // The HUD starts hidden; syncClockViews shows it on TV only while the chrome controls
            // are hidden and the HUD preference is on.
            tvTopRightHud.setVisibility(View.GONE);
            FrameLayout.LayoutParams hudParams = new FrameLayout.LayoutParams(-2, -2,
                    Gravity.TOP | Gravity.END);
            hudParams.topMargin = vp(activity, 20);
            hudParams.rightMargin = vp(activity, 28);
            activity.playbackLayer.addView(tvTopRightHud, hudParams);
        } else {
            tvTopRightHud = null; hudProgressView = null; hudDivider = null;
            persistentClock = activity.text("", 12.5f, 0xeef3f6fc);
            persistentClock.setTag("player-persistent-clock"); persistentClock.setFocusable(false);
            persistentClock.setClickable(false);
            persistentClock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            persistentClock.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            persistentClock.setFontFeatureSettings("tnum");
            persistentClock.setLetterSpacing(0.05f);
            persistentClock.setIncludeFontPadding(false); persistentClock.setSingleLine();
            persistentClock.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4));
            persistentClock.setBackground(chromeSurface(0x7a10141a, 999, 0x24ffffff)); persistentClock.setText(styledWallTime(clock));
            // On non-TV devices the corner clock appears only outside mini mode and when
            // "player_always_show_clock" is set. syncClockViews applies the same rule again on
            // every refresh.
            persistentClock.setVisibility(!activity.miniMode && activity.prefs.getBoolean("player_always_show_clock", false) ?
                    View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
            clockParams.topMargin = activity.dp(14); clockParams.rightMargin = activity.dp(18);
            activity.playbackLayer.addView(persistentClock, clockParams);
        }
        // Refreshes the clocks every 15 seconds, so a minute change shows within at most 15 s. It
        // stops rescheduling once the clock view is detached or a newer chrome has replaced this
        // one on the activity.
        final Runnable persistentClockTicker = new Runnable() {
            @Override public void run() {
                if (!persistentClock.isAttachedToWindow() || activity.playerChrome != PlayerChrome.this) return;
                syncClockViews();
                persistentClock.postDelayed(this, 15_000);
            }
        };
        persistentClock.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // Removing any pending tick before posting keeps a single tick chain alive even if
                // the view is attached more than once.
                view.removeCallbacks(persistentClockTicker);
                view.postDelayed(persistentClockTicker, 15_000);
            }
            @Override public void onViewDetachedFromWindow(View view) { view.removeCallbacks(persistentClockTicker); }
        });
        activity.playerOverlay = overlay;
        // The chrome starts with its controls marked visible, which keeps the TV HUD hidden until
        // the controls are dismissed.
        activity.controlsVisible = true;
        // For older TV and phone layouts, relayout reads the measured heights of the dock and
        // progress bar. A height change from new content must therefore trigger another pass.
        dock.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) scheduleLayout();
        });
        progress.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            if (bottom - top != oldBottom - oldTop) scheduleLayout();
        });
        // The overlay has no size yet, so this first pass usually ends at relayout's size check.
        // The overlay's bounds listener then triggers the real pass after measurement.
        scheduleLayout();
    }

    static float modernUnit(MainActivity activity) {
        // Both sides are floored at 1 so the ratios stay finite before the window has a size.
        int width = Math.max(1, activity.windowWidth());
        int height = Math.max(1, activity.windowHeight());
        // Scales against a 960×540 reference and takes the smaller ratio, so wide screens don't
        // overflow vertically. For example, 1920×1080 gives min(2, 2)=2, and 2400×1080 gives
        // min(2.5, 2)=2.
        return Math.min(Math.max(width, height) / 960f, Math.min(width, height) / 540f);
    }

    static int vp(MainActivity activity, float value) {
        // Rounds the scaled value and never returns less than 1. For example, vp(12.5) at unit
        // 1.333 is round(16.67)=17.
        return Math.max(1, Math.round(value * modernUnit(activity)));
    }

    private GradientDrawable chromeSurface(int color, float dp, int stroke) {
        GradientDrawable drawable = activity.bg(color, dp);
        // A stroke colour of 0 means no outline. Otherwise the outline is at least one pixel wide.
        if (stroke != 0) drawable.setStroke(Math.max(1, activity.dp(1)), stroke);
        return drawable;
    }

    private GradientDrawable modernSurface(int color, float dp, int stroke) {
        // Unlike chromeSurface, the corner radius and stroke scale with modernUnit. At unit 2,
        // radius 19 gives 38 px and the stroke is round(1.5)=2 px.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(modernUnit(activity) * dp);
        if (stroke != 0) drawable.setStroke(Math.max(1, Math.round(modernUnit(activity) * .75f)), stroke);
        return drawable;
    }

    private String formatWallTime() {
        // The hour is formatted as 24-hour "HH:mm" regardless of the device's 12/24-hour setting.
        return String.valueOf(DateFormat.format("HH:mm", System.currentTimeMillis()));
    }

    /** Draws the clock colon as two dots. */
    private CharSequence styledWallTime(String value) {
        if (value == null) return "";
        int separator = value.indexOf(':');
        // Returns the input unstyled when it has no colon; null becomes an empty string.
        if (separator < 0) return value;
        SpannableString styled = new SpannableString(value);
        // Only the first colon is replaced. Its advance is 15% wider than a normal colon, so
        // digits on both sides get a little air.
        styled.setSpan(new ReplacementSpan() {
            @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                         Paint.FontMetricsInt unused) {
                return Math.round(paint.measureText(":") * 1.15f);
            }

            @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                                       float x, int top, int y, int bottom, Paint paint) {
                float width = Math.round(paint.measureText(":") * 1.15f);
                float centerX = x + width * .5f;
                // Paint ascent is negative, so its negation is the height above the baseline. The
                // two dots are centred 74% of that height, spaced ±24% of it around the midpoint.
                float height = -paint.ascent() * .74f;
                float centerY = y - height * .5f;
                float gap = height * .24f;
                // The dot radius grows with text size but never drops below 1.2 px. The paint
                // style is restored afterwards because the paint is shared with the surrounding
                // text.
                float radius = Math.max(1.2f, paint.getTextSize() * .058f);
                Paint.Style old = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY - gap, radius, paint);
                canvas.drawCircle(centerX, centerY + gap, radius, paint);
                paint.setStyle(old);
            }
        }, separator, separator + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /** Draws "current/total" with the slash dimmed. */
    static CharSequence formatTvHudProgress(String current, String total) {
        // With no total the current part comes back unstyled. That is how a live stream, which
        // passes an empty total, shows only its live label.
        if (current == null || current.isEmpty()) return "";
        if (total == null || total.isEmpty()) return current;
        String full = current + "/" + total;
        int currentLength = current.length();
        // For "12:34" and "45:00", full is "12:34/45:00" and currentLength is 5. Characters 0–4
        // are bright, character 5 is the drawn slash, and 6–10 are dimmed.
        SpannableString styled = new SpannableString(full);
        styled.setSpan(new ForegroundColorSpan(0xf2f5f8fd), 0, currentLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new ReplacementSpan() {
            @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                         Paint.FontMetricsInt unused) {
                // The slash slot is the slash's own width plus 62% of a digit's width, giving it
                // padding on both sides. draw() must use the same formula to centre the glyph.
                return Math.round(paint.measureText("/") + paint.measureText("0") * .62f);
            }

            @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                                       int top, int y, int bottom, Paint paint) {
                // The shared paint's colour is saved and restored around the dimmed slash, so
                // later spans draw in their own colours.
                int old = paint.getColor();
                paint.setColor(0x74c8d1e0);
                float width = Math.round(paint.measureText("/") + paint.measureText("0") * .62f);
                canvas.drawText("/", x + (width - paint.measureText("/")) * .5f, y, paint);
                paint.setColor(old);
            }
        }, currentLength, currentLength + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new ForegroundColorSpan(0xb2cad2e0), currentLength + 1, full.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    private String formatCardTitle(Cms.Video video, Cms.Episode episode) {
        // Both names are trimmed, and null video, episode or names count as empty.
        String show = video == null || video.title == null ? "" : video.title.trim();
        String item = episode == null || episode.name == null ? "" : episode.name.trim();
        boolean multipleEpisodes = activity.activeLine != null && activity.activeLine.episodes != null
                && activity.activeLine.episodes.size() > 1;
        // The episode name is dropped when it repeats the show title (case-insensitive). On a line
        // with at most one episode it is also dropped when it is a generic label such as "正片",
        // "HD", "4K", "1080P" or "超清". For example, show "X" with a single episode "HD" gives "X",
        // and with several episodes "X · HD".
        if (item.isEmpty() || item.equalsIgnoreCase(show)
                || (!multipleEpisodes && ("正片".equals(item) || "HD".equalsIgnoreCase(item)
                || "4K".equalsIgnoreCase(item) || "1080P".equalsIgnoreCase(item) || "超清".equals(item)))) {
            // When the show title is empty, the episode name is used alone, even if it is itself
            // empty.
            return show.isEmpty() ? item : show;
        }
        return show.isEmpty() ? item : show + " · " + item;
    }

    private void renderBadgePills(List<String> values) {
        // Only the modern TV layout has a badge row; elsewhere this returns at once.
        if (badgeRow == null) return;
        float unit = modernUnit(activity);
        // The signature folds in the scale factor, so a resize rebuilds the pills at the new size.
        // For example, unit 2 with ["4K","HDR"] gives "200:4K|HDR".
        StringBuilder signature = new StringBuilder().append(Math.round(unit * 100f)).append(':');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) signature.append('|');
            signature.append(values.get(i));
        }
        String next = signature.toString();
        if (next.equals(lastBadgeSignature)) return;
        lastBadgeSignature = next;
        badgeRow.removeAllViews();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i);
            // Null or empty entries still count in the signature but produce no pill.
            if (value == null || value.isEmpty()) continue;
            TextView pill = activity.text(value, 9, 0xffcfd6e2);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8.8f * unit);
            pill.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            pill.setLetterSpacing(.03f); pill.setSingleLine(true); pill.setIncludeFontPadding(false);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(Math.round(6.5f * unit), Math.round(2.2f * unit),
                    Math.round(6.5f * unit), Math.round(2.2f * unit));
            pill.setBackground(modernSurface(0x1cffffff, 4.2f, 0x1effffff));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            // The left gap is keyed on the list index, not on how many pills have been added.
            if (i > 0) params.leftMargin = Math.round(5 * unit);
            badgeRow.addView(pill, params);
        }
    }

    TextView buildSeekCircle(String label, int delta) {
        TextView seek = activity.text(label, 12, 0xfff5f5f7);
        seek.setGravity(Gravity.CENTER); seek.setTypeface(null, Typeface.BOLD);
        // The background, stroke and click handling are set up here; relayout later sets the
        // circle's width and height through its layout params.
        GradientDrawable circle = activity.bg(0x99303034, 29);
        circle.setStroke(activity.dp(1), 0x33ffffff);
        seek.setBackground(circle);
        seek.setOnClickListener(v -> {
            // A tap before the player is prepared only re-shows the controls.
            if (activity.player != null && activity.prepared) {
                // Flooring the duration at 1 keeps the clamp range valid when the player reports 0
                // or a negative duration.
                int duration = Math.max(1, activity.player.getDuration());
                // The playback controls' display position is used as the base when they exist, so
                // consecutive taps step from the position the user sees.
                int current = activity.playbackControls != null
                        ? activity.playbackControls.displayPosition(activity.player.getCurrentPosition())
                        : activity.player.getCurrentPosition();
                // The target is clamped to [0, duration]. For example, at 10 000 ms, a −15 000 ms
                // tap gives max(0, −5000)=0, and near the end a +15 000 tap stops at the duration.
                int target = Math.max(0, Math.min(duration, current + delta));
                if (activity.playbackControls != null) activity.playbackControls.recordUserSeek(target);
                activity.player.seekTo(target);
                // The clock is written right away, without waiting for the next tick, but only
                // when a real duration (more than 1 ms) is known.
                if (activity.playClock != null && duration > 1) activity.playClock.setText(PlaybackController.formatTime(target) + " / " +
                        PlaybackController.formatTime(duration));
            }
            activity.showControls(true);
        });
        return seek;
    }

    void scheduleLayout() {
        // Returns early while a pass is already posted, so bursts of layout events cause one
        // relayout.
        if (layoutPending) return;
        layoutPending = true;
        overlay.post(() -> {
            // The flag is cleared before checking ownership, so a chrome that was replaced can
            // still schedule again without getting stuck.
            layoutPending = false;
            if (activity.playerChrome == this) relayout();
        });
    }

    /**
     * Unlike scheduleLayout, this stores the insets and lays out synchronously.
     */
    void safeInsets(int left, int top, int right, int bottom) {
        windowInsets.set(left, top, right, bottom);
        relayout();
    }

    void relayout() {
        int width = overlay.getWidth();
        int height = overlay.getHeight();
        // Before the first measure the overlay is 0×0, so nothing is computed; a later bounds
        // change calls again.
        if (width <= 0 || height <= 0) return;
        // Orientation comes from the overlay's own aspect, not the device's, so a split or resized
        // window is judged by its real shape.
        boolean portrait = width < height;
        Rect safe = new Rect(0, 0, width, height);
        Rect visible = new Rect();
        // The safe rectangle starts as the whole overlay and shrinks to the part of it that is
        // visible on screen.
        if (overlay.getLocalVisibleRect(visible)) safe.intersect(visible);
        if (!activity.isTvDevice()) {
            int[] location = new int[2]; overlay.getLocationInWindow(location);
            View decor = activity.getWindow().getDecorView();
            // In portrait, window insets are shifted into overlay coordinates by the overlay's
            // window location. The top and bottom insets are capped at dp(48), and the left and
            // right insets are applied uncapped.
            if (portrait) {
                safe.left = Math.max(safe.left, windowInsets.left - location[0]);
                safe.top = Math.max(safe.top, Math.min(activity.dp(48), Math.max(0, windowInsets.top - location[1])));
                safe.right = Math.min(safe.right, decor.getWidth() - windowInsets.right - location[0]);
                safe.bottom = Math.min(safe.bottom, decor.getHeight() - Math.min(activity.dp(48),
                        windowInsets.bottom) - location[1]);
            } else {
                // In landscape, each side inset is capped at dp(24). The right inset is first
                // reduced by any gap between the overlay's right edge and the decor's right edge,
                // since that part of the cut-out is already outside the overlay.
                int leftInset = Math.min(activity.dp(24), Math.max(0, windowInsets.left - location[0]));
                int rightInset = Math.min(activity.dp(24), Math.max(0, windowInsets.right
                        - Math.max(0, decor.getWidth() - location[0] - width)));
                safe.left = Math.max(safe.left, leftInset);
                safe.right = Math.min(safe.right, width - rightInset);
            }
        }
        // Clamps each edge into the overlay and keeps right ≥ left and bottom ≥ top. For example,
        // a left of 1200 on a 1080-wide overlay becomes left 1080, right 1080, width 0.
        safe.left = Math.max(0, Math.min(width, safe.left)); safe.top = Math.max(0, Math.min(height, safe.top));
        safe.right = Math.max(safe.left, Math.min(width, safe.right));
        safe.bottom = Math.max(safe.top, Math.min(height, safe.bottom));
        // Padding turns the safe rectangle into the overlay's content area, so every child's
        // gravity and margins are measured from the safe edges.
        overlay.setPadding(safe.left, safe.top, width - safe.right, height - safe.bottom);
        if (persistentClock != null && persistentClock.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams clockParams = (FrameLayout.LayoutParams)
                    persistentClock.getLayoutParams();
            // The corner clock is a sibling of the overlay and is not affected by its padding. On
            // phones its margins follow the safe top and right edges, with dp(12) and dp(16) as
            // lower limits; on TV they are fixed scaled values.
            int topMargin = activity.isTvDevice() ? vp(activity, 22)
                    : Math.max(activity.dp(12), safe.top + activity.dp(10));
            int rightMargin = activity.isTvDevice() ? vp(activity, 32)
                    : Math.max(activity.dp(16), width - safe.right + activity.dp(14));
            // Layout params are reassigned only on change, because each assignment requests
            // another layout.
            if (clockParams.topMargin != topMargin || clockParams.rightMargin != rightMargin) {
                clockParams.topMargin = topMargin; clockParams.rightMargin = rightMargin;
                persistentClock.setLayoutParams(clockParams);
            }
        }
        if (unlockPill != null && unlockPill.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams unlockParams = (FrameLayout.LayoutParams)
                    unlockPill.getLayoutParams();
            // The unlock pill is also outside the overlay; it follows the safe left edge and keeps
            // at least dp(16).
            int leftMargin = Math.max(activity.dp(16), safe.left + activity.dp(12));
            if (unlockParams.leftMargin != leftMargin) {
                unlockParams.leftMargin = leftMargin; unlockPill.setLayoutParams(unlockParams);
            }
        }
        int safeWidth = safe.width(); int safeHeight = safe.height();
        boolean androidLandscape = !activity.isTvDevice() && !portrait;
        // compact covers every phone landscape window and any non-TV window shorter than dp(440).
        // It shrinks the back button, title, seek circles, progress bar and dock.
        boolean compact = !activity.isTvDevice() && (androidLandscape || safeHeight < activity.dp(440));
        if (topActions != null && backBtn != null) {
            topActions.setPadding(0, 0, 0, activity.dp(compact ? 4 : 8));
            ViewGroup.LayoutParams backParams = backBtn.getLayoutParams();
            int desired = activity.dp(compact ? 28 : 34);
            if (backParams != null && backParams.height != desired) { backParams.height = desired; backBtn.setLayoutParams(backParams); }
        }
        if (titleView != null) {
            if (modernTv) titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    modernUnit(activity) * 20.5f);
            else titleView.setTextSize(compact ? 17 : portrait ? 20 : 26);
        }
        // Below dp(325) of safe height on non-TV devices, the episode label is dropped to save a
        // line.
        boolean vertical = !activity.isTvDevice() && safeHeight < activity.dp(325);
        episodeLabel.setTextSize(compact ? 12 : 13.5f);
        episodeLabel.setVisibility(!modernTv && !vertical ? View.VISIBLE : View.GONE);
        // The status line shows before loading has started. Otherwise it is hidden in compact
        // layouts, and on modern TV while playback runs steadily. update() applies its own rule
        // later whenever it gets past its early return.
        if (activity.playStatus != null) activity.playStatus.setVisibility(!activity.prepared && !loading ? View.VISIBLE
                : compact ? View.GONE : modernTv && activity.prepared && activity.playing && !loading
                ? View.GONE : View.VISIBLE);
        if (fsBtn != null) fsBtn.setText(portrait ? "⛶ 全屏横屏" : "⛶ 退出全屏");
        // Only the rewind width, the centre width and the centre margin are compared. When any
        // differs, all three circles and the margins are rewritten together.
        if (centerRow != null && rewindBtn != null && forwardBtn != null) {
            int side = activity.dp(compact ? 44 : 54), center = activity.dp(compact ? 56 : 70), margin = activity.dp(compact ? 20 : 26);
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) rewindBtn.getLayoutParams();
            LinearLayout.LayoutParams fp = (LinearLayout.LayoutParams) forwardBtn.getLayoutParams();
            LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) state.getLayoutParams();
            if (rp.width != side || cp.width != center || cp.leftMargin != margin) {
                rp.width = rp.height = side; fp.width = fp.height = side; cp.width = cp.height = center;
                cp.leftMargin = cp.rightMargin = margin; rewindBtn.setLayoutParams(rp);
                forwardBtn.setLayoutParams(fp); state.setLayoutParams(cp);
            }
        }
        int stableHorizontal;
        // Modern TV re-applies every scaled text size and the dock padding, so a change of window
        // size rescales them.
        if (modernTv) {
            float unit = modernUnit(activity);
            if (wallClock != null) wallClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f * unit);
            if (cardTitleView != null) cardTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.5f * unit);
            if (activity.playClock != null) activity.playClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * unit);
            if (seekHint != null) seekHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10.5f * unit);
            dock.setPadding(vp(activity, 20), vp(activity, 12.5f), vp(activity, 20), vp(activity, 11.5f));
            // The same clamp as in the constructor, now from the safe width. For example, a safe
            // width of 1800 at unit 2 gives round(1539)=1539, between 520 and 1648.
            int dockWidth = Math.max(vp(activity, 260), Math.min(vp(activity, 824),
                    Math.round(safeWidth * 0.855f)));
            place(dock, dockWidth, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    0, 0, 0, vp(activity, 22));
            stableHorizontal = Math.max(vp(activity, 24), (safeWidth - dockWidth) / 2);
            // The heading's top margin is capped at an eighth of the safe height, so a short
            // window does not push the title too far down.
            place(heading, -1, -2, Gravity.TOP, stableHorizontal,
                    Math.min(vp(activity, 22), safeHeight / 8), stableHorizontal, 0);
        } else if (activity.isTvDevice()) {
            dock.setPadding(activity.dp(6), activity.dp(5), activity.dp(6), activity.dp(5));
            // Older TV layout: the dock is a wide card centred at the bottom, with side gaps of at
            // most dp(16) and width limited to dp(612).
            stableHorizontal = Math.min(activity.dp(16), safeWidth / 8);
            int dockMaxWidth = Math.max(0, Math.min(activity.dp(612), safeWidth - stableHorizontal * 2));
            place(dock, dockMaxWidth, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    0, 0, 0, activity.dp(16));
            int inset = Math.min(activity.dp(24), safeWidth / 8);
            int progressWidth = Math.min(activity.dp(760), safeWidth - inset * 2);
            progressWidth = Math.max(0, progressWidth);
            // The bar uses BOTTOM|LEFT gravity, so it is centred by hand: the left margin adds
            // half the leftover width. For example, with a safe width 1000, inset 24 and bar width
            // 760, it is 24 + (1000−48−760)/2 = 120.
            int progressInset = inset + Math.max(0, (safeWidth - inset * 2 - progressWidth) / 2);
            int progressHeight = Math.max(progress.getMeasuredHeight(), activity.dp(62));
            // The bar sits at least dp(94) up, or above the dock's last measured height plus
            // dp(28), and is pulled down only when it would not otherwise fit in the safe height.
            int progressBottom = Math.max(activity.dp(94),
                    dock.getMeasuredHeight() + activity.dp(28));
            progressBottom = Math.max(0, Math.min(progressBottom, safeHeight - progressHeight));
            place(progress, progressWidth, -2, Gravity.BOTTOM | Gravity.LEFT,
                    progressInset, 0, inset, progressBottom);
            stableHorizontal = Math.min(activity.dp(44), safeWidth / 8);
            place(heading, -1, -2, Gravity.TOP, stableHorizontal,
                    Math.min(activity.dp(24), safeHeight / 8), stableHorizontal, 0);
        } else {
            // Phone layout: side gaps scale as a sixteenth of the safe width, kept between dp(12)
            // and dp(20 or 22).
            stableHorizontal = Math.min(activity.dp(compact ? 20 : 22), Math.max(activity.dp(12), safeWidth / 16));
            int progressWidth = Math.max(activity.dp(120), safeWidth - stableHorizontal * 2);
            int measuredProgressHeight = Math.max(progress.getMeasuredHeight(), activity.dp(compact ? 46 : 56));
            // The bar's bottom gap shrinks to 0 when the window is too short for the bar, using at
            // least dp(46 or 56) as the bar's height.
            int progressBottom = Math.min(activity.dp(compact ? 10 : 18), Math.max(0,
                    safeHeight - measuredProgressHeight));
            place(progress, progressWidth, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                    stableHorizontal, 0, stableHorizontal, progressBottom);
            dock.setPadding(activity.dp(3), activity.dp(compact ? 4 : 6), activity.dp(3), activity.dp(compact ? 4 : 6));
            int dockWidth = activity.dp(compact ? 48 : 52);
            int dockInset = Math.min(activity.dp(10), Math.max(activity.dp(6), safeWidth / 24));
            // The right-hand dock rail starts dp(8) above the top of the progress bar. Its height
            // is the smaller of a target height and the room left under a top reserve, with dp(96)
            // as the lower limit.
            int dockBottom = progressBottom + measuredProgressHeight
                    + activity.dp(8);
            int reserve = activity.dp(compact ? 12 : 52);
            int availableDockHeight = Math.max(activity.dp(96), safeHeight - dockBottom - reserve);
            int targetDockHeight = activity.dp(compact ? 286 : 368);
            int dockHeight = Math.min(targetDockHeight, availableDockHeight);
            place(dock, dockWidth, dockHeight, Gravity.RIGHT | Gravity.BOTTOM,
                    0, 0, dockInset, dockBottom);
            // Named titleLeft but passed as the heading's right margin. It reserves the dock
            // column's width plus dp(12) on the right side.
            int titleLeft = Math.max(stableHorizontal, dockWidth + dockInset + activity.dp(12));
            place(heading, -1, -2, Gravity.TOP, stableHorizontal,
                    Math.min(activity.dp(compact ? 8 : 22), safeHeight / 8), titleLeft, 0);
            if (lockBtn != null) { int lockSize = activity.dp(compact ? 42 : 44);
                // On safe widths under dp(420) the lock button is lifted by dp(74) from its
                // vertical centre.
                int lockBottom = safeWidth < activity.dp(420) ? activity.dp(74) : 0;
                place(lockBtn, lockSize, lockSize, Gravity.CENTER_VERTICAL | Gravity.LEFT,
                        stableHorizontal, 0, 0, lockBottom); } }
        // After the chrome's own views are placed, the playback controls lay themselves out with
        // the same compact flag.
        if (activity.playbackControls != null) activity.playbackControls.relayout(compact);
    }

    private void place(View view, int width, int height, int gravity,
                       int left, int top, int right, int bottom) {
        // The cast assumes the view's parent is a FrameLayout. Every caller passes a direct child
        // of the overlay.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Returning when nothing differs avoids requesting a new layout. Otherwise the layout
        // listeners would trigger another relayout on every pass.
        if (params.width == width && params.height == height && params.gravity == gravity
                && params.leftMargin == left && params.topMargin == top
                && params.rightMargin == right && params.bottomMargin == bottom) return;
        params.width = width; params.height = height; params.gravity = gravity;
        params.setMargins(left, top, right, bottom); view.setLayoutParams(params);
    }

    void resolution(int width, int height) {
        // Once prepared, the player's own resolution string replaces the given dimensions. Before
        // that, positive sizes give "W × H" and anything else gives the unknown placeholder.
        if (activity.player != null && activity.prepared) resolution.setText(activity.player.videoResolution());
        else resolution.setText(width > 0 && height > 0 ? width + " × " + height : "分辨率未知");
    }

    /**
     * Runs a full update so the loading pill, status line and state glyph follow the new flag at
     * once.
     */
    void setLoading(boolean value) { loading = value; update(); }

    void switchEpisode(Cms.Episode episode, Cms.Line line) {
        // A null line or name leaves out the " · line" suffix, and a null episode gives an empty
        // episode name.
        String lineName = line == null || line.name == null ? "" : line.name;
        String episodeName = episode == null || episode.name == null ? "" : episode.name;
        episodeLabel.setText(episodeName + (lineName.isEmpty() ? "" : "  ·  " + lineName));
        if (cardTitleView != null) cardTitleView.setText(formatCardTitle(chromeVideo, episode));
        resolution.setText("分辨率读取中");
        String status = "正在加载" + (episodeName.isEmpty() ? "" : " " + episodeName) + "…";
        if (activity.playStatus != null) activity.playStatus.setText(status);
        // Loading is set to true again, but update() clears it at once if activity.prepared is
        // still true when this runs.
        loadingText.setText(status); loading = true; update();
    }

    void setProgressOnlyMode(boolean enabled) {
        if (progressOnlyMode == enabled) return;
        progressOnlyMode = enabled;
        // INVISIBLE rather than GONE keeps the hidden views' space, so the progress bar does not
        // move when the rest of the chrome disappears.
        int visibility = enabled ? View.INVISIBLE : View.VISIBLE;
        topShade.setVisibility(visibility);
        heading.setVisibility(visibility);
        // On modern TV the progress bar lives inside the dock, so the dock stays visible and only
        // the action host is hidden.
        if (modernTv) {
            dock.setVisibility(View.VISIBLE);
            if (actionHost != null) actionHost.setVisibility(visibility);
        } else {
            dock.setVisibility(visibility);
            if (lockBtn != null) lockBtn.setVisibility(visibility);
        }
        // The seek hint is shown only in progress-only mode.
        seekHint.setVisibility(enabled ? View.VISIBLE : View.GONE);
        update();
        // The playback controls are re-synced with the activity's current controls visibility
        // after the mode change.
        if (activity.playbackControls != null) activity.playbackControls.visible(activity.controlsVisible);
    }

    /** Updates the TV HUD progress text when it changes. */
    void updatePlaybackHud(int position, int duration, boolean live) {
        if (tvTopRightHud == null || hudProgressView == null) return;
        String current;
        String total;
        // A live stream without a known duration shows only the live label, because the empty
        // total makes formatTvHudProgress skip the slash.
        if (live && duration <= 0) { current = "直播"; total = ""; }
        else {
            // Negative positions show as zero, and a missing duration shows "--:--". For example,
            // 75 000 ms with duration 0 on a non-live stream gives formatTime(75000) + "/--:--".
            current = PlaybackController.formatTime(Math.max(0, position));
            total = duration > 0 ? PlaybackController.formatTime(duration) : "--:--";
        }
        String key = current + "/" + total;
        // Called often during playback; the key check skips rebuilding the spans when the
        // displayed text would be the same.
        if (key.equals(lastHudProgressKey)) return;
        lastHudProgressKey = key;
        hudProgressView.setText(formatTvHudProgress(current, total));
    }

    /** Updates minute-level wall clocks and their visibility. */
    void syncClockViews() {
        String clock = formatWallTime(); boolean changed = !clock.equals(lastWallClock);
        if (changed) lastWallClock = clock;
        if (activity.isTvDevice()) {
            // On TV the top-right HUD shows only when its preference is on (default true), the
            // player is not in mini mode, and the main controls are hidden.
            boolean hud = activity.prefs.getBoolean("tv_player_top_right_hud", true)
                    && !activity.miniMode && !activity.controlsVisible;
            // The text is also written when the view is still empty, so the first call fills a
            // clock that has no text yet.
            if (persistentClock != null && (changed || persistentClock.getText().length() == 0))
                persistentClock.setText(styledWallTime(clock));
            if (tvTopRightHud != null) { int value = hud ? View.VISIBLE : View.GONE;
                if (tvTopRightHud.getVisibility() != value) tvTopRightHud.setVisibility(value); }
            // On TV the heading's wall clock is kept visible regardless of the other clock's
            // state.
            if (wallClock != null) { if (changed) wallClock.setText(styledWallTime(clock));
                if (wallClock.getVisibility() != View.VISIBLE) wallClock.setVisibility(View.VISIBLE); }
            return;
        }
        // On other devices the corner clock follows the "player_always_show_clock" preference and
        // is hidden in mini mode.
        boolean show = !activity.miniMode && activity.prefs.getBoolean("player_always_show_clock", false);
        if (persistentClock != null) {
            if (changed || persistentClock.getText().length() == 0)
                persistentClock.setText(styledWallTime(clock));
            persistentClock.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (wallClock != null) { if (changed) wallClock.setText(styledWallTime(clock));
            wallClock.setVisibility(show ? View.GONE : View.VISIBLE); }
    }

    void update() {
        // Preparation always ends the loading state, whichever caller set it.
        if (activity.prepared) loading = false;
        syncClockViews();
        // The loading pill defers to a separate activity-level loading indicator when one exists,
        // and it is hidden in mini mode.
        boolean showLoading = loading && !activity.prepared && activity.playbackLoading == null
                && !activity.miniMode;
        int loadingVisibility = showLoading ? View.VISIBLE : View.GONE;
        if (loadingPill.getVisibility() != loadingVisibility) loadingPill.setVisibility(loadingVisibility);
        // While the controls are hidden and playback is prepared and not loading, the rest is
        // skipped; the clocks and the loading pill have already been refreshed above.
        if (!activity.controlsVisible && !loading && activity.prepared) return;
        if (activity.player != null && activity.prepared) {
            String value = activity.player.videoResolution();
            // The resolution text is set only when it differs, so this frequent call does not
            // trigger relayout.
            if (!value.contentEquals(resolution.getText())) resolution.setText(value);
            if (modernTv) {
                List<String> badges = activity.player.mediaBadges();
                // An empty or null badge list leaves the current pills, such as the "准备播放"
                // placeholder, in place.
                if (badges != null && !badges.isEmpty()) renderBadgePills(badges);
            }
        }
        if (activity.playStatus != null) {
            // Modern TV hides the status line only while playback runs steadily. On phones it
            // shows before loading starts or in any portrait window at least dp(440) tall. Older
            // TV layouts leave it as relayout set it.
            if (modernTv) activity.playStatus.setVisibility(!loading && activity.prepared
                    && activity.playing ? View.GONE : View.VISIBLE);
            else if (!activity.isTvDevice()) { boolean tallPortrait = activity.isPortrait()
                    && activity.windowHeight() >= activity.dp(440);
            activity.playStatus.setVisibility(!activity.prepared && !loading || tallPortrait
                    ? View.VISIBLE : View.GONE); }
        }
        // The card title is rebuilt from the activity's current episode, so episode changes made
        // without switchEpisode still appear.
        if (modernTv && cardTitleView != null && activity.activeEpisode != null) {
            String expected = formatCardTitle(chromeVideo, activity.activeEpisode);
            if (!expected.contentEquals(cardTitleView.getText())) cardTitleView.setText(expected);
        }
        if (activity.playbackControls != null) activity.playbackControls.refreshPlayPauseGlyph();
        // The state glyph is hidden while the loading pill shows, made invisible (keeping its
        // space) in progress-only mode, and hidden on modern TV during playback. The phone centre
        // row follows the same value.
        int stateVisibility = showLoading ? View.GONE
                : progressOnlyMode ? View.INVISIBLE
                : modernTv && activity.prepared && activity.playing ? View.GONE : View.VISIBLE;
        state.setVisibility(stateVisibility);
        if (centerRow != null) centerRow.setVisibility(stateVisibility);
        state.setContentDescription(!activity.prepared ? "正在准备"
                : activity.playing ? "正在播放，确认暂停" : "已暂停，确认继续");
        // onDraw reads activity.prepared and activity.playing, which are not view properties, so a
        // redraw has to be requested explicitly.
        state.invalidate();
    }

    /**
     * Draws a play, pause or waiting icon on a round backdrop, chosen from the activity's prepared
     * and playing flags each time it is drawn.
     */
    final class StateGlyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        StateGlyph() { super(activity); }

        @Override protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The backdrop radius is half the view width, so the view is expected to be square; it
            // is always given equal width and height.
            paint.setColor(0x99303034); canvas.drawCircle(cx, cy, getWidth() / 2f, paint);
            paint.setColor(0xfff5f5f7);
            if (!activity.prepared) {
                paint.setStrokeWidth(activity.dp(3)); paint.setStyle(Paint.Style.STROKE);
                // Before preparation a stroked ring is drawn. The style is set back to FILL so the
                // next draw's backdrop circle, which uses the same paint, is filled.
                canvas.drawCircle(cx, cy, activity.dp(12), paint); paint.setStyle(Paint.Style.FILL);
            } else if (activity.playing) {
                // Pause is two rounded bars dp(7) wide and dp(26) tall, placed symmetrically with
                // dp(6) between them.
                canvas.drawRoundRect(new RectF(cx - activity.dp(10), cy - activity.dp(13),
                        cx - activity.dp(3), cy + activity.dp(13)), activity.dp(2), activity.dp(2), paint);
                canvas.drawRoundRect(new RectF(cx + activity.dp(3), cy - activity.dp(13),
                        cx + activity.dp(10), cy + activity.dp(13)), activity.dp(2), activity.dp(2), paint);
            } else {
                // The triangle runs from dp(8) left of centre to dp(15) right of it. Filling and
                // stroking it with a round join rounds its corners.
                Path play = new Path();
                play.moveTo(cx - activity.dp(8), cy - activity.dp(14)); play.lineTo(cx + activity.dp(15), cy);
                play.lineTo(cx - activity.dp(8), cy + activity.dp(14)); play.close();
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(activity.dp(3));
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(play, paint); paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /**
     * Draws a padlock whose shackle is closed (both legs down) or open (raised, with one leg), in
     * a fixed colour with a dark keyhole.
     */
    final class PadlockGlyph extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF rect = new RectF(); final boolean closed; final int color;

        PadlockGlyph(boolean closed, int color) {
            super(activity); this.closed = closed; this.color = color;
        }

        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            // A zero-sized view draws nothing, so the proportions below never work on zero.
            if (width <= 0 || height <= 0) return;
            float cx = width * .5f, stroke = Math.max(activity.dp(1.6f), width * .105f);
            // The paint is fully reset each draw so that the stroke width, style and colour from
            // the previous draw do not carry over.
            paint.reset(); paint.setAntiAlias(true); paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // The body is 68% of the width and 48% of the height, starting 44% down. For example,
            // a 40×40 view gives a body 27.2 wide, starting at x 6.4 and y 17.6.
            float bodyWidth = width * .68f, bodyHeight = height * .48f;
            float left = cx - bodyWidth * .5f, top = height * .44f;
            rect.set(left, top, left + bodyWidth, top + bodyHeight);
            paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(rect, width * .14f, width * .14f, paint);
            // The shackle is a circle 62% of the body's width, centred. It is placed 13% down when
            // closed and 8% down when open, so the open one appears lifted.
            float arcWidth = bodyWidth * .62f, arcLeft = cx - arcWidth * .5f;
            float arcTop = height * (closed ? .13f : .08f);
            rect.set(arcLeft, arcTop, arcLeft + arcWidth, arcTop + arcWidth);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke);
            // Closed: the top half-circle from 180° plus both legs reaching the body. Open: the
            // arc runs from 195° to 360°, and only the right leg is drawn, leaving a gap on the
            // left.
            if (closed) { canvas.drawArc(rect, 180, 180, false, paint);
                canvas.drawLine(arcLeft, arcTop + arcWidth * .5f, arcLeft, top, paint);
                canvas.drawLine(arcLeft + arcWidth, arcTop + arcWidth * .5f,
                        arcLeft + arcWidth, top, paint); }
            else { canvas.drawArc(rect, 195, 165, false, paint);
                canvas.drawLine(arcLeft + arcWidth, arcTop + arcWidth * .5f,
                        arcLeft + arcWidth, top, paint); }
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xff181a22);
            // The keyhole is a dark dot at 48% of the body height, with a radius of at least 1.2
            // px.
            canvas.drawCircle(cx, top + bodyHeight * .48f, Math.max(1.2f, width * .075f), paint);
        }
    }
}
