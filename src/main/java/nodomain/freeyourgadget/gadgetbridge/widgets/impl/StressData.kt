/*
 * Holds a stress reading with its range, total-time, hourly and quarter arrays, and replaces the
 * data-class equality so that two instances with equal array contents compare and hash alike.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

data class StressData(
    val value: Int,
    val ranges: IntArray?,
    val totalTime: IntArray,
    val hourly: FloatArray?,
    val hoursStarted: Int,
    val quarters: FloatArray?,
    val latestSeconds: Long?,
) {
    // Arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StressData) return false
        // A null array matches only another null array, because contentEquals accepts nullable
        // receivers and arguments.
        return value == other.value &&
            ranges.contentEquals(other.ranges) &&
            totalTime.contentEquals(other.totalTime) &&
            hourly.contentEquals(other.hourly) &&
            hoursStarted == other.hoursStarted &&
            quarters.contentEquals(other.quarters) &&
            latestSeconds == other.latestSeconds
    }

    /**
     * Mixes the fields in the same order as equals with multiplier 31, and null arrays and a null
     * latestSeconds contribute 0.
     */
    override fun hashCode(): Int {
        var result = value
        result = 31 * result + ranges.contentHashCode()
        result = 31 * result + totalTime.contentHashCode()
        result = 31 * result + hourly.contentHashCode()
        result = 31 * result + hoursStarted
        result = 31 * result + quarters.contentHashCode()
        result = 31 * result + (latestSeconds?.hashCode() ?: 0)
        return result
    }
}
