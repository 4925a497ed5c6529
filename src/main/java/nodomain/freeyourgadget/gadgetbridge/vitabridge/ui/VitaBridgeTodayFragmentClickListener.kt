/*
 * Routes taps on the Today screen's controls to VitaBridgeTodayFragment, choosing the behaviour by
 * the classId given at construction rather than by which view was tapped. Most branches call a
 * single fragment method. Id 6, the bridge button that opens the data outlets screen, stands in
 * VitaBridgeTodayFragmentClickListenerBridge.kt until that screen builds. Any other id toggles the
 * inline live heart-rate stream, using the fragment's controller, handler and ticker together.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import androidx.lifecycle.coroutineScope

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState.CONNECTING
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState.STREAMING
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TodayWidgetAction

/**
 * classId is fixed per instance, so each listener object serves one control; ids 0 to 5 have their
 * own branches and every other value falls into the live heart-rate toggle.
 */
class VitaBridgeTodayFragmentClickListener(
    private val fragment: VitaBridgeTodayFragment,
    private val classId: Byte
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId.toInt()) {
            0 -> {
                val context = fragment.requireContext()
                // The view lifecycle's scope is cancelled when the fragment's view is destroyed,
                // so the calendar sheet's work does not outlive the view.
                val coroutineScope = fragment.viewLifecycleOwner.lifecycle.coroutineScope
                VitaBridgeCalendarSheet.show(
                    context,
                    coroutineScope,
                    fragment.selectedDate,
                    VitaBridgeCalendarSheet.Mode.DAY,
                    TodayWidgetAction(fragment, 18)
                )
            }
            // Ids 1 and 2 move the selected week back or forward by one week.
            1 -> fragment.shiftSelectedWeek(-1L)
            2 -> fragment.shiftSelectedWeek(1L)
            3 -> fragment.openManagerSheet(false)
            4 -> fragment.selectDate(LocalDate.now())
            5 -> fragment.openManagerSheet(true)
            else -> {
                val liveHrTicker = fragment.liveHrTicker
                val liveHrHandler = fragment.liveHrHandler
                val liveHrController = fragment.liveHrController
                val inlineLiveHr = fragment.inlineLiveHr
                // Without inline live heart-rate state the tap does nothing.
                if (inlineLiveHr != null) {
                    val state = liveHrController.state
                    // A tap while connecting or streaming stops the stream; in any other state it
                    // binds the inline mode's device and starts the stream.
                    if (state !is CONNECTING && state !is STREAMING) {
                        liveHrController.bindDevice(inlineLiveHr.mode)
                        liveHrController.start()
                        // Pending ticker posts are removed first so repeated starts cannot queue a
                        // second ticker; the first tick then runs one second later.
                        liveHrHandler.removeCallbacks(liveHrTicker)
                        liveHrHandler.postDelayed(liveHrTicker, 1000L)
                        fragment.renderInlineLiveHrState()
                    } else {
                        fragment.stopInlineLiveHr()
                    }
                }
            }
        }
    }
}
