/*
 * Starts an activity through the fragment's requestHealthConnect launcher, so the result comes
 * back to the fragment. classId 0 opens device discovery and any other value opens the Health
 * Connect screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2

class VitaBridgeTodayFragmentLaunchAction(
    private val fragment: VitaBridgeTodayFragment,
    private val context: Context,
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        if (classId.toInt() == 0) {
            fragment.requestHealthConnect.launch(Intent(context, DiscoveryActivityV2::class.java))
        } else {
            fragment.requestHealthConnect.launch(Intent(context, VitaBridgeHealthConnectActivity::class.java))
        }
        return Unit
    }
}
