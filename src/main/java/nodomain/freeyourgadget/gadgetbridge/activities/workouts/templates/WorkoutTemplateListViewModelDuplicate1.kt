/*
 * Duplicates a template and reloads the list, and computes per-exercise progression for a strength
 * workout by comparing it with earlier workouts of the same kind. buildStrengthProgressions loads
 * 45 days of unified workouts ending on the current workout's date. It keeps the ones that match
 * this workout, lie in the window and start before it, and turns them into strength summaries,
 * newest first. For each current exercise it then finds earlier entries with the same weight unit
 * and normalized name, and reports total volume, the change from the latest earlier entry, and top
 * working set volumes with an improvement flag.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.database.repository.WorkoutTemplateRepository
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.ParsedStrengthWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.StrengthExerciseProgression
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.normalizeExerciseName

/** Copies a template under a new name off the main thread, then reloads the type. */
internal suspend fun WorkoutTemplateListViewModel.duplicateAndRefresh(
    device: GBDevice,
    spec: WorkoutTemplateSpec,
    templateId: Long,
    newName: String,
) {
    withContext(Dispatchers.IO) { WorkoutTemplateRepository.duplicate(templateId, newName) }
    // The reload is launched, not awaited.
    refresh(device, spec)
}

internal suspend fun buildStrengthProgressions(
    activity: VitaBridgeWorkoutDetailActivity,
    vitaBridgeWorkout: UnifiedWorkout,
    gym: ParsedStrengthWorkout,
): List<StrengthExerciseProgression> {
    // Milliseconds per day. With a start of 10,000,000,000, historyStart is 10,000,000,000 −
    // 3,888,000,000 = 6,112,000,000.
    val day = 1000L * 60 * 60 * 24
    val historyStart = vitaBridgeWorkout.startTimeMs - (45L * day)
    val zone = ZoneId.systemDefault()
    // Any failure while loading history gives an empty result instead of throwing, as does a null
    // result.
    val history = runCatching {
        VitaBridgeWorkoutAssembler.loadUnifiedWorkouts(
            activity.applicationContext,
            windowDays = 45,
            zoneId = zone,
            endDate = Instant.ofEpochMilli(vitaBridgeWorkout.startTimeMs).atZone(zone).toLocalDate(),
        )
    }.getOrNull() ?: return emptyList()

    // Sorted newest first, so the first matching exercise found below comes from the latest
    // earlier workout.
    val priorVolumes = history.workouts
        .asSequence()
        .filter { other ->
            other.isSameWorkout(vitaBridgeWorkout) &&
                other.startTimeMs >= historyStart &&
                other.startTimeMs < vitaBridgeWorkout.startTimeMs
        }
        .sortedByDescending { other -> other.startTimeMs }
        .mapNotNull { other -> other.toStrengthSummary() }
        .toList()

    // The unit label is the trimmed lower-case weight unit, or kg when it is missing or blank;
    // history in another unit, such as lb against kg, is skipped.
    return gym.exercises.map { current ->
        val unitLabel = gym.weightUnit?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: "kg"
        val exerciseKey = normalizeExerciseName(current.name)
        //
        // Only compare against the same exercise in the most recent previous
        // workout that includes it. Other workouts may be considered, but
        // they should not affect the displayed delta.
        //
        val previousExercises = priorVolumes
            .asSequence()
            .filter { summary ->
                (summary.weightUnit?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: "kg") == unitLabel
            }
            .flatMap { summary -> summary.exercises.asSequence() }
            .filter { exercise -> normalizeExerciseName(exercise.name) == exerciseKey }
            .toList()
        val previousTotalVolume = previousExercises.firstOrNull()?.totalVolume

        val currentTotalVolume = current.totalVolume
        // Null when there is no earlier entry or when both volumes are zero; 1200 now against 1000
        // before gives 200, while 0 against 0 gives null.
        val volumeDelta = previousTotalVolume?.let {
            (if (currentTotalVolume > 0.0 || it > 0.0) currentTotalVolume else null)?.minus(it)
        }
        // Every active working set counts, warm-ups aside, as for the earlier workouts' top set;
        // sets without positive working reps are skipped. Volumes 400, 450, then a warm-up, then
        // 500 give 500.
        val currentWorkingVolume = current.sets
            .asSequence()
            .filter { set -> set.isActiveWorkingSet() }
            .filter { set -> set.workingReps != null && set.workingReps > 0 }
            .mapNotNull { set -> set.setVolume }
            .maxOrNull()
        // The maximum over all matching earlier exercises in the window, not only the latest one
        // as for previousTotalVolume.
        val previousWorkingVolume = previousExercises
            .asSequence()
            .mapNotNull { exercise -> exercise.topWorkingSetVolume }
            .maxOrNull()

        // hasImprovedWeight needs both top volumes and a gain above a tiny tolerance, so
        // 500.0000001 against 500.0 is not an improvement.
        StrengthExerciseProgression(
            exerciseName = current.name,
            comparisonKey = exerciseKey,
            currentTotalVolume = currentTotalVolume,
            previousTotalVolume = previousTotalVolume,
            volumeDelta = volumeDelta,
            currentTopWorkingSetVolume = currentWorkingVolume,
            previousTopWorkingSetVolume = previousWorkingVolume,
            hasImprovedWeight = currentWorkingVolume != null && previousWorkingVolume != null &&
                currentWorkingVolume > previousWorkingVolume + 0.000001,
            unitLabel = unitLabel,
        )
    }
}
