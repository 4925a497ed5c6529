/*
 * Describes one workout session, either from the local database (isLocalDb, localSummaryId,
 * localDeviceAddress) or from another source package, with timing, heart rate data and optional
 * calories, distance, speed, elevation, cadence, notes and segments; being Serializable, a whole
 * instance can be passed between components.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.io.Serializable
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.ParsedStrengthWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.VitaBridgeStrengthNotesParser

/**
 * Defaults are computed from earlier parameters at construction, so notesSourcePackage copies
 * sourcePackage and 120 samples in hrSeries give hrSampleCount 120. copy() passes the current
 * values, so a new hrSeries given through copy keeps the old hrSampleCount unless that is set as
 * well.
 */
data class UnifiedWorkout(val id: String, val title: String, val category: WorkoutCategory,
    val startTimeMs: Long, val endTimeMs: Long, val durationMinutes: Int,
    val sourcePackage: String?, val sourceLabel: String, val isLocalDb: Boolean,
    val localSummaryId: Long?, val localDeviceAddress: String?, val mergedSourceCount: Int,
    val avgHeartRate: Int?, val maxHeartRate: Int?, val hrSeries: List<Pair<Long, Int>>,
    val hrSourceLabel: String?, val hrLinkedByTimeWindow: Boolean,
    /** Active calories for this session, when present. */
    val activeCaloriesKcal: Int?,
    /** Distance for the session, when present. */
    val distanceMeters: Double?,
    /** Average speed in m/s, when present. */
    val avgSpeedMps: Double?,
    val elevationGainMeters: Double?,
    val notes: String? = null,
    val segments: List<WorkoutSegmentSummary> = emptyList(),
    /** Defaults to the workout's own source package. */
    val notesSourcePackage: String? = sourcePackage, val hcRecordId: String? = null,
    /** Path to an imported track for this session, when present. */
    val importedTrackPath: String?,
    /** Average cadence in steps per minute, when present. */
    val avgCadenceSpm: Int?,
    /** Defaults to the number of heart rate samples. */
    val hrSampleCount: Int = hrSeries.size
) : Serializable {
    /** Another session of the same routine: same category and, ignoring case, the same title. */
    fun isSameWorkout(other: UnifiedWorkout): Boolean =
        other.category == category && other.title.trim().equals(title.trim(), ignoreCase = true)

    /** The strength sets written in this workout's notes, or null when the notes hold none. */
    fun toStrengthSummary(): ParsedStrengthWorkout? = VitaBridgeStrengthNotesParser.parse(notes, notesSourcePackage)
}
