/*
 * Stands in for a smartwatch that shows the weather, since none of the devices this program
 * supports does: a paired device whose coordinator offers weather and whose support, once the
 * device service connects it, takes each forecast the app sends (DeviceService.onSendWeather)
 * from the app's weather store, as a watch would receive it.
 */
package standins

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.UnknownDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.model.Weather
import nodomain.freeyourgadget.gadgetbridge.model.WeatherSpec
import nodomain.freeyourgadget.gadgetbridge.service.AbstractDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport

class WeatherWatchStandIn(address: String) {
    /** The forecasts the watch received, oldest first. */
    val received = mutableListOf<WeatherSpec>()

    val device: GBDevice = object : GBDevice(address, "Weather watch", null, DeviceType.UNKNOWN) {
        override fun getDeviceCoordinator() = coordinator
    }

    private val coordinator = object : UnknownDeviceCoordinator() {
        override fun supportsWeather(device: GBDevice) = true
        override fun createDeviceSupport(device: GBDevice): DeviceSupport = Support()
    }

    private inner class Support : AbstractDeviceSupport() {
        override fun connect(): Boolean {
            gbDevice.state = GBDevice.State.INITIALIZED
            gbDevice.sendDeviceUpdateIntent(context)
            return true
        }

        override fun onSendWeather() {
            received += Weather.getWeatherSpecs().first()
        }

        override fun dispose() = Unit
    }

    /** Pairs the watch with the app and lets the device service connect it. */
    fun pair(app: GBApplication): WeatherWatchStandIn {
        app.deviceManager.add(device)
        GBApplication.deviceService(device).connect()
        return this
    }
}
