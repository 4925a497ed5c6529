/*
 * Branches of VitaBridgeDevicesFragmentLambda28 kept out of the build: 4 opens the alarms screen
 * (ConfigureAlarms, a part of the larger program that no job runs), any other id the watch-face
 * screen (VitaBridgeWatchfaceActivity), which is not in the build yet.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.activities.ConfigureAlarms
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

internal fun VitaBridgeDevicesFragmentLambda28Pending(dialog: BottomSheetDialog, fragment: VitaBridgeDevicesFragment, context: Context, device: GBDevice, classId: Byte) {
        when (classId.toInt()) {
            // Values above 4 and negative bytes all reach the `else` branch, so they open watchfaces.
            4 -> {
                dialog.dismiss()
                // The device travels as the "device" extra for the alarms screen to read.
                fragment.startActivity(
                    Intent(context, ConfigureAlarms::class.java)
                        .putExtra("device", device)
                )
            }
            else -> {
                dialog.dismiss()
                // Opens the watchface screen for this device's address, with the flag set to
                // false.
                fragment.startActivity(VitaBridgeWatchfaceActivity.intent(context, device.address, false))
            }
        }
}
