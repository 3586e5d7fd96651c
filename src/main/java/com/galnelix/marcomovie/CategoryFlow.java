/*
 * Lays out child views left to right, wrapping them into rows split by a scaled gap, or keeping
 * one row when the width is unbounded. onMeasure and onLayout apply the same wrapping test. Each
 * layout rebuilds lines, the per-row lists that nearest searches, then runs layoutReady and
 * refreshes the GlassSelection, which dispatchDraw paints beneath the children.
 */
package com.galnelix.marcomovie;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

final class CategoryFlow extends ViewGroup {
    /**
     * Rebuilt on each layout; every stored row holds at least one child, because a row is closed
     * only after a child was placed in it and the last row is added only when non-empty.
     */
    final List<List<View>> lines = new ArrayList<>();
    final int gap;
    final Runnable layoutReady;
    final GlassSelection selection;

    CategoryFlow(MainActivity activity, Runnable layoutReady) {
        super(activity);
        // A base of 8 is scaled by the clamped percent and floored at 6 before dp conversion: a
        // clamped 100 gives 8, a clamped 50 gives 4, which becomes 6.
        gap = activity.dp(Math.max(6, Math.round(Prefs.clampNavScale(activity.prefs.getInt("nav_scale_percent", 100)) / 100f * 8f)));
        this.layoutReady = layoutReady;
        selection = new GlassSelection(activity, this);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width, as a HorizontalScrollView gives its child, turns wrapping off and
        // puts every child on one row.
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int measuredWidthSpec = MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = Math.max(1, measuredWidthSpec - getPaddingLeft() - getPaddingRight());
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(unbounded ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                            : MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // A child starts a new row only if the row already has one: with availableWidth 100
            // and gap 8, children of 50 and 50 wrap because 58 + 50 > 100, while a lone child
            // wider than 100 keeps its row.
            if (!unbounded && x > 0 && x + child.getMeasuredWidth() > availableWidth) {
                y += lineHeight + gap;
                x = 0;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // x still holds a gap after the last child, which is removed from the one-row width.
        int width = unbounded
                ? getPaddingLeft() + Math.max(0, x - gap) + getPaddingRight()
                : measuredWidthSpec;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        lines.clear();
        boolean horizontal = getParent() instanceof HorizontalScrollView;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int limit = right - left - getPaddingRight();
        List<View> line = new ArrayList<>();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (!horizontal && x > getPaddingLeft() && x + width > limit) {
                lines.add(line);
                line = new ArrayList<>();
                y += lineHeight + gap;
                x = getPaddingLeft();
                lineHeight = 0;
            }
            child.layout(x, y, x + width, y + height);
            line.add(child);
            x += width + gap;
            lineHeight = Math.max(lineHeight, height);
        }
        if (!line.isEmpty()) lines.add(line);
        // Both run only after lines is complete, so they see the new positions.
        layoutReady.run();
        selection.refresh();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Painting the selection first puts it behind the children.
        selection.draw(canvas);
        super.dispatchDraw(canvas);
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Picks the item whose horizontal center is closest to target's, e.g. target center 120
     * against 100 and 140 picks 100; a tie keeps the earlier item, and line must be non-empty.
     */
    View nearest(List<View> line, View target) {
        View best = line.get(0);
        int center = target.getLeft() + target.getWidth() / 2;
        int distance = Integer.MAX_VALUE;
        for (View item : line) {
            int itemCenter = item.getLeft() + item.getWidth() / 2;
            int candidate = Math.abs(itemCenter - center);
            if (candidate < distance) {
                distance = candidate;
                best = item;
            }
        }
        return best;
    }
}
