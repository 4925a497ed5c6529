/*
 * Holds value types for period energy math: a per-day kilocalorie split, and a period summary
 * whose sums are Long.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate

class VitaBridgeEnergyPeriodMath {
    data class Day(
        val date: LocalDate,
        val restingKcal: Int,
        val neatKcal: Int,
        val workoutKcal: Int,
        val bmrMethod: BmrMethod,
        val hasActivitySource: Boolean,
    ) {
        /**
         * Recomputed on every read, e.g. 1600 resting + 300 NEAT + 450 workout gives 2350.
         */
        val totalKcal: Int get() = restingKcal + neatKcal + workoutKcal
    }

    data class Summary(
        val restingKcal: Long,
        val neatKcal: Long,
        val workoutKcal: Long,
        val averageKcal: Long,
        val highest: Day,
        val lowest: Day,
        val coveredDays: Int,
    )
}
