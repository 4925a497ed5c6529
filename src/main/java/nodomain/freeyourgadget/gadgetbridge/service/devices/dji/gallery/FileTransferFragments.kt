/*
 * Collects the data fragments of one file transfer from the camera (general set command 0x26,
 * message type 2): each carries the transfer id, its index and, on the last one, the last-fragment
 * flag. The transfer is complete once the last fragment and every one before it arrived.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.SortedMap
import java.util.TreeMap
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlGeneral
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml.DumlPacket

class FileTransferFragments(val transferId: Int) {
    val fragments: SortedMap<Long, ByteArray> = TreeMap()
    private var last: Long? = null

    /** Takes [packet] if it is a fragment of this transfer; true once the transfer is complete. */
    @Synchronized
    fun accept(packet: DumlPacket): Boolean {
        val payload = packet.payload
        if (packet.cmdSet != 0 || packet.cmd != 0x26 || payload.size < 10) return false
        val buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        if (payload[0] != 0x4a.toByte() || payload[1].toInt() != DumlGeneral.MSG_DATA || buffer.getShort(4).toInt() and 0xFFFF != transferId) return false
        val index = buffer.getInt(6).toLong() and 0xFFFFFFFFL
        fragments[index] = payload.copyOfRange(10, payload.size)
        if (buffer.getShort(2).toInt() and 0x2000 != 0) last = index
        return last?.let { fragments.size.toLong() == it + 1 } ?: false
    }
}
