/*
 * Lays the items out like WidgetGridLayout: each item asks for a column, a span and a pixel height
 * (cellOf), the requests are stacked in adapter order, and contentHeight holds the lowest bottom,
 * which WidgetGridRecyclerView measures its height by.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;
import nodomain.freeyourgadget.gadgetbridge.widgets.GridRect;
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetGrid;

/**
 * Layout manager that stacks the items on a grid of columns.
 */
public final class StackedGridLayoutManager extends RecyclerView.LayoutManager {
    public int contentHeight;
    public float cellSize;
    /** The number of columns the width is divided into. */
    public int columns = 6;
    /** The cell an adapter position asks for: x and width in columns, height in pixels. */
    public Function1<Integer, GridRect> cellOf = position -> new GridRect(0, 0, columns, 0);

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler,
                                       RecyclerView.State state) {
        contentHeight = 0;
        removeAndRecycleAllViews(recycler);
        cellSize = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / columns;
        List<GridRect> requests = new ArrayList<>();
        for (int position = 0; position < state.getItemCount(); position++) {
            requests.add(cellOf.invoke(position));
        }
        List<GridRect> rects = WidgetGrid.stack(columns, requests);
        for (int position = 0; position < rects.size(); position++) {
            GridRect rect = rects.get(position);
            View child = recycler.getViewForPosition(position);
            addView(child);
            int left = getPaddingLeft() + MathKt.roundToInt(rect.x * cellSize);
            int right = getPaddingLeft() + MathKt.roundToInt((rect.x + rect.width) * cellSize);
            child.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rect.height, View.MeasureSpec.EXACTLY));
            int top = getPaddingTop() + rect.y;
            layoutDecorated(child, left, top, right, top + rect.height);
            contentHeight = Math.max(contentHeight, rect.y + rect.height);
        }
    }

    /**
     * Auto-measure makes RecyclerView run onLayoutChildren while measuring, so its wrap-content
     * size follows whatever children that pass leaves attached.
     */
    @Override
    public final boolean isAutoMeasureEnabled() {
        // Let the RecyclerView measure itself from its children.
        return true;
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // New children default to the full parent width and their own content height.
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
    }
}
