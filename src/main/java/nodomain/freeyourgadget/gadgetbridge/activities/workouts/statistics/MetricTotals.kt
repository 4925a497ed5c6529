/*
 * The workout metrics of one session or one statistics window: PeriodStats holds one beside the
 * window's bars, and SportMetric reads each metric's value from it.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

/** A metric that a session didn't record stays 0. */
data class MetricTotals(
    val durationSeconds: Double = 0.0,
    val distanceMeters: Double = 0.0,
    val calories: Double = 0.0,
    val speedMetersPerSecond: Double = 0.0,
    val paceSecondsPerKm: Double = 0.0,
    val averageHeartRate: Double = 0.0,
    val averageCadence: Double = 0.0,
    val elevationGainMeters: Double = 0.0,
)
