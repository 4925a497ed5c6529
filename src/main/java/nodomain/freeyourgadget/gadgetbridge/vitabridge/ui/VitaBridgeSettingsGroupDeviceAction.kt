/*
 * Handles a per-device row. Id 0 opens the scale power dialog with `device.mAddress`, so the
 * dialog targets that device; any other id starts `DeviceSettingsActivity` for the same device.
 * The activity is used as the Context in both cases.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

/** Opens the scale power dialog or the device settings for [device]; [actionId] selects which. */
class VitaBridgeSettingsGroupDeviceAction(
    val activity: VitaBridgeSettingsGroupActivity,
    val device: GBDevice,
    val actionId: Byte
) : () -> Unit {

    override fun invoke() {
        val context: Context = activity
        when (actionId.toInt()) {
            0 -> context.startActivity(VitaBridgeDialogs.createIntent(context, "scale_power", device.mAddress))
            else -> DeviceSettingsActivity.start(context, device)
        }
    }
}
