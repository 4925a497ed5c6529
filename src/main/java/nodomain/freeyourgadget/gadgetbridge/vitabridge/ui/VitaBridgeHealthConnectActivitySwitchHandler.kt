/*
 * Reacts to the Health Connect switch: turning it on starts a permission request, and turning it
 * off disables the integration and confirms with a toast.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeHealthConnectActivitySwitchHandler(
    private val activity: VitaBridgeHealthConnectActivity,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        // Ignore changes made programmatically while the switch is being updated
        if (activity.updatingSwitch) {
            return
        }
        if (enabled) {
            activity.requestPermissions(true)
        } else {
            activity.disableIntegration()
            activity.toast(activity.getString(R.string.vb_ui_s_7b926a5a))
        }
    }
}
