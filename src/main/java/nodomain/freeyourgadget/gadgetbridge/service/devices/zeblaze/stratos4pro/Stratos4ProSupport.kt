package nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro.Stratos4ProLightAction
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import org.slf4j.LoggerFactory

/**
 * The connection to a Stratos 4 Pro watch. It owns the lights: a card action's id sent as a
 * configuration switches that light on (strobing when its strobe interval is set) or off, the
 * watch's acknowledgements release the keepalive, and after a reconnect the lights are restored.
 */
class Stratos4ProSupport : AbstractBTLESingleDeviceSupport(LOG) {
    val lights = Stratos4ProLights(this) { device.isBusy }

    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        lights.state.serviceFound = getCharacteristic(Stratos4ProLights.UUID_CHARACTERISTIC_LOG_WRITE) != null
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        lights.handler.post(LightsTask(lights, LightsTask.POST_RESTORE))
        return builder
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (characteristic.uuid != Stratos4ProLights.UUID_CHARACTERISTIC_LOG_NOTIFY) return false
        if (value.contentEquals(Stratos4ProLights.ACK)) lights.handler.post(LightsTask(lights, LightsTask.ACK))
        return true
    }

    override fun onConnectionLost() {
        lights.handler.post(LightsTask(lights, LightsTask.STOP))
    }

    override fun onSendConfiguration(config: String) {
        val light = Stratos4ProLights.Light.entries.firstOrNull { Stratos4ProLightAction(it).id == config } ?: return
        val mode = when {
            lights.state.mode(light) != Stratos4ProLights.Mode.OFF -> Stratos4ProLights.Mode.OFF
            lights.strobeMs(light) > 0 -> Stratos4ProLights.Mode.STROBE
            else -> Stratos4ProLights.Mode.ON
        }
        lights.apply(light, mode)
    }

    override fun dispose() {
        lights.dispose()
        super.dispose()
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(Stratos4ProSupport::class.java)
    }
}

/** A frame of the log service: 0xAB, the type, the payload's length, the payload, the sum of the payload's bytes. */
fun frame(type: Int, payload: ByteArray): ByteArray =
    byteArrayOf(0xAB.toByte(), type.toByte(), payload.size.toByte()) + payload +
        payload.sumOf { it.toInt() and 0xFF }.toByte()

/** The high byte of a 16-bit value. */
fun Int.hi(): Int = (this shr 8) and 0xFF

/** A strobe interval setting in milliseconds; 0 (no strobe) when unset or not a positive number, else 100..5000. */
fun parseStrobeMs(value: String?): Int {
    val ms = value?.trim()?.toIntOrNull() ?: return 0
    return if (ms <= 0) 0 else ms.coerceIn(100, 5000)
}
