/*
 * The branch of VitaBridgeDevicesSheetAction kept out of the build: 4 opens the alarms screen
 * (ConfigureAlarms, a part of the larger program that no job runs).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.activities.ConfigureAlarms
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

internal fun VitaBridgeDevicesSheetActionPending(dialog: BottomSheetDialog, fragment: VitaBridgeDevicesFragment, context: Context, device: GBDevice, classId: Byte) {
        when (classId.toInt()) {
            4 -> {
                dialog.dismiss()
                // The device travels as the "device" extra for the alarms screen to read.
                fragment.startActivity(
                    Intent(context, ConfigureAlarms::class.java)
                        .putExtra("device", device)
                )
            }
        }
}
