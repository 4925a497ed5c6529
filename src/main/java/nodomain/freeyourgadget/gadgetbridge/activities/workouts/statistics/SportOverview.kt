/*
 * One sport's overview: the days its sessions span, the metrics worth showing and the cadence
 * unit most of its sessions recorded.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

import java.time.LocalDate

data class SportOverview(
    val from: LocalDate?,
    val to: LocalDate?,
    val metrics: List<SportMetric>,
    val cadenceUnit: String?,
)
