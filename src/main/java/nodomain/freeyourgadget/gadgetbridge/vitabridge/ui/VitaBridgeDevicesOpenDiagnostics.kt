/*
 * Dismisses the sheet and opens the diagnostics screen for the device. Both values of `classId`
 * pass identical arguments: the flag false, the address, the model, and the firmware version. When
 * the model is null, the device name from the device type's coordinator is used instead.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity

internal class VitaBridgeDevicesOpenDiagnostics(
    private val dialog: BottomSheetDialog,
    private val context: Context,
    private val device: GBDevice,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                dialog.dismiss()
                // With no model, the label falls back to the name resource of the device type's
                // coordinator.
                VitaBridgeDiagnosticsActivity.open(
                    context,
                    false,
                    device.address,
                    device.model
                        ?: context.getString(device.type.deviceCoordinator.deviceNameResource),
                    device.firmwareVersion,
                )
            }
            else -> {
                dialog.dismiss()
                VitaBridgeDiagnosticsActivity.open(
                    context,
                    false,
                    device.address,
                    device.model
                        ?: context.getString(device.type.deviceCoordinator.deviceNameResource),
                    device.firmwareVersion,
                )
            }
        }
        return kotlin.Unit
    }
}
