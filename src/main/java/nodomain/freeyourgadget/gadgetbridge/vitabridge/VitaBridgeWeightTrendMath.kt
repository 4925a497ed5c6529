/*
 * Defines value types for a weight trend with a body-fat overlay. Each Reading pairs a timestamped
 * weight Point with an optional BodyFatPoint, and BodyFatSeries keeps measured and carried-forward
 * body-fat points in separate lists next to a trend line.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

class VitaBridgeWeightTrendMath {
    /**
     * A single timestamped sample; value is a plain Float, so the same type holds both weight and
     * body-fat values.
     */
    data class Point(
        val timestampMs: Long,
        val value: Float,
    )

    /**
     * A body-fat reading paired with whether it was actually measured at that
     * instant (isMeasured = true) or carried forward from an earlier reading
     * (isMeasured = false).
     */
    data class BodyFatPoint(val point: Point, val isMeasured: Boolean)

    data class Reading(
        val weight: Point,
        /** Body-fat reading aligned to this weight reading, or null if none. */
        val bodyFat: BodyFatPoint?,
    )

    /** The body-fat overlay split into what was measured vs. carried forward. */
    data class BodyFatSeries(
        val measured: ArrayList<BodyFatPoint>,
        val carried: ArrayList<BodyFatPoint>,
        val trend: List<Point>,
    )

}
