/*
 * Animates a float toward a target as a critically damped spring, advanced by step with a time
 * delta in seconds. target() retargets while keeping the current velocity, and snap() jumps there
 * with zero velocity.
 */
package com.galnelix.marcomovie;

final class MotionSpring {
    float target;
    private final float tolerance;
    private final float frequency;

    float velocity;
    float value;

    MotionSpring(float initial, float frequency, float tolerance) {
        this.target = initial;
        this.value = initial;
        this.frequency = frequency;
        this.tolerance = tolerance;
    }

    void target(float next) {
        target = next;
    }

    void snap(float next) {
        target = next;
        value = next;
        velocity = 0;
    }

    /**
     * With frequency 10, value 0, target 1, velocity 0 and dt 0.1: drift is -10, decay is about
     * 0.368, value becomes about 0.264 and velocity about 3.68. Once settled, it snaps exactly
     * onto the target and returns false.
     */
    boolean step(float dt) {
        if (dt <= 0) return moving();

        double displacement = value - target;
        // Closed-form step of a critically damped spring.
        double drift = velocity + frequency * displacement;
        double dampedD = Math.exp(-frequency * dt);
        value = (float) (target + (displacement + drift * dt) * dampedD);
        velocity = (float) ((velocity - frequency * drift * dt) * dampedD);
        if (!moving()) {
            snap(target);
            return false;
        }
        return true;
    }

    private boolean moving() {
        return Math.abs(value - target) > tolerance || Math.abs(velocity) > tolerance * frequency;
    }
}
