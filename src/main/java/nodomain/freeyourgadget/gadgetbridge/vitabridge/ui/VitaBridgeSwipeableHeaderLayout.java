/*
 * Watches touches on a row and reports a horizontal swipe through a Function1 callback with -1L or
 * 1L. Both touch handlers share startX, startY, tracking and draggingHorizontally. DOWN records
 * the start and blocks ancestor interception, and MOVE runs detectHorizontalDrag. UP, CANCEL or a
 * second pointer run endTracking, which clears both flags and lets ancestors intercept again. Once
 * a horizontal drag is detected, onInterceptTouchEvent returns true, the rest of the gesture goes
 * to onTouchEvent, and its UP checks the distance and fires the callback.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Header row that reports horizontal swipes.
 *
 * A horizontal drag past the slop (and clearly horizontal, 1.3:1 vs the
 * vertical axis) takes over the gesture from the children, and release
 * fires #onHorizontalSwipe once if the drag covered at least
 * swipeDistance. Once a drag is horizontal it stays so for the rest of
 * the gesture; a drag that goes vertical first is given up.
 */
public final class VitaBridgeSwipeableHeaderLayout extends LinearLayout {

    /**
     * Scaled touch slop in pixels; below this much movement neither axis decides the gesture.
     */
    public final int touchSlop;
    public final int swipeDistance;

    /**
     * tracking stays true from DOWN until endTracking. draggingHorizontally latches true once
     * detectHorizontalDrag commits, and only endTracking or a new DOWN clears it.
     */
    public boolean tracking;
    public boolean draggingHorizontally;
    public float startX;
    public float startY;

    public VitaBridgeSwipeableHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int minDistance = VitaBridgeUi.dp(context, 48);
        // Taking the max keeps the release distance at least as large as the slop, which a
        // horizontal drag must already exceed.
        swipeDistance = Math.max(touchSlop, minDistance);
    }

    /** `-1` for a rightward swipe, `+1` for a leftward one. */
    public Function1<? super Long, Unit> onHorizontalSwipe;

    public final void setOnHorizontalSwipe(Function1<? super Long, Unit> listener) {
        onHorizontalSwipe = listener;
    }

    public final Function1<? super Long, Unit> getOnHorizontalSwipe() {
        return onHorizontalSwipe;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                tracking = true;
                draggingHorizontally = false;
                {
                    // Blocking ancestors at DOWN keeps a scrolling parent from taking the gesture
                    // before its direction is known; endTracking lifts the block.
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (detectHorizontalDrag(event)) {
                    // Take over this gesture from the children.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // A second finger abandons the gesture, so multi-touch never reports a swipe.
            case MotionEvent.ACTION_POINTER_DOWN:
                endTracking();
                break;
        }
        // When the gesture is not taken over, LinearLayout's default result lets children keep
        // receiving events.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the DOWN: track the gesture here.
                startX = event.getX();
                startY = event.getY();
                tracking = true;
                draggingHorizontally = false;
                {
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                detectHorizontalDrag(event);
                break;
            case MotionEvent.ACTION_UP:
                // Release decides; drags shorter than swipeDistance are
                // ignored.
                float dx = event.getX() - startX;
                // For example, with swipeDistance at 144 px, a committed drag ending 150 px to the
                // right (dx = +150) calls back with -1L, while a 100 px drag is ignored. An unset
                // listener simply skips the call.
                if (tracking && draggingHorizontally
                        && Math.abs(dx) >= swipeDistance
                        && onHorizontalSwipe != null) {
                    onHorizontalSwipe.invoke(dx > 0 ? -1L : 1L);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
            // UP falls through to here, so endTracking runs after every release whether or not a
            // swipe fired.
            case MotionEvent.ACTION_POINTER_DOWN:
                endTracking();
                break;
        }
        // Always consuming keeps this view receiving the rest of a gesture it handles, including
        // the UP that decides the swipe.
        return true;
    }

    /** Decide the gesture past the slop, with 1.3:1 dominance so a
     *  tilted vertical scroll is not taken. Returns true once the drag
     *  owns the gesture. */
    public final boolean detectHorizontalDrag(MotionEvent event) {
        // Once committed, returns true without rechecking. After tracking stops, it returns false
        // for the rest of the gesture.
        if (!tracking || draggingHorizontally) return draggingHorizontally;
        float dx = Math.abs(event.getX() - startX);
        float dy = Math.abs(event.getY() - startY);
        // Both distances are measured from the DOWN point. With a slop of 24: dx = 30, dy = 20
        // commits, since 30 > 26; dx = 30, dy = 25 does not, since 30 < 32.5.
        if (dx > touchSlop && dx > dy * 1.3f) {
            draggingHorizontally = true;
            return true;
        }
        // Vertical movement past the slop ends tracking, so later horizontal drift in the same
        // gesture can't be claimed and ancestors may scroll.
        if (dy > touchSlop) {
            endTracking();
        }
        return false;
    }

    /**
     * The shared reset for release, cancel, a second pointer and a vertical drag.
     */
    public final void endTracking() {
        tracking = false;
        draggingHorizontally = false;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
    }
}
