/*
 * Carries one day's ready-to-show values for a metric list row: texts, bar fill, goal state,
 * colour and data flag.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate

data class MetricDailyRow(
    val date: LocalDate,
    val datePrimary: String,
    val dateSecondary: String,
    val valueText: String,
    val unitText: String,
    val barFraction: Float,
    val goalState: RowGoalState,
    val accentColorRes: Int,
    val hasData: Boolean,
)
