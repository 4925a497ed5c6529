/*
 * Pairs an exercise's current volume and best Epley 1RM with earlier values; the nullable previous
 * and delta fields may be absent.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes

data class StrengthExerciseProgression(
    val exerciseName: String,
    val normalizedName: String,
    val currentVolume: Double,
    val previousVolume: Double?,
    val deltaVolume: Double?,
    val currentBestEpley1Rm: Double?,
    val previousBestEpley1Rm: Double?,
    val isNewPr: Boolean,
    val unit: String,
)
