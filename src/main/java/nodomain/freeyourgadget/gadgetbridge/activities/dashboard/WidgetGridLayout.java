/*
 * Lays out child views on a grid of equal-width columns, where each child asks for a start column,
 * a column span and a pixel height through its WidgetGridLayout$LayoutParams. Measuring does the
 * real work. It turns each request into a GridRect whose x and width are in columns and whose y
 * and height are in pixels, passes the list to WidgetGrid.stack for row placement, and caches the
 * child/rect pairs in stacked. onLayout only converts those cached rects to pixel positions, so it
 * depends on onMeasure having run first. Touch interception is a flag set by the owner, and each
 * down position is recorded.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.math.MathKt;

import nodomain.freeyourgadget.gadgetbridge.widgets.GridRect;
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetGrid;

public final class WidgetGridLayout extends ViewGroup {

    /**
     * Starts at 6 and divides the content width; setColumns requests a new layout whenever the
     * value changes.
     */
    public int columns;
    /**
     * Pixel width of one column, recomputed in every onMeasure; it stays fractional so rounding
     * happens only at cell edges.
     */
    public float cellSize;
    /**
     * Child/rect pairs from the latest measure pass, read by onLayout; empty until the first
     * measure, so an earlier layout places nothing.
     */
    public List<Pair<View, GridRect>> stacked;
    /**
     * When true, onInterceptTouchEvent claims each gesture from its start, so children stop
     * receiving its events.
     */
    public boolean interceptTouches;
    public float lastDownX;
    public float lastDownY;

    public WidgetGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.columns = 6;
        this.stacked = EmptyList.INSTANCE;
    }

    @Override
    public final boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's own params are accepted; others go through generateLayoutParams, which
        // keeps margins but none of the grid fields.
        return p instanceof WidgetGridLayout$LayoutParams;
    }

    @Override
    public final ViewGroup.LayoutParams generateDefaultLayoutParams() {
        WidgetGridLayout$LayoutParams defaultParams = new WidgetGridLayout$LayoutParams();
        return defaultParams;
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        WidgetGridLayout$LayoutParams newParams = new WidgetGridLayout$LayoutParams();
        if (p instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) p;
            newParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, marginParams.bottomMargin);
        }
        return newParams;
    }

    @Override
    public final ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        ViewGroup.MarginLayoutParams p = new WidgetGridLayout$LayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(this.getContext(), attrs);
        p.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
        return p;
    }

    @Override
    public final boolean shouldDelayChildPressedState() {
        return false;
    }

    public final int getColumns() {
        return this.columns;
    }

    public final void setColumns(int columns) {
        if (this.columns == columns) {
            return;
        }

        this.columns = columns;
        this.requestLayout();
    }

    /**
     * Only meaningful after a measure pass; before that it is 0.
     */
    public final float getColumnWidth() {
        return this.cellSize;
    }

    public final boolean getInterceptTouches() {
        return this.interceptTouches;
    }

    public final void setInterceptTouches(boolean value) {
        this.interceptTouches = value;
    }

    public final float getLastDownX() {
        return this.lastDownX;
    }

    public final float getLastDownY() {
        return this.lastDownY;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        ev.getClass();
        // Action 0 is ACTION_DOWN; the start of every gesture is recorded whether or not this view
        // then intercepts it.
        if (ev.getActionMasked() == 0) {
            this.lastDownX = ev.getX();
            this.lastDownY = ev.getY();
        }
        return this.interceptTouches;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        List<Pair<View, GridRect>> stackedChildren = this.stacked;
        Iterator iterator = stackedChildren.iterator();
        while (iterator.hasNext()) {
            Pair pair = (Pair) iterator.next();
            View child = (View) pair.component1();
            GridRect rect = (GridRect) pair.component2();
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.getClass();
            WidgetGridLayout$LayoutParams gridParams = (WidgetGridLayout$LayoutParams) layoutParams;
            // x is in columns and uses the same rounding as onMeasure, so this left edge lines up
            // with the width measured there; y is already in pixels because pixel heights were
            // stacked.
            int childLeft = this.getPaddingLeft() + MathKt.roundToInt((float) rect.x * this.cellSize) + gridParams.leftMargin;
            int childTop = this.getPaddingTop() + rect.y + gridParams.topMargin;
            child.layout(
                    childLeft,
                    childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight()
            );
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 320 with 10px padding on each side and 6 columns gives (320-20)/6 = 50
        // pixels per column.
        this.cellSize = (float) (width - this.getPaddingLeft() - this.getPaddingRight()) / this.columns;
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != View.GONE) children.add(getChildAt(i));

        List<GridRect> stacks = new ArrayList<GridRect>();
        for (View view : children) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.getClass();
            WidgetGridLayout$LayoutParams gridParams = (WidgetGridLayout$LayoutParams) params;
            // Every request starts at y 0 and carries the child's full vertical footprint (height
            // plus top and bottom margins), so stacked rows leave room for the margins.
            GridRect stackEntry = new GridRect(gridParams.cellX, 0, gridParams.cellWidth, gridParams.childHeight + gridParams.topMargin + gridParams.bottomMargin);
            stacks.add(stackEntry);
        }

        // Place the requested cells into rows of the grid
        List<GridRect> gridRects = WidgetGrid.stack(this.columns, stacks);
        // zip pairs by index and stops at the shorter list, so the i-th rect must belong to the
        // i-th child.
        this.stacked = CollectionsKt.zip(children, gridRects);

        for (Pair<View, GridRect> pair : this.stacked) {
            View view = pair.component1();
            GridRect rect = pair.component2();
            int childW;
            int childH;
            WidgetGridLayout$LayoutParams gridParams = (WidgetGridLayout$LayoutParams) view.getLayoutParams();
            // Width is the rounded right edge minus the rounded left edge, so neighbouring cells
            // share one boundary and no gaps build up. With cellSize 50.5, x 1 and width 2, the
            // result is round(151.5)=152 minus round(50.5)=51 = 101 before margins, clamped at 0.
            childW = Math.max(0, MathKt.roundToInt((float) (rect.x + rect.width) * this.cellSize) - MathKt.roundToInt((float) rect.x * this.cellSize) - gridParams.leftMargin - gridParams.rightMargin);
            childH = Math.max(0, gridParams.childHeight);
            // Both sizes use MeasureSpec.EXACTLY, so children cannot choose their own size.
            view.measure(MeasureSpec.makeMeasureSpec(childW, 1073741824),
                    MeasureSpec.makeMeasureSpec(childH, 1073741824));
        }

        // Content height is the lowest rect bottom; with no children it stays null and the height
        // becomes padding only.
        Iterator<GridRect> rectIterator = gridRects.iterator();
        Integer maxBottom;
        if (!rectIterator.hasNext()) {
            maxBottom = null;
        } else {
            GridRect firstRect = rectIterator.next();
            maxBottom = firstRect.y + firstRect.height;
            while (rectIterator.hasNext()) {
                GridRect rect = rectIterator.next();
                Integer bottom = rect.y + rect.height;
                if (((Comparable) maxBottom).compareTo(bottom) < 0) {
                    maxBottom = bottom;
                }
            }
        }

        int contentHeight;
        contentHeight = maxBottom != null ? maxBottom.intValue() : 0;
        int measuredHeight = this.getPaddingTop() + contentHeight + this.getPaddingBottom();
        // Width is taken from the spec size whatever its mode, while height always comes from the
        // content.
        super.setMeasuredDimension(width, measuredHeight);
    }
}
