/*
 * Removes the system Bluetooth pairing of a device after the user confirmed it: the connection is
 * closed, the bond is removed (through the platform's hidden removeBond) and the flag of the
 * app-started LE bond is cleared; the device stays in the app.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBluetoothBondHelper
import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeDevicesRemovePairing(
    private val context: Context,
    private val fragment: VitaBridgeDevicesFragment,
    private val device: GBDevice,
) : () -> Unit {
    override fun invoke() {
        if (device.state != GBDevice.State.NOT_CONNECTED) GBApplication.deviceService(device).disconnect()
        val remote = if (VitaBridgeBluetoothBondHelper.hasConnectPermission(context)) {
            VitaBridgeBluetoothBondHelper.resolveRemoteDevice(context, device.address)
        } else null
        val removed = remote != null && runCatching { remote.javaClass.getMethod("removeBond").invoke(remote) == true }.getOrDefault(false)
        GBApplication.getDeviceSpecificSharedPrefs(device.address)?.edit()?.remove("vitabridge_system_bond_le_v2")?.apply()
        GB.toast(context, context.getString(if (removed) R.string.vb_devices_pairing_removed else R.string.vb_devices_pairing_not_removed), 0, GB.INFO, null)
        fragment.renderAll()
    }
}
