/*
 * Pill-shaped horizontal bar drawn over a rounded track in the sunk colour, in one of three modes
 * picked in onDraw. A non-negative rangeStart selects a range fill; otherwise a single segment
 * becomes a proportional fill and several become weighted pieces separated by small gaps.
 * setProgress and setSegments both set rangeStart to -1, replace the segment list and invalidate,
 * so the last of them called decides what is shown. One Paint and one RectF are reused for every
 * shape, so each draw sets colour, alpha and bounds again before use.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import nodomain.freeyourgadget.vitabridge.R;

public final class VitaBridgeSegmentedBarView extends View {

    /**
     * Pixels per dp. Gaps, minimum widths and corner radii of multi-segment pieces scale with it.
     */
    public final float density = this.getResources().getDisplayMetrics().density;
    public final Paint paint;
    public final RectF rect;
    /**
     * Replaced wholesale by the setters rather than changed in place. setSegments stores a new
     * filtered list, not the list passed to it.
     */
    public List segments;
    /**
     * Range mode is on when rangeStart >= 0. Both ends are fractions of the width, so 0.25 and
     * 0.75 on a 400 px bar fill 100 to 300 px.
     */
    public float rangeStart;
    public float rangeEnd;
    @ColorRes
    public int rangeColorRes;

    public final void onDraw(Canvas canvas) {
        float width = (float)this.getWidth();
        float h = (float)this.getHeight();
        if(width <= 0.0F || h <= 0.0F) {
            return;
        }

        // A radius of half the height gives fully rounded ends to the track, the range fill and
        // the single fill.
        float cornerRadius = h / 2.0F;
        int col = this.getContext().getColor(R.color.vb_sunk);
        this.paint.setColor(col);
        // Forces full opacity whatever alpha the colour resource carries. The shared paint may
        // also still hold a segment's alpha from the previous draw.
        this.paint.setAlpha(255);
        this.rect.set(0.0F, 0.0F, width, h);
        canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.paint);

        if(this.rangeStart >= 0.0F) {
            this.paint.setColor(this.getContext().getColor(this.rangeColorRes));
            this.paint.setAlpha(255);
            this.rect.set(this.rangeStart * width, 0.0F, this.rangeEnd * width, h);
            canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.paint);
        } else {
            if(!this.segments.isEmpty()) {
                float w;
                float total;
                float startPx;
                if(this.segments.size() == 1) {
                    // A single segment is at least as wide as the bar is high.
                    VitaBridgeSegmentedBarView$Segment single = (VitaBridgeSegmentedBarView$Segment)CollectionsKt.first(this.segments);
                    w = RangesKt.coerceIn(single.weight, 0.0F, 1.0F) * width;
                    // Example: weight 0.02 on a 300 by 12 px bar gives 6 px, which is raised to 12
                    // px so the half-height radius closes into a circle.
                    startPx = w >= h ? w : h;
                    this.paint.setColor(this.getContext().getColor(single.colorRes));
                    this.paint.setAlpha(single.alpha);
                    this.rect.set(0.0F, 0.0F, startPx, h);
                    canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.paint);
                    return;
                }

                Iterator weightIterator = this.segments.iterator();

                double weightSum;
                for(weightSum = 0.0D; weightIterator.hasNext(); weightSum += (double)((VitaBridgeSegmentedBarView$Segment)weightIterator.next()).weight) {
                }

                total = (float)weightSum;
                // setSegments drops non-positive weights, so this floor only comes into play when
                // the positive weights are tiny. It then shrinks every piece, because the weights
                // are divided by 0.001 instead of their real sum.
                if(total < 0.001F) {
                    total = 0.001F;
                }

                float gapPx = 1.5F * this.density;
                // Example: 3 segments on a 300 px bar at density 2 have 3 px gaps and 294 px to
                // share. Weights 1, 2 and 3 give 49, 98 and 147 px, placed at 0 to 49, 52 to 150
                // and 153 to 300.
                float avail = width - (float)(this.segments.size() - 1) * gapPx;
                if(avail < 1.0F) {
                    avail = 1.0F;
                }

                startPx = 0.0F;
                Iterator segmentIterator = this.segments.iterator();

                while(segmentIterator.hasNext()) {
                    VitaBridgeSegmentedBarView$Segment segment = (VitaBridgeSegmentedBarView$Segment)segmentIterator.next();
                    w = segment.weight / total * avail;
                    // Each piece is at least 2 dp wide so small weights stay visible. That can
                    // push the total past the width, which the check below cuts off.
                    float minPx = 2.0F * this.density;
                    if(w < minPx) {
                        w = minPx;
                    }

                    this.paint.setColor(this.getContext().getColor(segment.colorRes));
                    this.paint.setAlpha(segment.alpha);
                    float right = startPx + w;
                    // Only the drawn rectangle is clipped. startPx still advances by the unclipped
                    // width, so later pieces start beyond the edge and are drawn empty.
                    if(right > width) {
                        right = width;
                    }

                    this.rect.set(startPx, 0.0F, right, h);
                    // Pieces use a small 2 dp corner radius rather than the track's half-height
                    // radius.
                    canvas.drawRoundRect(this.rect, minPx, minPx, this.paint);
                    startPx += w + gapPx;
                }

            }
        }
    }

    /** Fills the given fraction (clamped to 0..1) of the bar in a single color. */
    public final void setProgress(@ColorRes int colorRes, float fraction) {
        float clamped = RangesKt.coerceIn(fraction, 0.0F, 1.0F);
        this.rangeStart = -1.0F;
        // A fraction of 0 or less empties the list, so only the track is shown. Example: 0.4
        // becomes one opaque segment of weight 0.4, which onDraw's single-segment path draws
        // across 40% of the width.
        this.segments = (clamped <= 0.0F) ? (List<VitaBridgeSegmentedBarView$Segment>)CollectionsKt.<VitaBridgeSegmentedBarView$Segment>emptyList() : (List<VitaBridgeSegmentedBarView$Segment>)CollectionsKt.listOf(new VitaBridgeSegmentedBarView$Segment(colorRes, clamped));
        this.invalidate();
    }

    /** Shows the segments with a positive weight. */
    public final void setSegments(List<VitaBridgeSegmentedBarView$Segment> newSegments) {
        this.rangeStart = -1.0F;
        List<VitaBridgeSegmentedBarView$Segment> filtered = new ArrayList<>();
        for (VitaBridgeSegmentedBarView$Segment segment : newSegments) {
            // Zero, negative and NaN weights all fail this test and are dropped.
            if (segment.weight > 0.0F) {
                filtered.add(segment);
            }
        }
        this.segments = filtered;
        this.invalidate();
    }

    public VitaBridgeSegmentedBarView(Context context) {
        super(context, (AttributeSet)null, 0);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.paint.setStyle(Paint.Style.FILL);
        this.rect = new RectF();
        this.segments = (List)CollectionsKt.emptyList();
        this.rangeStart = -1.0F;
        this.rangeEnd = -1.0F;
        // Colour used by range mode unless rangeColorRes is reassigned.
        this.rangeColorRes = R.color.vb_coral;
        CharSequence description = this.getContentDescription();
        if(((description != null) && (description.length() != 0))) {
            return;
        }

        // Without a content description, the view is marked IMPORTANT_FOR_ACCESSIBILITY_NO (value
        // 2), so accessibility services skip it.
        this.setImportantForAccessibility(2);
    }
}
