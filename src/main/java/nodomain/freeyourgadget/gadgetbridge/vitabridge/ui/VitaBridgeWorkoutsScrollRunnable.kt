/*
 * Smoothly scrolls the workouts NestedScrollView so a day's header lands near the top. It does
 * nothing if the view binding or that day's header view has been replaced since the scroll was
 * posted.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import androidx.core.widget.NestedScrollView

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.databinding.FragmentVbWorkoutsBinding

class VitaBridgeWorkoutsScrollRunnable(
    private val header: View,
    private val scroll: NestedScrollView,
    private val date: LocalDate,
    private val binding: FragmentVbWorkoutsBinding,
    private val fragment: VitaBridgeWorkoutsFragment
) : Runnable {
    override fun run() {
        // Only act if this binding is still current and the header is still
        // the one shown for this day.
        if (fragment._binding === binding && fragment.dayHeaderViews[date] === header) {
            val headerLoc = IntArray(2).also { header.getLocationInWindow(it) }
            val scrollLoc = IntArray(2).also { scroll.getLocationInWindow(it) }
            // The two window positions give the header's offset within the visible viewport, and
            // adding scrollY turns it into a content offset; for example, 900 − 200 + 300 = 1000,
            // before the 8dp gap is subtracted and the result is clamped at zero.
            val y = (headerLoc[1] - scrollLoc[1]) + scroll.scrollY
            // Leave a small gap above the header.
            scroll.smoothScrollTo(0, (y - scroll.context.dp(8)).coerceAtLeast(0))
        }
    }
}
