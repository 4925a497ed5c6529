/*
 * Finishes a companion-device association on the UI thread. Id 0 only posts a copy of itself with
 * id 1 through runOnUiThread. Any other id clears the in-flight flag, starts observing
 * deviceAddress, toasts the device alias or name, then refreshes the checks once.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Toast
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.vitabridge.R

internal class KeepAliveRunnable(
    private val activity: VitaBridgeKeepAliveActivity,
    private val deviceAddress: String,
    private val device: GBDevice,
    private val classId: Byte,
) : Runnable {
    override fun run() {
        when (classId.toInt()) {
            0 -> {
                activity.runOnUiThread(
                    KeepAliveRunnable(activity, deviceAddress, device, 1),
                )
                return
            }

            else -> {
                // refresh = false avoids a second refresh, since refreshChecks runs at the end of
                // this branch.
                activity.clearCompanionAssociationInFlight(refresh = false)
                CompanionDeviceUtil.StartObserving(activity, deviceAddress)
                GB.toast(activity, activity.getString(R.string.vb_permissions_association_success, device.aliasOrName), Toast.LENGTH_SHORT, GB.INFO, null)
                activity.refreshChecks(manual = false)
                return
            }
        }
    }
}
