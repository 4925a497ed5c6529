/*
 * Opens a device-adding screen from a no-argument callback: classId 0 starts discovery, and any
 * other value opens the supported-devices list.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import kotlin.Unit

import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2

class VitaBridgeDevicesNavigationCallback(
    private val fragment: VitaBridgeDevicesFragment,
    private val context: Context,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> fragment.startActivity(Intent(context, DiscoveryActivityV2::class.java))
            else -> fragment.startActivity(Intent(context, VitaBridgeSupportedDevicesActivity::class.java))
        }
    }

}
