package com.galnelix.marcomovie;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class MobileShell {
    private final MainActivity a;

    /** Rounded tinted tile with a line-drawn settings icon chosen by {@code kind}. */
    static final class SettingIconView extends View {
        private final MainActivity a;
        private final int kind;
        /**
         * This is reused for every draw; each draw reassigns the fill, stroke and color settings
         * it depends on.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The activity serves as the view's context and supplies the dp() sizes used in drawing.
         * The kind is fixed for the life of the view.
         */
        SettingIconView(MainActivity activity, int kind) { super(activity); this.a = activity; this.kind = kind; }

        /**
         * Draws a tile filling the whole view, then a glyph at fixed dp offsets from the center,
         * so most glyphs keep one size whatever the view size. Glyph points reach up to 8.8dp from
         * the center, and with the 1.65dp stroke the view needs roughly 20dp on each side to show
         * them without clipping.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Before layout or when collapsed the size is zero. Returning here avoids drawing an
            // empty tile and, in the default glyph, an arc rectangle whose 9.5dp insets exceed the
            // view.
            if (w <= 0 || h <= 0) return;
            float cx = w / 2f, cy = h / 2f;
            int tile, stroke;
            switch (kind) {
                // Tile colors carry alpha 0x26 (38 of 255, about 15%), so the background shows
                // through; stroke colors are opaque. Kinds in one case share a color pair. Any
                // kind not listed here, including 12, takes the blue default pair; kinds with no
                // glyph case below also get the default glyph.
                case 1: case 11: case 22: case 33: tile = 0x2606b6d4; stroke = 0xff22d3ee; break;
                case 2: case 16: case 24: case 36: case 56: tile = 0x2610b981; stroke = 0xff34d399; break;
                case 3: case 21: case 55: tile = 0x26f59e0b; stroke = 0xfffbbf24; break;
                case 4: case 23: case 31: case 52: tile = 0x26a855f7; stroke = 0xffc084fc; break;
                case 13: case 25: tile = 0x26f97316; stroke = 0xfffb923c; break;
                case 14: case 53: tile = 0x26f43f5e; stroke = 0xfffb7185; break;
                case 15: case 43: tile = 0x266366f1; stroke = 0xff818cf8; break;
                case 26: case 54: tile = 0x260ea5e9; stroke = 0xff38bdf8; break;
                case 32: tile = 0x26ec4899; stroke = 0xfff472b6; break;
                case 34: tile = 0x26eab308; stroke = 0xfffacc15; break;
                case 35: tile = 0x26ef4444; stroke = 0xfff87171; break;
                case 42: case 51: tile = 0x2614b8a6; stroke = 0xff2dd4bf; break;
                default: tile = 0x263b82f6; stroke = 0xff60a5fa;
            }
            // The paint is shared by every draw, and several cases leave it in FILL or with
            // changed alpha. Setting style and color here (setColor also replaces alpha) stops one
            // frame's leftover state from reaching the next.
            paint.setStyle(Paint.Style.FILL); paint.setColor(tile);
            c.drawRoundRect(new RectF(0, 0, w, h), a.dp(10f), a.dp(10f), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(stroke);
            // Round caps extend each stroke about 0.8dp (half the width) past its endpoints, which
            // the glyph offsets already allow for.
            paint.setStrokeWidth(a.dp(1.65f)); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            switch (kind) {
                case 1: {
                    Path p = new Path();
                    p.moveTo(cx, cy - a.dp(8f)); p.lineTo(cx + a.dp(8f), cy - a.dp(3.2f));
                    p.lineTo(cx, cy + a.dp(1.6f)); p.lineTo(cx - a.dp(8f), cy - a.dp(3.2f)); p.close();
                    c.drawPath(p, paint);
                    c.drawLine(cx - a.dp(8f), cy + a.dp(.8f), cx, cy + a.dp(5.2f), paint);
                    c.drawLine(cx + a.dp(8f), cy + a.dp(.8f), cx, cy + a.dp(5.2f), paint);
                    c.drawLine(cx - a.dp(8f), cy + a.dp(4.4f), cx, cy + a.dp(8.8f), paint);
                    c.drawLine(cx + a.dp(8f), cy + a.dp(4.4f), cx, cy + a.dp(8.8f), paint); break;
                }
                case 2: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.2f), cy - a.dp(1.5f), cx + a.dp(8.2f), cy + a.dp(6.8f)), a.dp(4.2f), a.dp(4.2f), paint);
                    // Starting at 185 with a 170-degree sweep keeps the arc in the upper half of
                    // its oval, forming a dome over the box below.
                    c.drawArc(new RectF(cx - a.dp(5.2f), cy - a.dp(7.5f), cx + a.dp(5.2f), cy + a.dp(2.5f)), 185, 170, false, paint);
                    c.drawLine(cx, cy + a.dp(4.2f), cx, cy - a.dp(1.2f), paint);
                    c.drawLine(cx - a.dp(2.3f), cy + a.dp(1f), cx, cy - a.dp(1.4f), paint); c.drawLine(cx + a.dp(2.3f), cy + a.dp(1f), cx, cy - a.dp(1.4f), paint); break;
                }
                case 3: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.8f), a.dp(2.8f), paint);
                    // Style stays FILL after this case; the next draw resets it at the top of
                    // onDraw.
                    paint.setStyle(Paint.Style.FILL);
                    Path play = new Path(); play.moveTo(cx - a.dp(2.2f), cy - a.dp(3.2f)); play.lineTo(cx + a.dp(3.4f), cy); play.lineTo(cx - a.dp(2.2f), cy + a.dp(3.2f));
                    play.close(); c.drawPath(play, paint); break;
                }
                case 4: {
                    float left = cx - a.dp(8f), right = cx + a.dp(8f);
                    c.drawLine(left, cy - a.dp(4.5f), right, cy - a.dp(4.5f), paint); c.drawLine(left, cy + a.dp(4.5f), right, cy + a.dp(4.5f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx - a.dp(2.8f), cy - a.dp(4.5f), a.dp(2.4f), paint); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(4.5f), a.dp(2.4f), paint); break;
                }
                case 11: {
                    c.drawRoundRect(new RectF(cx - a.dp(6.8f), cy - a.dp(6.2f), cx + a.dp(6.8f), cy + a.dp(8.2f)), a.dp(2.2f), a.dp(2.2f), paint);
                    RectF clip = new RectF(cx - a.dp(3.2f), cy - a.dp(8.4f), cx + a.dp(3.2f), cy - a.dp(4.8f));
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(clip, a.dp(1.4f), a.dp(1.4f), paint); paint.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx - a.dp(3.6f), cy - a.dp(.8f), cx + a.dp(3.6f), cy - a.dp(.8f), paint);
                    c.drawLine(cx - a.dp(3.6f), cy + a.dp(3.4f), cx + a.dp(2.2f), cy + a.dp(3.4f), paint); break;
                }
                case 12: {
                    c.drawLine(cx - a.dp(3.8f), cy - a.dp(4.5f), cx - a.dp(8.2f), cy, paint); c.drawLine(cx - a.dp(8.2f), cy, cx - a.dp(3.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(3.8f), cy - a.dp(4.5f), cx + a.dp(8.2f), cy, paint); c.drawLine(cx + a.dp(8.2f), cy, cx + a.dp(3.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(1.8f), cy - a.dp(6.2f), cx - a.dp(1.8f), cy + a.dp(6.2f), paint); break;
                }
                case 13: {
                    Path folder = new Path(); folder.moveTo(cx - a.dp(8.2f), cy - a.dp(6.8f)); folder.lineTo(cx - a.dp(2.2f), cy - a.dp(6.8f)); folder.lineTo(cx + a.dp(.2f), cy - a.dp(4.2f)); folder.lineTo(cx + a.dp(8.2f), cy - a.dp(4.2f)); folder.lineTo(cx + a.dp(8.2f), cy + a.dp(7.2f)); folder.lineTo(cx - a.dp(8.2f), cy + a.dp(7.2f)); folder.close();
                    c.drawPath(folder, paint); c.drawLine(cx - a.dp(8f), cy - a.dp(.8f), cx + a.dp(8f), cy - a.dp(.8f), paint); break;
                }
                case 14: {
                    c.drawRoundRect(new RectF(cx - a.dp(8f), cy - a.dp(3.8f), cx + a.dp(8f), cy + a.dp(7.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    c.drawLine(cx - a.dp(4.5f), cy - a.dp(8.5f), cx, cy - a.dp(3.8f), paint); c.drawLine(cx + a.dp(4.5f), cy - a.dp(8.5f), cx, cy - a.dp(3.8f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy + a.dp(1.8f), a.dp(2f), paint); break;
                }
                case 15: {
                    float left = cx - a.dp(7.5f), right = cx + a.dp(7.5f), top = cy - a.dp(3.5f), bottom = cy + a.dp(3.5f);
                    c.drawLine(left, top, right, top, paint); c.drawLine(right - a.dp(3f), top - a.dp(2.6f), right, top, paint); c.drawLine(right - a.dp(3f), top + a.dp(2.6f), right, top, paint);
                    c.drawLine(right, bottom, left, bottom, paint); c.drawLine(left + a.dp(3f), bottom - a.dp(2.6f), left, bottom, paint); c.drawLine(left + a.dp(3f), bottom + a.dp(2.6f), left, bottom, paint); break;
                }
                case 16: {
                    // Each square is s = 5.6dp, with a 2g = 2.8dp gap between squares; for
                    // example, the upper-left square spans cx - 7dp to cx - 1.4dp. The upper-right
                    // square is filled and shifted 0.8dp up and right.
                    float s = a.dp(5.6f), g = a.dp(1.4f);
                    c.drawRoundRect(new RectF(cx - g - s, cy - g - s, cx - g, cy - g), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx - g - s, cy + g, cx - g, cy + g + s), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy + g, cx + g + s, cy + g + s), a.dp(1.5f), a.dp(1.5f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx + g + a.dp(.8f), cy - g - s - a.dp(.8f), cx + g + s + a.dp(.8f), cy - g - a.dp(.8f)), a.dp(1.5f), a.dp(1.5f), paint); break;
                }
                case 21: {
                    c.drawCircle(cx, cy, a.dp(8.5f), paint); paint.setStyle(Paint.Style.FILL);
                    Path play = new Path(); play.moveTo(cx - a.dp(2.2f), cy - a.dp(3.4f)); play.lineTo(cx + a.dp(3.6f), cy); play.lineTo(cx - a.dp(2.2f), cy + a.dp(3.4f)); play.close(); c.drawPath(play, paint); break;
                }
                case 22: {
                    c.drawRoundRect(new RectF(cx - a.dp(5.5f), cy - a.dp(5.5f), cx + a.dp(5.5f), cy + a.dp(5.5f)), a.dp(1.8f), a.dp(1.8f), paint);
                    // The body is 11dp square. Pins sit 2.4dp either side of each axis and run
                    // from the body edge at 5.5dp out to 8.5dp.
                    float g = a.dp(2.4f), l = a.dp(5.5f), out = a.dp(8.5f);
                    c.drawLine(cx - g, cy - out, cx - g, cy - l, paint); c.drawLine(cx + g, cy - out, cx + g, cy - l, paint);
                    c.drawLine(cx - g, cy + l, cx - g, cy + out, paint); c.drawLine(cx + g, cy + l, cx + g, cy + out, paint);
                    c.drawLine(cx - out, cy - g, cx - l, cy - g, paint); c.drawLine(cx - out, cy + g, cx - l, cy + g, paint);
                    c.drawLine(cx + l, cy - g, cx + out, cy - g, paint); c.drawLine(cx + l, cy + g, cx + out, cy + g, paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx - a.dp(2.2f), cy - a.dp(2.2f), cx + a.dp(2.2f), cy + a.dp(2.2f)), a.dp(.8f), a.dp(.8f), paint); break;
                }
                case 23: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.5f), a.dp(2.5f), paint);
                    c.drawCircle(cx, cy, a.dp(2.4f), paint);
                    c.drawLine(cx, cy - a.dp(4.6f), cx, cy - a.dp(3.8f), paint); c.drawLine(cx, cy + a.dp(3.8f), cx, cy + a.dp(4.6f), paint); c.drawLine(cx - a.dp(4.8f), cy, cx - a.dp(3.8f), cy, paint); c.drawLine(cx + a.dp(3.8f), cy, cx + a.dp(4.8f), cy, paint); break;
                }
                case 24: {
                    paint.setStyle(Paint.Style.FILL); Path left = new Path(); left.moveTo(cx - a.dp(7.5f), cy - a.dp(4.5f)); left.lineTo(cx - a.dp(1.2f), cy); left.lineTo(cx - a.dp(7.5f), cy + a.dp(4.5f)); left.close(); c.drawPath(left, paint);
                    Path right = new Path(); right.moveTo(cx - a.dp(1.2f), cy - a.dp(4.5f)); right.lineTo(cx + a.dp(5.2f), cy); right.lineTo(cx - a.dp(1.2f), cy + a.dp(4.5f)); right.close(); c.drawPath(right, paint);
                    paint.setStyle(Paint.Style.STROKE); c.drawLine(cx + a.dp(6.8f), cy - a.dp(4.5f), cx + a.dp(6.8f), cy + a.dp(4.5f), paint); break;
                }
                case 25: {
                    c.drawLine(cx - a.dp(8f), cy + a.dp(5f), cx + a.dp(8f), cy + a.dp(5f), paint); c.drawLine(cx - a.dp(5f), cy + a.dp(2.5f), cx - a.dp(5f), cy + a.dp(7.2f), paint); c.drawLine(cx + a.dp(5f), cy + a.dp(2.5f), cx + a.dp(5f), cy + a.dp(7.2f), paint);
                    c.drawArc(new RectF(cx - a.dp(6.5f), cy - a.dp(6.5f), cx + a.dp(6.5f), cy + a.dp(3.5f)), 195, 150, false, paint); c.drawLine(cx + a.dp(3.6f), cy - a.dp(3.2f), cx + a.dp(6.5f), cy - a.dp(1f), paint); c.drawLine(cx + a.dp(3.2f), cy - a.dp(.4f), cx + a.dp(6.5f), cy - a.dp(1f), paint); break;
                }
                case 26: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.5f), a.dp(2.5f), paint);
                    c.drawLine(cx - a.dp(5.2f), cy + a.dp(.5f), cx + a.dp(5.2f), cy + a.dp(.5f), paint);
                    c.drawLine(cx - a.dp(3.6f), cy + a.dp(3.5f), cx + a.dp(3.6f), cy + a.dp(3.5f), paint); break;
                }
                case 31: {
                    // Corner brackets sit at ±7.5dp with 3.4dp arms. The two diagonal strokes stop
                    // 0.6dp short of their corner points.
                    float r = a.dp(7.5f), arm = a.dp(3.4f); c.drawLine(cx - r, cy - r, cx - r + arm, cy - r, paint); c.drawLine(cx - r, cy - r, cx - r, cy - r + arm, paint); c.drawLine(cx + r, cy - r, cx + r - arm, cy - r, paint); c.drawLine(cx + r, cy - r, cx + r, cy - r + arm, paint); c.drawLine(cx - r, cy + r, cx - r + arm, cy + r, paint); c.drawLine(cx - r, cy + r, cx - r, cy + r - arm, paint); c.drawLine(cx + r, cy + r, cx + r - arm, cy + r, paint); c.drawLine(cx + r, cy + r, cx + r, cy + r - arm, paint);
                    c.drawLine(cx - a.dp(3f), cy - a.dp(3f), cx - r + a.dp(.6f), cy - r + a.dp(.6f), paint); c.drawLine(cx + a.dp(3f), cy + a.dp(3f), cx + r - a.dp(.6f), cy + r - a.dp(.6f), paint); break;
                }
                case 32: {
                    c.drawLine(cx - a.dp(3.5f), cy - a.dp(6.5f), cx - a.dp(7.2f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(3.5f), cy - a.dp(6.5f), cx + a.dp(.2f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(6f), cy - a.dp(.2f), cx - a.dp(1f), cy - a.dp(.2f), paint);
                    c.drawCircle(cx + a.dp(4.8f), cy + a.dp(.2f), a.dp(2.6f), paint); c.drawLine(cx + a.dp(7.4f), cy - a.dp(2.4f), cx + a.dp(7.4f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(7.5f), cy + a.dp(7f), cx + a.dp(7.5f), cy + a.dp(7f), paint); break;
                }
                case 33: {
                    // The second circle is filled at alpha 110 of 255 (about 43%) and then
                    // outlined at full alpha. Alpha must go back to 255 before the outline, and
                    // the fill comes first so the outline sits on top.
                    c.drawCircle(cx - a.dp(2.6f), cy - a.dp(2.2f), a.dp(5.4f), paint); paint.setAlpha(110); paint.setStyle(Paint.Style.FILL); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(2.4f), a.dp(5.4f), paint); paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE); c.drawCircle(cx + a.dp(2.8f), cy + a.dp(2.4f), a.dp(5.4f), paint); break;
                }
                case 34: {
                    // The six points are point-symmetric about the center, since each one's
                    // negation is also in the list, so the bolt looks the same turned 180 degrees.
                    Path p = new Path(); p.moveTo(cx + a.dp(1.2f), cy - a.dp(8.2f)); p.lineTo(cx - a.dp(5.2f), cy + a.dp(.6f)); p.lineTo(cx + a.dp(.2f), cy + a.dp(.6f)); p.lineTo(cx - a.dp(1.2f), cy + a.dp(8.2f)); p.lineTo(cx + a.dp(5.2f), cy - a.dp(.6f)); p.lineTo(cx - a.dp(.2f), cy - a.dp(.6f)); p.close(); c.drawPath(p, paint); break;
                }
                case 35: {
                    c.drawLine(cx - a.dp(7.2f), cy - a.dp(5.2f), cx + a.dp(7.2f), cy - a.dp(5.2f), paint); c.drawLine(cx - a.dp(2.4f), cy - a.dp(7.5f), cx + a.dp(2.4f), cy - a.dp(7.5f), paint); c.drawRoundRect(new RectF(cx - a.dp(5.2f), cy - a.dp(5.2f), cx + a.dp(5.2f), cy + a.dp(7.8f)), a.dp(1.8f), a.dp(1.8f), paint); c.drawLine(cx - a.dp(1.8f), cy - a.dp(1.8f), cx - a.dp(1.8f), cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(1.8f), cy - a.dp(1.8f), cx + a.dp(1.8f), cy + a.dp(4.5f), paint); break;
                }
                case 36: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawRoundRect(new RectF(cx - a.dp(6f), cy - a.dp(4f), cx - a.dp(1.2f), cy + a.dp(4f)), a.dp(1.2f), a.dp(1.2f), paint); paint.setStyle(Paint.Style.STROKE);
                    c.drawLine(cx + a.dp(1.2f), cy - a.dp(2.2f), cx + a.dp(5.8f), cy - a.dp(2.2f), paint); c.drawLine(cx + a.dp(1.2f), cy + a.dp(1.8f), cx + a.dp(4.4f), cy + a.dp(1.8f), paint); break;
                }
                case 42: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.8f), cx + a.dp(8.5f), cy + a.dp(6.8f)), a.dp(2.4f), a.dp(2.4f), paint);
                    // The path is never closed, so it draws as an open polyline rather than an
                    // outlined shape.
                    Path pulse = new Path(); pulse.moveTo(cx - a.dp(5.8f), cy + a.dp(.5f)); pulse.lineTo(cx - a.dp(2.6f), cy + a.dp(.5f)); pulse.lineTo(cx - a.dp(1f), cy - a.dp(3.8f)); pulse.lineTo(cx + a.dp(1.2f), cy + a.dp(3.8f)); pulse.lineTo(cx + a.dp(2.8f), cy + a.dp(.5f)); pulse.lineTo(cx + a.dp(5.8f), cy + a.dp(.5f)); c.drawPath(pulse, paint); break;
                }
                case 43: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.2f), cy - a.dp(6.5f), cx + a.dp(8.2f), cy - a.dp(2.2f)), a.dp(1.5f), a.dp(1.5f), paint);
                    c.drawRoundRect(new RectF(cx - a.dp(7f), cy - a.dp(2.2f), cx + a.dp(7f), cy + a.dp(7.5f)), a.dp(2f), a.dp(2f), paint);
                    c.drawLine(cx - a.dp(2.4f), cy + a.dp(1.8f), cx + a.dp(2.4f), cy + a.dp(1.8f), paint); break;
                }
                case 51: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.5f), cy - a.dp(6.5f), cx + a.dp(8.5f), cy + a.dp(6.5f)), a.dp(2.4f), a.dp(2.4f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx - a.dp(3.8f), cy - a.dp(2.2f), a.dp(1.6f), paint); paint.setStyle(Paint.Style.STROKE);
                    // Like the pulse in kind 42, this path stays open.
                    Path line = new Path(); line.moveTo(cx - a.dp(6.5f), cy + a.dp(5.2f)); line.lineTo(cx - a.dp(1.5f), cy + a.dp(.2f)); line.lineTo(cx + a.dp(1.8f), cy + a.dp(3.2f)); line.lineTo(cx + a.dp(4.2f), cy + a.dp(1f)); line.lineTo(cx + a.dp(6.8f), cy + a.dp(5.2f)); c.drawPath(line, paint); break;
                }
                case 52: {
                    // This is the same 2x2 layout as kind 16, but with 5.8dp squares, all four
                    // outlined and none shifted.
                    float s = a.dp(5.8f), g = a.dp(1.4f);
                    c.drawRoundRect(new RectF(cx - g - s, cy - g - s, cx - g, cy - g), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy - g - s, cx + g + s, cy - g), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx - g - s, cy + g, cx - g, cy + g + s), a.dp(1.4f), a.dp(1.4f), paint);
                    c.drawRoundRect(new RectF(cx + g, cy + g, cx + g + s, cy + g + s), a.dp(1.4f), a.dp(1.4f), paint); break;
                }
                case 53: {
                    c.drawLine(cx - a.dp(6.8f), cy - a.dp(3f), cx - a.dp(6.8f), cy + a.dp(3f), paint); c.drawLine(cx - a.dp(3.4f), cy - a.dp(7f), cx - a.dp(3.4f), cy + a.dp(7f), paint); c.drawLine(cx, cy - a.dp(4.5f), cx, cy + a.dp(4.5f), paint); c.drawLine(cx + a.dp(3.4f), cy - a.dp(8f), cx + a.dp(3.4f), cy + a.dp(8f), paint); c.drawLine(cx + a.dp(6.8f), cy - a.dp(3.5f), cx + a.dp(6.8f), cy + a.dp(3.5f), paint); break;
                }
                case 54: {
                    c.drawRoundRect(new RectF(cx - a.dp(8.8f), cy - a.dp(6f), cx + a.dp(8.8f), cy + a.dp(6f)), a.dp(2.2f), a.dp(2.2f), paint);
                    c.drawLine(cx - a.dp(5.8f), cy - a.dp(3.2f), cx - a.dp(2.8f), cy - a.dp(3.2f), paint); c.drawLine(cx - a.dp(5.8f), cy - a.dp(3.2f), cx - a.dp(5.8f), cy - a.dp(.4f), paint);
                    c.drawLine(cx + a.dp(5.8f), cy + a.dp(3.2f), cx + a.dp(2.8f), cy + a.dp(3.2f), paint); c.drawLine(cx + a.dp(5.8f), cy + a.dp(3.2f), cx + a.dp(5.8f), cy + a.dp(.4f), paint); break;
                }
                case 55: {
                    // Starting at 155 with a 230-degree sweep ends at 25 degrees. That leaves a
                    // 130-degree gap across the bottom, giving an open-bottomed dial around the
                    // needle's pivot at cy + 2dp.
                    c.drawArc(new RectF(cx - a.dp(8f), cy - a.dp(6.5f), cx + a.dp(8f), cy + a.dp(9.5f)), 155, 230, false, paint);
                    c.drawLine(cx, cy + a.dp(2f), cx + a.dp(4.2f), cy - a.dp(3.2f), paint);
                    paint.setStyle(Paint.Style.FILL); c.drawCircle(cx, cy + a.dp(2f), a.dp(1.6f), paint); break;
                }
                case 56: {
                    // Arc angles grow clockwise from three o'clock. Starting at -45 with a
                    // 290-degree sweep leaves a 70-degree gap just right of the top. The arrowhead
                    // lines meet near the arc's starting end at the upper right.
                    c.drawArc(new RectF(cx - a.dp(7.5f), cy - a.dp(7.5f), cx + a.dp(7.5f), cy + a.dp(7.5f)), -45, 290, false, paint); c.drawLine(cx + a.dp(2.5f), cy - a.dp(7.5f), cx + a.dp(6f), cy - a.dp(4.5f), paint); c.drawLine(cx + a.dp(6.5f), cy - a.dp(8.2f), cx + a.dp(6f), cy - a.dp(4.5f), paint); c.drawLine(cx, cy - a.dp(3.5f), cx, cy + a.dp(.5f), paint); c.drawLine(cx, cy + a.dp(.5f), cx + a.dp(2.8f), cy + a.dp(2.2f), paint); break;
                }
                default: {
                    // Unlike the other glyphs, this arc is inset 9.5dp from the view edges, so it
                    // grows with the view. Its 300-degree sweep from -30 ends at the top and
                    // leaves a 60-degree gap at the upper right. The stem starts 13dp from the top
                    // rather than from the center, so its length depends on the height.
                    c.drawArc(new RectF(a.dp(9.5f), a.dp(9.5f), w - a.dp(9.5f), h - a.dp(9.5f)), -30, 300, false, paint);
                    c.drawLine(cx, a.dp(13f), cx, cy + a.dp(3.5f), paint); c.drawLine(cx - a.dp(2.8f), cy + a.dp(.8f), cx, cy + a.dp(3.6f), paint); c.drawLine(cx + a.dp(2.8f), cy + a.dp(.8f), cx, cy + a.dp(3.6f), paint);
                }
            }
        }
    }

}
