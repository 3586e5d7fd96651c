/*
 * Wraps a Media3 SubtitleView that renders playback cues, and keeps its own copy of the subtitle
 * settings (style preset, weight, size, bottom offset, horizontal offset) so it can both style
 * that child and paint a preview. Each setter clamps its value through Prefs, pushes it into the
 * delegate and invalidates. While preview mode is on, real cues are hidden and dispatchDraw paints
 * a two-line sample subtitle from the same settings, with optional dashed alignment guides and a
 * status badge. setCues and setPreviewActive both go through refreshCues, which decides the
 * delegate's visibility.
 */
package com.galnelix.marcomovie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.widget.FrameLayout;

import androidx.media3.common.text.Cue;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.util.Collections;
import java.util.List;

final class SubtitleOverlayView extends FrameLayout {

    /**
     * Display names indexed by preset number, in the same order as STYLE_COLORS; styleName clamps
     * the index before reading it.
     */
    static final String[] STYLE_NAMES = {"\u7eaf\u767d\u9ed1\u8fb9 \u00b7 \u900f\u660e\u5e95",
            "\u6696\u9ec4\u9ed1\u8fb9 \u00b7 \u900f\u660e\u5e95", "\u5929\u9752\u9ed1\u8fb9 \u00b7 \u900f\u660e\u5e95",
            "\u7fe0\u7eff\u9ed1\u8fb9 \u00b7 \u900f\u660e\u5e95", "\u73ca\u745a\u7c89\u8fb9 \u00b7 \u900f\u660e\u5e95",
            "\u7eaf\u767d\u5b57\u5e55 \u00b7 \u6bdb\u73bb\u7483\u9ed1\u5e95",
            "\u6696\u9ec4\u5b57\u5e55 \u00b7 \u6bdb\u73bb\u7483\u9ed1\u5e95",
            "\u7eaf\u767d\u6781\u7b80 \u00b7 \u67d4\u548c\u9634\u5f71"};
    /**
     * Text color per preset; presets 5 and 6 also get a translucent black background and preset 7
     * a drop shadow, both in applyStylePreset and in the preview.
     */
    static final int[] STYLE_COLORS = {
            0xFFFFFFFF, 0xFFFFE066, 0xFF8BE9FD, 0xFF69F0AE, 0xFFFF9EBB,
            0xFFFFFFFF, 0xFFFFE066, 0xFFFFFFFF
    };
    /**
     * Refers to the same array object as STYLE_NAMES, so both read identical entries.
     */
    static final String[] STYLE_LABELS = STYLE_NAMES;

    /**
     * Sample lines painted only in preview mode; their measured widths size the preview panel.
     */
    private static final String PREVIEW_LINE_CN = "那晚的星光穿过银幕，落在了故事开始的地方";
    private static final String PREVIEW_LINE_EN = "The starlight fell where the story began.";

    /**
     * Real cues and the caption style go to this child; padding set on the overlay is forwarded to
     * it.
     */
    final SubtitleView delegate;

    /**
     * Never null: setCues replaces a null list with an empty one.
     */
    private List<Cue> currentCues = Collections.emptyList();
    private boolean previewActive;
    private int currentStylePreset = 0;
    private int currentWeight = 50;
    /**
     * Text size in thousandths of the view height, so 45 means a fraction of 0.045.
     */
    private int currentSize = 45;
    /**
     * Mapped to the delegate as 0.02 + value / 650 of its height.
     */
    private int currentBottomDp = 24;
    /**
     * Percent of the maximum horizontal travel; the sign gives the direction.
     */
    private int currentOffsetX = 0;
    private boolean showAxisGuides;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws for the sample panel bounds; the badge position later reads its top
     * edge.
     */
    private final RectF tempRect = new RectF();

    static String styleName(int preset) {
        return STYLE_NAMES[Prefs.clampSubtitleStyle(preset)];
    }

    static String bgStyleLabel(int s) {
        return styleName(s);
    }

    SubtitleOverlayView(Context context) {
        super(context);
        // Drawing starts off; setShowAxisGuides and setPreviewActive turn it on when there is
        // something to paint.
        setWillNotDraw(true);
        delegate = new SubtitleView(context);
        // Embedded styles and font sizes are ignored so the preset and size settings always apply.
        delegate.setApplyEmbeddedStyles(false);
        delegate.setApplyEmbeddedFontSizes(false);
        // Stays hidden until refreshCues receives a non-empty cue list.
        delegate.setVisibility(GONE);
        addView(delegate, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = context.getResources().getDisplayMetrics().density;
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setPathEffect(new DashPathEffect(new float[]{6f * density, 5f * density}, 0));
        // Gives the delegate a caption style from the start: preset 0 with weight 50.
        applyStylePreset(0, 50);
    }

    void setFractionalTextSize(float fraction) {
        delegate.setApplyEmbeddedFontSizes(false);
        delegate.setFractionalTextSize(fraction);
        // Fraction 0.045 becomes 45 after rounding and clamping; the delegate itself receives the
        // unclamped fraction.
        currentSize = Prefs.clampSubtitleSize(Math.round(fraction * 1000f));
        invalidate();
    }

    void setSubtitleSizeValue(int value) {
        currentSize = Prefs.clampSubtitleSize(value);
        delegate.setApplyEmbeddedFontSizes(false);
        delegate.setFractionalTextSize(currentSize / 1000f);
        invalidate();
    }

    void setBottomPaddingFraction(float fraction) {
        delegate.setBottomPaddingFraction(fraction);
        // Inverse of the mapping in setSubtitleBottomDp: fraction 0.0569 gives (0.0369 × 650) ≈
        // 24.
        currentBottomDp = Prefs.clampSubtitleBottom(Math.round((fraction - 0.02f) * 650f));
        invalidate();
    }

    void setSubtitleBottomDp(int dp) {
        currentBottomDp = Prefs.clampSubtitleBottom(dp);
        // For example 24 becomes 0.02 + 24/650 ≈ 0.0569 of the view height.
        delegate.setBottomPaddingFraction(0.02f + currentBottomDp / 650f);
        invalidate();
    }

    void setSubtitleWeight(int value) {
        currentWeight = Prefs.clampSubtitleWeight(value);
        // The whole caption style is rebuilt because typeface and edge color both depend on
        // weight.
        applyStylePreset(currentStylePreset, currentWeight);
        invalidate();
    }

    void setHorizontalOffsetPercent(int value) {
        currentOffsetX = Prefs.clampSubtitleOffsetX(value);
        // Before layout the width is 0, so travel falls back to the 80dp minimum; onSizeChanged
        // recomputes it.
        updateDelegateTranslationX(getWidth());
        invalidate();
    }

    int getHorizontalOffsetPercent() {
        return currentOffsetX;
    }

    int getSubtitleBottomDp() {
        return currentBottomDp;
    }

    int getSubtitleSizeValue() {
        return currentSize;
    }

    int getSubtitleWeight() {
        return currentWeight;
    }

    int getStylePreset() {
        return currentStylePreset;
    }

    void setShowAxisGuides(boolean on) {
        // Does nothing when the value is unchanged.
        if (showAxisGuides != on) {
            showAxisGuides = on;
            // Drawing stays enabled while either preview or guides are on.
            setWillNotDraw(!previewActive && !showAxisGuides);
            invalidate();
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private void updateDelegateTranslationX(int width) {
        if (delegate == null) return;
        // Width 1080 px at density 2.75: 80dp is 220 px and 30% is 324 px, so travel is 324 and an
        // offset of 50 shifts the text 162 px right; negative offsets shift left.
        float maxTravel = Math.max(dp(80f), width * 0.30f);
        delegate.setTranslationX((currentOffsetX / 100f) * maxTravel);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Travel depends on width, so the translation must be recomputed on every resize.
        updateDelegateTranslationX(w);
    }

    void setUserDefaultStyle() {
        // Resets only preset and weight; size and position settings are kept.
        applyStylePreset(0, 50);
    }

    void applyStylePreset(int preset) {
        // Keeps the current weight.
        applyStylePreset(preset, currentWeight);
    }

    void applyStylePreset(int preset, int weight) {
        preset = Prefs.clampSubtitleStyle(preset);
        weight = Prefs.clampSubtitleWeight(weight);
        currentStylePreset = preset;
        currentWeight = weight;
        delegate.setApplyEmbeddedStyles(false);
        Typeface typeface;
        // Weight bands: below 25 light, 25–47 regular, 48–74 medium bold, 75 and up black bold;
        // weight 50 gives medium bold. dispatchDraw repeats the same bands so the preview matches.
        if (weight < 25) typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        else if (weight < 48) typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        else if (weight < 75) typeface = Typeface.create("sans-serif-medium", Typeface.BOLD);
        else typeface = Typeface.create("sans-serif-black", Typeface.BOLD);
        int fg = STYLE_COLORS[preset];
        // Only presets 5 and 6 get a translucent black background; the rest are fully transparent.
        int bg = (preset == 5 || preset == 6) ? 0x88000000 : 0x00000000;
        // Preset 7 uses a drop shadow instead of an outline.
        int edge = preset == 7 ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW : CaptionStyleCompat.EDGE_TYPE_OUTLINE;
        // Edge color: weights below 30 use a slightly more translucent black.
        int shadow = weight < 30 ? 0xCC000000 : 0xF2000000;
        CaptionStyleCompat style = new CaptionStyleCompat(
                fg, bg, Color.TRANSPARENT, edge, shadow, typeface);
        delegate.setStyle(style);
        invalidate();
    }

    void setPreviewActive(boolean active) {
        previewActive = active;
        // Turning preview on also turns the guides on, and turning it off turns them off;
        // setShowAxisGuides can change them afterwards.
        showAxisGuides = active;
        setWillNotDraw(!previewActive && !showAxisGuides);
        // Updates the delegate's visibility to match the new preview state.
        refreshCues();
        invalidate();
    }

    boolean isPreviewActive() {
        return previewActive;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // If called before the constructor assigns delegate, the padding falls through to the
        // frame itself.
        if (delegate != null) {
            delegate.setPadding(left, top, right, bottom);
        } else {
            super.setPadding(left, top, right, bottom);
        }
    }

    void setCues(List<Cue> cues) {
        // The list is kept as given, not copied.
        currentCues = cues == null ? Collections.emptyList() : cues;
        refreshCues();
    }

    private void refreshCues() {
        if (delegate == null) return;
        if (previewActive) {
            // INVISIBLE keeps the delegate in the layout while the preview is painted; currentCues
            // is kept, so the cues return when preview ends.
            delegate.setVisibility(INVISIBLE);
            return;
        }
        if (!currentCues.isEmpty()) {
            delegate.setVisibility(VISIBLE);
            delegate.setCues(currentCues);
        } else {
            // Cues are cleared before hiding so stale text is not shown on the next VISIBLE.
            delegate.setCues(Collections.emptyList());
            delegate.setVisibility(GONE);
        }
    }

    // Draws the sample subtitle and, when enabled, the alignment guides and status badge.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The delegate is drawn first, so the preview and guides sit on top of it.
        super.dispatchDraw(canvas);
        if (!previewActive && !showAxisGuides) return;
        int width = getWidth();
        int height = getHeight();
        // Nothing is painted before the view has a size.
        if (width <= 0 || height <= 0) return;

        float centerX = width / 2f;
        float centerY = height / 2f;
        float maxTravel = Math.max(dp(80f), width * 0.30f);
        float textCenterX = centerX + (currentOffsetX / 100f) * maxTravel;
        // Height 1080 px at density 2.75 with value 24: 24dp = 66 px, plus 24/180 × max(440,
        // 604.8) ≈ 80.6, giving about 146.6 px above the bottom.
        float bottomPadding = dp(24f) + (currentBottomDp / 180f) * Math.max(dp(160f), height * 0.56f);
        // Clamped to 15–44dp: size 45 at height 1080 gives 0.045 × 1080 × 0.88 ≈ 42.8 px, inside
        // 41.25–121 px at density 2.75.
        float effectiveTextSize = Math.max(dp(15f), Math.min(dp(44f), (currentSize / 1000f) * height * 0.88f));
        float cnSize = effectiveTextSize;
        float enSize = effectiveTextSize * 0.72f;
        float lineSpacing = dp(5f);
        float boxHeight = cnSize + enSize + lineSpacing + dp(16f);
        // Keeps the panel inside the view: never lower than the bottom margin allows, and the top
        // bound wins if the view is too short for both.
        float lineOneBaseline = Math.max(boxHeight * 0.6f + dp(20f),
                Math.min(height - boxHeight * 0.6f - dp(12f), height - bottomPadding));

        // Tolerances: ±2 percent horizontally, ±2 from the default bottom value of 24, and 10dp
        // from the vertical center.
        boolean horizontalAligned = Math.abs(currentOffsetX) <= 2;
        boolean bottomAtDefault = Math.abs(currentBottomDp - 24) <= 2;
        boolean verticalNearCenter = Math.abs(lineOneBaseline - centerY) <= dp(10f);

        if (showAxisGuides) {
            axisPaint.setStrokeWidth(dp(horizontalAligned ? 1.8f : 1.1f));
            axisPaint.setColor(horizontalAligned ? 0xDD34D399 : 0x58FFFFFF);
            // Vertical center axis, inset 16dp at both ends.
            canvas.drawLine(centerX, dp(16f), centerX, height - dp(16f), axisPaint);

            axisPaint.setStrokeWidth(verticalNearCenter ? dp(1.6f) : dp(1f));
            axisPaint.setColor(verticalNearCenter ? 0xDD34D399 : 0x38FFFFFF);
            canvas.drawLine(dp(24f), centerY, width - dp(24f), centerY, axisPaint);

            axisPaint.setStrokeWidth(bottomAtDefault ? dp(1.6f) : dp(1f));
            axisPaint.setColor(bottomAtDefault ? 0xDD5AC8FA : 0x525AC8FA);
            // Baseline guide, highlighted when the bottom value is near 24.
            canvas.drawLine(dp(36f), lineOneBaseline, width - dp(36f), lineOneBaseline, axisPaint);

            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(dp(1.2f));
            boxPaint.setColor(horizontalAligned ? 0xEE34D399 : 0x66FFFFFF);
            canvas.drawCircle(centerX, lineOneBaseline, dp(5f), boxPaint);
        }

        Typeface typeface;
        if (currentWeight < 25) {
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        } else if (currentWeight < 48) {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        } else if (currentWeight < 75) {
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD);
        } else {
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD);
        }
        // Fake bold is layered on from weight 68 upward.
        boolean boldFake = currentWeight >= 68;
        // Weight 50 gives 0.7 + 2.4 = 3.1dp of outline.
        float strokeWidth = dp(0.7f + (currentWeight / 100f) * 4.8f);

        fillPaint.setTypeface(typeface);
        fillPaint.setFakeBoldText(boldFake);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        fillPaint.setColor(STYLE_COLORS[currentStylePreset]);
        if (currentStylePreset == 7) {
            fillPaint.setShadowLayer(dp(5f), 0f, dp(2f), 0xDD000000);
        } else {
            fillPaint.clearShadowLayer();
        }
        strokePaint.setTypeface(typeface);
        strokePaint.setFakeBoldText(boldFake);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        // The outline is near-opaque black for every preset.
        strokePaint.setColor(0xF0000000);

        fillPaint.setTextSize(cnSize);
        float cnWidth = fillPaint.measureText(PREVIEW_LINE_CN);
        fillPaint.setTextSize(enSize);
        float enWidth = fillPaint.measureText(PREVIEW_LINE_EN);
        // The panel is the wider line plus 28dp, but never wider than the view minus 32dp.
        float panelWidth = Math.min(width - dp(32f), Math.max(cnWidth, enWidth) + dp(28f));
        tempRect.set(textCenterX - panelWidth / 2f, lineOneBaseline - boxHeight / 2f,
                textCenterX + panelWidth / 2f, lineOneBaseline + boxHeight / 2f);

        // Mirrors the translucent background that applyStylePreset gives presets 5 and 6.
        if (currentStylePreset == 5 || currentStylePreset == 6) {
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(0x88000000);
            canvas.drawRoundRect(tempRect, dp(10f), dp(10f), boxPaint);
        }
        if (showAxisGuides) {
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(dp(1.2f));
            boxPaint.setColor(horizontalAligned ? 0xAA34D399 : 0x665AC8FA);
            canvas.drawRoundRect(tempRect, dp(10f), dp(10f), boxPaint);
        }

        // The first line sits 3dp above the guide baseline, and the second sits enSize plus the
        // spacing below it.
        float lineOneY = lineOneBaseline - dp(3f);
        float lineTwoY = lineOneY + enSize + lineSpacing;
        // The outline is drawn before the fill so only its outer part shows; preset 7 skips it and
        // relies on the shadow layer.
        if (currentStylePreset != 7) {
            strokePaint.setTextSize(cnSize);
            canvas.drawText(PREVIEW_LINE_CN, textCenterX, lineOneY, strokePaint);
        }
        fillPaint.setTextSize(cnSize);
        canvas.drawText(PREVIEW_LINE_CN, textCenterX, lineOneY, fillPaint);
        if (currentStylePreset != 7) {
            strokePaint.setTextSize(enSize);
            // Thinner outline for the smaller line; strokeWidth is set again each frame, so the
            // reduction does not compound.
            strokePaint.setStrokeWidth(strokeWidth * 0.82f);
            canvas.drawText(PREVIEW_LINE_EN, textCenterX, lineTwoY, strokePaint);
        }
        fillPaint.setTextSize(enSize);
        canvas.drawText(PREVIEW_LINE_EN, textCenterX, lineTwoY, fillPaint);

        if (showAxisGuides) {
            // Shows the aligned marker when within ±2, otherwise the signed offset ("+" only for
            // positive values), followed by the bottom, size and weight values.
            String axisText = (horizontalAligned ? "中轴线已对齐 ✓" : ("水平偏移 " + (currentOffsetX > 0 ? "+" : "") + currentOffsetX))
                    + "  ·  高度 " + currentBottomDp + "dp"
                    + "  ·  字号 " + currentSize
                    + "  ·  粗细 " + currentWeight;
            badgePaint.setTextSize(dp(11.5f));
            badgePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            badgePaint.setTextAlign(Paint.Align.CENTER);
            float badgeWidth = badgePaint.measureText(axisText) + dp(20f);
            float badgeHeight = dp(24f);
            // Placed 8dp above the panel, but never closer than 12dp to the top edge.
            float badgeTop = Math.max(dp(12f), tempRect.top - badgeHeight - dp(8f));
            RectF badgeRect = new RectF(textCenterX - badgeWidth / 2f, badgeTop,
                    textCenterX + badgeWidth / 2f, badgeTop + badgeHeight);
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(0xD8121A17);
            canvas.drawRoundRect(badgeRect, dp(12f), dp(12f), boxPaint);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(dp(1f));
            boxPaint.setColor(horizontalAligned ? 0xAA34D399 : 0x55FFFFFF);
            canvas.drawRoundRect(badgeRect, dp(12f), dp(12f), boxPaint);
            badgePaint.setColor(horizontalAligned ? 0xFF34D399 : 0xFFE5E7EB);
            // A baseline at 68% of the badge height roughly centers the text vertically.
            canvas.drawText(axisText, textCenterX, badgeTop + badgeHeight * 0.68f, badgePaint);
        }
    }
}
