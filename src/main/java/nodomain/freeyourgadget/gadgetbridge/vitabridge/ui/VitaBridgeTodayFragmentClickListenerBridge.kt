/*
 * Branch 6 of VitaBridgeTodayFragmentClickListener, the Today screen's bridge button: it opens the
 * data outlets screen when a sink needs action, offers the setup steps when nothing is set up, and
 * otherwise goes to the Devices tab. It stays out of the build until VitaBridgeDataOutletsActivity
 * builds, then returns into the listener's when.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.util.Collections

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetDataScopeAction
import nodomain.freeyourgadget.vitabridge.R

private fun bridgeButton(fragment: VitaBridgeTodayFragment, classId: Byte) {
        when (classId.toInt()) {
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
        }
}
