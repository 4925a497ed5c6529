/*
 * Saves a picked listening window of a scale's power policy: [window] 0 is the morning window,
 * any other the evening one.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerPolicy

class VitaBridgeSettingsGroupTimeWindowAction(
    val policy: ScalePowerPolicy,
    val device: GBDevice?,
    val activity: VitaBridgeSettingsGroupActivity,
    val window: Byte,
) : (Int, Int) -> Unit {
    override fun invoke(startMinute: Int, endMinute: Int) {
        VitaBridgeSettingsGroupActivity.renderScalePowerSave(
            device,
            activity,
            if (window.toInt() == 0) {
                policy.copy(morningStartMinute = startMinute, morningEndMinute = endMinute)
            } else {
                policy.copy(eveningStartMinute = startMinute, eveningEndMinute = endMinute)
            },
        )
    }
}
