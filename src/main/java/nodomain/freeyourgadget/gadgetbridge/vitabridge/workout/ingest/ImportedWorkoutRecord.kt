package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest

import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory

/**
 * One imported workout with its summary values and heart-rate series.
 */
data class ImportedWorkoutRecord(
    val id: String,
    val sha256: String,
    val fileName: String,
    val format: String,
    val trackFileName: String,
    val sourceLabel: String,
    val title: String,
    val category: WorkoutCategory,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val distanceMeters: Double?,
    val avgSpeedMps: Double?,
    val elevationGainMeters: Double?,
    val avgCadenceSpm: Int?,
    val avgHeartRate: Int?,
    val maxHeartRate: Int?,
    val hrSeries: List<Float>,
    val hrSampleCount: Int,
    val activeCaloriesKcal: Int?,
    val importedAtMs: Long,
)
