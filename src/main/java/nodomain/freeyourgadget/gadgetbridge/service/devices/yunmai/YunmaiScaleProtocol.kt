/*
 * Holds the GATT UUIDs, the start command and the big-endian readers that the scale support class
 * uses to write to the scale and decode its notification frames, with ParsedMeasurement carrying
 * one decoded weigh-in from parser to storage.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.yunmai

import java.util.UUID

/**
 * BLE GATT constants and binary framing for YunMai Mini and compatible body-composition scales.
 */
object YunmaiScaleProtocol {

    @JvmField
    val UUID_SERVICE_MEAS = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    val UUID_CHAR_MEAS = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb")
    @JvmField
    val UUID_SERVICE_CMD = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb")
    val UUID_CHAR_CMD = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb")

    /** Start command written to the command characteristic after enabling notifications. */
    val MAGIC_START = byteArrayOf(0x0d, 0x05, 0x13, 0x00, 0x16)

    data class ParsedMeasurement(
        val timestampMillis: Long,
        val userId: Long,
        val weightKg: Float,
        val resistanceOhm: Int?,
        val protocolVersion: Int,
        /** Present on protocol versions ≥ 0x1e when the frame is at least 20 bytes long. */
        val inlineBodyFatPct: Float?,
    )

    /**
     * Each byte is masked with 0xFF before shifting so negative Kotlin bytes do not sign-extend;
     * bytes 0x1C, 0x84 give 7300.
     */
    fun u16be(offset: Int, bytes: ByteArray): Int {
        return ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
    }

    /**
     * Same masking over four bytes, returned as Long so values above 0x7FFFFFFF stay positive.
     */
    fun u32be(offset: Int, bytes: ByteArray): Long {
        return ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
    }
}
