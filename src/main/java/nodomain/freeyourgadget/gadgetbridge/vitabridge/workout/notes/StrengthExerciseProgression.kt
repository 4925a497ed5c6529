/*
 * Pairs an exercise's current total volume and top working-set volume with the same exercise's
 * values in an earlier workout; the nullable previous and delta fields may be absent.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

data class StrengthExerciseProgression(
    val exerciseName: String,
    val comparisonKey: String,
    val currentTotalVolume: Double,
    val previousTotalVolume: Double?,
    val volumeDelta: Double?,
    val currentTopWorkingSetVolume: Double?,
    val previousTopWorkingSetVolume: Double?,
    val hasImprovedWeight: Boolean,
    val unitLabel: String,
)
