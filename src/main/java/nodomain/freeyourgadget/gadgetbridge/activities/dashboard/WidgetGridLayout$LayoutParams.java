package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.view.ViewGroup;

/** Where a child of a {@link WidgetGridLayout} asks to sit: its column, its span and its height in pixels. */
public class WidgetGridLayout$LayoutParams extends ViewGroup.MarginLayoutParams {
    public int cellX;
    public int cellWidth = 1;
    public int childHeight;

    public WidgetGridLayout$LayoutParams() {
        super(MATCH_PARENT, WRAP_CONTENT);
    }

    public WidgetGridLayout$LayoutParams(int cellX, int cellWidth, int childHeight) {
        this();
        this.cellX = cellX;
        this.cellWidth = cellWidth;
        this.childHeight = childHeight;
    }
}
