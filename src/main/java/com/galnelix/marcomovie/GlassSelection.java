/*
 * Draws a glass-like highlight behind the selected child of a ViewGroup and glides it from one
 * child to the next. select() stores the target and refresh() reads its bounds in the owner's
 * coordinates, snapping four edge springs on first placement and retargeting them later, while one
 * MotionLoop step advances them and invalidates the owner each frame. draw() paints a rounded
 * rectangle from the spring values onto the canvas it is given, with gradient fill and stroke, or
 * flat colors for a navigation lens in reduced mode.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

final class GlassSelection {
    final MainActivity activity;
    final ViewGroup owner;
    /**
     * Each spring holds one edge of the highlight in owner pixels, and all four share the same
     * settings.
     */
    final MotionSpring left = new MotionSpring(0, 38, .25f);
    final MotionSpring top = new MotionSpring(0, 38, .25f);
    final MotionSpring right = new MotionSpring(0, 38, .25f);
    final MotionSpring bottom = new MotionSpring(0, 38, .25f);
    /**
     * bounds holds the spring rectangle; drawing is a copy reshaped on each draw, and both are
     * reused rather than allocated per frame.
     */
    final RectF bounds = new RectF();
    final RectF drawing = new RectF();
    final float cornerDp;
    final boolean subtle;
    final boolean navigationLens;
    final android.graphics.LinearGradient fillShader;
    final android.graphics.LinearGradient strokeShader;
    final android.graphics.Matrix shaderMatrix = new android.graphics.Matrix();
    MotionLoop.Step animator;
    View target;
    /**
     * False until the first snap, so the first placement jumps instead of sliding in from 0,0.
     */
    boolean positioned;

    /**
     * A cornerDp of -1, like any value not above zero, makes the corners half the shorter side, a
     * pill shape.
     */
    GlassSelection(MainActivity activity, ViewGroup owner) {
        this(activity, owner, -1f, false);
    }

    GlassSelection(MainActivity activity, ViewGroup owner, float cornerDp, boolean subtle) {
        this(activity, owner, cornerDp, subtle, false);
    }

    GlassSelection(MainActivity activity, ViewGroup owner, float cornerDp, boolean subtle,
                   boolean navigationLens) {
        this.activity = activity;
        this.owner = owner;
        this.cornerDp = cornerDp;
        this.subtle = subtle;
        this.navigationLens = navigationLens;
        // Both gradients span the unit square from (0,0) to (1,1); draw() scales them onto the
        // current rectangle.
        fillShader = subtle
                ? new android.graphics.LinearGradient(0, 0, 1, 1,
                        navigationLens
                        ? new int[]{0x42e6f0ff, 0x1ac6d8ec, 0x29d6e8ff}
                        : new int[]{0x2affffff, 0x16ffffff, 0x1effffff},
                        new float[]{0f, .55f, 1f},
                        android.graphics.Shader.TileMode.CLAMP)
                : new android.graphics.LinearGradient(0, 0, 1, 1,
                        new int[]{0x65ffffff, 0x239bb7de, 0x3aacc5ed},
                        new float[]{0f, .52f, 1f},
                        android.graphics.Shader.TileMode.CLAMP);
        strokeShader = subtle
                ? new android.graphics.LinearGradient(0, 0, 1, 1,
                        navigationLens
                        ? new int[]{0xb8f5faff, 0x45c2d7ef, 0x789db9d6}
                        : new int[]{0x54ffffff, 0x1effffff, 0x32ffffff},
                        null,
                        android.graphics.Shader.TileMode.CLAMP)
                : new android.graphics.LinearGradient(0, 0, 1, 1,
                        new int[]{0xeeffffff, 0x3888bbef, 0x9bd5e5ff},
                        null,
                        android.graphics.Shader.TileMode.CLAMP);
        // Reattaching re-measures the target; detaching removes the running step.
        this.owner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { refresh(); }
            @Override public void onViewDetachedFromWindow(View view) { stop(); }
        });
    }

    void select(View target) {
        this.target = target;
        refresh();
    }

    void stop() {
        if (animator != null) MotionLoop.remove(animator);
        animator = null;
    }

    void refresh() {
        // The target must be a laid-out direct child of owner, because getLeft() to getBottom()
        // are in the parent's coordinates; otherwise the highlight keeps its last position.
        if (target == null || target.getParent() != owner || target.getWidth() == 0) return;
        // Each edge sits 1dp inside the target's bounds.
        float inset = activity.dp(1f);
        float destinationLeft = target.getLeft() + inset;
        float destinationTop = target.getTop() + inset;
        float destinationRight = target.getRight() - inset;
        float destinationBottom = target.getBottom() - inset;
        // Jumps without animation on first placement, under reduced motion, or while the owner is
        // detached.
        if (!positioned || activity.reduced || !owner.isAttachedToWindow()) {
            stop();
            left.snap(destinationLeft);
            top.snap(destinationTop);
            right.snap(destinationRight);
            bottom.snap(destinationBottom);
            positioned = true;
        } else {
            left.target(destinationLeft);
            top.target(destinationTop);
            right.target(destinationRight);
            bottom.target(destinationBottom);
            // A step is added only when none is running and some edge still has motion; a running
            // step follows the new targets.
            if (animator == null && (left.step(0) || top.step(0) || right.step(0) || bottom.step(0))) {
                animator = dt -> {
                    if (!owner.isAttachedToWindow()) {
                        animator = null;
                        return false;
                    }
                    // | rather than || so all four edges advance every frame.
                    boolean more = left.step(dt) | top.step(dt) | right.step(dt) | bottom.step(dt);
                    owner.invalidate();
                    if (!more) animator = null;
                    return more;
                };
                MotionLoop.add(animator);
            }
        }
        // Invalidates in every branch so a snap or new target shows on the next frame.
        owner.invalidate();
    }

    void draw(Canvas canvas) {
        // Draws nothing until positioned, or once the target is no longer a child of owner.
        if (!positioned || target == null || target.getParent() != owner) return;
        bounds.set(left.value, top.value, right.value, bottom.value);
        drawing.set(bounds);
        if (!subtle) {
            // Stretch the lens with its current motion, within a small bound.
            float pullX = Math.min(activity.dp(7f),
                    Math.abs(left.velocity + right.velocity) * .00065f);
            float pullY = Math.min(activity.dp(4f),
                    Math.abs(top.velocity + bottom.velocity) * .00065f);
            // A negative inset enlarges the rectangle. Edges moving the same way add up and
            // opposite moves cancel: velocities summing to 8000 give a pullX of 5.2 px unless
            // dp(7) is smaller.
            drawing.inset(-pullX, -pullY);
        }
        float maxRadius = Math.min(drawing.width(), drawing.height()) * .5f;
        // A positive cornerDp is still capped at half the shorter side.
        float radius = cornerDp > 0f ? Math.min(activity.dp(cornerDp), maxRadius) : maxRadius;
        // A navigation lens under reduced motion or the reduced_transparency preference gets an
        // opaque fill and a 1.25dp border, skipping the gradients and the inner ring.
        if (navigationLens && (activity.reduced || activity.prefs.getBoolean(
                "reduced_transparency", false))) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff354353);
            canvas.drawRoundRect(drawing, radius, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, activity.dp(1.25f)));
            paint.setColor(0xffd5e4f5);
            canvas.drawRoundRect(drawing, radius, radius, paint);
            return;
        }
        float shaderWidth = Math.max(1f, drawing.width());
        float shaderHeight = Math.max(1f, drawing.height());
        // Scaling by the rectangle's size and then translating maps the unit-square gradient onto
        // it: a rectangle at (10,20) sized 100x40 runs the gradient from (10,20) to (110,60).
        // Sizes are at least 1, so the matrix never scales by zero.
        shaderMatrix.setScale(shaderWidth, shaderHeight);
        shaderMatrix.postTranslate(drawing.left, drawing.top);
        fillShader.setLocalMatrix(shaderMatrix);
        strokeShader.setLocalMatrix(shaderMatrix);
        // Restores full alpha, since the inner ring from an earlier frame leaves a translucent
        // color on the shared paint.
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(fillShader);
        canvas.drawRoundRect(drawing, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, activity.dp(subtle ? 1f : 1.1f)));
        paint.setShader(strokeShader);
        canvas.drawRoundRect(drawing, radius, radius, paint);
        // The shader is cleared so the ring below uses its plain color.
        paint.setShader(null);
        if (!subtle || navigationLens) {
            // Inner highlight ring.
            paint.setStrokeWidth(Math.max(1, activity.dp(.65f)));
            paint.setColor(0x25ffffff);
            // The ring keeps the outer radius on a rectangle inset by 2dp.
            drawing.inset(activity.dp(2f), activity.dp(2f));
            canvas.drawRoundRect(drawing, radius, radius, paint);
        }
    }

    /**
     * One antialiased Paint is shared by every draw; draw() sets its style and shader each time it
     * uses it.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
