/*
 * Turns a horizontal swipe into a day change: ACTION_DOWN stores the start point in the shared
 * FloatRefs and claims the gesture, so ACTION_UP, which measures the displacement, can call
 * selectDate.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import java.time.LocalDate

import kotlin.jvm.internal.Ref

internal class VitaBridgeMetricDetailActivitySwipeListener(
    @JvmField val startX: Ref.FloatRef,
    @JvmField val startY: Ref.FloatRef,
    @JvmField val activity: VitaBridgeMetricDetailActivity,
) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.x
                startY.element = event.y
                true
            }
            MotionEvent.ACTION_UP -> {
                val touchSlop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()
                val deltaX = event.x - startX.element
                val deltaY = event.y - startY.element
                val selectedDate = activity.selectedDate
                val today = LocalDate.now()
                // Horizontal swipe: right goes to the previous day, left to the next one up to today.
                when {
                    // Moves shorter than the platform touch slop count as taps and change nothing.
                    kotlin.math.abs(deltaX) < touchSlop -> null
                    // Horizontal travel must exceed 1.5 times the vertical travel; dx 60 with dy
                    // 50 is rejected because 60 <= 75.
                    kotlin.math.abs(deltaX) <= kotlin.math.abs(deltaY) * 1.5f -> null
                    deltaX > 0 -> if (selectedDate > LocalDate.MIN) selectedDate.minusDays(1) else null
                    // A left swipe advances only while the date is before today.
                    selectedDate < today -> selectedDate.plusDays(1)
                    else -> null
                }?.let(activity::selectDate)
                // Returns false even after a swipe, so the event is not reported as consumed.
                false
            }
            else -> false
        }
    }
}
