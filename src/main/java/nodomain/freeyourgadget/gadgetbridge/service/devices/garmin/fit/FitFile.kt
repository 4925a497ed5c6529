/*
 * Reads a FIT file (the binary activity format of sport watches and bike computers): the header,
 * the definition messages that describe each local message type, and the data messages that
 * follow them, including compressed-timestamp headers and developer fields (skipped). Each data
 * message becomes a RecordData of its global message number; the file-id, session, sport,
 * activity and record messages get their own classes so callers can pick them by type.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit

import java.nio.ByteBuffer
import java.nio.ByteOrder
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitActivity
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitFileId
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitRecord
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitSession
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.messages.FitSport

/**
 * parseIncoming makes one forward pass over the bytes and keeps two pieces of state local to that
 * pass: a map from local message type to the latest Definition for it, and the most recent
 * timestamp. Definition messages only update the map. Each data message, normal or compressed, is
 * looked up in the map and handed to readData, which slices out each field's bytes and passes them
 * to decode. A data message whose local type has not been defined yet stops the parse with
 * IllegalStateException. A compressed timestamp is rebuilt from the last timestamp, which starts
 * at 0. The FitFile holds the records in file order.
 */
class FitFile(val dataRecords: List<RecordData>) {

    /**
     * number and size come straight from the definition message. baseType keeps the whole raw
     * byte, so decode masks it before matching.
     */
    private class FieldDef(val number: Int, val size: Int, val baseType: Int)

    /**
     * devBytes is the summed size of all developer fields of the message. readData skips that many
     * bytes after the regular fields.
     */
    private class Definition(val globalNumber: Int, val order: ByteOrder, val fields: List<FieldDef>, val devBytes: Int)

    companion object {
        /** Seconds between the Unix epoch and the FIT epoch (1989-12-31T00:00:00Z). */
        const val FIT_EPOCH_OFFSET = 631_065_600L

        @JvmStatic
        fun parseIncoming(bytes: ByteArray): FitFile {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val headerSize = bytes[0].toInt() and 0xFF
            // A header size under 12, or larger than the array, fails with
            // IllegalArgumentException before any message is read.
            require(headerSize >= 12 && bytes.size >= headerSize) { "Not a FIT file" }
            require(String(bytes, 8, 4, Charsets.US_ASCII) == ".FIT") { "Missing .FIT signature" }
            // dataSize is the unsigned 32-bit length at offset 4, and end is clamped to the array.
            // For example, header 14 and dataSize 100 in an 80-byte array give end 80, not 114. A
            // message running past the array's end throws BufferUnderflowException.
            val dataSize = buf.getInt(4).toLong() and 0xFFFFFFFFL
            val end = (headerSize + dataSize).coerceAtMost(bytes.size.toLong()).toInt()
            buf.position(headerSize)
            val definitions = HashMap<Int, Definition>()
            val records = ArrayList<RecordData>()
            var lastTimestamp = 0L
            while (buf.position() < end) {
                val header = buf.get().toInt() and 0xFF
                if (header and 0x80 != 0) {
                    // Compressed timestamp header: local type in bits 5-6, 5-bit time offset.
                    val definition = definitions[(header shr 5) and 0x03] ?: error("Undefined local message")
                    val offset = (header and 0x1F).toLong()
                    // The offset replaces the low five bits of the last timestamp and rolls over
                    // when smaller than them. Example: lastTimestamp 1000 has low bits 8, so
                    // offset 3 gives 992 + 3 = 995, and since 3 < 8 the result is 1027.
                    var timestamp = (lastTimestamp and 0x1FL.inv()) + offset
                    if (offset < (lastTimestamp and 0x1FL)) timestamp += 0x20
                    val record = readData(buf, definition)
                    // Field 253 is set even if the definition has no such field, and it overwrites
                    // any decoded value.
                    record.fields[253] = timestamp
                    lastTimestamp = timestamp
                    records.add(record)
                } else if (header and 0x40 != 0) {
                    // Skips the reserved byte. The next byte is the architecture, where 1 means
                    // big-endian and any other value means little-endian.
                    buf.get()
                    val order = if (buf.get().toInt() == 1) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
                    val global = if (order == ByteOrder.BIG_ENDIAN) {
                        ((buf.get().toInt() and 0xFF) shl 8) or (buf.get().toInt() and 0xFF)
                    } else {
                        (buf.get().toInt() and 0xFF) or ((buf.get().toInt() and 0xFF) shl 8)
                    }
                    // Field count, then three bytes per field: number, size and base type.
                    val fields = (0 until (buf.get().toInt() and 0xFF)).map {
                        FieldDef(buf.get().toInt() and 0xFF, buf.get().toInt() and 0xFF, buf.get().toInt() and 0xFF)
                    }
                    var devBytes = 0
                    // Bit 0x20 marks developer fields. Of their three bytes, only the middle one,
                    // the size, is kept.
                    if (header and 0x20 != 0) {
                        repeat(buf.get().toInt() and 0xFF) {
                            buf.get()
                            devBytes += buf.get().toInt() and 0xFF
                            buf.get()
                        }
                    }
                    // Local types use the low four bits, so a redefinition replaces the old one
                    // for all later messages.
                    definitions[header and 0x0F] = Definition(global, order, fields, devBytes)
                } else {
                    // The timestamp field of a normal message, if it decodes to a Long, becomes
                    // the base for later compressed headers.
                    val definition = definitions[header and 0x0F] ?: error("Undefined local message")
                    val record = readData(buf, definition)
                    (record.fields[253] as? Long)?.let { lastTimestamp = it }
                    records.add(record)
                }
            }
            return FitFile(records)
        }

        private fun readData(buf: ByteBuffer, definition: Definition): RecordData {
            val fields = HashMap<Int, Any?>()
            for (field in definition.fields) {
                val raw = ByteArray(field.size).also { buf.get(it) }
                // A field too short for its base type throws inside decode and is stored as null,
                // the same as an invalid value.
                fields[field.number] = runCatching { decode(raw, field.baseType, definition.order) }.getOrNull()
            }
            buf.position(buf.position() + definition.devBytes)
            // Global numbers 0, 12, 18, 20 and 34 get their own classes. Every other message keeps
            // its number in a plain RecordData.
            return when (definition.globalNumber) {
                0 -> FitFileId(fields)
                12 -> FitSport(fields)
                18 -> FitSession(fields)
                20 -> FitRecord(fields)
                34 -> FitActivity(fields)
                else -> RecordData(definition.globalNumber, fields)
            }
        }

        /** The field's value, or null when it holds the base type's "invalid" marker. */
        private fun decode(raw: ByteArray, baseType: Int, order: ByteOrder): Any? {
            val buf = ByteBuffer.wrap(raw).order(order)
            // Only the low five bits choose the branch. The comparisons with 0x8B and 0x8C below
            // use the whole byte.
            return when (baseType and 0x1F) {
                0x07 -> String(raw, Charsets.UTF_8).substringBefore('\u0000').ifEmpty { null }
                // Type 0x0A treats 0 as invalid, while the other one-byte unsigned types treat
                // 0xFF as invalid.
                0x00, 0x02, 0x0A, 0x0D -> (raw[0].toInt() and 0xFF).takeIf { it != if (baseType == 0x0A) 0 else 0xFF }
                0x01 -> raw[0].toInt().takeIf { it != 0x7F }
                0x03 -> buf.short.toInt().takeIf { it != 0x7FFF }
                // Invalid is 0 only when the byte is exactly 0x8B. Any other type byte in this
                // branch treats 0xFFFF as invalid.
                0x04, 0x0B -> (buf.short.toInt() and 0xFFFF).takeIf { it != if (baseType == 0x8B) 0 else 0xFFFF }
                0x05 -> buf.int.takeIf { it != 0x7FFFFFFF }
                0x06, 0x0C -> (buf.int.toLong() and 0xFFFFFFFFL).takeIf { it != if (baseType == 0x8C) 0L else 0xFFFFFFFFL }
                // A float is invalid when it is NaN or when all four bytes are 0xFF.
                0x08 -> buf.float.takeIf { !it.isNaN() && raw.any { b -> b != 0xFF.toByte() } }
                0x09 -> buf.double.takeIf { !it.isNaN() && raw.any { b -> b != 0xFF.toByte() } }
                0x0E -> buf.long.takeIf { it != Long.MAX_VALUE }
                // Type 0x10 treats 0 as invalid, and type 0x0F treats all bits set (-1) as
                // invalid.
                0x0F, 0x10 -> buf.long.takeIf { it != if ((baseType and 0x1F) == 0x10) 0L else -1L }
                else -> null
            }
        }
    }
}
