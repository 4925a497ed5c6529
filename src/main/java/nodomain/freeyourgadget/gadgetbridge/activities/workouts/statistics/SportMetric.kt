/*
 * The metrics that a sport's statistics can show, each read from a session's MetricTotals.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

enum class SportMetric(private val read: (MetricTotals) -> Double) {
    DURATION(MetricTotals::durationSeconds),
    DISTANCE(MetricTotals::distanceMeters),
    CALORIES(MetricTotals::calories),
    SPEED(MetricTotals::speedMetersPerSecond),
    PACE(MetricTotals::paceSecondsPerKm),
    HEART_RATE(MetricTotals::averageHeartRate),
    CADENCE(MetricTotals::averageCadence),
    ELEVATION(MetricTotals::elevationGainMeters);

    /** This metric's value in [totals]; 0 when the session didn't record it. */
    fun valueOf(totals: MetricTotals): Double = read(totals)
}

/** Which metrics belong to speed and which to pace: a sport shows one of the two groups. */
object StatisticsAggregation {
    @JvmField
    val SPEED_METRICS: Set<SportMetric> = setOf(SportMetric.SPEED)

    @JvmField
    val PACE_METRICS: Set<SportMetric> = setOf(SportMetric.PACE)
}
