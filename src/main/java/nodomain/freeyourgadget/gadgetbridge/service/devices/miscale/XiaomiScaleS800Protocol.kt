/*
 * Holds the product IDs, one-byte associated data and little-endian reader used for S800/S200
 * MiBeacon frames. ParseResult separates a decoded reading from frames that are ignored or that
 * lack a usable bindkey.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale

/**
 * Xiaomi Mi Smart Scale S800 / S200: same MiBeacon scheme as S400 but different product IDs.
 */
object XiaomiScaleS800Protocol {

    val S200_PIDS: Set<Int> = setOf(0x45C9, 0x4C04, 0x4DCB)

    val ALL_PRODUCT_IDS: Set<Int> = S200_PIDS + 20962

    val MIBEACON_AAD: ByteArray = byteArrayOf(0x11)

    /**
     * Reads two bytes as an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234. offset + 1
     * must lie inside data.
     */
    fun leU16(offset: Int, data: ByteArray): Int {
        return (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)
    }

    sealed class ParseResult {
        data class Parsed(val reading: ParsedReading) : ParseResult()
        data object Ignored : ParseResult()
        data object MissingBindkey : ParseResult()
        data object InvalidBindkey : ParseResult()
    }

    data class ParsedReading(
        val productId: Int,
        val weightKg: Float,
        val deviceTimestampSeconds: Long?,
        val frameCounter: Int,
    )
}
