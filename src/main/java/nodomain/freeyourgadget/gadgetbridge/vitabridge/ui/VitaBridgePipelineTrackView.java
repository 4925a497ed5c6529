/*
 * Draws a horizontal track of two legs, centred vertically in the view. The left leg has a sky,
 * teal and leaf gradient and a ringed dot at its midpoint. The right leg's paint is picked from
 * the public outletWarning and outletActive flags each time the view draws. All paints are built
 * once in the constructor from color resources and scaled by the display density. Only the left
 * leg's shader is rebuilt on each draw, because it depends on the laid-out width. The flags are
 * plain public fields, so whoever changes them must call invalidate for the change to show.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * Draws the pipeline track: a sky → teal → leaf gradient on the left leg with a dot at its
 * midpoint, and the outlet leg on the right, which is dashed amber on warning, solid leaf
 * when active and a muted hairline otherwise.
 */
public final class VitaBridgePipelineTrackView extends View {

    /**
     * Pixels per dp, read once at construction. Every stroke width, dash length and inset below is
     * a dp value multiplied by it, so 3f * density is 6 px at density 2.
     */
    public final float density = getResources().getDisplayMetrics().density;

    /**
     * Left-leg paint. onDraw replaces its shader on every draw, so only the style, width and cap
     * set here persist.
     */
    public final Paint leftPaint;
    public final Paint rightSolidPaint;
    public final Paint rightWarnPaint;
    public final Paint rightMutedPaint;
    public final Paint dotFillPaint;
    public final Paint dotStrokePaint;

    /** True = outlet leg drawn solid leaf; false = muted hairline. */
    public boolean outletActive = true;
    /** True = outlet leg drawn dashed amber; takes precedence over {@link #outletActive}. */
    public boolean outletWarning = false;

    public VitaBridgePipelineTrackView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftPaint.setStyle(Paint.Style.STROKE);
        leftPaint.setStrokeWidth(3f * density);
        leftPaint.setStrokeCap(Paint.Cap.ROUND);
        // Shader assigned per-layout in onDraw (needs the laid-out span).

        rightSolidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightSolidPaint.setStyle(Paint.Style.STROKE);
        rightSolidPaint.setStrokeWidth(3f * density);
        rightSolidPaint.setStrokeCap(Paint.Cap.ROUND);
        rightSolidPaint.setColor(context.getColor(R.color.vb_leaf));

        rightWarnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightWarnPaint.setStyle(Paint.Style.STROKE);
        rightWarnPaint.setStrokeWidth(3f * density);
        rightWarnPaint.setStrokeCap(Paint.Cap.ROUND);
        rightWarnPaint.setColor(context.getColor(R.color.vb_amber));
        // Dashes are 7 dp on and 6 dp off, starting at phase 0. At density 2 that gives 14 px
        // dashes with 12 px gaps.
        rightWarnPaint.setPathEffect(new DashPathEffect(new float[]{7f * density, 6f * density}, 0f));

        rightMutedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rightMutedPaint.setStyle(Paint.Style.STROKE);
        // The muted leg is drawn at 2.5 dp, slightly thinner than the 3 dp active and warning
        // legs.
        rightMutedPaint.setStrokeWidth(2.5f * density);
        rightMutedPaint.setStrokeCap(Paint.Cap.ROUND);
        rightMutedPaint.setColor(context.getColor(R.color.vb_hair));

        dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotFillPaint.setStyle(Paint.Style.FILL);
        // The fill is drawn before the teal ring so the dot covers the gradient line passing under
        // it.
        dotFillPaint.setColor(context.getColor(R.color.vb_sheet));

        dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setStrokeWidth(2f * density);
        dotStrokePaint.setColor(context.getColor(R.color.vb_teal));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float cy = getHeight() / 2f;
        // Before layout the width is zero and nothing is drawn. Height is not checked here; with
        // zero height, cy is 0 and the legs are drawn along the top edge.
        if (w <= 0) return;

        // Each leg runs between fixed fractions of the width (16.5% to 50% on the left, 50% to
        // 83.5% on the right), pulled in by 22 dp at both ends. Example: a width of 1000 px at
        // density 2 gives a left leg from 209 to 456 and a right leg from 544 to 791.
        final float leftX0 = w * 0.165f + 22f * density;
        final float leftX1 = w * 0.500f - 22f * density;
        final float rightX0 = w * 0.500f + 22f * density;
        final float rightX1 = w * 0.835f - 22f * density;

        // On a narrow view the 22 dp trims can cross, and the leg is then skipped with its dot. A
        // leg needs 0.335 * width > 44 dp, i.e. a width above about 131 dp.
        if (leftX1 > leftX0) {
            // The gradient spans exactly the drawn leg, with colour stops at its start, middle and
            // end. CLAMP paints the round caps, which stick out past the endpoints, in the end
            // colours.
            LinearGradient shader = new LinearGradient(
                    leftX0, cy, leftX1, cy,
                    new int[]{
                            getContext().getColor(R.color.vb_sky),
                            getContext().getColor(R.color.vb_teal),
                            getContext().getColor(R.color.vb_leaf)},
                    new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP);
            leftPaint.setShader(shader);
            canvas.drawLine(leftX0, cy, leftX1, cy, leftPaint);

            // Dot at the midpoint of the left leg: sheet-colored fill with a teal ring.
            final float dotX = (leftX0 + leftX1) / 2f;
            final float r = 3.5f * density;
            canvas.drawCircle(dotX, cy, r, dotFillPaint);
            canvas.drawCircle(dotX, cy, r, dotStrokePaint);
        }

        if (rightX1 > rightX0) {
            // Warning takes precedence over active. Both flags true gives dashed amber, only
            // active gives solid leaf, and neither gives the muted hairline.
            final Paint right = outletWarning
                    ? rightWarnPaint
                    : (outletActive ? rightSolidPaint : rightMutedPaint);
            canvas.drawLine(rightX0, cy, rightX1, cy, right);
        }
    }
}
