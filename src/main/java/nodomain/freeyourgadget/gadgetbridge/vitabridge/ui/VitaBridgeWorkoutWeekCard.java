/*
 * Gives a Material card horizontal swipe tracking that reports through onWeekSwipe, measured
 * against weekTurnDistance. ViewGroup calls onInterceptTouchEvent for every DOWN, so the start
 * point is always recorded there and onTouchEvent needs no DOWN case. Once the drag is committed,
 * the remaining events go to onTouchEvent, whose UP fires the callback. Every reset calls
 * getParent() without a null check, so the card must be attached whenever it is touched.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;


import com.google.android.material.card.MaterialCardView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The week grid's card: it turns the weeks on a horizontal swipe. A
 * clearly horizontal drag (1.3:1 vs the vertical axis) past the touch
 * slop owns the gesture; ancestors are asked to step aside from DOWN on.
 * On release, a drag of at least weekTurnDistance is reported through
 * #onWeekSwipe.
 */
public final class VitaBridgeWorkoutWeekCard extends MaterialCardView {

    public final int touchSlop;
    /**
     * Never below touchSlop: with a 24 px slop and a 144 px value from the dp call, it is 144.
     */
    public final int weekTurnDistance;

    /**
     * Gesture state shared by both handlers and detectHorizontalDrag, and cleared on every path
     * that ends a gesture.
     */
    public boolean tracking;
    public boolean draggingHorizontally;
    public float startX;
    public float startY;

    /** `-1` for a rightward swipe, `+1` for a leftward one. */
    public Function1<? super Long, Unit> onWeekSwipe;

    public VitaBridgeWorkoutWeekCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        weekTurnDistance = Math.max(touchSlop, VitaBridgeUi.dp(context, 48));
    }

    public final Function1<? super Long, Unit> getOnWeekSwipe() {
        return onWeekSwipe;
    }

    public final void setOnWeekSwipe(Function1<? super Long, Unit> listener) {
        onWeekSwipe = listener;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                tracking = true;
                draggingHorizontally = false;
                // The gesture may turn out to be ours: keep ancestors
                // from intercepting it.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true sends the child under the finger a CANCEL and routes later events
                // to onTouchEvent.
                if (detectHorizontalDrag(event)) return true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Abandons tracking on release, cancel or a second finger; after a takeover, these
                // events reach onTouchEvent instead.
                tracking = false;
                draggingHorizontally = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                detectHorizontalDrag(event);
                break;
            case MotionEvent.ACTION_UP:
                // Release decides; drags shorter than weekTurnDistance are
                // ignored.
                float dx = event.getX() - startX;
                // A committed drag with dx = -200 against a distance of 144 fires +1L (leftward);
                // dx = +100 fires nothing.
                if (tracking && draggingHorizontally && Math.abs(dx) >= weekTurnDistance) {
                    if (onWeekSwipe != null) {
                        onWeekSwipe.invoke(dx > 0 ? -1L : 1L);
                    }
                }
                // Runs whether or not the week turned, so ancestors can intercept again.
                tracking = false;
                draggingHorizontally = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false;
                draggingHorizontally = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Consumes every event, including a DOWN no child took, so the card receives the rest of
        // that gesture.
        return true;
    }

    /** Called on MOVE. Decides the gesture once it moves past slop and
     *  commits to horizontal only when it is clearly more horizontal
     *  than vertical. */
    public final boolean detectHorizontalDrag(MotionEvent event) {
        // Latches: once horizontal, later MOVEs return true without rechecking the ratio.
        if (!tracking || draggingHorizontally) return draggingHorizontally;
        float dx = Math.abs(event.getX() - startX);
        float dy = Math.abs(event.getY() - startY);
        // With a slop of 24: dx = 40, dy = 30 commits (40 > 39); dx = 40, dy = 31 does not (40 <
        // 40.3).
        if (dx > touchSlop && dx > dy * 1.3f) {
            draggingHorizontally = true;
            return true;
        }
        // A vertical move past the slop gives up the gesture for good and stops blocking
        // ancestors, so a parent can scroll.
        if (dy > touchSlop) {
            tracking = false;
            draggingHorizontally = false;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
    }
}
