/*
 * Uses one View.OnTouchListener class for several screens. classId picks a body, and the two
 * untyped constructor arguments are cast to the types that body expects. A caller that pairs an id
 * with the wrong arguments gets a ClassCastException on the first touch. The bodies cover
 * pull-to-refresh gating, keeping a parent from intercepting horizontal or multi-finger gestures,
 * and starting drag-to-reorder from a handle.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppReplacementsActivity
import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayManagerSheet

// classId selects which of the shared touch listener bodies runs
class ControlCenterv2TouchListener(
  private val first: Any,
  private val second: Any,
  private val classId: Byte
) : View.OnTouchListener {
  @Suppress("UNCHECKED_CAST")
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    return when (classId.toInt()) {
      0 -> {
        val centerv = first as ControlCenterv2
        val prefs = second as GBPrefs
        // While refresh-on-swipe is enabled, every MOVE turns the swipe layout off and any other
        // action turns it back on, so it stays off for the length of a drag and returns on
        // release.
        if (prefs.refreshOnSwipe()) {
          // Don't let pull-to-refresh steal horizontal swipes
          if (event.action == MotionEvent.ACTION_MOVE) {
            centerv.swipeLayout.isEnabled = false
          } else {
            centerv.swipeLayout.isEnabled = true
          }
        }
        // Returning false leaves the event to the view's own handling.
        false
      }

      1 -> {
        // The caller shares these FloatRef boxes, which carry the down position from one event to
        // the next.
        val startX = first as Ref.FloatRef
        val startY = second as Ref.FloatRef
        when (event.actionMasked) {
          MotionEvent.ACTION_DOWN -> {
            startX.element = event.x
            startY.element = event.y
          }

          MotionEvent.ACTION_MOVE -> {
            // For example, a down at (0,0) followed by a move to (30,10) gives 30 > 10, which
            // counts as horizontal. A tie counts as vertical.
            val horizontal = abs(event.x - startX.element) > abs(event.y - startY.element)
            // The parent is also blocked whenever two or more pointers are down, such as during a
            // pinch.
            view.parent.requestDisallowInterceptTouchEvent(event.pointerCount > 1 || horizontal)
          }

          MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
            view.parent.requestDisallowInterceptTouchEvent(false)

          // A second finger blocks interception at once, before any move arrives.
          MotionEvent.ACTION_POINTER_DOWN ->
            view.parent.requestDisallowInterceptTouchEvent(true)
        }
        false
      }

      3 -> {
        val adapter = first as NotificationAppReplacementsActivity.ReplacementAdapter
        val holder = second as NotificationAppReplacementsActivity.ReplacementAdapter.ViewHolder
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
          val touchHelper = adapter.touchHelper
          touchHelper?.startDrag(holder)
        }
        false
      }

      else -> {
        // Here first is a callback that takes the holder and starts its drag.
        val onStartDrag = first as (VitaBridgeTodayManagerSheet.MetricHolder) -> Any?
        val holder = second as VitaBridgeTodayManagerSheet.MetricHolder
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
          view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
          onStartDrag.invoke(holder)
        }
        // Unlike the other bodies, this one consumes the touch, so the view's own click handling
        // never sees it.
        true
      }
    }
  }
}
