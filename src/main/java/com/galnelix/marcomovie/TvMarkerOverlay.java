/*
 * Lets the user mark where an intro ends or an outro begins while playback is paused, drawn over
 * the player without holding a reference to it. The host calls frozen with the paused position and
 * duration, then passes each KeyEvent to handleKey. The nested State turns each key into
 * UNHANDLED, HANDLED, CONFIRM or CANCEL, and it holds the chosen side, the chosen time and the
 * open or closed flag. handleKey reports time changes through Listener.preview and the final
 * choice through confirm or cancel. After a failed write, failed reopens the state so the user can
 * try again.
 */
package com.galnelix.marcomovie;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** TV v17 片头片尾标记层，覆盖当前播放器但不拥有播放器实例。 */
final class TvMarkerOverlay extends FrameLayout {
    /**
     * Within one key event, handleKey calls preview before confirm or cancel. preview fires only
     * when the selected time actually moved.
     */
    interface Listener {
        /** 选择的时间变化时预览该位置。 */
        void preview(long positionMs);

        /** 确认写入片头或片尾标记。 */
        void confirm(boolean intro, long selectedTimeMs, long durationMs);

        void cancel();
    }

    /** 遥控序列和钳制规则不依赖 Android View 生命周期。 */
    static final class State {
        /**
         * Only UNHANDLED makes handleKey return false, which leaves the event for other handlers.
         * CONFIRM and CANCEL are returned once, because they also set closed.
         */
        static final int UNHANDLED = 0;
        static final int HANDLED = 1;
        static final int CONFIRM = 2;
        static final int CANCEL = 3;

        /**
         * frozen can become true only once per State, since freeze refuses to run a second time.
         * closed is set by CONFIRM and CANCEL and cleared only by the overlay's failed method.
         * While closed is set, freeze and adjust do nothing.
         */
        boolean frozen;
        boolean editingTime;
        boolean intro;
        boolean closed;
        long entryPositionMs;
        long durationMs;
        long selectedTimeMs;
        /**
         * Records the DOWN event of a Back or OK press, with -1 meaning no press is pending. The
         * down time tells one physical press apart from a later press of the same key.
         */
        private int pendingActionKey = -1;
        private long pendingDownTime = -1L;

        /**
         * Returns false without changing anything if the state is already frozen or closed, so a
         * second pause report can't move the selection. The start side is intro when the duration
         * is unknown or the position lies before its midpoint. For example, with a duration of
         * 3,600,000 ms, a position of 1,000,000 ms is below 1,800,000 and picks intro, while
         * 2,000,000 ms picks outro.
         */
        boolean freeze(long positionMs, long durationMs) {
            if (frozen || closed) return false;
            frozen = true;
            this.durationMs = Math.max(0, durationMs);
            entryPositionMs = Math.max(0, positionMs);
            selectedTimeMs = entryPositionMs;
            intro = durationMs <= 0 || entryPositionMs < durationMs / 2;
            return true;
        }

        /**
         * A time of 0 can never be confirmed. When the duration is known, the time must also lie
         * strictly before it.
         */
        boolean canConfirm() {
            return frozen && !closed && selectedTimeMs > 0
                    && (durationMs <= 0 || selectedTimeMs < durationMs);
        }

        /**
         * The upper limit is duration−1 when the duration is known and Long.MAX_VALUE when it is
         * not. The delta is compared with the room left before it is added, so the sum can't wrap
         * around. For example, with a duration of 60,000 ms and a selection of 55,000 ms, +10,000
         * exceeds the 4,999 ms of room and the selection becomes 59,999. From 4,000 ms, −10,000
         * becomes 0.
         */
        void adjust(long deltaMs) {
            if (!frozen || closed) return;
            long maxTime = durationMs > 0 ? durationMs - 1 : Long.MAX_VALUE;
            if (deltaMs > 0 && deltaMs > maxTime - selectedTimeMs) {
                selectedTimeMs = maxTime;
            } else if (deltaMs < 0 && deltaMs < -selectedTimeMs) {
                selectedTimeMs = 0;
            } else {
                selectedTimeMs += deltaMs;
            }
            // Also pulls down a selection that freeze placed at or past the end. For example, an
            // entry at 70,000 ms with a duration of 60,000 ms, moved by −10,000, gives 60,000 and
            // is clamped to 59,999.
            selectedTimeMs = Math.max(0, Math.min(maxTime, selectedTimeMs));
        }

        int key(int keyCode, int action, int repeatCount, boolean canceled) {
            // Uses a down time of 0, so OK and Back still pair correctly when every event comes
            // through this overload.
            return key(keyCode, action, repeatCount, canceled, 0L);
        }

        /** 菜单键和媒体键在标记期间被吞掉；其余无关按键返回 UNHANDLED。 */
        int key(int keyCode, int action, int repeatCount, boolean canceled, long downTime) {
            // Menu and media transport keys are consumed in every state, before freeze and after
            // close. Their DOWN event also drops any pending Back or OK press, so that press's
            // later UP does nothing.
            if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                if (action == KeyEvent.ACTION_DOWN) pendingActionKey = -1;
                return HANDLED;
            }
            boolean actionKey = keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            boolean navigation = keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
            if (!actionKey && !navigation) {
                if (action == KeyEvent.ACTION_DOWN) pendingActionKey = -1;
                return UNHANDLED;
            }
            // Once closed, Back, OK and the D-pad keys are still consumed but change nothing.
            if (closed) return HANDLED;

            // 返回/OK 必须 DOWN→UP 完整配对：返回在 UP 取消，OK 在 UP 确认；
            // 没有同一按键完整 DOWN 记录的 UP 不会关闭标记层。
            if (actionKey) {
                // A second action key pressed while another is still held clears the record. For
                // example, pressing OK while holding Back means neither UP acts.
                if (action == KeyEvent.ACTION_DOWN && repeatCount == 0) {
                    // DOWN 被取消或已有未完成的按键时清除记录。
                    if (canceled || pendingActionKey != -1) {
                        pendingActionKey = -1;
                    } else {
                        pendingActionKey = keyCode;
                        pendingDownTime = downTime;
                    }
                } else if (action == KeyEvent.ACTION_DOWN
                        && (canceled || pendingActionKey != keyCode
                        || pendingDownTime != downTime)) {
                    // A repeat DOWN that is canceled, or that belongs to a different press than
                    // the recorded one, drops the record.
                    pendingActionKey = -1;
                } else if (action == KeyEvent.ACTION_UP) {
                    // For example, a Back DOWN with down time 500 followed by an UP with down time
                    // 500 and no cancel counts as a valid press.
                    boolean validPress = pendingActionKey == keyCode
                            && pendingDownTime == downTime && !canceled;
                    pendingActionKey = -1;
                    // Back cancels even before freeze and even while editing the time.
                    if (validPress && keyCode == KeyEvent.KEYCODE_BACK) {
                        closed = true;
                        return CANCEL;
                    }
                    // OK confirms only outside time-editing mode and only when canConfirm holds.
                    // Otherwise the press is just consumed.
                    if (validPress && !editingTime && canConfirm()) {
                        closed = true;
                        return CONFIRM;
                    }
                }
                return HANDLED;
            }
            // 方向键的按下、重复和释放都被消费；只有按下（含重复）会改变选择或时间。
            if (action == KeyEvent.ACTION_DOWN) pendingActionKey = -1;
            // UP events for D-pad keys are consumed but change nothing.
            if (action != KeyEvent.ACTION_DOWN) return HANDLED;
            if (!frozen || canceled) return HANDLED;
            // Down enters time editing and Up leaves it. Neither key changes the time or the side.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                editingTime = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                editingTime = false;
            } else if (editingTime) {
                // Each DOWN and each repeat moves the time by 10 s. For example, one press plus
                // four repeats of Right adds 50,000 ms.
                adjust(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -10_000 : 10_000);
            } else if (repeatCount == 0) {
                // The side changes only on the first DOWN: Left picks intro and Right picks outro.
                // Holding the key does not keep flipping it.
                intro = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
            }
            return HANDLED;
        }
    }

    private final Listener listener;
    /**
     * Package-visible so the host can read the selection.
     */
    final State state = new State();
    private final TextView status;
    private final TextView choices;
    private final ProgressBar progress;
    private final TextView hint;
    /**
     * Appended to the status line by render; it stays empty until scopeLabel runs.
     */
    private String scopeNote = "";

    TvMarkerOverlay(MainActivity activity, Listener markerListener) {
        super(activity);
        // A null listener is rejected here, so the handler code never has to check for it.
        if (markerListener == null) throw new IllegalArgumentException("listener");
        listener = markerListener;
        setTag("tv-v17-marker");
        setFocusable(true);
        setFocusableInTouchMode(true);
        LinearLayout panel = activity.vertical();
        panel.setPadding(activity.dp(22), activity.dp(12), activity.dp(22), activity.dp(12));
        panel.setBackground(TvSurface.rounded(0xE61B2528, activity.dp(25), 0x33FFFFFF, activity.dp(1)));
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.BOTTOM);
        params.setMargins(activity.dp(32), 0, activity.dp(48), activity.dp(78));
        addView(panel, params);

        // These texts are placeholders until the first render after frozen replaces them.
        status = activity.text("正在暂停…", 15, 0xFFA9B2BE);
        panel.addView(status);
        choices = activity.text("片头结束     片尾开始", 20, 0xFFF2F4F5);
        choices.setTypeface(null, android.graphics.Typeface.BOLD);
        LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        choiceParams.topMargin = activity.dp(6);
        panel.addView(choices, choiceParams);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Matches the per-mille value that render computes.
        progress.setMax(1000);
        progress.setFocusable(false);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                activity.dp(340), activity.dp(8));
        progressParams.topMargin = activity.dp(10);
        panel.addView(progress, progressParams);
        hint = activity.text("← → 选择    ↓ 调整时间    OK 记录    返回 取消", 12, 0xFFA9B2BE);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = activity.dp(8);
        panel.addView(hint, hintParams);
    }

    void frozen(long positionMs, long durationMs) {
        // Renders only on the first successful freeze.
        if (state.freeze(positionMs, durationMs)) render();
    }

    boolean handleKey(KeyEvent event) {
        // Taken before the key is handled, so preview fires only when adjust really changed the
        // time.
        long beforeTime = state.selectedTimeMs;
        int result = state.key(event.getKeyCode(), event.getAction(),
                event.getRepeatCount(), event.isCanceled(), event.getDownTime());
        if (result == State.UNHANDLED) return false;
        if (beforeTime != state.selectedTimeMs) {
            listener.preview(state.selectedTimeMs);
        }
        // On CONFIRM and CANCEL the overlay is not redrawn, and the state stays closed until
        // failed reopens it.
        if (result == State.CONFIRM) {
            listener.confirm(state.intro, state.selectedTimeMs, state.durationMs);
        } else if (result == State.CANCEL) {
            listener.cancel();
        } else if (state.frozen && !state.closed) {
            render();
        }
        return true;
    }

    void failed(String message) {
        // Reopens the overlay after a failed confirm and clears any half-finished press. The
        // message is set after render, because render would overwrite the status line.
        state.closed = false;
        state.pendingActionKey = -1;
        render();
        status.setText(message + " · 保持暂停，可重试或返回");
    }

    void scopeLabel(boolean lineScoped) {
        scopeNote = lineScoped ? " · 本集本线路，仅存本机" : " · 仅当前会话";
        // The scope note also becomes the content description of the whole overlay.
        setContentDescription(scopeNote);
        render();
    }

    private void render() {
        // The time is capped at Integer.MAX_VALUE before the int cast, so a huge value can't wrap
        // negative.
        String time = PlaybackController.formatTime((int) Math.min(Integer.MAX_VALUE,
                state.selectedTimeMs));
        status.setText("已暂停  " + time + scopeNote);
        choices.setText((state.intro ? "● " : "○ ") + "片头结束     "
                + (state.intro ? "○ " : "● ") + "片尾开始");
        // For example, 1,800,000 ms of 3,600,000 ms gives 500 of 1000. An unknown duration shows
        // an empty bar.
        int value = state.durationMs > 0
                ? (int) Math.max(0, Math.min(1000, state.selectedTimeMs * 1000d / state.durationMs))
                : 0;
        progress.setProgress(value);
        progress.setContentDescription("标记时间 " + time);
        if (state.editingTime) {
            hint.setText("← → 调整 10 秒    ↑ 返回选择    返回 取消");
        } else if (state.durationMs <= 0) {
            hint.setText("时长未知，仅记录节点，不能自动跳片尾    ↓ 调整    OK 记录    返回 取消");
        } else {
            hint.setText("← → 选择    ↓ 调整时间    OK 记录    返回 取消");
        }
        // Runs last, so it replaces whichever hint was chosen above whenever a known-length
        // selection can't be confirmed.
        if (!state.canConfirm() && state.durationMs > 0) {
            hint.setText("请选择片内时间    ↓ 调整时间    返回 取消");
        }
    }
}
