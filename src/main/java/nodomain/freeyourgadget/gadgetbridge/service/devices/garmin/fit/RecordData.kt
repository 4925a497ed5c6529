/*
 * One data message of a FIT file: its global message number and its field values by field
 * number, as stored. getFieldByNumber applies the scale and offset of the fields whose units
 * the FIT profile defines (times, distances, speeds, altitudes, positions), so callers get
 * seconds since the Unix epoch, metres, metres per second and degrees.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit

open class RecordData(val globalMessageNumber: Int, internal val fields: MutableMap<Int, Any?>) {

    /** The field converted to [type] (Integer, Long, Float, Double or String), or null when absent. */
    fun <T> getFieldByNumber(number: Int, type: Class<T>): T? {
        val raw = fields[number] ?: return null
        val value: Any = if (raw is Number) scaled(number, raw) else raw
        @Suppress("UNCHECKED_CAST")
        return when (type) {
            Int::class.javaObjectType -> (value as? Number)?.toInt()
            Long::class.javaObjectType -> (value as? Number)?.toLong()
            Float::class.javaObjectType -> (value as? Number)?.toFloat()
            Double::class.javaObjectType -> (value as? Number)?.toDouble()
            String::class.java -> value.toString()
            else -> value
        } as T?
    }

    private fun scaled(number: Int, raw: Number): Number {
        if (number == 253 || (globalMessageNumber to number) in TIMESTAMPS) {
            return raw.toLong() + FitFile.FIT_EPOCH_OFFSET
        }
        if (globalMessageNumber == 20 && (number == 0 || number == 1)) {
            return raw.toDouble() * (180.0 / 2147483648.0)
        }
        val (scale, offset) = SCALES[globalMessageNumber to number] ?: return raw
        return raw.toDouble() / scale - offset
    }

    companion object {
        private val TIMESTAMPS = setOf(0 to 4, 18 to 2, 34 to 5)

        /** (message, field) to (scale, offset) for the scaled fields read here. */
        private val SCALES = mapOf(
            (20 to 2) to (5.0 to 500.0), (20 to 78) to (5.0 to 500.0),
            (20 to 5) to (100.0 to 0.0), (20 to 6) to (1000.0 to 0.0), (20 to 73) to (1000.0 to 0.0),
            (18 to 7) to (1000.0 to 0.0), (18 to 8) to (1000.0 to 0.0), (18 to 9) to (100.0 to 0.0),
            (18 to 14) to (1000.0 to 0.0), (18 to 124) to (1000.0 to 0.0),
        )
    }
}
