/*
 * One DUML frame, the message format of DJI devices: 0x55, the frame length (10 bits) with the
 * protocol version (6 bits) little-endian, a CRC-8 of those three bytes, sender, receiver, the
 * sequence number (little-endian), the attribute byte (bit 7: a reply), the command set and id,
 * the payload and a CRC-16 of everything before it (little-endian).
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.duml

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

class DumlPacket(
    val sender: Int,
    val receiver: Int,
    val seq: Int,
    val reply: Boolean,
    val cmdSet: Int,
    val cmd: Int,
    val payload: ByteArray,
) {
    fun encode(): ByteArray {
        val length = HEADER + payload.size + 2
        val buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(0x55).putShort((length or (VERSION shl 10)).toShort())
        buffer.put(crc8(buffer.array(), 3).toByte())
        buffer.put(sender.toByte()).put(receiver.toByte()).putShort(seq.toShort())
        buffer.put((if (reply) 0x80 else 0).toByte()).put(cmdSet.toByte()).put(cmd.toByte()).put(payload)
        buffer.putShort(crc16(buffer.array(), length - 2).toShort())
        return buffer.array()
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun toString() = "DumlPacket(seq=$seq, reply=$reply, set=$cmdSet, cmd=0x${Integer.toHexString(cmd)}, payload=${Base64.encode(payload)})"

    companion object {
        private const val HEADER = 11
        private const val VERSION = 1

        /** Reads the next frame; throws IOException at the end of the stream or on a bad frame. */
        fun read(input: InputStream): DumlPacket {
            val data = DataInputStream(input)
            val head = ByteArray(4)
            data.readFully(head)
            if (head[0] != 0x55.toByte() || crc8(head, 3) != (head[3].toInt() and 0xFF)) throw IOException("Bad DUML header")
            val length = ((head[1].toInt() and 0xFF) or (head[2].toInt() and 0xFF shl 8)) and 0x3FF
            if (length < HEADER + 2) throw IOException("Bad DUML length $length")
            val frame = head.copyOf(length)
            data.readFully(frame, 4, length - 4)
            val buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN)
            if (crc16(frame, length - 2) != (buffer.getShort(length - 2).toInt() and 0xFFFF)) throw IOException("Bad DUML checksum")
            return DumlPacket(
                frame[4].toInt() and 0xFF, frame[5].toInt() and 0xFF, buffer.getShort(6).toInt() and 0xFFFF,
                frame[8].toInt() and 0x80 != 0, frame[9].toInt() and 0xFF, frame[10].toInt() and 0xFF,
                frame.copyOfRange(HEADER, length - 2),
            )
        }

        // Reflected CRC-8 (polynomial 0x31) seeded with 0x77, and reflected CRC-16 (0x1021) seeded with 0x3692
        fun crc8(bytes: ByteArray, count: Int): Int = crc(bytes, count, 0x77, 0x8C)

        fun crc16(bytes: ByteArray, count: Int): Int = crc(bytes, count, 0x3692, 0x8408)

        private fun crc(bytes: ByteArray, count: Int, seed: Int, poly: Int): Int {
            var crc = seed
            for (i in 0 until count) {
                crc = crc xor (bytes[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor poly else crc ushr 1 }
            }
            return crc
        }
    }
}
