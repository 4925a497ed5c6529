/*
 * What a screen that works over a device's Wi-Fi session checks before it starts: that the device
 * is still connected to the app (its Bluetooth link carries the Wi-Fi session's setup). Then the
 * screen's work runs; otherwise its failure callback does.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.wifi

import androidx.appcompat.app.AppCompatActivity
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

class WifiSessionScreen(private val activity: AppCompatActivity, private val device: GBDevice) {
    fun runWhenReady(onReady: () -> Unit, onFailure: (() -> Unit)?) {
        val current = GBApplication.app().deviceManager.getDeviceByAddress(device.address)
        if (activity.isFinishing) return
        if (current != null && current.isInitialized) onReady() else onFailure?.invoke()
    }
}
