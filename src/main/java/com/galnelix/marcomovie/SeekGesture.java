/*
 * Turns touch drags and held seek buttons into playback targets. Static helpers classify a drag
 * and map its distance to a seek position, a speed multiplier or a 0–1 level. An instance tracks
 * one press-and-hold seek: begin jumps one tap ahead, then repeated advance calls with the current
 * time grow the jump, speed and accelerated report progress, and cancel stops it. Positions are
 * milliseconds clamped to 0..duration.
 */
package com.galnelix.marcomovie;

final class SeekGesture {
    static final int MODE_NONE = 0;
    static final int MODE_SEEK = 1;
    static final int MODE_BRIGHTNESS = 2;
    static final int MODE_VOLUME = 3;

    static final int HOLD_DELAY_MS = 500;
    static final int TAP_MS = 15000;
    static final int BASE_SPEED = 30;
    static final int MAX_SPEED = 240;
    static final int ACCELERATION = 30;
    /**
     * With the values here this is (240 - 30) * 1000 / 30 = 7000 ms to reach top speed.
     */
    static final int RAMP_MS = (MAX_SPEED - BASE_SPEED) * 1000 / ACCELERATION;

    boolean active;
    int direction, target, initialTarget, duration;
    long updated;
    long started;

    /**
     * Movement must pass slop on some axis. Horizontal wins only when it beats vertical by 15%, so
     * dx 20 with dy 18 (20 < 20.7, and dy is not larger) yields MODE_NONE.
     */
    static int classifyDrag(float dx, float dy, float x, float width, float slop) {
        if (Math.abs(dx) < slop && Math.abs(dy) < slop) return MODE_NONE;
        if (Math.abs(dx) >= Math.abs(dy) * 1.15f) return MODE_SEEK;
        if (Math.abs(dy) > Math.abs(dx)) return x < width * .5f ? MODE_BRIGHTNESS : MODE_VOLUME;
        return MODE_NONE;
    }

    static int dragSeekTarget(int origin, int duration, float delta, float width) {
        if (duration <= 0 || width <= 0) return 0;
        // A full-width drag moves duration/5, clamped to 1–5 minutes. For a one-hour video 720000
        // caps to 300000, so a drag across half the width moves 150 s.
        long span = Math.min(300000, duration / 5);
        span = Math.max(60000, span);
        long offset = Math.round(delta / width * span);
        return (int) Math.max(0, Math.min(duration, origin + offset));
    }

    static float linearSeekSpeedMultiplier(float delta, float width) {
        if (width <= 0) return 1f;
        float normalized = Math.abs(delta) / width;
        // Rises from .75 at zero offset by 1.5 per width and reaches the 4.5 cap at 2.5 widths.
        return Math.max(.75f, Math.min(4.5f, .75f + normalized * 1.5f));
    }

    static int stepLinearSeekTarget(int current, int duration, float delta, float speedBasis, float width) {
        if (duration <= 0 || width <= 0) return 0;
        long base = Math.min(300000, duration / 5);
        base = Math.max(60000, base);
        float multiplier = linearSeekSpeedMultiplier(speedBasis, width);
        long offset = Math.round(delta / width * base * multiplier);
        return (int) Math.max(0, Math.min(duration, current + offset));
    }

    static float dragVerticalLevel(float initial, float deltaY, float height) {
        initial = Math.max(0f, Math.min(1f, initial));
        if (height <= 0) return initial;
        // Dragging up (negative deltaY) raises the level, and 65% of the height spans the whole
        // range.
        float value = initial - deltaY / (height * .65f);
        return Math.max(0f, Math.min(1f, value));
    }

    void begin(int direction, int current, int duration, long now) {
        this.direction = direction < 0 ? -1 : 1;
        this.duration = Math.max(0, duration);
        initialTarget = target = bound((long) current + this.direction * TAP_MS);
        updated = now;
        started = now;
        active = duration > 0;
    }

    void advance(long now) {
        if (!active || now <= updated) return;
        long held = Math.max(0, now - started - HOLD_DELAY_MS);
        long rampTime = Math.min(held, RAMP_MS);
        // Speed ramps linearly from 30 to 240 media ms per held ms over the first 7000 ms after
        // the hold delay, then stays at 240. This value is the integral of that speed: 1000 ms
        // held gives 30000 + 15000 = 45000.
        double velocity = BASE_SPEED * (double) rampTime
                + rampTime * (BASE_SPEED * (double) rampTime) / 2000d;
        long linearTime = Math.max(0, held - RAMP_MS);
        velocity += (double) MAX_SPEED * linearTime;
        long delta = Math.round(velocity);
        target = bound((long) initialTarget + direction * Math.min(duration, delta));
        updated = now;
    }

    boolean accelerated(long now) {
        return active && now - started > HOLD_DELAY_MS;
    }

    int speed(long now) {
        if (!active || now - started <= HOLD_DELAY_MS) return 0;
        long rampTime = Math.min(RAMP_MS, Math.max(0, now - started - HOLD_DELAY_MS));
        return BASE_SPEED + (int) (rampTime * ACCELERATION / 1000);
    }

    int bound(long value) {
        return (int) Math.max(0, Math.min(duration, value));
    }

    void cancel() {
        active = false;
    }
}
