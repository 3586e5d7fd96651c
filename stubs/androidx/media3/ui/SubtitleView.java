// Stand-in for androidx.media3 (a player/renderer is not rebuilt): a plain view that shows the cue texts at the bottom centre.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.text.Cue;

import java.util.Collections;
import java.util.List;

public final class SubtitleView extends FrameLayout {
    private final TextView text;
    private List<Cue> cues = Collections.emptyList();
    private boolean applyEmbeddedStyles = true, applyEmbeddedFontSizes = true;
    /** Text size and bottom padding as fractions of the view height, media3's defaults. */
    private float fractionalTextSize = 0.0533f, bottomPaddingFraction = 0.08f;

    public SubtitleView(Context context) {
        super(context);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setStyle(new CaptionStyleCompat(Color.WHITE, Color.BLACK, Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.WHITE, null));
    }

    public void setApplyEmbeddedStyles(boolean applyEmbeddedStyles) {
        this.applyEmbeddedStyles = applyEmbeddedStyles;
        showCues();
    }

    /**
     * The flag is stored but never read in this stub, whereas media3's view uses it to keep or
     * drop the font sizes set by cues.
     */
    public void setApplyEmbeddedFontSizes(boolean applyEmbeddedFontSizes) {
        this.applyEmbeddedFontSizes = applyEmbeddedFontSizes;
    }

    public void setFractionalTextSize(float fractionOfHeight) {
        fractionalTextSize = fractionOfHeight;
        layoutText(getHeight());
    }

    public void setBottomPaddingFraction(float bottomPaddingFraction) {
        this.bottomPaddingFraction = bottomPaddingFraction;
        layoutText(getHeight());
    }

    /**
     * The window colour is ignored here and edges become a TextView shadow, whereas media3's view
     * paints the caption window in that colour.
     */
    public void setStyle(CaptionStyleCompat style) {
        text.setTextColor(style.foregroundColor);
        text.setBackgroundColor(style.backgroundColor);
        setBackgroundColor(Color.TRANSPARENT);
        text.setTypeface(style.typeface == null ? Typeface.DEFAULT : style.typeface);
        if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE) text.setShadowLayer(4f, 0f, 0f, style.edgeColor);
        else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) text.setShadowLayer(3f, 2f, 2f, style.edgeColor);
        else text.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
    }

    /** Shows the cue texts, one per line; without embedded styles the texts are shown unstyled. */
    public void setCues(List<Cue> cues) {
        this.cues = cues == null ? Collections.emptyList() : cues;
        showCues();
    }

    /**
     * Cue position, alignment, size and bitmaps are ignored: the texts share one bottom-centred
     * TextView, unlike media3, which lays out each cue by its own position.
     */
    private void showCues() {
        StringBuilder plain = new StringBuilder();
        android.text.SpannableStringBuilder styled = new android.text.SpannableStringBuilder();
        for (Cue cue : cues) {
            if (cue.text == null) continue;
            if (plain.length() > 0) { plain.append('\n'); styled.append('\n'); }
            plain.append(cue.text.toString());
            styled.append(cue.text);
        }
        text.setText(applyEmbeddedStyles ? styled : plain);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutText(h);
    }

    private void layoutText(int height) {
        if (height <= 0) return;
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * height);
        LayoutParams params = (LayoutParams) text.getLayoutParams();
        params.bottomMargin = Math.round(bottomPaddingFraction * height);
        text.setLayoutParams(params);
    }
}
