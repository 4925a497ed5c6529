/*
 * A no-argument action bound to one device, with classId choosing the work. Ids 0 and 3 open the
 * VitaBridgeDialogs intent for the device address with false. Id 1 and ids above 3 open it with
 * true. Id 2 refreshes. The secondary constructor takes its arguments in swapped order and fixes
 * classId 2.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWatchfaceActivityDeviceAction(
    private val activity: VitaBridgeWatchfaceActivity,
    private val device: GBDevice,
    private val classId: Byte,
) : () -> Unit {

    constructor(device: GBDevice, activity: VitaBridgeWatchfaceActivity) : this(activity, device, 2)

    override operator fun invoke() = when (classId) {
        0.toByte() -> Unit.also {
            activity.startActivity(
                VitaBridgeDialogs.intent(activity, device.mAddress, false)
            )
        }
        1.toByte() -> Unit.also {
            activity.startActivity(
                VitaBridgeDialogs.intent(activity, device.mAddress, true)
            )
        }
        2.toByte() -> Unit.also {
            // Refresh runs only for a connected device. Otherwise a message asks the user to
            // connect first and nothing is refreshed.
            if (device.isConnected) {
                activity.refresh()
            } else {
                activity.message(activity.getString(R.string.vb_r2_dev_wf_connect_first))
            }
        }
        3.toByte() -> Unit.also {
            activity.startActivity(
                VitaBridgeDialogs.intent(activity, device.mAddress, false)
            )
        }
        else ->
            Unit.also {
                activity.startActivity(
                    VitaBridgeDialogs.intent(activity, device.mAddress, true)
                )
            }
    }
}
