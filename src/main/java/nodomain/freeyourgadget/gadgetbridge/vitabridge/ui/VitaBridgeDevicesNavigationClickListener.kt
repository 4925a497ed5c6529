/*
 * Sends a click on one of the devices screen's navigation controls to a fixed action picked by the
 * classId given at construction. Most branches start another screen from the fragment. One branch
 * instead flips a fragment flag and redraws the devices card in place.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2


internal class VitaBridgeDevicesNavigationClickListener(
    private val fragment: VitaBridgeDevicesFragment,
    private val classId: Byte,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // classId is widened to Int before matching, so any value outside 0 to 8, including a
        // negative byte, falls through to the dialog intent at the end.
        when (classId.toInt()) {
            0 -> fragment.openDataOutlet("webhook")
            1 -> fragment.startActivity(Intent(fragment.requireContext(), VitaBridgeDataOutletsActivity::class.java))
            2 -> {
                val intent = VitaBridgeDataOutletsActivity.createIntent(fragment.requireContext(), null)
                fragment.startActivity(intent)
            }
            3 -> fragment.openDataOutlet("webhook")
            4 -> fragment.openDataOutlet("file")
            5 -> {
                // The flag is flipped before the redraw, so renderMyDevicesCard sees the new
                // value; two clicks restore the starting state.
                fragment.hiddenSectionExpanded = !fragment.hiddenSectionExpanded
                fragment.renderMyDevicesCard()
            }
            6 -> fragment.startActivity(Intent(fragment.requireContext(), DiscoveryActivityV2::class.java))
            7 -> fragment.startActivity(Intent(fragment.requireContext(), VitaBridgeSupportedDevicesActivity::class.java))
            8 -> fragment.startActivity(Intent(fragment.requireContext(), VitaBridgeHealthConnectActivity::class.java))
            // Any other id opens the watch faces: the phone library, for no device in particular.
            else -> {
                val host = fragment.requireContext()
                fragment.startActivity(VitaBridgeDialogs.intent(host, null, true))
            }
        }
    }

}
