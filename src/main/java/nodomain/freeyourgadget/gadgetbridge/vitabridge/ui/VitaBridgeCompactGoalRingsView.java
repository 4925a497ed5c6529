/*
 * Draws up to four concentric goal rings, outermost first. Each ring is a track circle in vb_sunk
 * with a coloured arc that starts at the top and sweeps clockwise in proportion to its fraction.
 * setRings stores the list and invalidates. onDraw derives all geometry from the current view size
 * and screen density, so nothing is cached between layouts except the reused paints and bounds
 * rectangle.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.ranges.RangesKt;

import nodomain.freeyourgadget.vitabridge.R;

public final class VitaBridgeCompactGoalRingsView extends View {
    public final Paint arcPaint;
    public final RectF bounds;
    /**
     * Captured once at construction and used to turn the dp sizes in onDraw into pixels.
     */
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Holds Ring entries, at most four once set through setRings; starts empty so nothing is
     * drawn.
     */
    public List rings;
    public final Paint trackPaint;

    public VitaBridgeCompactGoalRingsView(Context context) {
        super(context, null, 0);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.trackPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        this.arcPaint = paint2;
        this.bounds = new RectF();
        this.rings = EmptyList.INSTANCE;
        CharSequence contentDescription = getContentDescription();
        if (contentDescription == null || contentDescription.length() == 0) {
            // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so the view is hidden from accessibility
            // when it has no content description.
            setImportantForAccessibility(2);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The smaller side bounds every ring, so rings always fit the centred square.
        float min = Math.min(getWidth(), getHeight());
        if (min <= 0.0f || this.rings.isEmpty()) {
            return;
        }
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        // f is the 2.6dp gap between rings and f2 the 5.2dp stroke width shared by track and arc.
        float f = 2.6f * this.density;
        float f2 = 5.2f * this.density;
        Paint paint = this.trackPaint;
        paint.setStrokeWidth(f2);
        paint.setColor(getContext().getColor(R.color.vb_sunk));
        Paint paint2 = this.arcPaint;
        paint2.setStrokeWidth(f2);
        int i = 0;
        for (Object obj : this.rings) {
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            VitaBridgeCompactGoalRingsView$Ring vitaBridgeCompactGoalRingsView$Ring = (VitaBridgeCompactGoalRingsView$Ring) obj;
            // Radius is half the smaller side minus half a stroke, stepping inward by stroke plus
            // gap per ring. For example, at density 1 in a 100 px view, radii are 47.4, 39.6, 31.8
            // and 24.0.
            float f3 = ((min / 2.0f) - (f2 / 2.0f)) - (i * (f2 + f));
            // Rings whose radius would be 0.6 stroke widths or less (3.12 px at density 1) are
            // skipped, so small views show fewer rings.
            if (f3 > f2 * 0.6f) {
                this.bounds.set(width - f3, height - f3, width + f3, height + f3);
                canvas.drawCircle(width, height, f3, paint);
                // The fraction is clamped to 0..1 before scaling to degrees, so 1.5 draws a full
                // circle and negative values draw nothing. Arcs of 0.5 degree or less are not
                // drawn at all.
                float coerceIn = RangesKt.coerceIn(vitaBridgeCompactGoalRingsView$Ring.fraction, 0.0f, 1.0f) * 360.0f;
                if (coerceIn > 0.5f) {
                    paint2.setColor(getContext().getColor(vitaBridgeCompactGoalRingsView$Ring.colorRes));
                    canvas.drawArc(this.bounds, -90.0f, coerceIn, false, paint2);
                }
            }
            i = i2;
        }
    }

    public final void setRings(List<VitaBridgeCompactGoalRingsView$Ring> list) {
        // Only the first four entries are kept; the rest are ignored.
        this.rings = CollectionsKt.take(list, 4);
        invalidate();
    }
}
