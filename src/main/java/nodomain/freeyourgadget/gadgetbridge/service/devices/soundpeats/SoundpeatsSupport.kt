package nodomain.freeyourgadget.gadgetbridge.service.devices.soundpeats

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.util.UUID
import nodomain.freeyourgadget.gadgetbridge.devices.soundpeats.SoundpeatsCustomEqStore
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import org.slf4j.LoggerFactory

/**
 * The connection to SoundPEATS earbuds. The editor's draft (configuration "soundpeats_eq_draft")
 * is sent as one EQ frame: 0xAA, command 0x0E, length, the master gain and each band's gain in
 * whole dB (signed bytes), then the sum of the bytes after 0xAA; the earbuds answer 0xAA 0x8E 01
 * with a status byte (0 = applied) and the same kind of sum.
 */
class SoundpeatsSupport : AbstractBTLESingleDeviceSupport(LOG) {
    /** The status of the earbuds' last EQ answer, or null before any. */
    var lastEqStatus: Int? = null
        private set

    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        builder.notify(UUID_NOTIFY, true)
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun onSendConfiguration(config: String) {
        if (config != "soundpeats_eq_draft") return
        val prefs = devicePrefs
        val gains = SoundpeatsCustomEqStore.EDIT_BANDS.indices.map { prefs.getInt("soundpeats_eq_band_$it", 0) }
        createTransactionBuilder("send EQ").write(UUID_WRITE, eqFrame(prefs.getInt("soundpeats_eq_master", -2), gains)).queue()
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (characteristic.uuid != UUID_NOTIFY) return false
        if (value.size == 5 && value[0] == 0xAA.toByte() && value[1] == 0x8E.toByte() && value[4] == checksum(value, 1, 4)) {
            lastEqStatus = value[3].toInt() and 0xFF
            if (lastEqStatus != 0) LOG.warn("The earbuds refused the EQ (status {})", lastEqStatus)
        }
        return true
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(SoundpeatsSupport::class.java)
        @JvmField
        val UUID_SERVICE: UUID = UUID.fromString("0000ae30-0000-1000-8000-00805f9b34fb")
        val UUID_WRITE: UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        val UUID_NOTIFY: UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")

        fun eqFrame(master: Int, gains: List<Int>): ByteArray {
            val body = byteArrayOf(0x0E, (gains.size + 1).toByte(), master.toByte()) + gains.map { it.toByte() }.toByteArray()
            val frame = byteArrayOf(0xAA.toByte()) + body
            return frame + checksum(frame, 1, frame.size)
        }

        private fun checksum(bytes: ByteArray, from: Int, to: Int): Byte =
            (from until to).sumOf { bytes[it].toInt() and 0xFF }.toByte()
    }
}
