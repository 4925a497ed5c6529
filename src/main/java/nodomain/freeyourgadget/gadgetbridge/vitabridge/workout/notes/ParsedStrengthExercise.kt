/*
 * Groups one exercise's parsed sets under its name, and gets total reps and volume by adding up
 * each set's own totals.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

import java.io.Serializable

data class ParsedStrengthExercise(
    val name: String,
    val sets: ArrayList<ParsedStrengthSet>,
    val hasUnparsedSets: Boolean,
) : Serializable {
    val totalReps: Int
        get() = sets.sumOf { it.reps }

    val totalVolume: Double
        get() = sets.sumOf { it.volume }

    val topWorkingSetVolume: Double?
        get() = sets.filter { it.isActiveWorkingSet() }.mapNotNull { it.setVolume }.maxOrNull()
}
