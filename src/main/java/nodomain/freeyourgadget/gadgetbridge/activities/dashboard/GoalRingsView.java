/*
 * Draws up to four concentric progress rings in a fixed 240-unit space that is scaled to the
 * view's width. setRings stores the list and invalidates the view. onDraw then walks the list,
 * giving the i-th ring the i-th radius: it draws a track-coloured circle first and then the ring's
 * coloured fraction over it, using one shared stroke Paint. onMeasure keeps the view square and no
 * larger than maxSizeDp converted to pixels.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.color.MaterialColors;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.math.MathKt;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * Custom view drawing concentric goal rings.
 */
public final class GoalRingsView extends View {
    /** One concentric ring. */
    public static final class Ring {
        /**
         * At or below 0 only the track is drawn; at or above 1 the whole ring is filled; in
         * between, the arc sweeps fraction × 360 degrees.
         */
        public final float fraction; // 0..1
        public final int color;

        public Ring(float fraction, int color) {
            this.fraction = fraction;
            this.color = color;
        }
    }

    // Ring radii in 240-space units. Spacing 20 leaves gaps between strokes.
    public static final float[] RADII = {
            104.0f, 84.0f, 64.0f, 44.0f,
    };

    /**
     * Shared by all rings; onDraw resets its stroke width and colour before each use, so no state
     * carries over between draws.
     */
    public final Paint paint;
    public final RectF oval = new RectF();
    public final int trackColor;
    public final float density;

    public List<Ring> rings = EmptyList.INSTANCE;
    // Cap on intrinsic size in dp.
    public float maxSizeDp = 288.0f;

    public GoalRingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int defaultTrack = context.getColor(R.color.gauge_line_color);
        trackColor = MaterialColors.getColor(getContext(), R.attr.gauge_track, defaultTrack);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Current per-view intrinsic-size cap in dp. */
    public final float getMaxSizeDp() {
        return maxSizeDp;
    }

    /**
     * Set the rings to draw. At most 4 rings are drawn; extra entries are dropped.
     * <p>
     * Fill direction goes from 12 o'clock clockwise.
     */
    public final void setRings(List<Ring> rings) {
        // Four matches the length of RADII, so the index in onDraw never runs past the array.
        this.rings = CollectionsKt.take(rings, 4);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float size = getWidth();
        if (size <= 0) return;

        // For a 480-pixel-wide view, scale is 2: the stroke is 32, the centre is (240, 240) and
        // the outer radius is 208. The half-stroke of 8 plus the radius of 104 stays inside the
        // 120-unit half-width.
        float scale = size / 240.0f;
        paint.setStrokeWidth(16.0f * scale);

        int index = 0;
        for (Ring ring : rings) {
            float radius = RADII[index];
            index++;
            float cx = 240.0f / 2.0f * scale;
            float cy = 240.0f / 2.0f * scale;

            // Draw background track circle.
            paint.setColor(trackColor);
            canvas.drawCircle(cx, cy, radius * scale, paint);

            if (ring.fraction <= 0.0f) continue;

            // Draw filled arc (from top, clockwise) for this fraction.
            paint.setColor(ring.color);
            if (ring.fraction >= 1.0f) {
                // Full ring: draw a circle instead of an arc.
                canvas.drawCircle(cx, cy, radius * scale, paint);
            } else {
                float r = radius * scale;
                oval.set(cx - r, cy - r, cx + r, cy + r);
                // A start angle of -90 is 12 o'clock; a fraction of 0.25 sweeps 90 degrees
                // clockwise to 3 o'clock.
                canvas.drawArc(oval, -90.0f, ring.fraction * 360.0f, false, paint);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxSizeDp at 288 and density at 2, the cap is 576 px; a 1080-px width with a 400-px
        // exact height gives a 400 × 400 view.
        int preferredSize = MathKt.roundToInt(maxSizeDp * density);
        int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), preferredSize);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            size = Math.min(size, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(size, size);
    }

    public final void setMaxSizeDp(float dp) {
        this.maxSizeDp = dp;
        requestLayout();
    }
}
