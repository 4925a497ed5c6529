/*
 * RecyclerView decoration that spaces preference rows into groups and draws dividers between them.
 * getItemOffsets adds a small top gap above category headers and a bottom gap after a group's last
 * row. onDrawOver paints an inset hairline at the bottom edge of every other visible row. Both
 * passes ask Arrays.isPositionCategory and the second element of Arrays.computeGroupFlags for each
 * adapter position, so spacing and dividers always agree on which row ends a group.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.os.BuildCompat$Api30Impl;
import androidx.recyclerview.widget.RecyclerView;

import nodomain.freeyourgadget.vitabridge.R;

import org.bouncycastle.shaded.util.Arrays;

/**
 * Draws the hairline divider between rows inside a group and spaces groups and category
 * headers apart. Divider only, no per-row background.
 */
public final class VitaBridgePreferenceStyler$GroupedCardDecoration extends RecyclerView.ItemDecoration {

    /**
     * Fill paint: dividers are drawn as thin rectangles, not stroked lines.
     */
    public final Paint dividerPaint;
    public final float dividerInset;
    public final float dividerHeight;
    public final int groupGapBottom;

    public VitaBridgePreferenceStyler$GroupedCardDecoration(Context ctx) {
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setColor(ctx.getColor(R.color.vb_hair));
        dividerInset = BuildCompat$Api30Impl.dp(ctx, 16);
        // The divider is never thinner than 1 px, whatever the dp call returns.
        dividerHeight = Math.max(1f, BuildCompat$Api30Impl.dp(ctx, 1));
        groupGapBottom = BuildCompat$Api30Impl.dp(ctx, 10);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
            @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int pos = parent.getChildAdapterPosition(view);
        // A view being removed or not yet bound has no adapter position; it gets zero offsets.
        if (pos == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        if (Arrays.isPositionCategory(parent, pos)) {
            // Breathing room above a category header.
            outRect.set(0, BuildCompat$Api30Impl.dp(view.getContext(), 2), 0, 0);
            return;
        }
        // The second element of the group flags is read as "last row of its group". The unboxing
        // cast needs it to be a non-null Boolean.
        final boolean last = (Boolean) Arrays.computeGroupFlags(parent, pos).second;
        // Separation between groups: bottom spacing on a group's LAST row.
        outRect.set(0, 0, 0,
                (last) ? groupGapBottom : 0);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {
        final int count = parent.getChildCount();
        if (count == 0) return;
        final float left = parent.getPaddingLeft();
        final float right = parent.getWidth() - parent.getPaddingRight();
        // With padding equal to or wider than the view, there is no horizontal span left to draw
        // in.
        if (right <= left) return;   // no room for a divider
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            final int pos = parent.getChildAdapterPosition(child);
            // Rows without an adapter position and category headers never get a divider.
            if (pos == RecyclerView.NO_POSITION || Arrays.isPositionCategory(parent, pos)) continue;
            // Divider BELOW every row except a category header and the last of
            // a group.
            if ((Boolean) Arrays.computeGroupFlags(parent, pos).second) continue;
            // The divider sits inside the row's bottom edge, from y minus dividerHeight up to y.
            // It is inset 16 dp on both sides within the padding. getBottom ignores translation,
            // so a row moving during an item animation leaves its divider at the laid-out
            // position.
            final float y = child.getBottom();
            c.drawRect(left + dividerInset, y - dividerHeight,
                    right - dividerInset, y, dividerPaint);
        }
    }
}
