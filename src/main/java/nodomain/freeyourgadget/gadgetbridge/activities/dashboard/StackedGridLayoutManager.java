/*
 * Lays out nothing: every layout pass zeroes contentHeight and hands all attached children back to
 * the recycler without adding any again.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager that recycles all children on layout.
 */
public final class StackedGridLayoutManager extends RecyclerView.LayoutManager {
    public int contentHeight;
    public float cellSize;

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler,
                                       RecyclerView.State state) {
        contentHeight = 0;
        removeAndRecycleAllViews(recycler);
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
