/*
 * Holds the parsed exercises with flags and an optional weight unit; totalSets counts every
 * exercise's sets on each read.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

import java.io.Serializable

data class ParsedStrengthWorkout(
    val exercises: ArrayList<ParsedStrengthExercise>,
    val incomplete: Boolean,
    val showRawNotes: Boolean,
    val weightUnit: String?,
) : Serializable {
    val totalSets: Int
        get() = exercises.sumOf { it.sets.size }
}
