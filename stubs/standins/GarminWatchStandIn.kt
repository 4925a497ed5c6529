/*
 * Stands in for a Garmin watch that the device service can connect (this program talks no Garmin
 * protocol, so GarminCoordinator has no device support): paired through the device manager, it
 * connects when the app asks, reports its capabilities into the device's preferences (as a
 * Garmin watch reports them on connecting) and becomes initialized. Files sent to it go through
 * the app's own Garmin coordinator and install handler; on the device service's install request it
 * takes the file while busy, keeps it among its apps and reports itself idle again.
 */
package standins

import android.net.Uri
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCapability
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.AbstractDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport

class GarminWatchStandIn(address: String, private val capabilities: Set<GarminCapability>) {
    val device: GBDevice = object : GBDevice(address, "Forerunner 945", null, DeviceType.GARMIN) {
        override fun getDeviceCoordinator() = coordinator
    }

    /** The apps the watch has taken, as sent. */
    val apps = mutableListOf<ByteArray>()

    private val coordinator = object : GarminCoordinator() {
        override fun createDeviceSupport(device: GBDevice): DeviceSupport = Support()
    }

    private inner class Support : AbstractDeviceSupport() {
        override fun connect(): Boolean {
            GBApplication.getDeviceSpecificSharedPrefs(gbDevice.address).edit()
                .putStringSet(GarminCoordinator.PREF_CAPABILITIES, capabilities.map { it.name }.toSet()).apply()
            gbDevice.state = GBDevice.State.INITIALIZED
            gbDevice.sendDeviceUpdateIntent(context)
            return true
        }

        override fun onInstallApp(uri: Uri) {
            gbDevice.setBusyTask("Installing")
            apps += context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            gbDevice.unsetBusyTask()
            gbDevice.sendDeviceUpdateIntent(context)
        }

        override fun dispose() = Unit
    }

    /** Pairs the watch with the app; the app connects it when it needs it. */
    fun pair(app: GBApplication): GarminWatchStandIn {
        app.deviceManager.add(device)
        return this
    }
}
