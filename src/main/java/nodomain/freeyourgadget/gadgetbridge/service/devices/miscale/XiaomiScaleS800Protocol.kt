/*
 * Holds the product IDs, one-byte associated data and little-endian reader used for S800/S200
 * MiBeacon frames. ParseResult separates a decoded reading from frames that are ignored or that
 * lack a usable bindkey. The frames are the S400's (see XiaomiScaleS400Protocol); their weigh-in
 * object 0x6E1A holds the weight in 0.01 kg (2 bytes LE) and the scale's clock in seconds (4 bytes
 * LE, 0 when unset).
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale

/**
 * Xiaomi Mi Smart Scale S800 / S200: same MiBeacon scheme as S400 but different product IDs.
 */
object XiaomiScaleS800Protocol {

    @JvmField
    val S200_PIDS: Set<Int> = setOf(0x45C9, 0x4C04, 0x4DCB)

    @JvmField
    val ALL_PRODUCT_IDS: Set<Int> = S200_PIDS + 20962

    val MIBEACON_AAD: ByteArray = byteArrayOf(0x11)

    /**
     * Reads two bytes as an unsigned little-endian value: bytes 0x34, 0x12 give 0x1234. offset + 1
     * must lie inside data.
     */
    fun leU16(offset: Int, data: ByteArray): Int {
        return (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)
    }

    const val OBJECT_WEIGH_IN = 0x6E1A

    /** Decodes one advertisement's MiBeacon service data with the bind key as it is stored. */
    fun parse(serviceData: ByteArray?, bindkey: String?): ParseResult {
        val frame = XiaomiScaleS400Protocol.parseServiceData(serviceData) ?: return ParseResult.Ignored
        val productId = leU16(2, frame)
        if (productId !in ALL_PRODUCT_IDS) return ParseResult.Ignored
        if (bindkey.isNullOrBlank()) return ParseResult.MissingBindkey
        val key = XiaomiScaleS400Protocol.normalizeBindkey(bindkey) ?: return ParseResult.InvalidBindkey
        val plain = XiaomiScaleS400Protocol.decryptPayload(frame, key, MIBEACON_AAD) ?: return ParseResult.InvalidBindkey
        if (plain.size < 9 || leU16(0, plain) != OBJECT_WEIGH_IN) return ParseResult.Ignored
        val seconds = XiaomiScaleS400Protocol.leU16(plain, 5).toLong() or (XiaomiScaleS400Protocol.leU16(plain, 7).toLong() shl 16)
        val weightKg = leU16(3, plain) / 100f
        if (weightKg <= 0f) return ParseResult.Ignored
        return ParseResult.Parsed(ParsedReading(productId, weightKg, seconds.takeIf { it > 0 }, frame[4].toInt() and 0xff))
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
