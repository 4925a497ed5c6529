/*
 * Runs one action on a single device when called as a no-argument callback, with classId choosing
 * the action: sync or connect, wake a scale, find the device, or open the delete screen. The sync
 * and find branches look the device up again by address, so they act on the device manager's
 * current entry. They return quietly when that entry is missing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent

import kotlin.Unit

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.DeviceDeleteActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeDevicesDeviceActionCallback(
    private val fragment: VitaBridgeDevicesFragment,
    private val context: Context,
    private val device: GBDevice,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val dev = GBApplication.app().deviceManagerInstance.getDeviceByAddress(device.address) ?: return
                // A busy device gets nothing, so a repeat tap during ongoing work adds no second
                // request.
                if (dev.isBusy) return
                val svc = GBApplication.deviceService(dev)
                // An initialized device fetches recorded data. An unconnected device is connected
                // after the optional tip. A device that is already connecting is left alone, so no
                // second connect starts.
                when {
                    dev.isInitialized -> svc.onFetchRecordedData(7149)
                    !VitaBridgeDevicesFragment.isConnecting(dev) -> {
                        fragment.maybeShowExperimentalConnectTip(context, dev)
                        svc.connect(false)
                    }
                    else -> {}
                }
                Unit
            }
            1 -> fragment.wakeScale(context, device.address).let { Unit }
            2 -> {
                val dev = GBApplication.app().deviceManagerInstance.getDeviceByAddress(device.address) ?: return Unit
                // Find is requested only when the device is initialized and its coordinator
                // reports support; otherwise nothing happens and no toast appears.
                if (dev.isInitialized && dev.type.deviceCoordinator.supportsFindDevice(dev)) {
                    GBApplication.deviceService(dev).onFindDevice(true)
                    GB.toast(context, fragment.getString(R.string.vb_devices_find_requested), 0, GB.INFO, null)
                }
            }
            else -> {
                fragment.startActivity(Intent(context, DeviceDeleteActivity::class.java).apply {
                    putExtra(GBDevice.EXTRA_DEVICE, device)
                    putExtra("delete_files", false)
                })
            }
        }
    }

}
