/*
 * Connects or disconnects the device through its device service, depending on `disconnect`. When
 * connecting, it may first show the experimental-connection tip, then calls connect(false).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

internal class VitaBridgeDevicesConnectToggle(
    private val device: GBDevice,
    private val disconnect: Boolean,
    private val fragment: VitaBridgeDevicesFragment,
    private val context: Context,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val service = GBApplication.deviceService(device)
        if (disconnect) {
            service.disconnect()
        } else {
            // The tip is shown before the connection is started, and the connect call still
            // follows.
            fragment.maybeShowExperimentalConnectTip(context, device)
            service.connect(false)
        }
        return kotlin.Unit
    }
}
