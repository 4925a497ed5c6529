/*
 * The DJI camera's file list: the requests that list, flag and delete files (general set command
 * 0x26 and the camera set's star flag command) and the records of a listing. A listing's content
 * is a record count (u32), four reserved bytes, then the records; each record holds the file id
 * (u32), size (u64), FAT date and time (u32), duration in seconds (u16), flags (bit 0 video,
 * bit 1 favorite), then the name, the path without extension and the thumbnail path, each a
 * length byte and UTF-8 text. Multi-byte numbers are little-endian.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.dji.gallery

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.format.DateTimeFormatter
import nodomain.freeyourgadget.gadgetbridge.kaitai.DumlGeneral
import nodomain.freeyourgadget.gadgetbridge.service.gallery.GalleryFilter

object DjiFileList {
    const val STAR_FLAG_SET_CMD = 0x9A

    /** The most records the camera sends in one listing. */
    const val PAGE_SIZE = 45

    /** The capture time in a DJI file name, e.g. DJI_20250314103042_0001_D.MP4. */
    val NAME_TIME = Regex("""_(\d{14})_""")
    val NAME_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    data class Record(
        val fileId: Long,
        val name: String,
        val video: Boolean,
        val size: Long,
        val fatTime: Long,
        val durationS: Int,
        val favorite: Boolean,
        val path: String,
        val thumbnailPath: String,
    )

    /** The file transfer header: magic, message type, length with the app's flag, transfer id, fragment 0. */
    fun header(type: Int, transferId: Int, length: Int): ByteBuffer =
        ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put(0x4a).put(type.toByte())
            .putShort((0x1000 or length).toShort()).putShort(transferId.toShort()).putInt(0)

    /** Asks for up to [PAGE_SIZE] files matching [filter] from file [fileId] on, sent as transfer [transferId]. */
    fun listRequest(transferId: Int, fileId: Long, filter: GalleryFilter): ByteArray =
        header(DumlGeneral.MSG_LIST, transferId, 16).putInt(fileId.toInt()).put(filter.ordinal.toByte()).put(PAGE_SIZE.toByte()).array()

    fun deleteRequest(records: List<Record>): ByteArray =
        header(DumlGeneral.MSG_DELETE, 0, 12 + 4 * records.size).putShort(records.size.toShort())
            .also { b -> records.forEach { b.putInt(it.fileId.toInt()) } }.array()

    fun starFlagRequest(records: List<Record>, favorite: Boolean): ByteArray =
        ByteBuffer.allocate(3 + 4 * records.size).order(ByteOrder.LITTLE_ENDIAN).put((if (favorite) 1 else 0).toByte())
            .putShort(records.size.toShort()).also { b -> records.forEach { b.putInt(it.fileId.toInt()) } }.array()

    /**
     * The record at [offset] and its length, or null when it holds no name or path. Reading past the
     * end throws IndexOutOfBoundsException.
     */
    fun parseRecord(content: ByteArray, buffer: ByteBuffer, offset: Int): Pair<Record, Int>? {
        var position = offset + 19
        fun text(): String {
            val length = content[position].toInt() and 0xFF
            val text = String(content.copyOfRange(position + 1, position + 1 + length), Charsets.UTF_8)
            position += 1 + length
            return text
        }
        val flags = buffer.get(offset + 18).toInt()
        val name = text()
        val path = text()
        val thumbnailPath = text()
        if (name.isEmpty() || path.isEmpty()) return null
        val record = Record(
            buffer.getInt(offset).toLong() and 0xFFFFFFFFL, name, flags and 1 != 0, buffer.getLong(offset + 4),
            buffer.getInt(offset + 12).toLong() and 0xFFFFFFFFL, buffer.getShort(offset + 16).toInt() and 0xFFFF,
            flags and 2 != 0, path, thumbnailPath,
        )
        return Pair(record, position - offset)
    }
}
