/*
 * Builds a row of a 14 dp glyph and a one-line, end-ellipsized 12 sp label, and restyles both from
 * a Kind. setLamp is the only entry point. It stores the kind on the glyph and invalidates it so
 * onDraw repaints, then sets the label's text, colour and weight and the row's visibility.
 * LampGlyphView reads its kind field only at draw time, so a kind change without an invalidate
 * leaves the old glyph on screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * One status lamp: a coloured glyph (a dot on a tinted disc, or an amber
 * warning triangle for WARN) followed by a single line of text.
 */
public final class VitaBridgeStatusLampView extends LinearLayout {

    /**
     * Each kind picks both the glyph colours in onDraw and the label ink in setLamp. OK and ACTIVE
     * share ink but differ in glyph colour; OFF and IDLE look identical.
     */
    public enum Kind { OK, ACTIVE, WARN, OFF, IDLE }

    public final LampGlyphView glyph;
    public final TextView label;

    public VitaBridgeStatusLampView(Context context) {
        this(context, null);
    }

    public VitaBridgeStatusLampView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // Converts the dp sizes below to pixels: at a density of 2.0 the glyph is 28 px square
        // with an 8 px gap before the label.
        float density = getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);

        glyph = new LampGlyphView(context);
        // The int cast truncates: at density 2.625, 14 × 2.625 = 36.75 gives a 36 px glyph.
        int glyphSize = (int)(14 * density);
        LayoutParams glyphParams = new LayoutParams(glyphSize, glyphSize);
        glyphParams.setMarginEnd((int)(4 * density));
        glyph.setLayoutParams(glyphParams);

        label = new TextView(context);
        label.setTextSize(12f);
        label.setIncludeFontPadding(false);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // `tnum`: digits don't jitter while changing numbers tick.
        label.setFontFeatureSettings("tnum");

        addView(glyph);
        addView(label);
        // Gives the glyph and label a defined state before any caller runs; the blank text leaves
        // the lamp GONE until real text is set.
        setLamp(Kind.OK, "", false);
    }

    /** Blank text hides the lamp; WARN (and opted-in) text is bold,
     *  everything else regular. */
    public final void setLamp(Kind kind, CharSequence text, boolean emphasize) {
        // The glyph reads kind only inside onDraw, so the invalidate that follows is what makes
        // the new kind appear.
        glyph.kind = kind;
        glyph.invalidate();
        label.setText(text);

        int inkRes;
        // The default branch is reached only if a Kind constant is added without a case here.
        switch (kind) {
            case OK:
            case ACTIVE:
                inkRes = R.color.vb_ink2;
                break;
            case WARN:
                inkRes = R.color.vb_amber_ink;
                break;
            case OFF:
            case IDLE:
                inkRes = R.color.vb_ink3;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        label.setTextColor(getContext().getColor(inkRes));
        // A null typeface with a style keeps the default family and applies the style; WARN is
        // bold whatever emphasize says.
        label.setTypeface(null, (emphasize || kind == Kind.WARN)
                ? Typeface.BOLD : Typeface.NORMAL);

        // GONE rather than INVISIBLE, so a hidden lamp takes no space in its parent;
        // whitespace-only text also counts as blank.
        setVisibility(StringsKt.isBlank(text) ? GONE : VISIBLE);
    }

    /**
     * Draws centred in whatever size the parent gives it (14 dp square in the lamp); every radius
     * scales with density, not with the view's size.
     */
    public static final class LampGlyphView extends View {
        public Kind kind = Kind.OK;
        /**
         * Initialised in the field declaration, which runs after super(ctx), so getResources() is
         * available here.
         */
        public final float density = getResources().getDisplayMetrics().density;
        /**
         * One Paint and one Path are reused on every draw, so onDraw allocates nothing; the colour
         * is set again before each shape.
         */
        public final Paint fillPaint;
        public final Path triPath;

        public LampGlyphView(Context ctx) {
            super(ctx);
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            triPath = new Path();
        }

        @Override
        public final void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            float d = density;

            // WARN returns early with a 6.5 dp tinted disc and a triangle whose apex is 4 dp above
            // centre and whose 9 dp base is 4 dp below. In a 14 dp view the 13 dp disc fits
            // inside.
            if (kind == Kind.WARN) {
                float half = 4.5f * d;
                float h = 4.0f * d;
                fillPaint.setColor(getContext().getColor(R.color.vb_amber_tint));
                canvas.drawCircle(cx, cy, 6.5f * d, fillPaint);
                triPath.reset();
                triPath.moveTo(cx, cy - h);
                triPath.lineTo(cx - half, cy + h);
                triPath.lineTo(cx + half, cy + h);
                triPath.close();
                fillPaint.setColor(getContext().getColor(R.color.vb_amber));
                canvas.drawPath(triPath, fillPaint);
                return;
            }

            int color;
            int tint;
            switch (kind) {
                case OK:     color = R.color.vb_leaf;  tint = R.color.vb_leaf_tint;  break;
                case ACTIVE: color = R.color.vb_teal;  tint = R.color.vb_teal_tint;  break;
                case WARN:   color = R.color.vb_amber; tint = R.color.vb_amber_tint; break;
                case IDLE:
                case OFF:
                    color = R.color.vb_ink4;
                    tint = R.color.vb_sunk;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Tint first, then the dot on top: a 6.2 dp disc under a 3.4 dp dot, which at density
            // 2 means radii of 12.4 px and 6.8 px.
            fillPaint.setColor(getContext().getColor(tint));
            canvas.drawCircle(cx, cy, 6.2f * d, fillPaint);
            fillPaint.setColor(getContext().getColor(color));
            canvas.drawCircle(cx, cy, 3.4f * d, fillPaint);
        }
    }
}
