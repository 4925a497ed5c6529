/*
 * Draws a small sparkline of the points list. A line runs through values spaced evenly across the
 * width, a gradient fill lies below it, and a dot marks the last point. onDraw rescales the values
 * into the view on every pass, keeping a 4dp inset on each side, and colours line, fill and dot
 * rim from colorRes. The two Path objects are reset and rebuilt each draw instead of being
 * allocated.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.ranges.RangesKt;

import nodomain.freeyourgadget.vitabridge.R;

public final class VitaBridgeMiniSparkView extends View {
    public final Paint dotBgPaint;
    public final Paint fillPaint;
    public final Path fillPath;
    public final Paint linePaint;
    public final Path linePath;
    /**
     * Elements are read as Number values; with fewer than two, onDraw draws nothing.
     */
    public List points = EmptyList.INSTANCE;
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Colour resource for the line, fill and dot rim; defaults to vb_teal.
     */
    public int colorRes = R.color.vb_teal;

    public VitaBridgeMiniSparkView(Context context) {
        super(context, null, 0);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f * this.density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.FILL);
        this.fillPaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.FILL);
        this.dotBgPaint = paint3;
        this.linePath = new Path();
        this.fillPath = new Path();
        CharSequence contentDescription = getContentDescription();
        if (contentDescription == null || contentDescription.length() == 0) {
            // Value 2 hides the view from accessibility when it has no content description.
            setImportantForAccessibility(2);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0.0f || height <= 0.0f || this.points.size() < 2) {
            return;
        }
        // f is the 4dp inset applied to both axes; f2 below is that inset taken twice, once per
        // edge.
        float f = 4.0f * this.density;
        Float minOrNull = CollectionsKt.minOrNull((Iterable<Float>) this.points);
        // The range is padded by 0.2 on each side. The floor is min minus 0.2 and the span is max
        // plus 0.2 minus the floor. A flat series therefore gets span 0.4 and sits at mid-height
        // instead of dividing by zero.
        float floatValue = (minOrNull != null ? minOrNull.floatValue() : 0.0f) - 0.2f;
        Float maxOrNull = CollectionsKt.maxOrNull((Iterable<Float>) this.points);
        float floatValue2 = ((maxOrNull != null ? maxOrNull.floatValue() : 1.0f) + 0.2f) - floatValue;
        if (floatValue2 < 0.4f) {
            floatValue2 = 0.4f;
        }
        float f2 = f * 2.0f;
        // Horizontal step is the inset width split into size minus one gaps. For example, 100 px
        // wide at density 1 with 5 points gives (100-8)/4 = 23, so x runs 4, 27, 50, 73, 96.
        float size = (width - f2) / (this.points.size() - 1);
        Path path = this.linePath;
        path.reset();
        Path path2 = this.fillPath;
        path2.reset();
        Iterator it = this.points.iterator();
        float f3 = height / 2.0f;
        float f4 = f;
        int i = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            float floatValue3 = ((Number) next).floatValue();
            f4 = i * size + f;
            // Normalised values are clamped to 0..1 and inverted so larger values sit higher. For
            // example, at height 40 with values 2 and 4: floor 1.8, span 2.4, value 4 maps to y ≈
            // 6.7 and value 2 to y ≈ 33.3.
            f3 = (height - f2) * (1.0f - RangesKt.coerceIn((floatValue3 - floatValue) / floatValue2, 0.0f, 1.0f)) + f;
            if (i == 0) {
                path.moveTo(f4, f3);
                // The fill path starts on the bottom edge under the first point, so closing it
                // later runs along the bottom.
                path2.moveTo(f4, height);
                path2.lineTo(f4, f3);
            } else {
                path.lineTo(f4, f3);
                path2.lineTo(f4, f3);
            }
            i = i2;
        }
        // f4 and f3 still hold the last point here. Dropping to the bottom and closing bounds the
        // fill between the line and the view's bottom edge.
        path2.lineTo(f4, height);
        path2.close();
        int color = getContext().getColor(this.colorRes);
        Paint paint = this.linePaint;
        paint.setColor(color);
        // The gradient runs from the colour with alpha 0x38 at the top inset to fully transparent
        // at the bottom. MEASURED_SIZE_MASK keeps only the RGB bits, and 939524096 equals
        // 0x38000000.
        this.fillPaint.setShader(new LinearGradient(0.0f, f, 0.0f, height, (color & ViewCompat.MEASURED_SIZE_MASK) | 939524096, color & ViewCompat.MEASURED_SIZE_MASK, Shader.TileMode.CLAMP));
        // Fill is drawn before the line so the line stays on top of it.
        canvas.drawPath(path2, this.fillPaint);
        canvas.drawPath(path, paint);
        this.dotBgPaint.setColor(getContext().getColor(R.color.vb_sheet));
        float f6 = 3.2f * this.density;
        // The end dot is filled with vb_sheet, then outlined with the stroked line paint, centred
        // on the last point.
        canvas.drawCircle(f4, f3, f6, this.dotBgPaint);
        canvas.drawCircle(f4, f3, f6, paint);
    }
}
