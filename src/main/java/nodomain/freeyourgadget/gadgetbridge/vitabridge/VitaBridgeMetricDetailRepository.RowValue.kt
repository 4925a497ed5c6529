/*
 * One dated row with an optional value, null when absent, and its goal state.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate

internal data class RowValue(
    val date: LocalDate,
    val value: Float?,
    val state: RowGoalState,
)
