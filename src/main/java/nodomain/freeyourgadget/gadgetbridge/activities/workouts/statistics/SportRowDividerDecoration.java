/*
 * Paints a filled rectangle along the bottom edge of each attached row except the one holding the
 * adapter's last item. The Paint and the pixel thickness are fixed in the constructor, and onDraw
 * draws beneath the rows themselves.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.android.material.color.MaterialColors;
import androidx.recyclerview.widget.RecyclerView;


import kotlin.math.MathKt;

import nodomain.freeyourgadget.vitabridge.R;

/**
 * Draws a thin divider below every item in a RecyclerView except the last. The fill color
 * is resolved from the theme's row_separator attribute when the decoration is created.
 */
public final class SportRowDividerDecoration extends RecyclerView.ItemDecoration {

    public final Paint paint;
    public final float thickness;

    public SportRowDividerDecoration(Context context) {
        float density = context.getResources()
            .getDisplayMetrics().density;

        // The thickness is one dp in pixels but never less than one pixel: a density of 2.75 gives
        // 2.75 px, while a density of 0.75 gives 1 px.
        this.thickness = density < 1.0F ? 1.0F : density;

        Paint p = new Paint();
        // The color is resolved only once, here, so a later theme change reaches the divider only
        // through a newly created decoration.
        p.setColor(MaterialColors.getColor(
            context, R.attr.row_separator, "SportRowDividerDecoration"));
        p.setStyle(Paint.Style.FILL);
        this.paint = p;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView rv, RecyclerView.State state) {
        canvas.getClass();

        state.getClass();
        // The last index comes from the state's item count, not the child count, because only part
        // of the list may be attached as children.
        int lastIndex = state.getItemCount() - 1;
        int i = 0;
        for (int n = rv.getChildCount(); i < n; i++) {
            View child = rv.getChildAt(i);
            if (rv.getChildAdapterPosition(child) == lastIndex) {
                continue;
            }
            // Adding the rounded translationY keeps the divider attached to a row while it is
            // shifted by an animation; the rectangle spans from bottom minus thickness up to
            // bottom, inside the row's lower edge.
            float bottom = (float) (child.getBottom() + MathKt.roundToInt(child.getTranslationY()));
            float left = child.getLeft();
            float right = child.getRight();
            canvas.drawRect(left, bottom - this.thickness, right, bottom, this.paint);
        }
    }
}
