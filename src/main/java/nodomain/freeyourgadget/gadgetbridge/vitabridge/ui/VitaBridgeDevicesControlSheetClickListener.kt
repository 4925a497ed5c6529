/*
 * Opens the fragment's control sheet for the captured device on click; both classId branches make
 * the same call, so the id has no effect.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

class VitaBridgeDevicesControlSheetClickListener(
    private val fragment: VitaBridgeDevicesFragment,
    private val device: GBDevice,
    private val classId: Byte,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId.toInt()) {
            0 -> fragment.showDeviceControlSheet(device)
            else -> fragment.showDeviceControlSheet(device)
        }
    }

}
