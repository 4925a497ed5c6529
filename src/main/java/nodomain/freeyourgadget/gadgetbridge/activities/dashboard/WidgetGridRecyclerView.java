/*
 * A RecyclerView whose touch interception is an outside switch, which records where each gesture
 * begins, and which sizes its height to the content height of a StackedGridLayoutManager when the
 * parent does not fix the height.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class WidgetGridRecyclerView extends RecyclerView
{
    public boolean interceptTouches;
    public float lastDownX;
    public float lastDownY;

    public WidgetGridRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev)
    {
        ev.getClass();
        // Action 0 is ACTION_DOWN; capturing it before delegating records every gesture start,
        // including gestures a child goes on to consume.
        if (ev.getActionMasked() == 0)
        {
            this.lastDownX = ev.getX();
            this.lastDownY = ev.getY();
        }

        return super.dispatchTouchEvent(ev);
    }

    public final boolean getInterceptTouches()
    {
        return this.interceptTouches;
    }

    public final void setInterceptTouches(boolean value)
    {
        this.interceptTouches = value;
    }

    public final float getLastDownX()
    {
        return this.lastDownX;
    }

    public final float getLastDownY()
    {
        return this.lastDownY;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e)
    {
        e.getClass();
        // The base implementation is never called, so interception depends only on the flag.
        return this.interceptTouches;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With an exact height the parent's size stands. Otherwise resolveSize caps the manager's
        // height plus padding at an AT_MOST limit: content 900 with 16px padding on each side
        // measures 800 under AT_MOST 800, or 932 when unspecified.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != 1073741824)
        {
            RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
            StackedGridLayoutManager gridManager;
            if (layoutManager instanceof StackedGridLayoutManager) {
                gridManager = (StackedGridLayoutManager) layoutManager;
            } else {
                gridManager = null;
            }

            // Other layout managers keep the height the base class measured.
            if (gridManager != null) {
                this.setMeasuredDimension(this.getMeasuredWidth(), View.resolveSize(gridManager.contentHeight + this.getPaddingTop() + this.getPaddingBottom(), heightMeasureSpec));
            }
        }
    }
}
