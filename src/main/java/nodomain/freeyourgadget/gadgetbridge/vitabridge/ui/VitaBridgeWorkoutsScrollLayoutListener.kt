/*
 * Runs once after the next layout of the view it is attached to. It then posts a
 * VitaBridgeWorkoutsScrollRunnable that scrolls to the given day's header.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import androidx.core.widget.NestedScrollView

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.databinding.FragmentVbWorkoutsBinding

class VitaBridgeWorkoutsScrollLayoutListener(
    private val header: View,
    private val scroll: NestedScrollView,
    private val date: LocalDate,
    private val binding: FragmentVbWorkoutsBinding,
    private val fragment: VitaBridgeWorkoutsFragment
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View?, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
        // The listener removes itself first, so later layouts post no further scrolls; a null view
        // throws.
        v!!.removeOnLayoutChangeListener(this)
        // Defer one frame so the scroll geometry is final.
        scroll.post(VitaBridgeWorkoutsScrollRunnable(header, scroll, date, binding, fragment))
    }
}
