/*
 * Holds two suspend helpers used around launcher widgets. sportOverview condenses a viewmodel's
 * workout inputs for one activity kind into a date span, a list of metrics worth showing and a
 * dominant cadence unit. refreshTodaySteps (LauncherWidgetWorkerSteps.kt) reloads today's steps
 * into the shared cache on VitaBridgeNotificationBuilder and rebuilds the notification only when
 * the count changed.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.launcher

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics.SportMetric
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics.SportOverview
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics.StatisticsAggregation
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics.WorkoutStatisticsViewModel
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind

/** Builds the [SportOverview] for the given activity kind from the viewmodel's workout inputs. */
internal suspend fun WorkoutStatisticsViewModel.sportOverview(activityCode: Int): SportOverview? {
    val inputs = workoutInputs(activityCode)
    val zone = ZoneId.systemDefault()
    // pace activities show pace metrics, the rest show speed metrics.
    val paceBased = ActivityKind.isPaceActivity(ActivityKind.fromCode(activityCode))
    if (inputs.isEmpty()) {
        // no sessions: only the duration metric is shown.
        return SportOverview(
            from = null,
            to = null,
            metrics = listOf(SportMetric.DURATION),
            cadenceUnit = null,
        )
    }
    val totals = inputs.map { it.totals }
    // Session start times are converted to local dates in the system zone, so from is the earliest
    // session's day and to is the latest one's.
    val from = Instant.ofEpochMilli(inputs.minOf { it.startMillis }).atZone(zone).toLocalDate()
    val to = Instant.ofEpochMilli(inputs.maxOf { it.startMillis }).atZone(zone).toLocalDate()
    // Pace-based kinds drop the speed metrics and others drop the pace metrics. Of what remains,
    // DURATION always stays and any other metric stays only if at least one session's total is
    // above zero, so a sport whose sessions never recorded cadence shows no cadence metric.
    val available = SportMetric.entries
        .filterNot { it in (if (paceBased) StatisticsAggregation.SPEED_METRICS else StatisticsAggregation.PACE_METRICS) }
        .filter { metric ->
            metric == SportMetric.DURATION || totals.any { metric.valueOf(it) > 0.0 }
        }
    // Only sessions with recorded cadence vote; the unit with the most votes wins, and the result
    // is null when none has a unit.
    val mostCommonCadenceUnit = inputs
        .filter { it.avgCadence > 0.0 || it.maxCadence > 0.0 }
        .mapNotNull { it.cadenceUnit }
        .groupingBy { it }
        .eachCount()
        .maxByOrNull { it.value }
        ?.key
    return SportOverview(from = from, to = to, metrics = available, cadenceUnit = mostCommonCadenceUnit)
}
