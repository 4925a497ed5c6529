/*
 * Stands in for SoundPEATS earbuds reached over GATT: service 0xAE30 with the write
 * characteristic 0xAE01 and the notify characteristic 0xAE02. They read the EQ frames the app
 * writes (0xAA, 0x0E, length, master gain and one gain per band in whole dB as signed bytes, sum of
 * the bytes after 0xAA), apply a frame whose gains are all within -12..+12 dB (master -12..+6) and
 * answer 0xAA 0x8E 01 with status 0 (applied) or 1 (refused), plus the sum.
 */
package standins

import android.bluetooth.BluetoothGatt
import java.util.UUID

class SoundpeatsEarbudsStandIn(address: String, name: String = "SOUNDPEATS Air4 Pro") :
    WriteNotifyGattStandIn(address, name, uuid(0xAE30), uuid(0xAE01), uuid(0xAE02)) {
    /** The master gain and band gains the earbuds play with now; null before any EQ. */
    var master: Int? = null
        private set
    var bands: List<Int> = emptyList()
        private set
    var framesReceived = 0
        private set

    override fun received(g: BluetoothGatt, frame: ByteArray) {
        if (frame.size < 5 || frame[0] != 0xAA.toByte() || frame[1] != 0x0E.toByte()) return
        val length = frame[2].toInt() and 0xFF
        if (frame.size != length + 4 || frame.last() != sum(frame, 1, frame.size - 1)) return
        framesReceived++
        val gains = (4 until 3 + length).map { frame[it].toInt() }
        val masterGain = frame[3].toInt()
        val ok = masterGain in -12..6 && gains.all { it in -12..12 }
        if (ok) {
            master = masterGain
            bands = gains
        }
        val status = byteArrayOf(0xAA.toByte(), 0x8E.toByte(), 1, if (ok) 0 else 1)
        answer(g, status + sum(status, 1, status.size))
    }

    private fun sum(bytes: ByteArray, from: Int, to: Int): Byte = (from until to).sumOf { bytes[it].toInt() and 0xFF }.toByte()

    private companion object {
        fun uuid(short: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))
    }
}
