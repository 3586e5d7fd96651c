/*
 * Turns raw touch events on the player root into playback actions and shows a small HUD card over
 * the playback layer while they run. Every event goes first to a GestureDetector, which handles
 * taps, double taps and long press; onTouch then runs its own down/move/up state machine for
 * drags. A drag's mode is fixed by its first classified move: seek, brightness or volume. Seek
 * drags step a target position and only call seekTo on release. cancelActiveGesture and the
 * up/cancel branch share the teardown that restores a boosted speed, hides the HUD and resets the
 * drag state.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Handles full-screen touch gestures on the player root: lock/mini taps,
 * double-tap play/pause, long-press 2x speed, horizontal seek, vertical
 * brightness and volume drags, dock exclusion and velocity-aware seeking.
 * Shows a small HUD card on the playback layer while a gesture is active.
 */
final class TouchPlayerGesture implements View.OnTouchListener {
    private final MainActivity activity;
    private final GestureDetector detector;
    private final LinearLayout hudCard;
    private final TextView hud;
    private final SeekProgressBarView hudProgress;
    /**
     * Scaled platform touch slop, passed to SeekGesture.classifyDrag so tiny finger jitter does
     * not start a drag.
     */
    private final float touchSlop;
    private VelocityTracker velocityTracker;
    private boolean speedBoosting;
    /**
     * Speed read from the player when a long-press boost starts; it is restored on up, on cancel
     * and in cancelActiveGesture.
     */
    private float savedSpeed = 1f;
    private float downX;
    private float downY;
    /**
     * X of the previous move event, used for per-frame deltas, while downX and downY stay fixed at
     * the press point.
     */
    private float lastX;
    /**
     * Levels in 0..1 captured on each down; vertical drags are measured from these baselines, not
     * from the current level.
     */
    private float startBrightness = 0.5f;
    private float startVolume = 0.5f;
    private long lastMoveTimeMs;
    private int startPositionMs;
    /**
     * Position and duration are captured on down only when the player is prepared, so otherwise
     * they keep values from an earlier gesture.
     */
    private int durationMs;
    /**
     * Seek target that each move adds a per-frame step to; it is committed with seekTo only on up
     * or cancel.
     */
    private int targetSeekMs;
    /**
     * When true, every move of this gesture is ignored, so touches on the dock controls never
     * start a drag.
     */
    private boolean startedInsideDock;
    // 0 = none, 1 = seek, 2 = brightness, 3 = volume
    private int dragMode = 0;
    /**
     * Builds the hidden HUD card, with a text line and an optional progress bar, pins it 36dp
     * below the top centre of the playback layer, and creates the detector.
     */
    private TouchPlayerGesture(MainActivity activity) {
        this.activity = activity;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        hudCard = activity.vertical();
        hudCard.setGravity(Gravity.CENTER_HORIZONTAL);
        hudCard.setPadding(activity.dp(18f), activity.dp(10f), activity.dp(18f), activity.dp(10f));
        UiCompat.setBackground(hudCard, activity.bg(0xDC181D1B, 20f));
        hudCard.setVisibility(View.GONE);
        hud = activity.text("", 13.5f, 0xFFF5F5F7);
        hud.setTag("player-touch-hud");
        hud.setGravity(Gravity.CENTER);
        hudCard.addView(hud, new LinearLayout.LayoutParams(-2, -2));
        hudProgress = new SeekProgressBarView(activity);
        hudProgress.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.dp(190f), activity.dp(5f));
        lp.topMargin = activity.dp(7f);
        hudCard.addView(hudProgress, lp);
        FrameLayout.LayoutParams hudLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hudLp.topMargin = activity.dp(36f);
        activity.playbackLayer.addView(hudCard, hudLp);

        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // While locked in full-screen mode, the unlock button toggles at once on tap up;
                // the later confirmed-tap callback then does nothing for the locked case.
                if (!TouchPlayerGesture.this.activity.miniMode && TouchPlayerGesture.this.activity.playerLocked) {
                    PlaybackController.toggleUnlockButton(TouchPlayerGesture.this.activity);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps arrive only after the double-tap window has passed, so a double
                // tap never also toggles the controls.
                if (TouchPlayerGesture.this.activity.miniMode) {
                    TouchPlayerGesture.this.activity.expandPlayback();
                    return true;
                }
                if (TouchPlayerGesture.this.activity.playerLocked) {
                    return true;
                }
                TouchPlayerGesture.this.activity.showControls(!TouchPlayerGesture.this.activity.controlsVisible);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (TouchPlayerGesture.this.activity.miniMode) {
                    return false;
                }
                if (TouchPlayerGesture.this.activity.playerLocked) {
                    return true;
                }
                TouchPlayerGesture.this.activity.togglePlayback();
                TouchPlayerGesture.this.activity.showControls(true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A boost starts only for a prepared, playing, non-live stream in unlocked
                // full-screen mode, and only if no drag has been classified yet.
                if (TouchPlayerGesture.this.activity.miniMode || TouchPlayerGesture.this.activity.playerLocked
                        || TouchPlayerGesture.this.activity.isLive() || TouchPlayerGesture.this.dragMode != 0
                        || TouchPlayerGesture.this.activity.player == null || !TouchPlayerGesture.this.activity.prepared
                        || !TouchPlayerGesture.this.activity.playing) return;
                // If getSpeed or setSpeed throws, speedBoosting stays false, so release will not
                // try to restore a speed that was never changed.
                try {
                    savedSpeed = TouchPlayerGesture.this.activity.player.getSpeed();
                    TouchPlayerGesture.this.activity.player.setSpeed(2.0f);
                    speedBoosting = true;
                    showHud("2.0× 倍速播放中 · 松手恢复", -1f);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Creates the gesture, stores it on the activity and makes it the root's touch listener.
     */
    static void attach(MainActivity activity, View danmakuView) {
        TouchPlayerGesture gesture = new TouchPlayerGesture(activity);
        activity.touchPlayerGesture = gesture;
        activity.root.setOnTouchListener(gesture);
    }

    /**
     * Same teardown as release, but it never commits a pending seek; it only clears the seek hint
     * when a seek drag was active.
     */
    void cancelActiveGesture() {
        activity.ui.removeCallbacks(hideNoticeRunnable);
        if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
        if (activity.playbackControls != null) activity.playbackControls.touchSeeking = false;
        if (speedBoosting) {
            speedBoosting = false;
            if (activity.player != null && activity.prepared) {
                try { activity.player.setSpeed(savedSpeed); } catch (Exception ignored) {}
            }
        }
        if (dragMode == 1 && activity.playerChrome != null && activity.playerChrome.seekHint != null) {
            activity.playerChrome.seekHint.setText("");
            activity.playerChrome.seekHint.setVisibility(View.GONE);
        }
        dragMode = 0;
        startedInsideDock = false;
        hideHud();
    }

    void showBriefNotice(String message) {
        // Removing the pending hide first restarts the 1300 ms timer, so quick repeated notices
        // each stay up for the full time.
        activity.ui.removeCallbacks(hideNoticeRunnable);
        showHud(message, -1f);
        activity.ui.postDelayed(hideNoticeRunnable, 1300L);
    }

    private final Runnable hideNoticeRunnable = () -> {
        // The hide is skipped if a speed boost or a drag has taken over the HUD since the notice
        // was posted.
        if (!speedBoosting && dragMode == 0) hideHud();
    };

    private void showHud(String message, float progress) {
        hud.setText(message);
        // A negative progress, such as -1f, shows text only and hides the bar.
        if (progress >= 0f) { hudProgress.setProgressFraction(progress); hudProgress.setVisibility(View.VISIBLE); }
        else hudProgress.setVisibility(View.GONE);
        hudCard.setVisibility(View.VISIBLE);
    }
    private void hideHud() { hudCard.setVisibility(View.GONE); hudProgress.setVisibility(View.GONE); }

    /**
     * Compares raw screen coordinates with the dock's global visible rectangle, and answers false
     * whenever the controls or the dock are hidden.
     */
    private boolean isTouchInsideDock(float rawX, float rawY) {
        if (!activity.controlsVisible || activity.playerChrome == null || activity.playerChrome.dock == null) return false;
        if (!activity.playerChrome.dock.isShown()) return false;
        Rect loc = new Rect();
        if (!activity.playerChrome.dock.getGlobalVisibleRect(loc)) return false;
        return loc.contains(Math.round(rawX), Math.round(rawY));
    }

    @Override public boolean onTouch(View v, MotionEvent event) {
        // In mini mode the detector alone decides, while when locked it sees the events but the
        // touch is always consumed, so no drag can start.
        if (activity.miniMode) return detector.onTouchEvent(event);
        if (activity.playerLocked) { detector.onTouchEvent(event); return true; }
        detector.onTouchEvent(event);
        int act = event.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used, so the deltas do not depend on where the root view
            // sits in the window.
            downX = lastX = event.getRawX(); downY = event.getRawY();
            lastMoveTimeMs = SystemClock.uptimeMillis();
            startedInsideDock = isTouchInsideDock(downX, downY);
            dragMode = 0;
            if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
            else velocityTracker.clear();
            velocityTracker.addMovement(event);
            if (activity.playbackControls != null) activity.playbackControls.touchSeeking = false;
            if (activity.player != null && activity.prepared) {
                startPositionMs = activity.player.getCurrentPosition();
                durationMs = activity.player.getDuration();
                targetSeekMs = startPositionMs;
            }
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            // A negative screenBrightness means the window follows the system level; that case and
            // any value out of range fall back to 0.5.
            startBrightness = lp.screenBrightness >= 0f && lp.screenBrightness <= 1f ? lp.screenBrightness : 0.5f;
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // The maximum is kept at least 1 to avoid division by zero; for example, volume 6
                // of 15 gives a baseline of 0.4.
                int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                startVolume = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
            }
            return true;
        }
        if (act == MotionEvent.ACTION_MOVE) {
            if (speedBoosting || startedInsideDock) return true;
            if (velocityTracker != null) velocityTracker.addMovement(event);
            float x = event.getRawX(), y = event.getRawY();
            float dx = x - downX, dy = y - downY, frameDx = x - lastX;
            long now = SystemClock.uptimeMillis();
            // At least 1 ms, so two moves with the same timestamp cannot divide by zero.
            long frameMs = Math.max(1L, now - lastMoveTimeMs);
            lastX = x; lastMoveTimeMs = now;
            int width = Math.max(1, activity.windowWidth()), height = Math.max(1, activity.windowHeight());
            // Classification runs only while the mode is 0; once set, the mode stays until
            // release.
            if (dragMode == 0) {
                dragMode = SeekGesture.classifyDrag(dx, dy, downX, width, touchSlop);
                // Seeking is refused on live streams or an unknown duration; resetting to 0 makes
                // the next move classify again.
                if (dragMode == 1 && (activity.isLive() || durationMs <= 0)) dragMode = 0;
                // Stops parent views from intercepting the rest of the gesture once it is a drag.
                if (dragMode != 0 && v.getParent() != null) v.getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (dragMode == 1 && activity.player != null && activity.prepared) {
                // Fallback velocity in px/s from the last frame; for example, 30 px in 15 ms gives
                // 2000 px/s. The tracker's value replaces it when its magnitude is above 10 px/s.
                float velocity = 1000f * frameDx / frameMs;
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float reported = velocityTracker.getXVelocity();
                    if (Math.abs(reported) > 10f) velocity = reported;
                }
                float mul = SeekGesture.linearSeekSpeedMultiplier(velocity, width);
                // Each frame steps from the previous target rather than from the start, so
                // changing finger speed mid-drag changes how far later frames move.
                targetSeekMs = SeekGesture.stepLinearSeekTarget(targetSeekMs, durationMs, frameDx, velocity, width);
                if (activity.playbackControls != null) {
                    activity.playbackControls.touchSeeking = true;
                    activity.playbackControls.timeline.setProgress(targetSeekMs);
                }
                if (!activity.controlsVisible) PlaybackController.showControls(activity, true, true);
                String mulText = String.format(Locale.US, "%.1f×", mul);
                if (activity.playClock != null) activity.playClock.setText(PlaybackController.formatTime(targetSeekMs) + " / " + PlaybackController.formatTime(durationMs));
                if (activity.playerChrome != null && activity.playerChrome.seekHint != null) {
                    activity.playerChrome.seekHint.setText((dx >= 0 ? "快进 " : "快退 ") + mulText + " · 松手跳转");
                    activity.playerChrome.seekHint.setVisibility(View.VISIBLE);
                }
                // Guards against division by zero before filling the HUD bar.
                float fraction = durationMs > 0 ? (float) targetSeekMs / durationMs : 0f;
                showHud((dx >= 0 ? "快进至 " : "快退至 ") + PlaybackController.formatTime(targetSeekMs) + " / " + PlaybackController.formatTime(durationMs) + "  ·  " + mulText, fraction);
            } else if (dragMode == 2) {
                float value = SeekGesture.dragVerticalLevel(startBrightness, dy, height);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // The window brightness never goes below 0.02, while the HUD shows the unclamped
                // value; a value of 0 shows 0% but sets 0.02.
                lp.screenBrightness = Math.max(0.02f, value);
                activity.getWindow().setAttributes(lp);
                showHud("屏幕亮度 " + Math.round(value * 100) + "%", value);
            } else if (dragMode == 3) {
                float value = SeekGesture.dragVerticalLevel(startVolume, dy, height);
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) {
                    int max = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    // Maps the level to a stream index; for example, max 15 and level 0.4 give 6.
                    // Flag 0 shows no system volume UI.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(max * value), 0);
                }
                showHud("媒体音量 " + Math.round(value * 100) + "%", value);
            }
            return true;
        }
        if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            if (velocityTracker != null) { velocityTracker.recycle(); velocityTracker = null; }
            if (activity.playbackControls != null) activity.playbackControls.touchSeeking = false;
            // Ending a boost returns early, before the seek commit and state reset, after
            // restoring the saved speed.
            if (speedBoosting) {
                speedBoosting = false;
                if (activity.player != null && activity.prepared) {
                    try { activity.player.setSpeed(savedSpeed); } catch (Exception ignored) {}
                }
                hideHud();
                return true;
            }
            // ACTION_CANCEL also commits the seek; the target is recorded with the controls before
            // seekTo is called.
            if (dragMode == 1 && activity.player != null && activity.prepared) {
                if (activity.playbackControls != null) activity.playbackControls.recordUserSeek(targetSeekMs);
                activity.player.seekTo(targetSeekMs);
                if (activity.playClock != null && durationMs > 0) activity.playClock.setText(PlaybackController.formatTime(targetSeekMs) + " / " + PlaybackController.formatTime(durationMs));
                if (activity.playerChrome != null && activity.playerChrome.seekHint != null) { activity.playerChrome.seekHint.setText(""); activity.playerChrome.seekHint.setVisibility(View.GONE); }
                // In progress-only mode the controls hide at once; otherwise the normal delayed
                // hide is scheduled.
                if (activity.playerChrome != null && activity.playerChrome.progressOnlyMode) activity.showControls(false);
                else activity.scheduleHide();
            }
            dragMode = 0;
            startedInsideDock = false;
            hideHud();
            return true;
        }
        // All other actions, such as extra pointers, are consumed without effect.
        return true;
    }

    /**
     * Thin rounded bar drawn in the HUD, with a fill whose width follows the progress fraction.
     */
    static final class SeekProgressBarView extends android.view.View {
        private final MainActivity activity;
        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private float progressFraction = 0f;
        SeekProgressBarView(MainActivity activity) { super(activity); this.activity = activity; trackPaint.setColor(0x38ffffff); fillPaint.setColor(0xFF34D399); }
        /**
         * Clamps to 0..1 and redraws only when the change is over 0.002, so tiny updates during a
         * drag do not trigger a redraw.
         */
        void setProgressFraction(float f) { float clamped = Math.max(0f, Math.min(1f, f)); if (Math.abs(clamped - progressFraction) > 0.002f) { progressFraction = clamped; invalidate(); } }
        /**
         * The fill is at least as wide as it is tall, so it stays a round dot near zero; for
         * example, w 190, h 5 and fraction 0.01 give 1.9, which is raised to 5.
         */
        @Override protected void onDraw(Canvas canvas) { float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return; float cr = h / 2f; rect.set(0, 0, w, h); canvas.drawRoundRect(rect, cr, cr, trackPaint); float fw = Math.max(h, progressFraction * w); rect.set(0, 0, Math.min(w, fw), h); canvas.drawRoundRect(rect, cr, cr, fillPaint); }
    }

}
