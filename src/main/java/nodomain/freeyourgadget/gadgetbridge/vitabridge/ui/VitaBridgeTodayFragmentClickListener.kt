/*
 * Routes taps on the Today screen's controls to VitaBridgeTodayFragment, choosing the behaviour by
 * the classId given at construction rather than by which view was tapped. Most branches call a
 * single fragment method. Id 6 decides where to go from stored preferences, the device manager's
 * device list and the health store's count of sinks that need action. Any other id toggles the
 * inline live heart-rate stream, using the fragment's controller, handler and ticker together.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import androidx.lifecycle.coroutineScope

import java.time.LocalDate

import java.util.Collections

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState.CONNECTING
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeLiveHeartRateController.LiveHrState.STREAMING
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetDataScopeAction
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TodayWidgetAction
import nodomain.freeyourgadget.vitabridge.R

/**
 * classId is fixed per instance, so each listener object serves one control; ids 0 to 6 have their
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
            6 -> {
                val context = fragment.requireContext()
                val prefs = VitaBridgePrefs(context)
                val devices = Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList)
                val actionNeededSinks = VitaBridgeHealthStore(context).countActionNeededSinks(prefs)
                // Sinks that need action are checked first, so with two such sinks the outlets
                // screen opens even when no device is paired.
                if (actionNeededSinks > 0) {
                    fragment.requestHealthConnect.launch(VitaBridgeDataOutletsActivity.createIntent(context, null))
                } else if (devices.isEmpty() && !prefs.hasAnyActiveSink()) {
                    // Nothing is set up yet: offer the setup steps
                    val dialogContext = fragment.requireContext()
                    val title = fragment.getText(R.string.vb_bridge_setup_title)
                    val items = listOf(
                        dialogContext.getString(R.string.vb_r2_tdy_setup_hc),
                        dialogContext.getString(R.string.vb_r2_tdy_setup_device),
                        dialogContext.getString(R.string.vb_r2_tdy_setup_outlets)
                    ).map { VitaBridgeDialogs.ChoiceItem(it, null) }
                    // The three setup entries have null as their second argument, and a picked
                    // entry is handled by the WidgetDataScopeAction built with id 10.
                    VitaBridgeDialogs.showActionList(
                        dialogContext,
                        title,
                        items,
                        onSelect = WidgetDataScopeAction(fragment, dialogContext, 10)
                    )
                } else {
                    (fragment.activity as? ControlCenterv2)?.navigateToVitaBridgeTab(2)
                }
            }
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
