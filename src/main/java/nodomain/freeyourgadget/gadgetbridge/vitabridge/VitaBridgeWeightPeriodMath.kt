/*
 * Defines the result type for per-period weight statistics: a change in weight that may be null,
 * plus the average, minimum and maximum weight, and body-fat figures that can be null
 * independently of the weight figures.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Only a container for Summary; it has no state or methods of its own.
 */
class VitaBridgeWeightPeriodMath {
    /**
     * Summary of the weight readings in a period.
     *
     * Body-fat stats are nullable independently of the weight stats, so a
     * period with weight readings but no body-fat readings still has a
     * weight summary.
     */
    data class Summary(
        /** Change in weight over the period, or null when it can't be given. */
        val deltaKg: Float?,
        val averageKg: Double,
        val minKg: Float,
        val maxKg: Float,
        /** Avg / min / max body-fat over the range; null when there is no body-fat data. */
        val averageFat: Double?,
        val minFat: Float?,
        val maxFat: Float?,
    )

}
