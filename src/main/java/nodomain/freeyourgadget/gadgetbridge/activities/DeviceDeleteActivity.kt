/*
 * Deletes a device from the app after the user confirms: its connection is closed, its stored row
 * and its settings are removed, and with the "delete_files" extra also its cached files. The
 * device arrives as GBDevice.EXTRA_DEVICE; the screen closes when the dialog does.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.os.Bundle
import androidx.core.content.IntentCompat
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.vitabridge.R

class DeviceDeleteActivity : AbstractGBActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val device = IntentCompat.getParcelableExtra(intent, GBDevice.EXTRA_DEVICE, GBDevice::class.java)
        if (device == null) {
            finish()
            return
        }
        val deleteFiles = intent.getBooleanExtra("delete_files", false)
        VitaBridgeDialogs.showConfirm(
            context = this,
            title = getString(R.string.vb_devices_delete_title, device.aliasOrName),
            message = getText(R.string.vb_devices_delete_message),
            confirmText = getText(R.string.vb_devices_delete),
            destructive = true,
        ) {
            val known = GBApplication.app().deviceManager.getDeviceByAddress(device.address) ?: device
            if (known.state != GBDevice.State.NOT_CONNECTED) GBApplication.deviceService(known).disconnect()
            GBApplication.app().deviceManager.remove(known)
            deleteSharedPreferences("devicesettings_" + known.address)
            if (deleteFiles) (known.deviceCoordinator as? AbstractDeviceCoordinator)?.getDeviceCacheDir(known)?.deleteRecursively()
        }.setOnDismissListener { finish() }
    }
}
