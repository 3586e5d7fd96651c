/*
 * Builds and runs the on-screen playback controls for one playing video: the seek timeline, the
 * tool buttons, the danmaku and subtitle overlays, and the choice bubbles those buttons open.
 * There are three button layouts: an icon row for the modern TV player, a text rail for the
 * classic TV player, and a scrolling column on phones. The constructor creates the views, wires
 * listeners and focus, and lays out the dock. prepared() applies resume position, speed, repeat
 * mode, effects and danmaku; tick() keeps the timeline current and acts at the outro point;
 * completed() handles the end of playback; close() detaches listeners and releases effects,
 * dialogs and danmaku. State is shared through MainActivity fields such as player, prepared,
 * prefs, activeLine, activeEpisode and resumeAt, and through preference keys such as subtitle_*,
 * repeat_mode, aspect and play_speed. Static helpers read and write per-video intro and outro skip
 * records and show the subtitle and skip adjuster dialogs.
 */
package com.galnelix.marcomovie;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one video's controls; the instance keeps references to the activity, the site and video,
 * and the resolved episode whose media JSON it reads and updates for danmaku and quality choices.
 */
final class PlaybackControls {
    /**
     * Icon kinds handed to ModernIconButton; its onDraw switches on these values, and any kind not
     * listed falls through to the three-dot glyph drawn for ICON_MORE.
     */
    static final int ICON_PLAY_PAUSE = 0;
    static final int ICON_NEXT = 1;
    static final int ICON_EPISODES = 2;
    static final int ICON_SUBTITLES = 3;
    static final int ICON_AUDIO = 4;
    static final int ICON_LINES = 5;
    static final int ICON_SPEED = 6;
    static final int ICON_MORE = 7;
    static final int ICON_SKIP_INTRO = 8;
    static final int ICON_SKIP_OUTRO = 9;

    /**
     * Preset subtitle sizes, with labels at the same index in SUBTITLE_SIZE_LABELS;
     * subtitleSizeLabel maps a stored size back to its label, and a size that is not in the table
     * is shown as the bare number.
     */
    static final int[] SUBTITLE_SIZES = {28, 35, 45, 55, 65};
    static final String[] SUBTITLE_SIZE_LABELS = {"极小", "小", "标准", "大", "超大"};
    /**
     * Preset bottom offsets in dp, paired by index with SUBTITLE_BOTTOM_LABELS; a stored offset
     * not in this table is labelled with its number plus "dp".
     */
    static final int[] SUBTITLE_BOTTOMS = {8, 24, 48, 76, 110, 148};
    static final String[] SUBTITLE_BOTTOM_LABELS = {"贴底", "标准", "略高", "中下", "偏高", "较高"};

    /**
     * Lines with more episodes than this are paged in the episode picker; for example 120 episodes
     * become the groups 1-50, 51-100 and 101-120.
     */
    static final int EPISODE_GROUP_SIZE = 50;
    final MainActivity activity;
    final Cms.Site site;
    final Cms.Video video;
    /**
     * Resolved episode whose media JSON carries qualities, the current quality index and the
     * danmaku source; chooseLine and the danmaku methods write back into it.
     */
    final Cms.Episode resolved;
    /**
     * Container that receives the tool buttons; on the modern TV player it is the chrome's action
     * host when that exists, otherwise the panel passed to the constructor.
     */
    final LinearLayout dockOverlay;
    final VideoOutput surface;
    final PlaybackEffects effects = new PlaybackEffects();
    final DanmakuView danmaku;
    final SubtitleOverlayView subtitle;
    final SeekBar timeline;
    /**
     * Every button keyed by its identity tag, in insertion order; rebuildToolDock,
     * focusPrimaryAction and syncModernActionVisibility walk this order, and hidden actions live
     * here too so menus can find them by tag.
     */
    final Map<String, Button> buttons = new LinkedHashMap<>();
    /**
     * True on TV devices whose tv_player_style preference is 0, which is also the default, so TVs
     * use the icon layout unless set otherwise.
     */
    final boolean modernTv;

    /**
     * View the next choice bubble is anchored to; each button click sets it to that button, and
     * showBubble falls back to the "more" button when it is missing or detached.
     */
    View menuAnchor;
    /**
     * Last icon button that held focus on the modern TV player; focusPrimaryAction returns focus
     * here and the timeline's up and down targets point at it.
     */
    Button lastFocusedModernButton;
    boolean dialogOpen;
    boolean currentMobileLandscape;
    /**
     * Set when step() starts an episode change or when tick() pauses at the outro with no next
     * episode; while set, tick() does not fire outro handling again and completed() does not
     * auto-advance.
     */
    boolean transitioning;
    /**
     * Set once danmaku is loaded automatically, so prepared() does not load it again and
     * applyExternalDanmaku skips a source equal to the one already stored.
     */
    boolean danmakuLoaded;
    /**
     * While touchSeeking or sliderSeeking is set, isUserSeeking() is true and tick() leaves the
     * timeline and deferred resume alone.
     */
    boolean touchSeeking;
    boolean sliderSeeking;
    /**
     * Uptime of the last recorded seek; displayPosition compares against it to decide whether the
     * seek target is still fresh.
     */
    long lastSeekTimeMs;
    String lastSubtitle = "";
    /**
     * Player that received the seek-position listener in prepared(); close() clears that listener
     * and the listener body checks it still matches before acting.
     */
    private MoviePlayer markerObservedPlayer;

    /**
     * Created lazily by markers() and discarded by resetMarkers(), so the next access starts from
     * a fresh host.
     */
    private TvMarkerHost markerState;

    /**
     * Fed the outro node and observed positions by tick() and the seek listener; on TV its take()
     * result decides when the outro action fires.
     */
    private final TvMarkerTailGate markerTail = new TvMarkerTailGate();

    /**
     * Target of the last recorded seek in milliseconds; -1 means no seek yet, so displayPosition
     * returns provider positions unchanged.
     */
    int lastSeekTargetMs = -1;

    // The currently open choice bubble; dismissed before another opens and on close().
    Dialog activeDialog;

    // Resume target kept until tick() sees a known duration.
    int pendingResumeMs;
    /**
     * Last video size given to resize(); aspect() re-runs resize with these values after the ratio
     * preference changes.
     */
    int videoWidth;
    int videoHeight;

    /**
     * Value of tv_player_style that selects the icon layout; it is also the default read for that
     * preference.
     */
    private static final int TV_PLAYER_MODERN = 0;

    /**
     * Builds the overlays, the timeline and the buttons, then wires D-pad focus and lays out the
     * dock; the buttons must be in row before focus wiring because the chain is read from row's
     * children, and rebuildToolDock then moves them out of row into the dock.
     */
    PlaybackControls(
            MainActivity activity,
            LinearLayout panel,
            LinearLayout bottom,
            VideoOutput surface,
            Cms.Site site,
            Cms.Video video,
            Cms.Episode resolved
    ) {
        this.activity = activity;
        modernTv = activity.isTvDevice()
                && activity.prefs.getInt("tv_player_style", TV_PLAYER_MODERN) == TV_PLAYER_MODERN;
        this.site = site;
        this.video = video;
        this.resolved = resolved;
        // Prefers the chrome's action host on the modern TV player; if the chrome or its host is
        // missing, the panel argument is used as on other layouts.
        dockOverlay = modernTv
                && activity.playerChrome != null
                && activity.playerChrome.actionHost != null
                ? activity.playerChrome.actionHost
                : panel;
        this.surface = surface;
        // The clock reads activity.player at each call rather than capturing it, so it follows
        // player swaps and reports position 0 and not playing while no player exists.
        danmaku = new DanmakuView(activity, new DanmakuView.Clock() {
            @Override public int position() {
                return activity.player == null ? 0 : activity.player.getCurrentPosition();
            }
            @Override public boolean playing() {
                return activity.player != null && activity.player.isPlaying();
            }
        });
        // Inserted at index 1 so it sits above child 0 of the playback layer.
        activity.playbackLayer.addView(danmaku, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Danmaku stays off until a source is loaded by prepared(), applyExternalDanmaku or the
        // danmaku menu.
        danmaku.enabled(false);
        subtitle = new SubtitleOverlayView(activity);
        subtitle.setUserDefaultStyle();
        subtitle.setPadding(activity.dp(40), 0, activity.dp(40), activity.dp(12));
        FrameLayout.LayoutParams subtitleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM
        );
        // Starting margin only; applySubtitleStyle calls visible(), which replaces it with the
        // stored subtitle bottom offset.
        subtitleLp.bottomMargin = activity.dp(168);
        // Also inserted at index 1, which moves the danmaku view up to index 2, so danmaku draws
        // over the subtitle and both draw above child 0.
        activity.playbackLayer.addView(subtitle, 1, subtitleLp);
        // Must come after addView: visible() casts the subtitle's layout params to FrameLayout
        // params, which exist only once the view has been added with subtitleLp.
        applySubtitleStyle();
        timeline = new SeekBar(activity);
        timeline.setTag("timeline");
        timeline.setBackgroundColor(Color.TRANSPARENT);
        timeline.setFocusable(true);
        if (modernTv) {
            // The minimum height is cleared through both setters, setMinHeight only from API 29,
            // so the 15-unit row height can apply to the thin track.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) timeline.setMinHeight(0);
            timeline.setMinimumHeight(0);
            styleModernTimeline(false);
            // Focus swaps in a thicker track and a larger ringed thumb by rebuilding the
            // drawables.
            timeline.setOnFocusChangeListener((view, focused) -> styleModernTimeline(focused));
            // Progress is in milliseconds, so each D-pad press moves 15 seconds.
            timeline.setKeyProgressIncrement(15000);
            bottom.addView(timeline, new LinearLayout.LayoutParams(-1, PlayerChrome.vp(activity, 15)));
        } else {
            timeline.setOnFocusChangeListener((view, focused) -> FocusMotion.style(
                    activity,
                    timeline,
                    focused,
                    0,
                    0x16FFFFFF,
                    16,
                    0xFFF5F5F7,
                    0xFFF5F5F7,
                    false,
                    1f
            ));
            UiCompat.tintSeekBar(timeline, 0xFFF5F5F7, 0xFFFFFFFF);
            // On phones the bar gets 8 dp side padding; on classic TV the padding is left as the
            // SeekBar default.
            if (!activity.isTvDevice()) timeline.setPadding(activity.dp(8), 0, activity.dp(8), 0);
            timeline.setKeyProgressIncrement(15000);
            bottom.addView(timeline, new LinearLayout.LayoutParams(-1, activity.dp(32)));
        }
        // Dragging only updates the clock text and the seek happens on release; changes that
        // arrive from the user without a drag, such as D-pad keys, seek at once.
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                sliderSeeking = true;
                activity.finishSeek(false);
                activity.scheduleHide();
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is read before clearing so it is cleared even when the seek below is
                // skipped because the player is not ready.
                boolean wasSeeking = sliderSeeking;
                sliderSeeking = false;
                if (wasSeeking && activity.prepared && activity.player != null) {
                    // Progress is in milliseconds because prepared() and tick() set the bar's max
                    // to the duration.
                    int target = seekBar.getProgress();
                    // Recorded before seekTo so displayPosition keeps showing the target while the
                    // player still reports the old position.
                    recordUserSeek(target);
                    activity.player.seekTo(target);
                    if (activity.playClock != null && activity.player.getDuration() > 0) {
                        activity.playClock.setText(PlaybackController.formatTime(target) + " / " + PlaybackController.formatTime(activity.player.getDuration()));
                    }
                }
                activity.scheduleHide();
            }
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress updates from tick() and recordUserSeek arrive with
                // fromUser false and are ignored here, which keeps them from seeking again.
                if (!fromUser || !activity.prepared || activity.player == null) return;
                if (sliderSeeking) {
                    if (activity.playClock != null && activity.player.getDuration() > 0) {
                        activity.playClock.setText(PlaybackController.formatTime(progress) + " / " + PlaybackController.formatTime(activity.player.getDuration()));
                    }
                } else {
                    recordUserSeek(progress);
                    activity.player.seekTo(progress);
                }
                activity.scheduleHide();
            }
        });
        // Phones start in landscape mode when not in portrait; TVs are never treated as mobile
        // landscape.
        currentMobileLandscape = !activity.isTvDevice() && !activity.isPortrait();
        LinearLayout row = activity.row();
        // A site keyed "live" turns episode actions into channel actions and hides tools that only
        // make sense for recorded video.
        boolean live = "live".equals(site.key);
        if (modernTv) {
            // Modern TV: ten icon buttons in this order, with the decoder and aspect menus
            // registered as hidden actions reachable from other menus.
            addModernIcon(row, "播放 / 暂停", "play-pause", ICON_PLAY_PAUSE, () -> { activity.togglePlayback(); activity.showControls(true); });

            addModernIcon(row, live ? "下台" : "下一集", "next-episode", ICON_NEXT, () -> {
                // step(1) returns false when there is no next episode, and a one-button bubble
                // reports it; its action does nothing.
                if (live) activity.liveStep(1); else if (!step(1)) showBubble("无下集", new String[]{"知道了"}, -1, which -> {}, "");
            });

            addModernIcon(row, live ? "频道" : "选集", "episodes", ICON_EPISODES, () -> {
                if (live) activity.chooseLiveChannel(); else chooseEpisodes();
            });

            addModernIcon(row, "字幕", "subtitles", ICON_SUBTITLES, this::subtitleQuickMenu);

            addModernIcon(row, "音轨", "audio-tracks", ICON_AUDIO, () -> tracks(1));

            addModernIcon(row, live ? "线路" : "换源", "lines", ICON_LINES, () -> {
                if (live) activity.chooseLiveStream(); else chooseLine();
            });

            addModernIcon(row, "倍速", "speed", ICON_SPEED, this::speed);

            addModernIcon(row, "片头", "skip-intro-tool", ICON_SKIP_INTRO, () -> skip(true));

            addModernIcon(row, "片尾", "skip-outro-tool", ICON_SKIP_OUTRO, () -> skip(false));

            addModernIcon(row, "更多", "more", ICON_MORE, this::more);
            registerHiddenAction("decoder", this::decoderMenu);
            registerHiddenAction("aspect", this::aspect);
        } else if (activity.isTvDevice()) {
            add(row, live ? "下台" : "下一集", "next-episode", () -> {
                if (live) activity.liveStep(1); else if (!step(1)) showBubble("无下集", new String[]{"知道了"}, -1, which -> {}, "");
            });
            add(row, live ? "频道" : "选集", "episodes", () -> {
                if (live) activity.chooseLiveChannel(); else chooseEpisodes();
            });

            add(row, live ? "线路" : "换源", "lines", () -> {
                if (live) activity.chooseLiveStream(); else chooseLine();
            });
            add(row, "倍速", "speed", this::speed);
            add(row, "音轨", "audio-tracks", () -> tracks(1));
            add(row, "解码", "decoder", this::decoderMenu);
            add(row, "片头", "skip-intro-tool", () -> skip(true));
            add(row, "片尾", "skip-outro-tool", () -> skip(false));
            add(row, "更多", "more", this::more);
            registerHiddenAction("aspect", this::aspect);
            registerHiddenAction("subtitles", () -> tracks(3));
        } else {
            add(row, "锁定", "lock-tool", () -> PlaybackController.setPlayerLocked(activity, true));
            add(row, live ? "上台" : "上集", "prev-episode", () -> {
                if (live) activity.liveStep(-1); else if (!step(-1)) showBubble("已是第一集", new String[]{"知道了"}, -1, which -> {}, "");
            });
            add(row, live ? "下台" : "下集", "next-episode", () -> {
                if (live) activity.liveStep(1); else if (!step(1)) showBubble("无下集", new String[]{"知道了"}, -1, which -> {}, "");
            });
            add(row, live ? "频道" : "选集", "episodes", () -> {
                if (live) activity.chooseLiveChannel(); else chooseEpisodes();
            });
            add(row, "换源", "lines", () -> {
                if (live) activity.chooseLiveStream(); else chooseLine();
            });
            add(row, "1.0×", "speed", this::speed);
            add(row, "画面", "aspect", this::aspect);
            add(row, "字幕", "subtitles", () -> tracks(3));
            add(row, "全屏", "fullscreen-tool", activity::togglePlayerOrientation);
            add(row, "音轨", "audio-tracks", () -> tracks(1));
            add(row, "解码", "decoder", this::decoderMenu);
            add(row, "弹幕", "danmaku-tool", this::danmaku);
            add(row, "片头", "skip-intro-tool", () -> skip(true));
            add(row, "片尾", "skip-outro-tool", () -> skip(false));
            add(row, "循环", "repeat-tool", this::repeat);
            if (live) {
                // Live playback on phones hides speed, skip and repeat; rebuildToolDock skips GONE
                // buttons, so they take no space.
                for (String tag : new String[]{"speed", "skip-intro-tool", "skip-outro-tool", "repeat-tool"}) {
                    Button button = buttons.get(tag);
                    if (button != null) button.setVisibility(View.GONE);
                }
            }
            add(row, "重播", "restart-tool", () -> {
                // With a prepared player the restart rewinds in place; otherwise the current
                // episode is reloaded from position 0.
                if (activity.player != null && activity.prepared) {
                    activity.player.seekTo(0);
                    activity.player.start();
                    activity.playing = true;
                } else {
                    reload(false);
                }
            });
            add(row, "更多", "more", this::more);
        }
        // The timeline needs an id before buttons can name it as their up or down focus target.
        timeline.setId(UiCompat.generateViewId());
        // Button focus: left/right wrap around; up = timeline;
        // timeline down = first button.
        List<Button> chain = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof Button) chain.add((Button) v);
        }
        for (Button b : chain) b.setId(UiCompat.generateViewId());
        // Classic TV and phone wiring: every button goes up to the timeline, the timeline goes
        // down to the first button, and the two ends wrap to each other; the modern layout does
        // its own wiring in syncModernActionVisibility.
        if (!modernTv) {
            for (Button b : chain) b.setNextFocusUpId(timeline.getId());
            timeline.setNextFocusDownId(chain.get(0).getId());
            chain.get(0).setNextFocusLeftId(chain.get(chain.size() - 1).getId());
            chain.get(chain.size() - 1).setNextFocusRightId(chain.get(0).getId());
            // The first button consumes both the down and up events of DPAD_LEFT and moves focus
            // on the down event, so the key does not fall through to default focus search.
            chain.get(0).setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    chain.get(chain.size() - 1).requestFocus();
                return true;
            });
            // Mirror of the previous listener: DPAD_RIGHT on the last button wraps focus to the
            // first one.
            chain.get(chain.size() - 1).setOnKeyListener((view, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    chain.get(0).requestFocus();
                return true;
            });
        }
        // Runs after focus wiring because it moves the buttons out of row into the dock; the ids
        // and focus links travel with the buttons.
        rebuildToolDock(currentMobileLandscape);
        updateLabels();
    }

    /**
     * Created on first use with this instance as its owner; resetMarkers drops it so later calls
     * build a new one.
     */
    TvMarkerHost markers() {
        if (markerState == null) markerState = new TvMarkerHost(activity, this);
        return markerState;
    }

    /**
     * Aborts any live marker host before dropping it and also clears the outro gate, so no stale
     * outro node can fire after a reset.
     */
    void resetMarkers() {
        if (markerState != null) markerState.abort();
        markerState = null;
        markerTail.reset();
    }

    /**
     * On TV, single repeat relies on the player's repeat-one only when there is no outro point;
     * with an outro point, tick() loops by seeking back to the intro instead.
     */
    void refreshMarkerPlaybackMode() {
        if (!activity.isTvDevice() || activity.player == null || !activity.prepared
                || activity.isLive() || activity.isCast()) return;
        activity.player.setRepeatOne(activity.prefs.getInt("repeat_mode", 0) == 1
                && outroPosition(activity.player.getDuration()) == 0);
    }

    /**
     * The fallback is the stored intro in seconds times 1000, for example 90 stored becomes 90000
     * ms; on TV outside live and cast the marker host's effective value wins, capped at
     * Integer.MAX_VALUE.
     */
    private int introPosition(int duration) {
        int fallback = getVideoIntro(activity, site, video) * 1000;
        return activity.isTvDevice() && !activity.isLive() && !activity.isCast()
                ? (int) Math.min(Integer.MAX_VALUE, markers().effective(true, duration, fallback))
                : fallback;
    }

    /**
     * The stored outro is the time remaining before the end, so it is converted to an absolute
     * position; with a duration of 2,700,000 ms and 120 stored, the fallback is 2,580,000 ms.
     */
    private long outroPosition(int duration) {
        int offset = getVideoOutro(activity, site, video) * 1000;
        // An outro of 0, or one at least as long as the duration, gives 0, which callers read as
        // no outro point.
        long fallback = offset > 0 && offset < duration ? duration - offset : 0;
        return activity.isTvDevice() && !activity.isLive() && !activity.isCast()
                ? markers().effective(false, duration, fallback)
                : fallback;
    }

    /**
     * True while the user is dragging the slider or performing a touch seek; tick() does nothing
     * while this holds.
     */
    boolean isUserSeeking() { return touchSeeking || sliderSeeking; }

    /**
     * Stamps the seek time, clamps negative targets to 0 and moves the timeline at once, so the
     * bar and displayPosition agree before the player catches up.
     */
    void recordUserSeek(int targetMs) {
        lastSeekTimeMs = SystemClock.uptimeMillis();
        lastSeekTargetMs = Math.max(0, targetMs);
        timeline.setProgress(lastSeekTargetMs);
    }

    /**
     * Within 3.5 seconds of a seek, a provider position more than 2.5 seconds from the target is
     * treated as stale; after a seek to 600000, a report of 120000 at one second shows 600000, and
     * the same report at four seconds shows 120000.
     */
    int displayPosition(int providerPosition) {
        if (lastSeekTargetMs < 0) return providerPosition;
        long age = SystemClock.uptimeMillis() - lastSeekTimeMs;
        return age < 3500 && Math.abs(providerPosition - lastSeekTargetMs) > 2500
                ? lastSeekTargetMs : providerPosition;
    }

    /**
     * Rebuilds the modern timeline's track and thumb for the focused or unfocused state; the track
     * is a three-layer drawable whose layers are tagged with the framework ids the SeekBar uses to
     * find them.
     */
    private void styleModernTimeline(boolean focused) {
        float unit = PlayerChrome.modernUnit(activity);
        // Track height scales with the chrome unit and is at least 2 px; with a unit of 4 it is
        // round(14.4)=14 px when focused and round(9.2)=9 px otherwise.
        final int height = Math.max(2, Math.round((focused ? 3.6f : 2.3f) * unit));
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? 0x4AFFFFFF : 0x32FFFFFF);
        background.setCornerRadius(height * 0.5f);
        GradientDrawable secondary = new GradientDrawable();
        secondary.setColor(0x56FFFFFF);
        secondary.setCornerRadius(height * 0.5f);
        GradientDrawable progress = new GradientDrawable();
        progress.setColor(0xFFF5F7FB);
        progress.setCornerRadius(height * 0.5f);
        Drawable[] layers = {
                background,
                new ClipDrawable(secondary, Gravity.LEFT, ClipDrawable.HORIZONTAL),
                new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        };
        // Thin track centred vertically within the seek bar's bounds.
        LayerDrawable drawable = new LayerDrawable(layers) {
            @Override protected void onBoundsChange(Rect bounds) {
                int top = bounds.centerY() - height / 2;
                int bottom = top + height;
                for (int index = 0; index < getNumberOfLayers(); index++) {
                    getDrawable(index).setBounds(bounds.left, top, bounds.right, bottom);
                }
            }
        };
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.secondaryProgress);
        drawable.setId(2, android.R.id.progress);
        // Progress and max are read before the drawable swap and written back after, so the new
        // layers show the current position; a max of 0 is not written back.
        int progressValue = timeline.getProgress();
        int max = timeline.getMax();
        timeline.setProgressDrawable(drawable);
        if (max > 0) timeline.setMax(max);
        timeline.setProgress(progressValue);
        // Round white thumb; larger with a translucent ring while focused.
        int thumbSize = Math.max(6, Math.round((focused ? 10.5f : 7.2f) * unit));
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setSize(thumbSize, thumbSize);
        thumb.setColor(0xFFFFFFFF);
        if (focused) thumb.setStroke(Math.max(1, Math.round(1.6f * unit)), 0x55FFFFFF);
        timeline.setThumb(thumb);
        // Zero thumb offset and no split track let the thumb overlap the bar ends, and the side
        // padding, at least 4 px, keeps a thumb at either end inside the view.
        timeline.setThumbOffset(0);
        timeline.setSplitTrack(false);
        int side = Math.max(4, Math.round(unit * 5.5f));
        timeline.setPadding(side, 0, side, 0);
    }

    /**
     * Only the accessibility text changes here; invalidate() redraws the icon, which reads
     * activity.playing in onDraw to pick the play or pause glyph.
     */
    void refreshPlayPauseGlyph() {
        Button button = buttons.get("play-pause");
        if (button != null) {
            button.setContentDescription(activity.playing ? "暂停" : "播放");
            button.invalidate();
        }
    }

    /**
     * Focus goes, in order of preference, to the last focused icon and then play-pause (modern TV
     * only), then next-episode, then the first visible button in insertion order.
     */
    void focusPrimaryAction() {
        if (modernTv) {
            if (lastFocusedModernButton != null && lastFocusedModernButton.getVisibility() == View.VISIBLE) {
                lastFocusedModernButton.requestFocus();
                return;
            }
            Button play = buttons.get("play-pause");
            if (play != null && play.getVisibility() == View.VISIBLE) {
                play.requestFocus();
                return;
            }
        }
        Button next = buttons.get("next-episode");
        if (next != null && next.getVisibility() == View.VISIBLE) {
            next.requestFocus();
            return;
        }
        for (Button button : buttons.values()) {
            if (button.getVisibility() == View.VISIBLE) {
                button.requestFocus();
                return;
            }
        }
    }

    /**
     * Sets which modern icons show and rebuilds the left and right focus ring over the visible
     * ones only; it does nothing on other layouts.
     */
    void syncModernActionVisibility() {
        if (!modernTv) return;
        boolean live = "live".equals(site.key);
        // Next and episode buttons appear for live channels or when the active line has more than
        // one episode; a single-episode title hides them.
        boolean episodic = live
                || (activity.activeLine != null && activity.activeLine.episodes != null
                && activity.activeLine.episodes.size() > 1);
        Button next = buttons.get("next-episode");
        Button episodes = buttons.get("episodes");
        Button intro = buttons.get("skip-intro-tool");
        Button outro = buttons.get("skip-outro-tool");
        Button speed = buttons.get("speed");
        if (next != null) next.setVisibility(episodic ? View.VISIBLE : View.GONE);
        if (episodes != null) episodes.setVisibility(episodic ? View.VISIBLE : View.GONE);
        if (intro != null) intro.setVisibility(live ? View.GONE : View.VISIBLE);
        if (outro != null) outro.setVisibility(live ? View.GONE : View.VISIBLE);
        if (speed != null) speed.setVisibility(live ? View.GONE : View.VISIBLE);
        // Focus moves horizontally within the visible icon actions only, so
        // hidden actions never act as invisible stops for Left/Right.
        java.util.List<Button> visible = new java.util.ArrayList<>();
        for (Button button : buttons.values()) {
            if (button instanceof ModernIconButton && button.getVisibility() == View.VISIBLE) {
                visible.add(button);
            }
        }
        if (visible.isEmpty()) return;
        for (int i = 0; i < visible.size(); i++) {
            Button button = visible.get(i);
            // Neighbours wrap by index: with five visible icons, index 0 gets index 4 on its left
            // and index 4 gets index 0 on its right.
            Button left = visible.get((i - 1 + visible.size()) % visible.size());
            Button right = visible.get((i + 1) % visible.size());
            button.setNextFocusLeftId(left.getId());
            button.setNextFocusRightId(right.getId());
            // Up stays on the same icon; down goes to the timeline except on live, which has no
            // usable timeline, where it also stays put.
            button.setNextFocusUpId(button.getId());
            button.setNextFocusDownId(live ? button.getId() : timeline.getId());
            boolean wrapLeft = i == 0;
            boolean wrapRight = i == visible.size() - 1;
            // The two end icons handle LEFT and RIGHT themselves as well, consuming the key and
            // moving focus to the wrap target on key down.
            button.setOnKeyListener((view, keyCode, event) -> {
                if (wrapLeft && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) left.requestFocus();
                    return true;
                }
                if (wrapRight && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) right.requestFocus();
                    return true;
                }
                return false;
            });
        }
        // If the remembered icon is now hidden, the first visible icon takes its place so the
        // timeline's focus links point at something visible.
        if (lastFocusedModernButton == null || lastFocusedModernButton.getVisibility() != View.VISIBLE) {
            lastFocusedModernButton = visible.get(0);
        }
        timeline.setNextFocusUpId(lastFocusedModernButton.getId());
        timeline.setNextFocusDownId(lastFocusedModernButton.getId());
    }

    /** Rebuilds the tool dock when the mobile orientation changes or the dock is empty. */
    void relayout(boolean landscape) {
        // Rebuilds only when orientation changed or the dock is empty; the fullscreen label is
        // updated on every call either way.
        if (landscape != currentMobileLandscape || dockOverlay.getChildCount() == 0) {
            currentMobileLandscape = landscape;
            rebuildToolDock(landscape);
        }
        Button fullscreen = buttons.get("fullscreen-tool");
        if (fullscreen != null) fullscreen.setText(landscape ? "竖屏" : "全屏");
    }

    /** Lays the tool buttons out as a vertical scrolling column on phones,
     *  an icon row on the modern TV player, or a horizontal rail on classic TV. */
    private void rebuildToolDock(boolean landscape) {
        // The dock is cleared first and every button is removed from its old parent before being
        // re-added, because a view may have only one parent and addView throws otherwise.
        dockOverlay.removeAllViews();
        boolean tv = activity.isTvDevice();
        Button fullscreen = buttons.get("fullscreen-tool");
        if (fullscreen != null) fullscreen.setText(landscape ? "竖屏" : "全屏");
        // Phones: visible buttons in a vertical grid of fixed cells, 40 by 30 dp in landscape and
        // 44 by 33 dp in portrait, inside a scroll view filling the dock.
        if (!tv) {
            LinearLayout grid = activity.vertical();
            grid.setGravity(Gravity.CENTER_HORIZONTAL);
            grid.setClipChildren(false); grid.setClipToPadding(false);
            grid.setPadding(activity.dp(1), activity.dp(2), activity.dp(1), activity.dp(2));
            for (Button button : buttons.values()) {
                // GONE buttons, including hidden actions and live-only exclusions, are left out of
                // the phone grid.
                if (button.getVisibility() == View.GONE) continue;
                if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                button.setSingleLine(true);
                button.setTextSize(11);
                button.setMinHeight(0); button.setMinimumHeight(0);
                int pad = activity.dp(2);
                button.setPadding(pad, 0, pad, 0);
                int width = activity.dp(landscape ? 40 : 44);
                int height = activity.dp(landscape ? 30 : 33);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
                lp.setMargins(activity.dp(1), activity.dp(2), activity.dp(1), activity.dp(2));
                grid.addView(button, lp);
            }
            // Keeps touch scrolling inside the dock instead of the parent.
            ScrollView scroll = new ScrollView(activity) {
                @Override public boolean onInterceptTouchEvent(MotionEvent e) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return super.onInterceptTouchEvent(e);
                }
                @Override public boolean onTouchEvent(MotionEvent e) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return super.onTouchEvent(e);
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setFillViewport(true);
            scroll.setClipChildren(true); scroll.setClipToPadding(true);
            scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
            dockOverlay.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
            return;
        }
        // Modern TV: only icon buttons go into a right-aligned row, so hidden actions never enter
        // the dock; syncModernActionVisibility then sets visibility and focus links.
        if (modernTv) {
            android.widget.LinearLayout row = activity.row();
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            row.setClipChildren(false); row.setClipToPadding(false);
            int side = PlayerChrome.vp(activity, 31);
            int gap = PlayerChrome.vp(activity, 3.2f);
            int vertical = PlayerChrome.vp(activity, 1.5f);
            for (Button button : buttons.values()) {
                if (!(button instanceof ModernIconButton)) continue;
                if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
                params.setMargins(gap, vertical, gap, vertical);
                row.addView(button, params);
            }
            dockOverlay.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            syncModernActionVisibility();
            return;
        }
        // Classic TV rail: fixed-size cells in a horizontal scroller.
        LinearLayout row = activity.row();
        row.setGravity(Gravity.CENTER);
        row.setClipChildren(false); row.setClipToPadding(false);
        row.setPadding(activity.dp(1), activity.dp(1), activity.dp(1), activity.dp(1));
        for (Button button : buttons.values()) {
            if (button.getVisibility() == View.GONE) continue;
            if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
            button.setSingleLine(true);
            int pad = activity.dp(4);
            button.setPadding(pad, 0, pad, 0);
            int width = activity.dp(58);
            int height = activity.dp(42);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.setMargins(activity.dp(3), activity.dp(4), activity.dp(3), activity.dp(4));
            row.addView(button, lp);
        }
        // Clip drawing to the visible scroll window.
        HorizontalScrollView scroll = new HorizontalScrollView(activity) {
            @Override protected void dispatchDraw(android.graphics.Canvas c) {
                int save = c.save();
                c.clipRect(getScrollX() - 0, 0, getScrollX() + getWidth() + 0, getHeight());
                super.dispatchDraw(c);
                c.restoreToCount(save);
            }
        };
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.setClipChildren(true); scroll.setClipToPadding(true);
        scroll.addView(row);
        dockOverlay.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Registers a hidden button whose action is reachable from menus only. */
    void registerHiddenAction(String identity, Runnable action) {
        // The hidden button anchors its bubble to the "more" button because it has no visible
        // position of its own to anchor to.
        Button button = activity.button(identity, identity, () -> {
            menuAnchor = buttons.get("more");
            action.run();
        });
        // GONE keeps it out of the phone and classic TV docks, and the modern dock skips it
        // because it is not an icon button.
        button.setVisibility(View.GONE);
        buttons.put(identity, button);
    }

    /**
     * Creates one icon button of the given kind, adds it to row with square size and margins, and
     * registers it under identity; the label is kept for accessibility and ModernIconButton draws
     * the glyph.
     */
    Button addModernIcon(LinearLayout row, String label, String identity, int icon, Runnable action) {
        ModernIconButton button = new ModernIconButton(icon);
        button.setTag(identity);
        button.setContentDescription(label);
        button.setText(label);
        // The icon is drawn on the canvas; the label text is kept invisible
        // and must not scroll or take space.
        button.setHorizontallyScrolling(false);
        button.setGravity(Gravity.LEFT | Gravity.TOP);
        button.setTextSize(0, 0f);
        button.setTextColor(0x00000000);
        button.setFocusable(true); button.setFocusableInTouchMode(true); button.setClickable(true);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        int side = PlayerChrome.vp(activity, 31);
        float corner = side * 0.5f;
        // The corner radius is turned from pixels back into dp for FocusMotion, with 12 dp as the
        // floor; a 62 px side at density 2 gives a 31 px corner, 15.5 dp, rounded to 16.
        int cornerDp = Math.max(12, Math.round(corner / activity.getResources().getDisplayMetrics().density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x20FFFFFF);
        background.setCornerRadius(corner);
        button.setBackground(background);
        activity.pressFeedback(button);
        // Each click first records this button as the bubble anchor, so any menu it opens appears
        // next to it.
        button.setOnClickListener(view -> { menuAnchor = buttons.get(identity); action.run(); });
        // On focus the button becomes the remembered icon and the timeline's up and down targets;
        // after each style pass the padding is set back to zero as at creation, and the icon is
        // redrawn in its focused colours.
        button.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                lastFocusedModernButton = button;
                timeline.setNextFocusUpId(button.getId());
                timeline.setNextFocusDownId(button.getId());
            }
            FocusMotion.style(activity, button, focused, 0x20FFFFFF, 0xFFF5F5F7, cornerDp,
                    0, 0, false, 1.06f);
            button.setPadding(0, 0, 0, 0);
            button.invalidate();
        });
        int gap = PlayerChrome.vp(activity, 3.2f);
        int vertical = PlayerChrome.vp(activity, 1.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
        params.setMargins(gap, vertical, gap, vertical);
        row.addView(button, params);
        buttons.put(identity, button);
        return button;
    }

    /**
     * Creates a classic text button of fixed cell width, 58 dp on TV and 68 dp on phones, that
     * anchors its bubble to itself before running action, then registers it under identity.
     */
    Button add(LinearLayout row, String label, String identity, Runnable action) {
        Button button = activity.button(label, identity, () -> { menuAnchor = buttons.get(identity); action.run(); });
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setTextSize(activity.isTvDevice() ? 12.5f : 13);
        // Clear the theme's minimum width so the fixed cell width applies.
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(activity.dp(42)); button.setMinimumHeight(activity.dp(42));
        button.setBackground(activity.bg(0x16FFFFFF, 19));
        int hp = activity.dp(activity.isTvDevice() ? 4 : 6);
        button.setPadding(hp, 0, hp, 0);
        button.setOnFocusChangeListener((v, focused) -> {
            FocusMotion.style(activity, button, focused, 0x16FFFFFF, 0xFFF5F5F7, 19,
                    0xFFF5F5F7, 0xFF101013, false, 1.025f);
            // Padding is set back to the horizontal inset after each focus style pass.
            button.setPadding(hp, 0, hp, 0);
        });
        int cellWidth = activity.dp(activity.isTvDevice() ? 58 : 68);
        int cellMargin = activity.dp(activity.isTvDevice() ? 3 : 4);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cellWidth, activity.dp(42));
        lp.setMargins(cellMargin, activity.dp(4), cellMargin, activity.dp(4));
        row.addView(button, lp); buttons.put(identity, button); return button;
    }

    /**
     * Position of the active line in the video's list, or -1 when no line is active.
     */
    int lineIndex() {
        return activity.activeLine == null ? -1 : video.lines.indexOf(activity.activeLine);
    }

    /**
     * Position of the active episode within the active line, or -1 when there is no active line or
     * the episode is not found in it.
     */
    int episodeIndex() {
        return activity.activeLine == null ? -1 : activity.activeLine.episodes.indexOf(activity.activeEpisode);
    }

    void choose(String title, String[] labels, int checked, PlayerBubble.IntAction action) { showBubble(title, labels, checked, action, ""); }

    void message(String message) { showBubble("播放提示", new String[]{"完成"}, -1, which -> {}, message); }

    /**
     * Shows one choice bubble, anchored to menuAnchor, and pauses the auto-hide of the controls
     * while it is open.
     */
    void showBubble(String title, String[] labels, int checked, PlayerBubble.IntAction action, String message) {
        // Only one choice bubble at a time: dismiss the previous one first.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
        if (menuAnchor == null || !UiCompat.isAttached(menuAnchor)) menuAnchor = buttons.get("more");
        dialogOpen = true;
        // Removing the pending hide keeps the controls on screen while a bubble is open; the
        // dismiss callback schedules the hide again.
        if (activity.hideControls != null) activity.ui.removeCallbacks(activity.hideControls);
        // The dismiss callback only clears state if this bubble is still the active one.
        final android.app.Dialog[] holder = new android.app.Dialog[1];
        holder[0] = PlayerBubble.show(activity, menuAnchor, title, labels, checked, action, () -> {
            if (activeDialog == holder[0]) {
                activeDialog = null;
                dialogOpen = false;
                activity.scheduleHide();
            }
        }, message);
        activeDialog = holder[0];
    }

    /**
     * Up to 50 episodes appear as one flat list with the current episode checked (-1 when not
     * found); longer lines open at the page that EpisodeSelection.pageFor picks for the current
     * episode.
     */
    void chooseEpisodes() {
        int lineIndex = lineIndex();
        if (lineIndex < 0) {
            message("此内容没有可切换的剧集。");
            return;
        }
        Cms.Line line = video.lines.get(lineIndex);
        int total = line.episodes.size();
        int current = episodeIndex();
        if (total <= EPISODE_GROUP_SIZE) {
            String[] labels = new String[total];
            for (int i = 0; i < total; i++) labels[i] = line.episodes.get(i).name;
            choose(line.name + " · 选集", labels, current, which ->
                    activity.changeEpisode(site, video, line, line.episodes.get(which), 0));
            return;
        }

        chooseEpisodePage(line, EpisodeSelection.pageFor(Math.max(0, current),
                total, false));
    }

    /**
     * Shows one page of episodes with a first row that opens the group list; the requested group
     * is clamped into range.
     */
    void chooseEpisodePage(Cms.Line line, int requestedGroup) {
        final int total = line.episodes.size();
        // Group count is rounded up and at least 1; with 120 episodes and group 5 requested,
        // groupCount is 3, group becomes 2, start 100, end 120, and 20 episodes follow the header
        // row.
        final int groupCount = Math.max(1, (total + EPISODE_GROUP_SIZE - 1) / EPISODE_GROUP_SIZE);
        final int group = Math.max(0, Math.min(requestedGroup, groupCount - 1));
        final int start = group * EPISODE_GROUP_SIZE;
        final int end = Math.min(total, start + EPISODE_GROUP_SIZE);
        final int visible = end - start;
        final int current = episodeIndex();
        String[] labels = new String[visible + 1];
        labels[0] = "切换选集分组（当前 " + (start + 1) + "-" + end + " / 共 " + total + " 集）";
        int checked = 0;
        for (int i = 0; i < visible; i++) {
            int episode = start + i;
            labels[i + 1] = line.episodes.get(episode).name;
            // The checked row is offset by one for the header; if the current episode is on
            // another page, the header row stays checked.
            if (episode == current) checked = i + 1;
        }
        choose(line.name + " · 选集 (" + (start + 1) + "-" + end + ")", labels, checked, which -> {
            if (which == 0) {
                chooseEpisodeGroupList(line, group);
                return;
            }
            // Row 0 is the header, so row 1 maps to the page's first episode; the range check
            // discards any row outside the line.
            int episode = start + which - 1;
            if (episode >= 0 && episode < total) {
                activity.changeEpisode(site, video, line, line.episodes.get(episode), 0);
            }
        });
    }

    /**
     * Lists every group, labelled with its 1-based first and last episode; the last group ends at
     * the total, for example 101 - 120.
     */
    void chooseEpisodeGroupList(Cms.Line line, int activeGroup) {
        int total = line.episodes.size();
        int count = Math.max(1, (total + EPISODE_GROUP_SIZE - 1) / EPISODE_GROUP_SIZE);
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            int start = i * EPISODE_GROUP_SIZE + 1;
            int end = Math.min(total, (i + 1) * EPISODE_GROUP_SIZE);
            labels[i] = "第 " + start + " - " + end + " 集";
        }
        choose(line.name + " · 选择分组", labels, activeGroup, group -> chooseEpisodePage(line, group));
    }

    /**
     * Builds one list of quality rows, line rows and an optional search row; quality rows appear
     * only when the resolved media lists more than one quality.
     */
    void chooseLine() {
        JSONArray qualities = null;
        if (resolved != null && resolved.media != null) {
            qualities = resolved.media.optJSONArray("qualities");
        }
        int qc = (qualities != null && qualities.length() > 1) ? qualities.length() : 0;
        // Searching by title is offered for titled, non-live videos; with no lines, no extra
        // qualities and no search, only a message is shown.
        boolean canSearch = video != null && video.title != null && !video.title.trim().isEmpty() && !"live".equals(site.key);
        if (video.lines.isEmpty() && qc == 0 && !canSearch) { message("此内容只有当前地址。"); return; }
        java.util.List<String> options = new java.util.ArrayList<>();
        int checked;
        int qualityIdx = resolved != null && resolved.media != null ? resolved.media.optInt("_qualityIdx", 0) : 0;
        for (int i = 0; i < qc; i++) {
            JSONObject q = qualities.optJSONObject(i);
            String name = q != null ? q.optString("name", "画质 " + (i + 1)) : "画质 " + (i + 1);
            options.add("画质 · " + name + (i == qualityIdx ? "（当前）" : ""));
        }
        // Line rows follow the quality rows and are prefixed only when quality rows are present,
        // so row index minus qc gives the line index.
        for (int i = 0; i < video.lines.size(); i++) options.add((qc > 0 ? "线路 · " : "") + video.lines.get(i).name);
        int searchAt = canSearch ? options.size() : -1;
        if (canSearch) options.add("搜索同名其他片源 · " + video.title);
        // With qualities present the current quality row is checked, otherwise the active line's
        // row.
        checked = qc <= 0 ? lineIndex() : qualityIdx;
        JSONArray finalQualities = qualities;
        choose(qc > 0 ? "选择画质或播放线路" : "换源 · 选择线路或片源", options.toArray(new String[0]), checked, which -> {
            if (searchAt >= 0 && which == searchAt) {
                activity.leavePlayback();
                activity.crossSearch(Cms.searchTitle(video));
                return;
            }
            if (which < qc && finalQualities != null) {
                JSONObject q = finalQualities.optJSONObject(which);
                if (q != null) {
                    String url = q.optString("url", "");
                    if (url.isEmpty()) return;
                    try {
                        // The chosen quality index is stored on the media so the next menu marks
                        // it current; a failed put is ignored.
                        resolved.media.put("_qualityIdx", which);
                    } catch (Exception ignored) { }
                    resolved.url = LocalProxy.rewrite(url);
                    // The current position is carried into resumeAt so the reopened player
                    // continues where it was.
                    activity.resumeAt = activity.prepared && activity.player != null ? activity.player.getCurrentPosition() : 0;
                    activity.playerPage(site, video, resolved);
                }
                return;
            }
            int lineIdx = which - qc;
            if (lineIdx < 0 || lineIdx >= video.lines.size()) return;
            Cms.Line line = video.lines.get(lineIdx);
            // A line without episodes is ignored; otherwise the same episode number is kept,
            // clamped to the new line, so episode 30 on a line of 20 becomes episode 20.
            if (line.episodes.isEmpty()) return;
            int currentEpisode = episodeIndex();
            int index = Math.max(0, currentEpisode);
            index = Math.min(index, line.episodes.size() - 1);
            activity.changeEpisode(site, video, line, line.episodes.get(index), 0);
        });
    }

    /**
     * Moves dir episodes within the active line and returns false when there is nowhere to go;
     * transitioning is set before changeEpisode so outro and completion handling do not fire
     * twice.
     */
    boolean step(int dir) {
        int currentEpisodeIndex = episodeIndex();
        int lineIdx = lineIndex();
        if (lineIdx < 0 || currentEpisodeIndex < 0) return false;
        Cms.Line line = video.lines.get(lineIdx);
        int next = currentEpisodeIndex + dir;
        // List repeat wraps at both ends; other modes stop at the ends.
        if (activity.prefs.getInt("repeat_mode", 0) == 2) {
            // List repeat wraps modulo the episode count: with 10 episodes, index 9 plus 1 gives 0
            // and index 0 minus 1 gives 9.
            next = (next + line.episodes.size()) % line.episodes.size();
        }
        if (next < 0 || next >= line.episodes.size()) return false;
        transitioning = true;
        activity.changeEpisode(site, video, line, line.episodes.get(next), 0);
        return true;
    }

    /**
     * Reloads the current episode, keeping the position only when asked and the player is
     * prepared; without an active line or episode it reopens the player page with resumeAt set.
     */
    void reload(boolean keepPosition) {
        int keep = keepPosition && activity.prepared && activity.player != null ? activity.player.getCurrentPosition() : 0;
        if (activity.activeLine != null && activity.activeEpisode != null)
            activity.changeEpisode(site, video, activity.activeLine, activity.activeEpisode, keep);
        else { activity.resumeAt = keep; activity.playerPage(site, video, resolved); }
    }

    /**
     * Offers seven speeds and stores the choice in play_speed, which prepared() reapplies after
     * each load; nothing opens while there is no player.
     */
    void speed() {
        if (activity.player == null) return;
        // 0.5× to 2.0× in seven steps; the current speed is preselected, 1.0× otherwise.
        float[] values = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
        String[] labels = {"0.5×", "0.75×", "1.0×", "1.25×", "1.5×", "1.75×", "2.0×"};
        int checked = 2;
        // Exact float equality works for speeds set from this same array; any other speed leaves
        // row 2, 1.0×, checked.
        for (int i = 0; i < values.length; i++) if (values[i] == activity.player.getSpeed()) checked = i;
        choose("播放速度", labels, checked, which -> {
            if (activity.player != null) activity.player.setSpeed(values[which]);
            activity.prefs.edit().putFloat("play_speed", values[which]).apply();
            updateLabels();
        });
    }

    /**
     * Row order matches the aspect modes used by resize(), 0 to 4; the new mode is applied at once
     * with the last known video size.
     */
    void aspect() {
        choose("画面比例", new String[]{"适应画面", "铺满屏幕", "16:9", "4:3", "裁切填充"}, activity.prefs.getInt("aspect", 0), which -> {
            activity.prefs.edit().putInt("aspect", which).apply();
            resize(videoWidth, videoHeight);
            updateLabels();
        });
    }

    /**
     * Rows are Exo, IJK, system, while the stored engine values are 0 for Exo, 2 for IJK and 1 for
     * system; values maps a row to its stored value and checked maps back, so a stored 1 checks
     * row 2.
     */
    void engine() {
        int engine = activity.prefs.getInt("player_engine", 0);
        int checked = engine == 2 ? 1 : engine == 1 ? 2 : 0;
        final int[] values = {0, 2, 1};
        choose("选择播放器内核", new String[]{"Exo 播放器 (Media3 · 默认)", "IJK 兼容模式 (Media3 + FFmpeg)", "系统播放器 (Android Native)"}, checked, which -> {
            if (which >= 0 && which < values.length) {
                activity.prefs.edit().putInt("player_engine", values[which]).apply();
                updateLabels();
                reload(true);
            }
        });
    }

    /**
     * Stores the output mode by row index and reloads at the current position.
     */
    void output() {
        choose("画面输出", new String[]{"保真输出 · HDR 与流畅度优先", "兼容输出 · 支持应用内调色"}, activity.prefs.getInt("video_output", 0), which -> {
            activity.prefs.edit().putInt("video_output", which).apply();
            reload(true);
        });
    }

    /**
     * Stores the decoder mode by row index, updates labels and reloads at the current position.
     */
    void decoder() {
        choose("选择解码方式", new String[]{"自动选择（默认）", "设备硬件解码", "软件解码优先（高分辨率可能较慢）"}, activity.prefs.getInt("decoder_mode", 0), which -> {
            activity.prefs.edit().putInt("decoder_mode", which).apply();
            updateLabels(); reload(true);
        });
    }

    /**
     * One menu for engine (rows 0-2), decoder mode (rows 3-5, stored as row minus 3) and output
     * (row 6, which opens the output picker); ticks mark the current choices, and the checked row
     * reflects the engine only.
     */
    void decoderMenu() {
        int decoderMode = activity.prefs.getInt("decoder_mode", 0);
        int engine = activity.prefs.getInt("player_engine", 0);
        int output = activity.prefs.getInt("video_output", 0);
        String engineName = engine == 2 ? "IJK" : engine == 1 ? "系统" : "Exo";
        String[] choices = {
                (engine == 0 ? "✓ " : "") + "播放器内核 · Exo (Media3)",
                (engine == 2 ? "✓ " : "") + "播放器内核 · IJK 兼容模式 (Media3 + FFmpeg)",
                (engine == 1 ? "✓ " : "") + "播放器内核 · 系统播放器",
                (decoderMode == 0 ? "✓ " : "") + "解码方式 · 自动解码（默认）",
                (decoderMode == 1 ? "✓ " : "") + "解码方式 · 设备硬件解码 (HW)",
                (decoderMode == 2 ? "✓ " : "") + "解码方式 · 软件解码优先 (SW)",
                "画面输出 · " + (output == 0 ? "保真输出 (HDR)" : "兼容输出 (调色)")
        };
        int checked = engine == 2 ? 1 : engine == 1 ? 2 : 0;
        choose("播放器与解码 (" + engineName + ")", choices, checked, which -> {
            int[] values = {0, 2, 1};
            if (which == 0 || which == 1 || which == 2) {
                activity.prefs.edit().putInt("player_engine", values[which]).apply();
                updateLabels();
                reload(true);
            } else if (which >= 3 && which <= 5) {
                activity.prefs.edit().putInt("decoder_mode", which - 3).apply();
                updateLabels();
                reload(true);
            } else if (which == 6) {
                output();
            }
        });
    }

    /**
     * Row 1 turns danmaku off, row 2 imports a local file, and row 0 loads the media's danmaku
     * source, or a recent one from the plugin engine; load errors are shown as a message.
     */
    void danmaku() {
        choose("弹幕", new String[]{"开启 / 重新加载来源弹幕", "关闭弹幕", "导入本地弹幕 XML / JSON"}, -1, which -> {
            if (which == 1) danmaku.enabled(false);
            else if (which == 2) activity.pickDanmaku();
            else {
                String source = resolved.media.optString("danmaku");
                // Fall back to danmaku a plugin supplied within the last 120s and
                // keep it on the media so later reloads reuse it.
                if (source.isEmpty()) {
                    String cached = CspEngine.consumeRecentPluginDanmaku(120_000L);
                    if (!cached.isEmpty()) {
                        source = LocalProxy.rewrite(cached);
                        try { resolved.media.put("danmaku", source); } catch (Exception ignored) {}
                    }
                }
                if (source.isEmpty()) { message("当前来源没有提供弹幕，可导入本地 XML / JSON。"); return; }
                danmaku.enabled(true);
                danmaku.load(source, resolved.headers, new DanmakuView.Listener() {
                    @Override public void loaded(int count) { activity.toast("已加载 " + count + " 条弹幕"); }
                    @Override public void error(String message) { PlaybackControls.this.message(message); }
                });
            }
        });
    }

    /**
     * The effect is stored only when the player exists and applying it succeeds; the thrown
     * exception routes the missing-player case into the same message as an effect failure.
     */
    void soundEffect() {
        choose("音效", new String[]{"原声", "影院", "人声清晰", "柔和低音"}, activity.prefs.getInt("audio_effect", 0), which -> {
            try {
                if (activity.player == null) throw new IllegalStateException();
                effects.audio(activity.player.getAudioSessionId(), which);
                activity.prefs.edit().putInt("audio_effect", which).apply();
            } catch (Exception error) { message("这台设备当前音轨未提供可用音效接口。"); }
        });
    }

    /**
     * Non-original colour needs an output that supports picture effects; otherwise a message
     * explains the output choice and nothing is stored.
     */
    void pictureEffect() {
        choose("画面色彩", new String[]{"原始画面", "明亮", "影院", "柔和"}, activity.prefs.getInt("picture_effect", 0), which -> {
            if (which > 0 && !surface.supportsPicture()) {
                message("当前使用保真输出，保留原始色彩。需要应用内调色时，可在“播放器与解码”选择兼容输出；HDR 内容建议保持保真输出。");
                return;
            }
            PlaybackEffects.picture(surface, which);
            activity.prefs.edit().putInt("picture_effect", which).apply();
        });
    }

    /**
     * Detaches the seek-position listener first so the marker gate receives no positions after the
     * reset, then stops frame advancing, dismisses any bubble and releases effects and danmaku.
     */
    void close() {
        if (markerObservedPlayer != null) markerObservedPlayer.setOnSeekPositionListener(null);
        markerObservedPlayer = null;
        resetMarkers();
        surface.setFrameAdvancing(false);
        // Dismiss any open choice bubble.
        if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; }
        effects.close();
        danmaku.close();
    }

    /** Applies the persisted subtitle preferences to the overlay. */
    void applySubtitleStyle() {
        int size = Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45));
        int bottom = Prefs.clampSubtitleBottom(activity.prefs.getInt("subtitle_bottom", 24));
        int style = Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0));
        int weight = Prefs.clampSubtitleWeight(activity.prefs.getInt("subtitle_weight", 50));
        int offsetX = Prefs.clampSubtitleOffsetX(activity.prefs.getInt("subtitle_offset_x", 0));
        subtitle.applyStylePreset(style, weight);
        subtitle.setSubtitleSizeValue(size);
        subtitle.setSubtitleBottomDp(bottom);
        subtitle.setHorizontalOffsetPercent(offsetX);
        visible(activity.controlsVisible);
    }

    /** Friendly label like "标准" for the persisted size. */
    String subtitleSizeLabel() {
        int size = Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45));
        for (int i = 0; i < SUBTITLE_SIZES.length; i++) {
            if (SUBTITLE_SIZES[i] == size) return SUBTITLE_SIZE_LABELS[i];
        }
        return "" + size;
    }

    /**
     * Label for the stored bottom offset, or the number with a "dp" suffix when it is not a
     * preset.
     */
    String subtitleBottomLabel() {
        int bottom = Prefs.clampSubtitleBottom(activity.prefs.getInt("subtitle_bottom", 24));
        for (int i = 0; i < SUBTITLE_BOTTOMS.length; i++) {
            if (SUBTITLE_BOTTOMS[i] == bottom) return SUBTITLE_BOTTOM_LABELS[i];
        }
        return bottom + "dp";
    }

    /**
     * The style index is clamped before indexing STYLE_LABELS, which keeps the lookup within that
     * array's range.
     */
    String subtitleStyleLabel() {
        int style = Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0));
        return SubtitleOverlayView.STYLE_LABELS[style];
    }

    void subtitleSizeDialog() { showSubtitleAdjuster(activity, subtitle, this::applySubtitleStyle); }

    void subtitleBottomDialog() { showSubtitleAdjuster(activity, subtitle, this::applySubtitleStyle); }

    /**
     * Phones use the shared drawer picker; TV builds a full-window dialog with a focusable list in
     * a panel on the right, where focusing a row calls apply to preview it and clicking applies
     * and closes.
     */
    static void showSubtitleStyleDrawer(MainActivity activity, int checked, PlayerBubble.IntAction apply) {
        if (!activity.isTvDevice()) {
            MobileShell.showDrawerPicker(activity, "选择字幕颜色与样式", "选择后实时套用至全屏字幕预览与后续播放",
                    SubtitleOverlayView.STYLE_LABELS, checked, apply);
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(-1, -1);
        }
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x55000000);
        // Tapping outside the panel closes the drawer; the panel is clickable so taps inside it do
        // not reach this listener.
        overlay.setOnClickListener(view -> dialog.dismiss());
        LinearLayout panel = activity.vertical();
        panel.setPadding(activity.dp(22), activity.dp(24), activity.dp(22), activity.dp(24));
        GradientDrawable bg = activity.bg(0xF2151D1A, 24);
        bg.setStroke(activity.dp(1), 0x38FFFFFF);
        panel.setBackground(bg);
        panel.setClickable(true);
        TextView title = activity.text("字幕颜色与样式（抽屉菜单）", 18, 0xFFF5F5F7);
        Button first = null;
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title);
        activity.gap(panel, 4);
        panel.addView(activity.text("上下移动实时预览，按确认键完成选择", 12, 0xFFA1A1AA));
        activity.gap(panel, 14);
        ScrollView scroller = new ScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        LinearLayout content = activity.vertical();
        for (int i = 0; i < SubtitleOverlayView.STYLE_LABELS.length; i++) {
            final int index = i;
            // The current style row is marked with a tick; the other rows are padded with spaces
            // so the labels line up.
            Button row = activity.button((i == checked ? "✓  " : "    ") + SubtitleOverlayView.STYLE_LABELS[i],
                    "sub-style-" + i, () -> {
                        apply.accept(index);
                        dialog.dismiss();
                    });
            row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            row.setTextSize(14);
            row.setMinHeight(activity.dp(44));
            row.setMinimumHeight(activity.dp(44));
            row.setTextColor(SubtitleOverlayView.STYLE_COLORS[index]);
            // Focusing a style previews it immediately.
            row.setOnFocusChangeListener((v, focused) -> {
                FocusMotion.style(activity, row, focused, 0xFF202A26, 0xFFF5F5F7, 14,
                        SubtitleOverlayView.STYLE_COLORS[index], 0xFF101013, false, 1.02f);
                // apply runs on focus as well as on click, so whatever the callback does has
                // already happened for the last focused row when the drawer is closed another way.
                if (focused) apply.accept(index);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, activity.dp(44));
            params.bottomMargin = activity.dp(8);
            content.addView(row, params);
            if (i == checked) first = row;
        }
        scroller.addView(content, new FrameLayout.LayoutParams(-1, -2));
        panel.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(activity.dp(360),
                -1, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        panelParams.setMargins(0, activity.dp(20), activity.dp(20), activity.dp(20));
        overlay.addView(panel, panelParams);
        dialog.setContentView(overlay, new ViewGroup.LayoutParams(activity.windowWidth(), activity.windowHeight()));
        dialog.show();
        // The window is set to full size again after show, as it was before show.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -1);
        // Focus starts on the currently selected style, or stays where the dialog puts it when
        // checked matches no row.
        if (first != null) first.requestFocus();
    }

    /**
     * Full-window subtitle adjuster that edits the subtitle preferences and shows the result on a
     * preview overlay; previewSubtitle is the live overlay during playback, or null when opened
     * elsewhere, which changes the background, focus blocking and what happens on dismiss.
     */
    static void showSubtitleAdjuster(
            MainActivity activity,
            SubtitleOverlayView previewSubtitle,
            Runnable reapply
    ) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(-1, -1);
        }
        // Hide the live subtitle and the controls while the full-screen preview is shown.
        if (previewSubtitle != null) {
            // During playback the live subtitle and the controls are hidden so only the preview is
            // seen; dismiss makes the live subtitle visible again.
            previewSubtitle.setVisibility(View.INVISIBLE);
            if (activity.controlsVisible) activity.showControls(false);
        }
        FrameLayout overlay = new FrameLayout(activity);
        if (previewSubtitle == null) overlay.setBackgroundColor(0xEE080E0C);
        else overlay.setBackgroundColor(0x28000000);
        // Full-screen preview overlay; it reads the same preferences as playback.
        final SubtitleOverlayView preview = new SubtitleOverlayView(activity);
        preview.setPreviewActive(true);
        preview.setShowAxisGuides(true);
        FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(-1, -1);
        overlay.addView(preview, previewParams);
        // One-slot arrays are mutable holders that the lambdas and syncSubtitleAdjuster share;
        // both layouts fill the slots they use and leave the rest null.
        final SeekBar[] sizeBar = new SeekBar[1];
        final SeekBar[] weightBar = new SeekBar[1];
        final TextView[] sizeValue = new TextView[1];
        final TextView[] weightValue = new TextView[1];
        final TextView[] positionReadout = new TextView[1];
        final TextView[] styleButton = new TextView[1];
        final View[] firstFocus = new View[1];
        // Set while the seek bars are updated programmatically.
        final boolean[] styleInit = {false};
        // Snapshot the page state behind the dialog so it can be restored on dismiss.
        final int prevScrollY = activity.scroll != null ? activity.scroll.getScrollY() : 0;
        final String prevFocusId = activity.getCurrentFocus() != null
                && activity.getCurrentFocus().getTag() instanceof String
                ? (String) activity.getCurrentFocus().getTag()
                : activity.current != null ? activity.current.focus : null;
        final int outerDescBefore = activity.scroll != null
                ? activity.scroll.getDescendantFocusability() : ViewGroup.FOCUS_AFTER_DESCENDANTS;
        // Outside playback the page scroll blocks focus to its children so D-pad focus stays in
        // the dialog; dismiss restores the saved setting.
        if (activity.scroll != null && previewSubtitle == null) {
            activity.scroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        final Runnable sync = () -> syncSubtitleAdjuster(activity, preview, styleInit, sizeBar, weightBar,
                sizeValue, weightValue, positionReadout, styleButton, previewSubtitle, reapply);
        // Writes the same defaults the getters use elsewhere (size 45, bottom 24, weight 50,
        // offset 0, style 0) and resyncs the whole panel.
        final Runnable resetDefaults = () -> {
            activity.prefs.edit()
                    .putInt("subtitle_size", 45)
                    .putInt("subtitle_bottom", 24)
                    .putInt("subtitle_weight", 50)
                    .putInt("subtitle_offset_x", 0)
                    .putInt("subtitle_style", 0)
                    .apply();
            sync.run();
        };

        if (!activity.isTvDevice()) {
            // Pinch scales the subtitle size; a single-finger drag moves it.
            final float[] localSize = {Prefs.clampSubtitleSize(
                    activity.prefs.getInt("subtitle_size", 45))};
            final boolean[] scaling = {false};
            final float[] touchStart = new float[2];
            final int[] touchStartValues = new int[2];
            ScaleGestureDetector scaleDet = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override public boolean onScaleBegin(ScaleGestureDetector det) {
                            scaling[0] = true;
                            // Each pinch restarts from the stored size so changes made by the
                            // slider in between are respected.
                            localSize[0] = Prefs.clampSubtitleSize(
                                    activity.prefs.getInt("subtitle_size", 45));
                            return true;
                        }
                        @Override public boolean onScale(ScaleGestureDetector det) {
                            float factor = det.getScaleFactor();
                            localSize[0] = Math.max(25f, Math.min(65f, localSize[0] * factor));
                            int next = Prefs.clampSubtitleSize(Math.round(localSize[0]));
                            activity.prefs.edit().putInt("subtitle_size", next).apply();
                            sync.run();
                            return true;
                        }
                        @Override public void onScaleEnd(ScaleGestureDetector det) {
                            scaling[0] = false;
                        }
                    });
            // All touch on the preview goes to handleSubtitlePinch, which feeds the scale detector
            // and handles single-finger drags.
            preview.setOnTouchListener((v, ev) -> handleSubtitlePinch(
                    scaleDet, touchStart, touchStartValues, activity, preview,
                    scaling, sync, v, ev));
            LinearLayout topBar = activity.row();
            topBar.setGravity(Gravity.CENTER_VERTICAL);
            topBar.setPadding(activity.dp(14), activity.dp(10),
                    activity.dp(14), activity.dp(10));
            GradientDrawable topBg = activity.bg(0xDD141C19, 20);
            topBg.setStroke(activity.dp(1), 0x33FFFFFF);
            topBar.setBackground(topBg);
            LinearLayout textCol = activity.vertical();
            TextView title = activity.text("全屏字幕触控调试", 14.5f, 0xFFF5F5F7);
            title.setTypeface(null, Typeface.BOLD);
            textCol.addView(title);
            textCol.addView(activity.text("单指按住拖拽位置（中轴线自动吸附） · 双指捏合缩放字号",
                    11.5f, 0xFF9CA3AF));
            topBar.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1));
            // Resets every subtitle setting to its default.
            TextView reset = activity.text("重置居中", 12, 0xFFE5E7EB);
            reset.setGravity(Gravity.CENTER);
            reset.setPadding(activity.dp(12), activity.dp(7),
                    activity.dp(12), activity.dp(7));
            reset.setBackground(activity.bg(0x28FFFFFF, 999));
            MobileDetailScreen.bindTouchFeedback(reset);
            reset.setOnClickListener(v -> resetDefaults.run());
            LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(-2, -2);
            resetLp.rightMargin = activity.dp(8);
            topBar.addView(reset, resetLp);
            TextView done = activity.text("完成", 12.5f, Color.WHITE);
            done.setTypeface(null, Typeface.BOLD);
            done.setGravity(Gravity.CENTER);
            done.setPadding(activity.dp(15), activity.dp(7),
                    activity.dp(15), activity.dp(7));
            done.setBackground(activity.bg(0xFF1F7A54, 999));
            MobileDetailScreen.bindTouchFeedback(done);
            done.setOnClickListener(v -> dialog.dismiss());
            topBar.addView(done, new LinearLayout.LayoutParams(-2, -2));
            FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                    -1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Panels are placed below the status bar plus 8 dp; the slider panel sits a further 62
            // dp down, below the top bar.
            int statusGap = activity.statusBarHeight() + activity.dp(8);
            topLp.setMargins(activity.dp(14),
                    statusGap,
                    activity.dp(14), 0);
            overlay.addView(topBar, topLp);
            // Slider panel for size and weight; position is set by touch.
            LinearLayout slideBar = activity.vertical();
            slideBar.setPadding(activity.dp(16), activity.dp(12),
                    activity.dp(16), activity.dp(12));
            GradientDrawable slideBg = activity.bg(0xDC141C19, 20);
            slideBg.setStroke(activity.dp(1), 0x2EFFFFFF);
            slideBar.setBackground(slideBg);
            LinearLayout sizeRow = activity.row();
            sizeRow.setGravity(Gravity.CENTER_VERTICAL);
            sizeRow.addView(activity.text("字幕大小", 12.5f, 0xFFF5F5F7));
            final SeekBar sb = new SeekBar(activity);
            // Progress 0-40 maps to sizes 25-65 by adding 25, the same offset syncSubtitleAdjuster
            // subtracts.
            sb.setMax(40);
            UiCompat.tintSeekBar(sb, 0xFF34D399, 0xFFFFFFFF);
            sizeBar[0] = sb;
            sizeRow.addView(sb, new LinearLayout.LayoutParams(0, -2, 1));
            TextView sv = activity.text("45", 12.5f, 0xFF34D399);
            sv.setGravity(Gravity.RIGHT);
            sizeValue[0] = sv;
            sizeRow.addView(sv, new LinearLayout.LayoutParams(
                    activity.dp(32), -2));
            slideBar.addView(sizeRow, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(slideBar, 6);
            LinearLayout weightRow = activity.row();
            weightRow.setGravity(Gravity.CENTER_VERTICAL);
            weightRow.addView(activity.text("字体粗细", 12.5f, 0xFFF5F5F7));
            final SeekBar wb = new SeekBar(activity);
            wb.setMax(100);
            UiCompat.tintSeekBar(wb, 0xFF5AC8FA, 0xFFFFFFFF);
            weightBar[0] = wb;
            weightRow.addView(wb, new LinearLayout.LayoutParams(0, -2, 1));
            TextView wv = activity.text("50", 12.5f, 0xFF5AC8FA);
            wv.setGravity(Gravity.RIGHT);
            weightValue[0] = wv;
            weightRow.addView(wv, new LinearLayout.LayoutParams(
                    activity.dp(32), -2));
            slideBar.addView(weightRow, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(slideBar, 8);
            TextView styleRow = activity.text("", 13, Color.WHITE);
            styleRow.setTypeface(null, Typeface.BOLD);
            styleRow.setGravity(Gravity.CENTER);
            styleRow.setPadding(activity.dp(14), activity.dp(9),
                    activity.dp(14), activity.dp(9));
            styleRow.setBackground(activity.bg(0x24FFFFFF, 14));
            MobileDetailScreen.bindTouchFeedback(styleRow);
            styleButton[0] = styleRow;
            // The style row opens the style drawer at the stored style and resyncs the panel after
            // a choice.
            styleRow.setOnClickListener(v -> showSubtitleStyleDrawer(activity,
                    Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0)), which -> {
                        activity.prefs.edit().putInt("subtitle_style", which).apply();
                        sync.run();
                    }));
            slideBar.addView(styleRow, new LinearLayout.LayoutParams(-1, -2));
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user write the preference; programmatic updates during
                    // sync are dropped by both checks.
                    if (!fromUser || styleInit[0]) return;
                    int v = progress + 25;
                    activity.prefs.edit().putInt("subtitle_size", v).apply();
                    sync.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            wb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || styleInit[0]) return;
                    activity.prefs.edit().putInt("subtitle_weight", progress).apply();
                    sync.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            FrameLayout.LayoutParams sliderLp = new FrameLayout.LayoutParams(
                    -1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            sliderLp.setMargins(activity.dp(14), statusGap + activity.dp(62), activity.dp(14), 0);
            overlay.addView(slideBar, sliderLp);
        } else {
            // TV panel: position mode, nudge buttons, size/weight bars and actions.
            LinearLayout card = activity.vertical();
            card.setPadding(activity.dp(22), activity.dp(16), activity.dp(22), activity.dp(16));
            GradientDrawable cardBg = activity.bg(0xE4141C19, 22);
            cardBg.setStroke(activity.dp(1), 0x40FFFFFF);
            card.setBackground(cardBg);
            LinearLayout head = activity.row();
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = activity.text("全屏字幕实时预览与调节", 17, 0xFFF5F5F7);
            title.setTypeface(null, Typeface.BOLD);
            head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            head.addView(positionReadout[0] = activity.text("", 12.5f, 0xFF34D399));
            card.addView(head, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(card, 10);
            // True while D-pad keys move the subtitle instead of moving focus.
            final boolean[] posAdjustMode = {false};
            LinearLayout posToggle = activity.row();
            posToggle.setGravity(Gravity.CENTER_VERTICAL);
            Button posBtn = activity.button("十字方向键调位置（点击进入全向微调）",
                    "tv-sub-pos-mode", () -> {});
            posBtn.setId(View.generateViewId());
            posBtn.setNextFocusUpId(posBtn.getId());
            posBtn.setNextFocusLeftId(posBtn.getId());
            posBtn.setTextSize(13);
            posBtn.setMinHeight(activity.dp(40));
            posBtn.setMinimumHeight(activity.dp(40));
            firstFocus[0] = posBtn;
            // While position mode is active, focus stays on this button.
            Runnable refreshPosUi = () -> {
                boolean active = posAdjustMode[0];
                posBtn.setText(active
                        ? "● 正在用 ▲▼◀▶ 调节位置（按确认键或返回键退出位置模式）"
                        : "十字方向键调位置（点击进入全向微调）");
                int posId = posBtn.getId();
                posBtn.setNextFocusUpId(posId);
                posBtn.setNextFocusLeftId(posId);
                posBtn.setNextFocusDownId(active ? posId : View.NO_ID);
                posBtn.setNextFocusRightId(active ? posId : View.NO_ID);
            };
            posBtn.setOnClickListener(v -> {
                // Clicking toggles position mode, relabels the button and keeps focus on it.
                posAdjustMode[0] = !posAdjustMode[0];
                refreshPosUi.run();
                posBtn.requestFocus();
            });
            final View.OnKeyListener posKeyListener = (v, keyCode, event) -> handleSubtitleKey(
                    posAdjustMode, activity, sync, refreshPosUi, posBtn, v, keyCode, event);
            posBtn.setOnKeyListener(posKeyListener);
            // Dialog key listeners see keys before the views do, so in position mode every key
            // reaches handleSubtitleKey whatever has focus; with the mode off it returns false and
            // keys act normally.
            dialog.setOnKeyListener((d, keyCode, event) -> posKeyListener.onKey(posBtn, keyCode, event));
            LinearLayout.LayoutParams posLp = new LinearLayout.LayoutParams(0, activity.dp(40), 1);
            posLp.rightMargin = activity.dp(8);
            posToggle.addView(posBtn, posLp);
            Button upBtn = activity.button("▲ 上移", "tv-sub-up", () -> {
                // Each nudge moves the subtitle 6 dp up or down, clamped to the allowed range.
                int next = Prefs.clampSubtitleBottom(
                        activity.prefs.getInt("subtitle_bottom", 24) + 6);
                activity.prefs.edit().putInt("subtitle_bottom", next).apply();
                sync.run();
            });
            upBtn.setId(View.generateViewId());
            final int upId = upBtn.getId();
            upBtn.setNextFocusUpId(upId);
            upBtn.setTextSize(12.5f);
            upBtn.setMinHeight(activity.dp(40));
            upBtn.setMinimumHeight(activity.dp(40));
            LinearLayout.LayoutParams upLp = new LinearLayout.LayoutParams(-2, activity.dp(40));
            upLp.rightMargin = activity.dp(6);
            posToggle.addView(upBtn, upLp);
            Button downBtn = activity.button("▼ 下移", "tv-sub-down", () -> {
                int next = Prefs.clampSubtitleBottom(
                        activity.prefs.getInt("subtitle_bottom", 24) - 6);
                activity.prefs.edit().putInt("subtitle_bottom", next).apply();
                sync.run();
            });
            downBtn.setId(View.generateViewId());
            final int downId = downBtn.getId();
            downBtn.setNextFocusUpId(downId);
            downBtn.setNextFocusRightId(downId);
            downBtn.setTextSize(12.5f);
            downBtn.setMinHeight(activity.dp(40));
            downBtn.setMinimumHeight(activity.dp(40));
            posToggle.addView(downBtn, new LinearLayout.LayoutParams(-2, activity.dp(40)));
            card.addView(posToggle, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(card, 8);
            LinearLayout sizeRow = activity.row();
            sizeRow.setGravity(Gravity.CENTER_VERTICAL);
            sizeRow.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
            sizeRow.setBackground(activity.bg(0x1FFFFFFF, 12));
            sizeRow.addView(activity.text("字幕大小（◀ ▶ 滑动）", 13.5f, 0xFFF5F5F7),
                    new LinearLayout.LayoutParams(activity.dp(150), -2));
            final SeekBar sb = new SeekBar(activity);
            sb.setMax(40);
            // Each D-pad press changes the size by 2, so 20 presses cover the 25-65 range.
            sb.setKeyProgressIncrement(2);
            sb.setFocusable(true);
            UiCompat.tintSeekBar(sb, 0xFF34D399, 0xFFFFFFFF);
            sb.setOnFocusChangeListener((v, focused) -> FocusMotion.style(
                    activity, sizeRow, focused, 0x1FFFFFFF, 0x3834D399, 12,
                    0xFFF5F5F7, 0xFFF5F5F7, false, 1.01f));
            sizeBar[0] = sb;
            sizeRow.addView(sb, new LinearLayout.LayoutParams(0, -2, 1));
            TextView sv = activity.text("45", 13.5f, 0xFF34D399);
            sv.setGravity(Gravity.RIGHT);
            sizeValue[0] = sv;
            sizeRow.addView(sv, new LinearLayout.LayoutParams(activity.dp(40), -2));
            card.addView(sizeRow, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(card, 8);
            LinearLayout weightRow = activity.row();
            weightRow.setGravity(Gravity.CENTER_VERTICAL);
            weightRow.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
            weightRow.setBackground(activity.bg(0x1FFFFFFF, 12));
            weightRow.addView(activity.text("字体粗细（◀ ▶ 滑动）", 13.5f, 0xFFF5F5F7),
                    new LinearLayout.LayoutParams(activity.dp(150), -2));
            final SeekBar wb = new SeekBar(activity);
            wb.setMax(100);
            // Each D-pad press changes the weight by 5, twenty presses from 0 to 100.
            wb.setKeyProgressIncrement(5);
            wb.setFocusable(true);
            UiCompat.tintSeekBar(wb, 0xFF5AC8FA, 0xFFFFFFFF);
            wb.setOnFocusChangeListener((v, focused) -> FocusMotion.style(
                    activity, weightRow, focused, 0x1FFFFFFF, 0x385AC8FA, 12,
                    0xFFF5F5F7, 0xFFF5F5F7, false, 1.01f));
            weightBar[0] = wb;
            weightRow.addView(wb, new LinearLayout.LayoutParams(0, -2, 1));
            TextView wv = activity.text("50", 13.5f, 0xFF5AC8FA);
            wv.setGravity(Gravity.RIGHT);
            weightValue[0] = wv;
            weightRow.addView(wv, new LinearLayout.LayoutParams(activity.dp(40), -2));
            card.addView(weightRow, new LinearLayout.LayoutParams(-1, -2));
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Here only the styleInit guard filters; key-driven changes write the
                    // preference and resync.
                    if (styleInit[0]) return;
                    int v = progress + 25;
                    activity.prefs.edit().putInt("subtitle_size", v).apply();
                    sync.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            wb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (styleInit[0]) return;
                    activity.prefs.edit().putInt("subtitle_weight", progress).apply();
                    sync.run();
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            activity.gap(card, 8);
            LinearLayout actionRow = activity.row();
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            Button tvStyleDrawer = activity.button("字幕颜色与样式", "tv-sub-style-drawer", () ->
                    showSubtitleStyleDrawer(activity,
                            Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0)),
                            which -> {
                                activity.prefs.edit().putInt("subtitle_style", which).apply();
                                sync.run();
                            }));
            tvStyleDrawer.setId(View.generateViewId());
            final int tvStyleId = tvStyleDrawer.getId();
            // Down and left on the style button point at itself so focus does not leave the action
            // row that way.
            tvStyleDrawer.setNextFocusDownId(tvStyleId);
            tvStyleDrawer.setNextFocusLeftId(tvStyleId);
            tvStyleDrawer.setTextSize(13);
            tvStyleDrawer.setMinHeight(activity.dp(42));
            tvStyleDrawer.setMinimumHeight(activity.dp(42));
            styleButton[0] = tvStyleDrawer;
            LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(0, activity.dp(42), 1);
            stLp.rightMargin = activity.dp(8);
            actionRow.addView(tvStyleDrawer, stLp);
            Button resetBtn = activity.button("恢复默认", "tv-sub-reset", resetDefaults);
            resetBtn.setId(View.generateViewId());
            final int resetId = resetBtn.getId();
            resetBtn.setNextFocusDownId(resetId);
            resetBtn.setTextSize(13);
            resetBtn.setMinHeight(activity.dp(42));
            resetBtn.setMinimumHeight(activity.dp(42));
            LinearLayout.LayoutParams resetLp = new LinearLayout.LayoutParams(-2, activity.dp(42));
            resetLp.rightMargin = activity.dp(8);
            actionRow.addView(resetBtn, resetLp);
            Button doneBtn = activity.button("完成", "tv-sub-done", dialog::dismiss);
            doneBtn.setId(View.generateViewId());
            final int doneId = doneBtn.getId();
            doneBtn.setNextFocusDownId(doneId);
            doneBtn.setNextFocusRightId(doneId);
            doneBtn.setTextSize(13);
            doneBtn.setMinHeight(activity.dp(42));
            doneBtn.setMinimumHeight(activity.dp(42));
            actionRow.addView(doneBtn, new LinearLayout.LayoutParams(-2, activity.dp(42)));
            card.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));
            // The card is at most 660 dp wide and keeps 24 dp clear on each side of narrower
            // windows.
            FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                    Math.min(activity.windowWidth() - activity.dp(48), activity.dp(660)),
                    -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            cardLp.topMargin = activity.dp(24);
            overlay.addView(card, cardLp);
        }
        // Runs once to load stored values into the preview, bars, value labels and readout before
        // the dialog shows.
        sync.run();
        // Dismiss restores page scroll and focus only when opened outside playback; during
        // playback it ends preview mode, shows the live subtitle, and reapply pushes the stored
        // style to it.
        dialog.setOnDismissListener(d -> {
            if (activity.scroll != null && previewSubtitle == null) {
                activity.scroll.setDescendantFocusability(outerDescBefore);
                activity.scroll.scrollTo(0, prevScrollY);
            }
            // Publish the saved focus and scroll back to the current page.
            if (activity.current != null && previewSubtitle == null) {
                if (prevFocusId != null) activity.current.focus = prevFocusId;
                activity.current.scroll = prevScrollY;
            }
            if (previewSubtitle != null) {
                previewSubtitle.setPreviewActive(false);
                previewSubtitle.setVisibility(View.VISIBLE);
            }
            if (reapply != null) reapply.run();
        });
        dialog.setContentView(overlay, new ViewGroup.LayoutParams(
                activity.windowWidth(), activity.windowHeight()));
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1, -1);
        // Focus goes to the position-mode button on TV; the phone layout sets no first focus.
        if (firstFocus[0] != null) {
            firstFocus[0].requestFocus();
            // Request again after layout in case the first request was dropped.
            firstFocus[0].post(firstFocus[0]::requestFocus);
        }
    }

    /**
     * Reads the clamped subtitle preferences once and pushes them to the preview, the bars, the
     * value labels, the position readout and the style button; with a live overlay, reapply
     * updates the playback subtitle too.
     */
    static void syncSubtitleAdjuster(
            MainActivity activity,
            SubtitleOverlayView preview,
            boolean[] internalSync,
            SeekBar[] sizeBar, SeekBar[] weightBar, TextView[] sizeValue,
            TextView[] weightValue, TextView[] positionReadout,
            TextView[] styleButton, SubtitleOverlayView previewSubtitle, Runnable reapply
    ) {
        int size = Prefs.clampSubtitleSize(activity.prefs.getInt("subtitle_size", 45));
        int bottom = Prefs.clampSubtitleBottom(activity.prefs.getInt("subtitle_bottom", 24));
        int style = Prefs.clampSubtitleStyle(activity.prefs.getInt("subtitle_style", 0));
        int weight = Prefs.clampSubtitleWeight(activity.prefs.getInt("subtitle_weight", 50));
        int offsetX = Prefs.clampSubtitleOffsetX(activity.prefs.getInt("subtitle_offset_x", 0));
        preview.applyStylePreset(style, weight);
        preview.setSubtitleSizeValue(size);
        preview.setSubtitleBottomDp(bottom);
        preview.setHorizontalOffsetPercent(offsetX);
        // The guard is set only around the two setProgress calls, which are the updates that would
        // trigger the bar listeners.
        internalSync[0] = true;
        if (sizeBar[0] != null) sizeBar[0].setProgress(size - 25);
        if (weightBar[0] != null) weightBar[0].setProgress(weight);
        internalSync[0] = false;
        if (sizeValue[0] != null) sizeValue[0].setText("" + size);
        if (weightValue[0] != null) weightValue[0].setText("" + weight);
        if (positionReadout[0] != null) {
            // An offset within 2 of centre counts as centred; otherwise the readout shows the
            // signed offset, for example +12.
            boolean centered = Math.abs(offsetX) <= 2;
            String readout = "高度 " + bottom + "dp · "
                    + (centered ? "中轴线居中 ✓"
                    : "水平 " + (offsetX > 0 ? "+" : "") + offsetX);
            positionReadout[0].setText(readout);
        }
        if (styleButton[0] != null) {
            styleButton[0].setText("字幕颜色与样式  ·  "
                    + SubtitleOverlayView.STYLE_LABELS[style] + "  ▸");
            styleButton[0].setTextColor(SubtitleOverlayView.STYLE_COLORS[style]);
        }
        if (previewSubtitle != null && reapply != null) reapply.run();
    }

    /** Touch handling for the mobile preview: pinch goes to the scale detector,
     *  a single-finger drag moves the subtitle and snaps to the centre axis. */
    static boolean handleSubtitlePinch(
            ScaleGestureDetector det, float[] touchStart,
            int[] touchStartValues, MainActivity activity,
            SubtitleOverlayView preview, boolean[] scaling,
            Runnable sync, View v, MotionEvent ev
    ) {
        // Every event goes to the scale detector first so pinches are recognised even when the
        // branches below return early.
        det.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // The first touch records its raw position and the stored offset and bottom, so each move
        // is measured from where the drag started.
        if (action == MotionEvent.ACTION_DOWN) {
            touchStart[0] = ev.getRawX();
            touchStart[1] = ev.getRawY();
            touchStartValues[0] = Prefs.clampSubtitleOffsetX(
                    activity.prefs.getInt("subtitle_offset_x", 0));
            touchStartValues[1] = Prefs.clampSubtitleBottom(
                    activity.prefs.getInt("subtitle_bottom", 24));
            preview.setShowAxisGuides(true);
            return true;
        }
        // A second finger switches to scaling, which blocks drag moves until the detector's
        // onScaleEnd clears the flag.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            scaling[0] = true;
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (!scaling[0] && ev.getPointerCount() <= 1) {
                float deltaX = ev.getRawX() - touchStart[0];
                float deltaY = ev.getRawY() - touchStart[1];

                // The horizontal scale is 30 percent of the preview width, at least 80 dp; on a
                // 1000 px preview, a 150 px drag changes the offset by 50.
                float viewW = Math.max(activity.dp(80), preview.getWidth() * 0.3f);
                int offsetX = Prefs.clampSubtitleOffsetX(
                        touchStartValues[0] + Math.round(deltaX / viewW * 100f));
                // Offsets within 4 of zero snap to the centre axis.
                if (Math.abs(offsetX) <= 4) offsetX = 0;
                int bottom = Prefs.clampSubtitleBottom(
                        touchStartValues[1] - Math.round(deltaY / Math.max(1f, activity.dp(2.2f))));
                // Bottoms within 2 dp of the default 24 snap to 24.
                if (Math.abs(bottom - 24) <= 2) bottom = 24;
                activity.prefs.edit()
                        .putInt("subtitle_offset_x", offsetX)
                        .putInt("subtitle_bottom", bottom)
                        .apply();
                sync.run();
                return true;
            }
            return true;
        }
        // Returns true for every event so the preview keeps receiving the whole gesture.
        return true;
    }

    /** D-pad handling while TV position mode is active; OK/Back leave the mode. */
    static boolean handleSubtitleKey(
            boolean[] posAdjustMode,
            MainActivity activity, Runnable sync,
            Runnable refreshPosUi, Button btn, View v,
            int keyCode, KeyEvent event
    ) {
        // Outside position mode keys pass through; inside it, up and down move the bottom by 4 dp,
        // left and right move the offset by 4 with a snap to 0 within 2, and moves happen on key
        // down.
        if (!posAdjustMode[0]) return false;
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: {
                if (down) {
                    int next = Prefs.clampSubtitleBottom(
                            activity.prefs.getInt("subtitle_bottom", 24) + 4);
                    activity.prefs.edit().putInt("subtitle_bottom", next).apply();
                    sync.run();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if (down) {
                    int next = Prefs.clampSubtitleBottom(
                            activity.prefs.getInt("subtitle_bottom", 24) - 4);
                    activity.prefs.edit().putInt("subtitle_bottom", next).apply();
                    sync.run();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                if (down) {
                    int next = Prefs.clampSubtitleOffsetX(
                            activity.prefs.getInt("subtitle_offset_x", 0) - 4);
                    if (Math.abs(next) <= 2) next = 0;
                    activity.prefs.edit().putInt("subtitle_offset_x", next).apply();
                    sync.run();
                }
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                if (down) {
                    int next = Prefs.clampSubtitleOffsetX(
                            activity.prefs.getInt("subtitle_offset_x", 0) + 4);
                    if (Math.abs(next) <= 2) next = 0;
                    activity.prefs.edit().putInt("subtitle_offset_x", next).apply();
                    sync.run();
                }
                return true;
            }
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                // Leaving keys act on key up, so the matching down event is consumed without
                // effect and the release does not reach other handlers.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    posAdjustMode[0] = false;
                    refreshPosUi.run();
                    btn.requestFocus();
                }
                return true;
            }
            // Every other key is consumed while in position mode, so none of them move focus or
            // close the dialog.
            default:
                return true;
        }
    }

    /** Subtitle menu of the modern TV rail: track choice, adjuster, style and import. */
    void subtitleQuickMenu() {
        // Without a prepared player no tracks are listed, so the menu holds only off and the three
        // tool rows.
        java.util.List<String> trackLabels = (activity.player != null && activity.prepared)
                ? activity.player.trackLabels(3)
                : java.util.Collections.emptyList();
        java.util.List<String> menu = new java.util.ArrayList<>();
        menu.add("关闭");
        int checked = 0;
        // The selected track carries a "✓" prefix; strip it and use it as the checked row.
        for (int i = 0; i < trackLabels.size(); i++) {
            String label = trackLabels.get(i);
            // The track carrying the tick becomes the checked row, offset by one for the off row,
            // and the tick is removed from its label.
            if (label != null && label.startsWith("✓")) {
                checked = i + 1;
                label = label.replaceFirst("^✓\\s*", "");
            }
            menu.add(label);
        }
        int trackCount = menu.size();
        menu.add("字幕大小与位置调节");
        menu.add("字幕颜色与样式 · " + subtitleStyleLabel());
        menu.add("导入字幕文件…");
        choose("字幕", menu.toArray(new String[0]), checked, index -> {
            if (index == 0) {
                if (activity.player != null && activity.prepared) activity.player.selectTrack(3, -2);
            } else if (index < trackCount) {
                if (activity.player != null && activity.prepared) activity.player.selectTrack(3, index - 1);
            } else if (index == trackCount) {
                showSubtitleAdjuster(activity, subtitle, this::applySubtitleStyle);
            } else if (index == trackCount + 1) {
                int current = Prefs.clampSubtitleStyle(
                        activity.prefs.getInt("subtitle_style", 0));
                choose("字幕颜色与样式", SubtitleOverlayView.STYLE_LABELS, current,
                        selected -> {
                            activity.prefs.edit().putInt("subtitle_style", selected).apply();
                            applySubtitleStyle();
                        });
            } else {
                activity.pickSubtitle();
            }
        });
    }

    /** Track menus: subtitles with display options for type 3, otherwise the
     *  track list with the software-audio toggle and the sound-effect picker. */
    void tracks(int trackType) {
        if (trackType == 3) {
            java.util.List<String> labels = activity.player != null && activity.prepared
                    ? activity.player.trackLabels(3)
                    : java.util.Collections.emptyList();
            java.util.List<String> menu = new java.util.ArrayList<>();
            menu.add("方向键直调字幕（大小 " + subtitleSizeLabel()
                    + " · 位置 " + subtitleBottomLabel()
                    + " · " + subtitleStyleLabel() + "）");
            menu.add("字幕样式 · " + subtitleStyleLabel());
            // Clock overlay toggle: on by default on TV, off on mobile.
            String clockKey = activity.isTvDevice()
                    ? "tv_player_top_right_hud"
                    : "player_always_show_clock";
            boolean clockOn = activity.prefs.getBoolean(clockKey, activity.isTvDevice());
            menu.add((activity.isTvDevice() ? "右上角进度与时间 · " : "播放页常显时间 · ")
                    + (clockOn ? "开启" : "关闭"));
            menu.add("关闭字幕");
            menu.addAll(labels);
            menu.add("导入字幕文件…");
            choose("字幕与显示设置", menu.toArray(new String[0]), -1, index -> {
                if (index == 0) {
                    showSubtitleAdjuster(activity, subtitle, this::applySubtitleStyle);
                } else if (index == 1) {
                    int current = Prefs.clampSubtitleStyle(
                            activity.prefs.getInt("subtitle_style", 0));
                    choose("字幕样式（默认透明底描边）", SubtitleOverlayView.STYLE_LABELS, current,
                            which -> {
                                activity.prefs.edit().putInt("subtitle_style", which).apply();
                                applySubtitleStyle();
                            });
                } else if (index == 2) {
                    activity.prefs.edit().putBoolean(clockKey, !clockOn).apply();
                    if (activity.playerChrome != null) activity.playerChrome.syncClockViews();
                } else if (index == menu.size() - 1) {
                    activity.pickSubtitle();
                } else if (activity.player != null && activity.prepared) {
                    activity.player.selectTrack(3, index == 3 ? -2 : index - 4);
                }
            });
            return;
        }
        // Non-subtitle track menus need a prepared player to list tracks.
        if (activity.player == null || !activity.prepared) {
            message("请等待视频开始播放。");
            return;
        }
        java.util.List<String> labels = activity.player.trackLabels(trackType);
        java.util.List<String> menu = new java.util.ArrayList<>();
        menu.add("自动选择默认音轨");
        int checked = 0;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            if (label != null && label.startsWith("✓")) {
                checked = i + 1;
                label = label.replaceFirst("^✓\\s*", "");
            }
            menu.add(label);
        }
        int trackCount = menu.size();
        boolean softwareAudio = activity.prefs.getBoolean("software_audio", false);
        menu.add("兼容音频解码：" + (softwareAudio ? "已开启" : "关闭"));
        menu.add("音效模式 · 设置");
        choose("音轨与音频", menu.toArray(new String[0]), checked, index -> {
            if (index < trackCount) {
                // Row 0 passes -1 for automatic selection; a track at row n maps to index n - 1.
                if (activity.player != null) activity.player.selectTrack(trackType, index == 0 ? -1 : index - 1);
            } else if (index == trackCount) {
                // Toggling compatible audio decoding takes effect through a reload at the current
                // position.
                activity.prefs.edit().putBoolean("software_audio", !softwareAudio).apply();
                reload(true);
            } else {
                soundEffect();
            }
        });
    }
    /**
     * Returns the stored intro in seconds for this site and the activity's current episode, 0
     * without an activity or prefs; private mode reads the private store, otherwise the JSON array
     * under video_skip_records.
     */
    static int getVideoIntro(MainActivity activity, Cms.Site site, Cms.Video video) {
        if (activity == null) return 0;
        String key = site == null ? "" : site.key;
        String videoKey = VideoSkipStore.videoKeyFrom(video, activity.activeEpisode);
        if (activity.privateMode) return VideoSkipStore.getPrivateSkip(key, videoKey, true);
        if (activity.prefs == null) return 0;
        String records = activity.prefs.getString("video_skip_records", "[]");
        return VideoSkipStore.readIntro(records, key, videoKey);
    }

    /**
     * Same lookup as getVideoIntro for the outro, which is stored as seconds before the end.
     */
    static int getVideoOutro(MainActivity activity, Cms.Site site, Cms.Video video) {
        if (activity == null) return 0;
        String key = site == null ? "" : site.key;
        String videoKey = VideoSkipStore.videoKeyFrom(video, activity.activeEpisode);
        if (activity.privateMode) return VideoSkipStore.getPrivateSkip(key, videoKey, false);
        if (activity.prefs == null) return 0;
        String records = activity.prefs.getString("video_skip_records", "[]");
        return VideoSkipStore.readOutro(records, key, videoKey);
    }

    /**
     * Stores seconds for the intro or outro of this site and episode; TV public mode refuses while
     * a marker clear is still being written, and the public record is stamped with the current
     * time.
     */
    static void setVideoSkip(MainActivity activity, Cms.Site site, Cms.Video video, boolean intro, int seconds) {
        if (activity == null) return;
        if (activity.isTvDevice() && !activity.privateMode && VideoMarkerRepository.clearing()) {
            activity.toast("正在保存清除结果，请稍候");
            return;
        }
        String key = site == null ? "" : site.key;
        String videoKey = VideoSkipStore.videoKeyFrom(video, activity.activeEpisode);
        if (activity.privateMode) { VideoSkipStore.setPrivateSkip(key, videoKey, intro, seconds); return; }
        if (activity.prefs == null) return;
        String records = activity.prefs.getString("video_skip_records", "[]");
        String next = VideoSkipStore.writeSkip(records, key, videoKey, intro, seconds, System.currentTimeMillis());
        activity.prefs.edit().putString("video_skip_records", next).apply();
    }

    /**
     * Counts stored skip records in the active store, private or public.
     */
    static int countVideoSkipRecords(MainActivity activity) {
        if (activity == null) return 0;
        if (activity.privateMode) return VideoSkipStore.countPrivateRecords();
        if (activity.prefs == null) return 0;
        String records = activity.prefs.getString("video_skip_records", "[]");
        return VideoSkipStore.countRecords(records);
    }

    /**
     * Clears all skip records of the current space; phones do it at once, while TV also drops
     * in-memory markers and, outside private mode, runs the clear as a background task.
     */
    static void clearVideoSkipRecords(MainActivity activity, Runnable refresh) {
        // Nothing happens while privacy mode is switching or after the activity is destroyed.
        if (activity == null || activity.switchingPrivacy || activity.isDestroyed()) return;
        if (!activity.isTvDevice()) {
            if (activity.privateMode) VideoSkipStore.clearPrivateRecords();
            else {
                if (activity.prefs == null) return;
                activity.prefs.edit().remove("video_skip_records").apply();
            }
            activity.toast("已清除全部影片的片头片尾记录");
            if (refresh != null) refresh.run();
            return;
        }
        // A second clear is refused while one is running; in-memory markers are then aborted
        // before any write so none can be saved back.
        if (VideoMarkerRepository.clearing()) { activity.toast("正在保存清除结果，请稍候"); return; }
        // Drop in-memory markers before the asynchronous write.
        if (activity.markerHost != null) activity.markerHost.abort();
        if (activity.playbackControls != null) activity.playbackControls.resetMarkers();
        if (activity.privateMode) {
            VideoMarkerRepository.clearPrivate();
            VideoSkipStore.clearPrivateRecords();
            activity.toast("已清除当前空间的片头片尾记录");
            if (refresh != null) refresh.run();
            return;
        }
        SharedPreferences preferences = activity.prefs;
        if (preferences == null) return;
        // Generation, preferences and a context of config, privacy mode and engine epoch are
        // captured so the callback can tell whether the activity changed while the task ran.
        final int generation = activity.generation;
        final TvSearchContext capturedOwner = new TvSearchContext(
                activity.config, activity.privateMode, activity.engineEpoch);
        // A null task means there is nothing to clear, so the method returns without a toast.
        MarkerClearTask.Write task = VideoMarkerRepository.preparePublicClear(activity.getFilesDir());
        if (task == null) return;
        activity.toast("正在清除当前空间的记录");
        try {
            MarkerClearTask.submit(
                    task,
                    () -> MarkerLegacyCommit.clear(preferences),
                    (legacyCommitted, error) -> {
                        // finishClear runs on the callback thread before the UI post, so the
                        // clearing state ends even when the result is ignored.
                        VideoMarkerRepository.finishClear();
                        activity.ui.post(() -> {
                            // Ignore the result if the activity, space or engine changed meanwhile.
                            if (activity.isFinishing() || activity.isDestroyed()
                                    || activity.switchingPrivacy || activity.generation != generation
                                    || activity.prefs != preferences
                                    || !capturedOwner.matches(activity.config,
                                    activity.privateMode, activity.engineEpoch)) return;
                            if (activity.playbackControls != null) activity.playbackControls.resetMarkers();
                            // An error reports whether the older preference records were
                            // committed, so the notice says which generation still needs checking.
                            if (error != null) {
                                activity.notice(legacyCommitted
                                        ? "新标记已清空，旧记录写盘未确认，请重新检查"
                                        : "新标记清除未确认，旧记录保留：" + error.getMessage());
                                return;
                            }
                            activity.toast("已清除当前空间的片头片尾记录");
                            if (refresh != null) refresh.run();
                        });
                    });
        } catch (RuntimeException e) {
            // If submission throws, the clearing state is ended here because no callback will run.
            VideoMarkerRepository.finishClear();
            activity.notice("清除任务未启动，原记录保留");
        }
    }

    /**
     * On TV outside live and cast, the marker host manages intro or outro markers; elsewhere the
     * seconds adjuster opens with the current position and duration, 0 when the player is not
     * prepared.
     */
    void skip(boolean intro) {
        if (activity.isTvDevice() && !activity.isLive() && !activity.isCast()) {
            markers().manage(intro);
            return;
        }
        int playbackPositionMs = (activity.player != null && activity.prepared)
                ? activity.player.getCurrentPosition() : 0;
        int playbackDurationMs = (activity.player != null && activity.prepared)
                ? activity.player.getDuration() : 0;
        showSkipAdjuster(activity, site, video, intro, playbackPositionMs,
                playbackDurationMs, this::updateLabels);
    }

    /**
     * Overload without site and video: it takes the same position and duration arguments but shows
     * only the records summary.
     */
    static void showSkipAdjuster(MainActivity activity,
                                  boolean intro, int positionMs, int durationMs,
                                  Runnable refresh) {
        // Without a site and video there is nothing to key on; show the record summary.
        showVideoSkipRecordsDialog(activity, refresh);
    }

    /**
     * Summary of stored skip records with an option to clear them all; on TV the message adds the
     * marker count, and a negative count is reported as a read failure.
     */
    static void showVideoSkipRecordsDialog(MainActivity activity, Runnable refresh) {
        if (activity == null) return;
        int legacy = countVideoSkipRecords(activity);
        int markers = activity.isTvDevice() ? VideoMarkerRepository.count(activity) : 0;
        AppDialog.Builder builder = new AppDialog.Builder(activity)
                .setTitle("片头片尾独立记录")
                .setMessage(activity.isTvDevice()
                        ? "旧记录为片头持续秒数/片尾剩余秒数；新标记为本集本线路绝对毫秒节点，互不改写。\n"
                        + "旧记录：" + legacy + "，新标记："
                        + (markers < 0 ? "读取失败，原文件保留" : (Object) markers)
                        + "。\n清空将删除本空间两代记录及当前会话标记；不影响另一空间或远端。"
                        : "每部影片在播放页面点击「片头」或「片尾」按钮时，"
                        + "会优先默认记录当前播放时间，并支持按秒微调。\n\n"
                        + "记录仅对当前影片独立生效，不会全局同步影响其他影视。\n"
                        + "当前本机已保存：" + legacy + " 部影片记录。")
                .setNegativeButton("关闭", null);
        // The clear button appears on TV always, and on phones only when at least one record
        // exists.
        if (legacy > 0 || activity.isTvDevice()) {
            builder.setPositiveButton("清空全部记录",
                    (d, w) -> clearVideoSkipRecords(activity, refresh));
        }
        builder.show();
    }

    /**
     * Seconds adjuster for one title's intro or outro; with no site or video it shows the records
     * summary instead.
     */
    static void showSkipAdjuster(MainActivity activity,
                                  Cms.Site site, Cms.Video video,
                                  boolean intro, int positionMs, int durationMs, Runnable refresh) {
        if (site == null || video == null) {
            showVideoSkipRecordsDialog(activity, refresh);
            return;
        }
        int saved = intro ? getVideoIntro(activity, site, video) : getVideoOutro(activity, site, video);
        boolean hasPos = positionMs > 0;
        // With a known playback position the starting value comes from defaultSecondsFromPlayback;
        // without one it starts from the saved value.
        int currentSec = VideoSkipStore.defaultSecondsFromPlayback(intro, saved, positionMs, durationMs);
        int initial = hasPos ? currentSec : saved;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setTag("app-dialog");
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        LinearLayout panel = activity.vertical();
        panel.setPadding(activity.dp(22), activity.dp(18), activity.dp(22), activity.dp(18));
        GradientDrawable panelBg = activity.bg(0xF2161E1B, 22);
        panelBg.setStroke(activity.dp(1), 0x38FFFFFF);
        panel.setBackground(panelBg);
        String title = video.title == null ? "" : video.title.trim();
        if (title.isEmpty()) title = "当前影片";
        else title = "《" + title + "》";
        TextView titleRow = activity.text((intro ? "设置本片跳过片头" : "设置本片跳过片尾")
                + (activity.isTvDevice() ? " · 旧记录（秒）" : " · 独立记录"), 17, 0xFFF5F5F7);
        titleRow.setTypeface(null, Typeface.BOLD);
        panel.addView(titleRow);
        activity.gap(panel, 6);
        String hint = hasPos
                ? "仅对" + title + "独立生效，不全局同步。已默认填入当前时间，可直接确认或使用下方微调。"
                : "仅对" + title + "独立生效，不全局同步。可使用下方按钮或滑块微调秒数。";
        panel.addView(activity.text(hint, 12, 0xFFA1A1AA));
        activity.gap(panel, 12);
        TextView countLabel = activity.text("", 18, 0xFF2AD47A);
        countLabel.setTypeface(null, Typeface.BOLD);
        panel.addView(countLabel);
        activity.gap(panel, 10);
        final SeekBar[] bar = {new SeekBar(activity)};
        bar[0].setMax(VideoSkipStore.MAX_SKIP_SECONDS);
        bar[0].setKeyProgressIncrement(1);
        UiCompat.tintSeekBar(bar[0], 0xFF2AD47A, 0xFFFFFFFF);
        bar[0].setProgress(initial);
        final int[] sec = {initial};
        final Runnable[] update = new Runnable[1];
        // Clamps, saves and shows the current value; every change is persisted immediately.
        update[0] = () -> {
            sec[0] = VideoSkipStore.clampSkipSeconds(sec[0]);
            setVideoSkip(activity, site, video, intro, sec[0]);
            // For non-live outros the repeat-one state depends on the outro: TV refreshes it
            // through the marker rules, while phones use repeat-one only for single repeat with no
            // outro.
            if (!intro && activity.player != null && !"live".equals(site.key)) {
                if (activity.isTvDevice() && activity.playbackControls != null) {
                    activity.playbackControls.refreshMarkerPlaybackMode();
                } else {
                    activity.player.setRepeatOne(activity.prefs.getInt("repeat_mode", 0) == 1
                            && sec[0] == 0);
                }
            }
            // The bar is moved only when it differs, which keeps its listener from feeding the
            // same value back.
            if (bar[0].getProgress() != sec[0]) bar[0].setProgress(sec[0]);
            String label = sec[0] <= 0
                    ? "当前本片：未设置（00:00）"
                    : "当前本片：" + PlaybackController.formatTime(sec[0] * 1000)
                    + "（" + sec[0] + " 秒）";
            countLabel.setText(label);
        };
        // A plain local copy of the runnable that the click and seek listeners capture.
        Runnable update2 = update[0];
        update2.run();
        final TextView[] currentBtn = {null};
        // Closing by any route runs refresh, which skip() passes as updateLabels.
        dialog.setOnDismissListener(done -> {
            if (refresh != null) refresh.run();
        });
        if (hasPos) {
            // Confirming saves the seconds computed from the playback position and closes the
            // dialog.
            final int currentTarget = currentSec;
            TextView cur = activity.text("✓ 默认设为当前时间 · "
                    + PlaybackController.formatTime(currentTarget * 1000)
                    + " (" + currentTarget + "秒 · 确认)", 13, 0xFFF5F5F7);
            cur.setTag("skip-confirm-current");
            cur.setGravity(Gravity.CENTER);
            cur.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
            cur.setBackground(activity.bg(0xFF1E5D41, 14));
            cur.setFocusable(true);
            final TextView curFinal = cur;
            cur.setOnFocusChangeListener((v, focused) -> FocusMotion.style(
                    activity, curFinal, focused, 0xFF1E5D41, 0xFF2AD47A, 14,
                    0xFFF5F5F7, 0xFF0D1612, true, 1.02f));
            cur.setOnClickListener(v -> {
                sec[0] = currentTarget;
                update2.run();
                dialog.dismiss();
            });
            panel.addView(cur, new LinearLayout.LayoutParams(-1, -2));
            activity.gap(panel, 10);
            currentBtn[0] = cur;
        }
        LinearLayout steps = activity.row();
        steps.setGravity(Gravity.CENTER);
        java.util.List<String> stepLabels = new java.util.ArrayList<>();
        java.util.List<Integer> stepDeltas = new java.util.ArrayList<>();
        stepLabels.add("-15秒"); stepDeltas.add(-15);
        stepLabels.add("-5秒"); stepDeltas.add(-5);
        stepLabels.add("-1秒"); stepDeltas.add(-1);
        stepLabels.add("+1秒"); stepDeltas.add(1);
        stepLabels.add("+5秒"); stepDeltas.add(5);
        stepLabels.add("+15秒"); stepDeltas.add(15);
        // Special deltas: 0 clears, 1000 restores the saved value, 999 closes.
        stepLabels.add("清除本片"); stepDeltas.add(0);
        // Restore is offered only when a position was known and the saved value differs from the
        // current-time default.
        if (hasPos && saved != currentSec) {
            stepLabels.add(saved <= 0 ? "恢复未设" : "恢复 " + PlaybackController.formatTime(saved * 1000));
            stepDeltas.add(1000);
        }
        stepLabels.add("完成");
        stepDeltas.add(999);
        for (int i = 0; i < stepLabels.size(); i++) {
            int delta = stepDeltas.get(i);
            TextView step = activity.text(stepLabels.get(i), 12, 0xFFF5F5F7);
            step.setGravity(Gravity.CENTER);
            step.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
            step.setFocusable(true);
            int doneColor = delta == 999 ? 0xFF1F6F4A : 0x24FFFFFF;
            step.setBackground(activity.bg(doneColor, 12));
            step.setOnFocusChangeListener((v, focused) -> FocusMotion.style(
                    activity, step, focused, doneColor, 0xFFF5F5F7, 12,
                    0xFFF5F5F7, 0xFF101614, true, 1.04f));
            step.setOnClickListener(v -> {
                if (delta == 999) dialog.dismiss();
                else if (delta == 0) { sec[0] = 0; update2.run(); }
                else if (delta == 1000) { sec[0] = saved; update2.run(); }
                else { sec[0] += delta; update2.run(); }
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.rightMargin = activity.dp(6);
            steps.addView(step, sp);
        }
        HorizontalScrollView scrollSteps = new HorizontalScrollView(activity);
        scrollSteps.setHorizontalScrollBarEnabled(false);
        scrollSteps.addView(steps);
        panel.addView(scrollSteps, new LinearLayout.LayoutParams(-1, -2));
        activity.gap(panel, 10);
        // Only user drags change the value; programmatic setProgress calls from update are
        // ignored.
        bar[0].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (fromUser) { sec[0] = progress; update2.run(); }
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {}
        });
        panel.addView(bar[0], new LinearLayout.LayoutParams(-1, activity.dp(36)));
        FrameLayout overlay = new FrameLayout(activity);
        overlay.addView(panel, new FrameLayout.LayoutParams(
                Math.min(activity.windowWidth() - activity.dp(32), activity.dp(560)),
                -2, Gravity.CENTER
        ));
        dialog.setContentView(overlay);
        dialog.show();
        // Focus starts on the confirm-current-time row when present, otherwise on the slider.
        TextView firstFocus = currentBtn[0];
        if (firstFocus != null) firstFocus.requestFocus();
        else bar[0].requestFocus();
    }

    /**
     * Stores the repeat mode and sets repeat-one on the player for single repeat only when there
     * is no outro point, using the marker rules on TV and the stored outro on phones.
     */
    void repeat() {
        choose("循环播放", new String[]{"关闭", "单集循环", "列表循环"}, activity.prefs.getInt("repeat_mode", 0), which -> {
            activity.prefs.edit().putInt("repeat_mode", which).apply();
            if (activity.player != null) activity.player.setRepeatOne(which == 1
                    && (activity.isTvDevice()
                    ? outroPosition(activity.player.getDuration()) == 0
                    : getVideoOutro(activity, site, video) == 0));
            updateLabels();
        });
    }

    /**
     * Live sites get a channel-oriented settings list; other sites get the general menu, where
     * each row index maps to one action below.
     */
    void more() {
        if ("live".equals(site.key)) {
            boolean clockOn = activity.prefs.getBoolean(
                    activity.isTvDevice() ? "tv_player_top_right_hud" : "player_always_show_clock",
                    activity.isTvDevice());
            choose("直播设置", new String[]{"上一频道", "选择频道", "播放线路", "播放器与解码", "画面色彩",
                    (activity.isTvDevice() ? "右上角进度与时间：" : "播放页常显时间：") + (clockOn ? "开启" : "关闭"),
                    "播放信息", "返回频道列表"}, -1, which -> {
                // The key is chosen again inside the callback with the same rule as clockOn above,
                // so the toggle writes the key it read.
                String clockKeyCopy = activity.isTvDevice()
                        ? "tv_player_top_right_hud" : "player_always_show_clock";
                switch (which) {
                    case 0: activity.liveStep(-1); break;
                    case 1: activity.chooseLiveChannel(); break;
                    case 2: activity.chooseLiveStream(); break;
                    // Rows 0, 1 and 2 open the engine, decoder and output pickers; any other value
                    // falls to output().
                    case 3: choose("播放器与解码", new String[]{"切换播放器", "切换解码方式", "画面输出"},
                            -1, idx -> { if (idx == 0) engine(); else if (idx == 1) decoder(); else output(); });
                            break;
                    case 4: pictureEffect(); break;
                    case 5: activity.prefs.edit().putBoolean(clockKeyCopy, !clockOn).apply();
                            if (activity.playerChrome != null) activity.playerChrome.syncClockViews();
                            break;
                    case 6: message(activity.player == null ? "播放器尚未准备好。" : activity.player.playbackInfo() + "\n" + surface.outputName()); break;
                    case 7: activity.leavePlayback(); break;
                    default: break;
                }
            });
            return;
        }
        boolean clockOn = activity.prefs.getBoolean(
                activity.isTvDevice() ? "tv_player_top_right_hud" : "player_always_show_clock",
                activity.isTvDevice());
        // The modern TV rail has no decoder button, so this row opens the decoder menu there.
        String audioEffectRow = modernTv ? "播放器与解码" : "音效";
        // auto_next defaults to on, so the row reads on until it is switched off.
        String autoNextRow = "自动播放下集：" + (activity.prefs.getBoolean("auto_next", true) ? "开启" : "关闭");
        choose("更多", new String[]{"画面比例", "字幕与显示", "刷新播放", "从头重播", "上一集",
                "跳过片头 / 片尾（本片独立）", "弹幕", audioEffectRow, "画面色彩", "循环播放", autoNextRow,
                (activity.isTvDevice() ? "右上角进度与时间：" : "播放页常显时间：") + (clockOn ? "开启" : "关闭"),
                "播放信息", "返回详情"}, -1, which -> {
            String clockKeyFinal = activity.isTvDevice()
                    ? "tv_player_top_right_hud" : "player_always_show_clock";
            switch (which) {
                case 0: aspect(); break;
                case 1: tracks(3); break;
                case 2: reload(true); break;
                // Restart clears any deferred resume and the bookmark position; without a prepared
                // player, resumeAt -1 tells prepared() to start at 0 instead of at the intro
                // point.
                case 3:
                    pendingResumeMs = 0;
                    if (activity.playingBookmark != null) activity.playingBookmark.position = 0;
                    if (activity.player != null && activity.prepared) {
                        recordUserSeek(0);
                        activity.player.seekTo(0);
                        activity.player.start();
                        activity.playing = true;
                    } else {
                        activity.resumeAt = -1;
                        reload(false);
                    }
                    break;
                // step(-1) returns false at the first episode or when no line is active, and a
                // message is shown instead.
                case 4: if (!step(-1)) message("已经是第一集。"); break;
                // On TV both rows lead to the marker host; on phones they show the current stored
                // value, with "关闭" for 0 from skipLabel.
                case 5: choose("本片自动跳过（独立记录）", new String[]{
                        activity.isTvDevice() ? "片头 · 标记与旧记录" : "本片片头 · " + skipLabel(getVideoIntro(activity, site, video)),
                        activity.isTvDevice() ? "片尾 · 标记与旧记录" : "本片片尾 · " + skipLabel(getVideoOutro(activity, site, video))
                }, -1, idx -> skip(idx == 0)); break;
                case 6: danmaku(); break;
                case 7:
                    if (modernTv) decoderMenu();
                    else soundEffect();
                    break;
                case 8: pictureEffect(); break;
                case 9: repeat(); break;
                // The toggle reads the current value with the same default of true before writing
                // its inverse.
                case 10: activity.prefs.edit().putBoolean("auto_next", !activity.prefs.getBoolean("auto_next", true)).apply(); break;
                case 11: activity.prefs.edit().putBoolean(clockKeyFinal, !clockOn).apply();
                    if (activity.playerChrome != null) activity.playerChrome.syncClockViews();
                    break;
                case 12: message(activity.player == null ? "播放器尚未准备好。" : activity.player.playbackInfo() + "\n" + surface.outputName()); break;
                case 13: activity.leavePlayback(); break;
                default: break;
            }
        });
    }

    /**
     * Refreshes the speed, intro, outro and decoder buttons from stored values; modern icons
     * change only their accessibility text, classic buttons their visible text.
     */
    void updateLabels() {
        float speed = activity.prefs.getFloat("play_speed", 1f);
        Button speedBtn = buttons.get("speed");
        if (speedBtn != null) {
            if (speedBtn instanceof ModernIconButton) {
                // Speeds within 0.01 of 1.0 show the plain label; others append the value, for
                // example 1.5×.
                speedBtn.setContentDescription(Math.abs(speed - 1f) < 0.01f
                        ? "倍速" : "倍速 " + speed + "×");
            } else if (activity.isTvDevice()) {
                speedBtn.setText(Math.abs(speed - 1f) < 0.01f ? "倍速" : speed + "×");
            } else {
                speedBtn.setText(speed + "×");
            }
        }
        Button intro = buttons.get("skip-intro-tool");
        // On TV the intro button describes markers rather than a seconds value; phones show the
        // stored seconds, such as 90s, or the plain label when none is stored.
        if (intro != null && activity.isTvDevice()) {
            intro.setContentDescription("片头标记与旧记录");
            if (!(intro instanceof ModernIconButton)) intro.setText("片头标记");
            intro.invalidate();
        } else if (intro != null) {
            int sec = getVideoIntro(activity, site, video);
            if (intro instanceof ModernIconButton) {
                intro.setContentDescription(sec > 0 ? "片头 " + sec + "s" : "片头");
                intro.invalidate();
            } else {
                intro.setText(sec > 0
                        ? (activity.isTvDevice() ? "片头" : "") + sec + "s"
                        : "片头");
            }
        }
        Button outro = buttons.get("skip-outro-tool");
        if (outro != null && activity.isTvDevice()) {
            outro.setContentDescription("片尾标记与旧记录");
            if (!(outro instanceof ModernIconButton)) outro.setText("片尾标记");
            outro.invalidate();
        } else if (outro != null) {
            int sec = getVideoOutro(activity, site, video);
            if (outro instanceof ModernIconButton) {
                outro.setContentDescription(sec > 0 ? "片尾 " + sec + "s" : "片尾");
                outro.invalidate();
            } else {
                outro.setText(sec > 0
                        ? (activity.isTvDevice() ? "片尾" : "") + sec + "s"
                        : "片尾");
            }
        }
        Button decoderBtn = buttons.get("decoder");
        if (decoderBtn != null) {
            int engine = activity.prefs.getInt("player_engine", 0);
            // The button shows the engine name using the same value mapping as engine(): 2 is IJK,
            // 1 is system, anything else Exo.
            decoderBtn.setText(engine == 2 ? "IJK" : engine == 1 ? "系统" : "Exo");
        }
    }

    /**
     * Zero reads as off; any other value is formatted from milliseconds by the activity.
     */
    String skipLabel(int sec) { return sec == 0 ? "关闭" : activity.time(sec * 1000); }

    /** Loads danmaku supplied after playback started, e.g. by a plugin. */
    void applyExternalDanmaku(String source) {
        if (source == null || source.trim().isEmpty()) return;
        String trimmed = source.trim();
        // Unwrap a JSON payload to its danmaku URL.
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            try {
                JSONObject probe = new JSONObject().put("danmaku", trimmed);
                String flat = MediaOptions.extractDanmakuUrl(probe);
                if (!flat.isEmpty()) trimmed = flat;
            } catch (Exception ignored) { }
        }
        String url = LocalProxy.rewrite(trimmed);
        if (url == null || url.isEmpty()) return;
        // The prior source is read before it is overwritten so a repeat delivery of the same URL
        // can be recognised.
        String prior = resolved.media.optString("danmaku");
        try { resolved.media.put("danmaku", url); } catch (Exception ignored) { }
        // The source is kept on the media even when automatic danmaku is off, so the danmaku menu
        // can load it later.
        if (!activity.prefs.getBoolean("danmaku_default", true)) return;
        if (danmakuLoaded && url.equals(prior)) return;
        danmakuLoaded = true;
        danmaku.enabled(true);
        danmaku.load(url, resolved.headers, new DanmakuView.Listener() {
            @Override public void loaded(int count) {
                if (count > 0) activity.toast("已加载 " + count + " 条弹幕");
            }
            @Override public void error(String message) {
                // Automatic loads fail silently.
            }
        });
    }

    /**
     * Applies everything that needs a ready player: the TV marker seek listener, danmaku, picture
     * and audio effects, timeline range, resume seek, speed and repeat, then refreshes modern icon
     * visibility and the play glyph.
     */
    void prepared() {
        if (activity.isTvDevice() && !activity.isLive() && !activity.isCast()) {
            markerObservedPlayer = activity.player;
            MoviePlayer target = markerObservedPlayer;
            // The listener forwards positions only while this controls object, this player and the
            // observed player still match, so a stale player or closed controls cannot feed the
            // gate.
            target.setOnSeekPositionListener((source, position) -> {
                if (activity.playbackControls == this && activity.player == target
                        && source == target && markerObservedPlayer == target) {
                    markerTail.observe(position);
                }
            });
        }
        if (activity.player == null) return;
        // Pick up danmaku a plugin supplied within the last 25s.
        if (resolved.media.optString("danmaku").isEmpty()) {
            String cached = CspEngine.consumeRecentPluginDanmaku(25_000L);
            if (!cached.isEmpty()) applyExternalDanmaku(cached);
        }
        if (activity.prefs.getBoolean("danmaku_default", true)
                && !danmakuLoaded && !resolved.media.optString("danmaku").isEmpty()) {
            danmakuLoaded = true;
            danmaku.enabled(true);
            danmaku.load(resolved.media.optString("danmaku"), resolved.headers, new DanmakuView.Listener() {
                @Override public void loaded(int count) { if (count > 0) activity.toast("已加载 " + count + " 条弹幕"); }
                @Override public void error(String message) {}
            });
        }
        PlaybackEffects.picture(surface, activity.prefs.getInt("picture_effect", 0));
        // Audio effect failures are ignored here; the sound-effect menu is where they are
        // reported.
        try { effects.audio(activity.player.getAudioSessionId(), activity.prefs.getInt("audio_effect", 0)); } catch (Exception ignored) { }
        int duration = activity.player.getDuration();
        // When the player reports no duration, the bookmark's duration stands in; with neither,
        // the bar is disabled with a range of 100 and progress 0.
        if (duration <= 0 && activity.playingBookmark != null && activity.playingBookmark.duration > 0)
            duration = activity.playingBookmark.duration;
        timeline.setEnabled(duration > 0);
        timeline.setMax(duration > 0 ? duration : 100);
        if (duration <= 0) timeline.setProgress(0);
        timeline.setKeyProgressIncrement(15000);
        // A negative resumeAt means start at 0, a positive one resumes there, and 0 means start at
        // the intro point; live always starts at 0. For example, resumeAt 0 with a 90 s intro
        // seeks to 90000.
        boolean noEntry = activity.resumeAt < 0;
        boolean resumedFromRecord = activity.resumeAt > 0;
        int target = "live".equals(site.key) || noEntry
                ? 0
                : resumedFromRecord ? activity.resumeAt : introPosition(duration);
        // resumeAt is consumed so a later prepare does not reuse it.
        activity.resumeAt = 0;
        if (target > 0) {
            if (duration > 0) {
                // A target within the last second is dropped, so resuming never lands at the very
                // end.
                if (target < duration - 1000) {
                    pendingResumeMs = 0;
                    recordUserSeek(target);
                    activity.player.seekTo(target);
                    if (resumedFromRecord)
                        activity.toast("已为您续播至 " + PlaybackController.formatTime(target));
                }
            } else {
                // Without a duration the seek waits in pendingResumeMs until tick() sees one.
                pendingResumeMs = target;
                if (resumedFromRecord) activity.toast("已为您续播至 " + PlaybackController.formatTime(target));
            }
        }
        // Speed and repeat are restored for non-live playback only; repeat-one is used for single
        // repeat when no outro point exists.
        if (!"live".equals(site.key)) {
            activity.player.setSpeed(activity.prefs.getFloat("play_speed", 1f));
            activity.player.setRepeatOne(activity.prefs.getInt("repeat_mode", 0) == 1
                    && (activity.isTvDevice()
                    ? outroPosition(duration) == 0
                    : getVideoOutro(activity, site, video) == 0));
        }
        syncModernActionVisibility();
        refreshPlayPauseGlyph();
    }

    /**
     * Runs periodically to apply a deferred resume, draw the timeline and act at the outro point;
     * it does nothing for live, without a prepared player, or while the user is seeking.
     */
    void tick() {
        // On TV the marker panel or an active seek gesture owns the timeline.
        if (activity.isTvDevice() && (activity.markerHost != null
                || activity.seekGesture.active)) {
            return;
        }
        if ("live".equals(site.key)) return;
        if (activity.player == null || !activity.prepared || isUserSeeking()) return;
        int duration = activity.player.getDuration();
        if (duration <= 0 && activity.playingBookmark != null && activity.playingBookmark.duration > 0)
            duration = activity.playingBookmark.duration;
        // Apply a deferred resume once the duration is known, unless playback already moved past it.
        if (pendingResumeMs > 0 && duration > 0) {
            int target = pendingResumeMs;
            pendingResumeMs = 0;
            // The deferred seek happens only if playback has not moved far on its own: with a
            // 90000 target the position must be under 5000, and with a 3000 target under 1000.
            if (target < duration - 1000 && activity.player.getCurrentPosition() < Math.min(target - 2000, 5000)) {
                recordUserSeek(target);
                activity.player.seekTo(target);
            }
        }
        // Shortly after a seek, show the requested target instead of stale provider positions.
        int position = activity.player.getCurrentPosition();
        int shownPosition = displayPosition(position);
        if (duration > 0) {
            timeline.setEnabled(true);
            // The max stretches to the shown position so a seek target past the reported duration
            // is not cut off.
            timeline.setMax(Math.max(duration, shownPosition));
            timeline.setProgress(Math.max(0, Math.min(shownPosition, timeline.getMax())));
        } else {
            timeline.setEnabled(false);
            timeline.setMax(100);
            timeline.setProgress(0);
        }
        long outroPosition = outroPosition(duration);
        // The outro node is refreshed before the position is observed, so the gate's take() checks
        // against the current node.
        markerTail.node(outroPosition);
        markerTail.observe(position);
        // The outro action needs playback running, a known duration and an outro point before the
        // end; TV asks the gate, phones compare the shown position with the outro point.
        if (!transitioning && activity.playing && duration > 0 && outroPosition > 0
                && outroPosition < duration
                && (activity.isTvDevice() ? markerTail.take(position)
                : shownPosition >= outroPosition)) {
            // Single repeat jumps back to the intro point.
            if (activity.prefs.getInt("repeat_mode", 0) == 1) {
                // Single repeat jumps back to the intro point.
                int intro = introPosition(duration);
                if (activity.isTvDevice()) {
                    // On TV an intro at or after the outro would loop forever, so it falls back to
                    // 0, and the seek is recorded so the timeline shows it at once.
                    if (intro >= outroPosition) intro = 0;
                    recordUserSeek(intro);
                }
                activity.player.seekTo(intro);
            }
            else if (!step(1)) { transitioning = true; activity.player.pause(); activity.playing = false; activity.playStatus.setText("已跳过片尾"); activity.showControls(true); }
        }
    }

    /**
     * At the end, a next episode is played when auto-next is on or list repeat is set and step(1)
     * succeeds; otherwise the controls show an end message.
     */
    void completed() {
        if (!transitioning && (activity.prefs.getBoolean("auto_next", true)
                || activity.prefs.getInt("repeat_mode", 0) == 2)
                && step(1)) return;
        activity.showControls(true); activity.playStatus.setText("播放结束 · 按确认重播");
    }

    /**
     * Sizes the video surface inside the playback layer for the stored aspect mode; the size is
     * stored first so aspect() can redo the layout later, and nothing is sized while either
     * dimension or the layer width is 0.
     */
    void resize(int width, int height) {
        videoWidth = width; videoHeight = height;
        if (activity.playerChrome != null) activity.playerChrome.resolution(width, height);
        if (width <= 0 || height <= 0 || activity.playbackLayer.getWidth() == 0) return;
        int screenWidth = activity.playbackLayer.getWidth();
        int screenHeight = activity.playbackLayer.getHeight();
        int mode = activity.prefs.getInt("aspect", 0);
        // Mode 2 forces 16:9, mode 3 forces 4:3, and the other modes use the video's own ratio.
        float aspect = mode == 2 ? 16f / 9f : mode == 3 ? 4f / 3f : (float) width / height;
        int targetWidth = screenWidth;
        int targetHeight = screenHeight;
        if (mode == 1) {
            // 铺满屏幕: stretch to the whole layer.
            targetWidth = screenWidth; targetHeight = screenHeight;
        } else if (mode == 4) {
            // 裁切填充: overflow on the dominant axis, anchor center.
            if ((float) screenWidth / screenHeight > aspect)
                targetHeight = Math.round(screenWidth / aspect);
            else targetWidth = Math.round(screenHeight * aspect);
        } else {
            // 适应画面 / explicit ratios: fit inside screen, center on the rest axis.
            if ((float) screenWidth / screenHeight > aspect)
                targetWidth = Math.round(screenHeight * aspect);
            else targetHeight = Math.round(screenWidth / aspect);
        }
        surface.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight, Gravity.CENTER));
    }

    /** Anchors the subtitle at the persisted bottom offset and lifts it above
     *  the controls while they are visible. */
    void visible(boolean visible) {
        int clampedBottom = Prefs.clampSubtitleBottom(
                activity.prefs.getInt("subtitle_bottom", 24));
        int bottomDp = activity.dp(clampedBottom);
        android.widget.FrameLayout.LayoutParams overlayParams =
                (android.widget.FrameLayout.LayoutParams) subtitle.getLayoutParams();
        // The layout params are replaced only when the margin changes, which avoids a relayout on
        // each call.
        if (overlayParams.bottomMargin != bottomDp) {
            overlayParams.bottomMargin = bottomDp;
            subtitle.setLayoutParams(overlayParams);
        }
        if (subtitle.isPreviewActive()) {
            subtitle.setTranslationY(0f);
        } else {
            boolean compactProgress = activity.playerChrome != null
                    && activity.playerChrome.progressOnlyMode;
            final int lifted;
            if (visible) {
                // Clearance is at least the bottom offset plus a gap; with bottom 24 on the
                // classic layout and full controls it is max(168, 48) = 168 dp, a lift of 144 dp
                // above the margin.
                int clearanceDp = compactProgress
                        ? Math.max(modernTv ? 104 : 82, clampedBottom + 16)
                        : Math.max(modernTv ? 176 : 168, clampedBottom + 24);
                lifted = activity.dp(clearanceDp);
            } else {
                // With the controls hidden, lifted equals the margin, so the translation is zero.
                lifted = bottomDp;
            }
            subtitle.setTranslationY(-(lifted - bottomDp));
        }
    }

    /**
     * Icon button that draws its glyph on the canvas in onDraw; its text is invisible and its
     * colours flip when focused.
     */
    final class ModernIconButton extends Button {
        final Paint paint;
        final Path path = new Path();
        final RectF box = new RectF();
        final int kind;

        ModernIconButton(int kind) {
            super(activity);
            this.kind = kind;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            setIncludeFontPadding(false);
            // No font padding and no forced caps, since the text is kept only for accessibility
            // and must not change the button's size.
            setAllCaps(false);
        }

        @Override protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) return;
            // Scroll offsets are added so the glyph stays centred on the visible area.
            float x = getScrollX() + width * 0.5f;
            float y = getScrollY() + height * 0.5f;
            // All glyph geometry is in fractions of half the shorter side, so icons scale with the
            // button.
            float size = Math.min(width, height) * 0.5f;
            // Focused icons use a dark stroke with a light accent, unfocused ones the reverse, to
            // contrast with the focus background.
            boolean focused = hasFocus();
            int stroke = focused ? 0xFF14161B : 0xFFF3F6FB;
            int accent = focused ? 0xFFF5F5F7 : 0xFF282B34;
            paint.reset();
            paint.setAntiAlias(true);
            paint.setColor(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case ICON_PLAY_PAUSE:
                    paint.setStyle(Paint.Style.FILL);
                    // The glyph follows activity.playing at draw time: two rounded bars while
                    // playing, a triangle while paused.
                    if (activity.playing) {
                        float barWidth = size * 0.14f;
                        float barHeight = size * 0.29f;
                        float gap = size * 0.105f;
                        float radius = size * 0.065f;
                        box.set(x - gap - barWidth, y - barHeight,
                                x - gap, y + barHeight);
                        canvas.drawRoundRect(box, radius, radius, paint);
                        box.set(x + gap, y - barHeight,
                                x + gap + barWidth, y + barHeight);
                        canvas.drawRoundRect(box, radius, radius, paint);
                    } else {
                        path.reset();
                        path.moveTo(x - size * 0.17f, y - size * 0.29f);
                        path.lineTo(x + size * 0.29f, y);
                        path.lineTo(x - size * 0.17f, y + size * 0.29f);
                        path.close();
                        // Stroke the triangle as well so its corners are rounded.
                        paint.setStrokeWidth(Math.max(1.5f, size * 0.075f));
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawPath(path, paint);
                    }
                    break;
                // A filled, stroked triangle with a rounded bar on its right side.
                case ICON_NEXT:
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setStrokeWidth(Math.max(1.4f, size * 0.065f));
                    path.reset();
                    path.moveTo(x - size * 0.27f, y - size * 0.25f);
                    path.lineTo(x + size * 0.09f, y);
                    path.lineTo(x - size * 0.27f, y + size * 0.25f);
                    path.close();
                    canvas.drawPath(path, paint);
                    paint.setStyle(Paint.Style.FILL);
                    box.set(x + size * 0.17f, y - size * 0.27f,
                            x + size * 0.28f, y + size * 0.27f);
                    canvas.drawRoundRect(box, size * 0.055f, size * 0.055f, paint);
                    break;
                // Three rows, each a dot with a line to its right.
                case ICON_EPISODES:
                    float strokeWidth = Math.max(1.8f, size * 0.095f);
                    paint.setStrokeWidth(strokeWidth);
                    float[] rows = {y - size * 0.23f, y, y + size * 0.23f};
                    for (float row : rows) {
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(x - size * 0.29f, row,
                                size * 0.068f, paint);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawLine(x - size * 0.13f, row,
                                x + size * 0.31f, row, paint);
                    }
                    break;
                // A filled rounded box with four short accent-coloured rounded bars in two rows.
                case ICON_SUBTITLES:
                    paint.setStyle(Paint.Style.FILL);
                    box.set(x - size * 0.37f, y - size * 0.275f,
                            x + size * 0.37f, y + size * 0.275f);
                    canvas.drawRoundRect(box, size * 0.11f, size * 0.11f, paint);
                    paint.setColor(accent);
                    float dash = size * 0.04f;
                    box.set(x - size * 0.26f, y + size * 0.005f,
                            x + size * 0.09f, y + size * 0.085f);
                    canvas.drawRoundRect(box, dash, dash, paint);
                    box.set(x + size * 0.15f, y + size * 0.005f,
                            x + size * 0.26f, y + size * 0.085f);
                    canvas.drawRoundRect(box, dash, dash, paint);
                    box.set(x - size * 0.26f, y + size * 0.13f,
                            x - size * 0.01f, y + size * 0.21f);
                    canvas.drawRoundRect(box, dash, dash, paint);
                    box.set(x + size * 0.05f, y + size * 0.13f,
                            x + size * 0.26f, y + size * 0.21f);
                    canvas.drawRoundRect(box, dash, dash, paint);
                    break;
                // Five vertical bars, tallest in the middle, each centred on the button's centre
                // line.
                case ICON_AUDIO:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.8f, size * 0.095f));
                    float spacing = size * 0.145f;
                    float[] barX = {x - size * 0.29f, x - spacing, x,
                            x + spacing, x + size * 0.29f};
                    float[] barHeight = {size * 0.11f, size * 0.22f,
                            size * 0.33f, size * 0.20f, size * 0.11f};
                    for (int i = 0; i < 5; i++) {
                        canvas.drawLine(barX[i], y - barHeight[i], barX[i],
                                y + barHeight[i], paint);
                    }
                    break;
                // Three horizontal lines, each crossed by a short vertical mark at a different x.
                case ICON_LINES:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.7f, size * 0.088f));
                    float left = x - size * 0.34f;
                    float right = x + size * 0.34f;
                    float[] rowY = {y - size * 0.23f, y, y + size * 0.23f};
                    float[] markX = {x - size * 0.11f, x + size * 0.13f,
                            x - size * 0.06f};
                    for (int i = 0; i < 3; i++) {
                        canvas.drawLine(left, rowY[i], right, rowY[i], paint);
                        canvas.drawLine(markX[i], rowY[i] - size * 0.095f,
                                markX[i], rowY[i] + size * 0.095f, paint);
                    }
                    break;
                // An open 230-degree arc with a needle from a pivot dot toward the upper right.
                case ICON_SPEED:
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.8f, size * 0.095f));
                    box.set(x - size * 0.35f, y - size * 0.31f,
                            x + size * 0.35f, y + size * 0.39f);
                    canvas.drawArc(box, 155f, 230f, false, paint);
                    canvas.drawLine(x, y + size * 0.06f,
                            x + size * 0.20f, y - size * 0.15f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y + size * 0.06f, size * 0.08f,
                            paint);
                    break;
                case ICON_SKIP_INTRO:
                case ICON_SKIP_OUTRO: {
                    // A bracket on one side with an arrow pointing away from it;
                    // the outro glyph is the mirror image. On mobile the glyph is
                    // tinted when a skip value is saved for this title.
                    boolean forward = kind == ICON_SKIP_INTRO;
                    boolean active = !activity.isTvDevice() && (forward
                            ? getVideoIntro(activity, site, video)
                            : getVideoOutro(activity, site, video)) > 0;
                    // dir flips the x coordinates, so one set of numbers draws both the intro
                    // glyph and its mirrored outro glyph.
                    float dir = forward ? 1f : -1f;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1.75f, size * 0.092f));
                    paint.setColor(active ? (focused ? 0xFF059669 : 0xFF34D399) : stroke);
                    path.reset();
                    float bracketTop = y - size * 0.28f;
                    float bracketBottom = y + size * 0.28f;
                    float bracketInner = x - dir * size * 0.13f;
                    float bracketOuter = x - dir * size * 0.33f;
                    path.moveTo(bracketInner, bracketTop);
                    path.lineTo(bracketOuter, bracketTop);
                    path.lineTo(bracketOuter, bracketBottom);
                    path.lineTo(bracketInner, bracketBottom);
                    canvas.drawPath(path, paint);
                    paint.setColor(active && !focused ? 0xFF6EE7B7 : stroke);
                    float tipX = x + dir * size * 0.33f;
                    canvas.drawLine(x - dir * size * 0.11f, y, tipX, y, paint);
                    path.reset();
                    float headX = x + dir * size * 0.14f;
                    path.moveTo(headX, y - size * 0.18f);
                    path.lineTo(tipX, y);
                    path.lineTo(headX, y + size * 0.18f);
                    canvas.drawPath(path, paint);
                    break;
                }

                // ICON_MORE and any unknown kind draw three evenly spaced dots.
                case ICON_MORE:
                default:
                    paint.setStyle(Paint.Style.FILL);
                    float dot = Math.max(1.5f, size * 0.08f);
                    float offset = size * 0.24f;
                    canvas.drawCircle(x - offset, y, dot, paint);
                    canvas.drawCircle(x, y, dot, paint);
                    canvas.drawCircle(x + offset, y, dot, paint);
                    break;
            }
        }
    }

}
