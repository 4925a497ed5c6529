/*
 * Stands in for a Zeblaze Stratos 4 Pro watch reached over GATT: its log service e49a3001 with the
 * write characteristic e49a3002 and the notify characteristic e49a3003. It reads the frames the app
 * writes there (0xAB, type, length, payload, sum of the payload's bytes): type 0 with 01 00 opens
 * the stream, type 1 carries an ASCII light command ("LED W ON", "LED R OFF" ...). The watch
 * switches its white and red lights by those commands, counts each switch (a strobe is many), and
 * acknowledges each command with its 12-byte ACK notification while notifications are on.
 * Robolectric's GATT shadows carry the connection.
 */
package standins

import android.bluetooth.BluetoothGatt
import java.util.UUID

class Stratos4ProStandIn(address: String, name: String = "Stratos 4 Pro") : WriteNotifyGattStandIn(address, name, uuid(1), uuid(2), uuid(3)) {
    /** The light commands the watch received, in order. */
    val commands = mutableListOf<String>()
    var streamOpen = false
        private set
    var whiteOn = false
        private set
    var redOn = false
        private set

    override fun received(g: BluetoothGatt, frame: ByteArray) {
        if (frame.size < 4 || frame[0] != 0xAB.toByte()) return
        val length = frame[2].toInt() and 0xFF
        if (frame.size != length + 4) return
        val payload = frame.copyOfRange(3, 3 + length)
        if (frame.last() != payload.sumOf { it.toInt() and 0xFF }.toByte()) return
        when (frame[1].toInt()) {
            0 -> streamOpen = payload.contentEquals(byteArrayOf(1, 0))
            1 -> if (streamOpen) {
                val text = String(payload, Charsets.US_ASCII)
                commands += text
                val parts = text.split(" ")
                if (parts.size == 3 && parts[0] == "LED") {
                    val on = parts[2] == "ON"
                    if (parts[1] == "W") whiteOn = on else if (parts[1] == "R") redOn = on
                }
                answer(g, ACK)
            }
        }
    }

    companion object {
        private fun uuid(n: Int) = UUID.fromString("e49a300$n-f69a-11e8-8eb2-f2801f1b9fd1")
        val ACK = byteArrayOf(29, 16, -127, 7, 0, 127, 4, 0, -96, -122, 1, 0)
    }
}
