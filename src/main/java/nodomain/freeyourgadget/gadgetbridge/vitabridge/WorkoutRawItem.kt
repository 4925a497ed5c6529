/*
 * Holds one workout's raw data: times in milliseconds, source, heart-rate summary and samples, and
 * optional effort, distance and segment figures.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Nullable metrics without defaults and hrSampleCount must always be passed; the other extras
 * default to null or an empty list.
 */
data class WorkoutRawItem(
    val id: String,
    val title: String,
    val category: WorkoutCategory,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val sourcePackage: String?,
    val sourceLabel: String,
    val isLocalDb: Boolean,
    val localSummaryId: Long? = null,
    val localDeviceAddress: String? = null,
    val avgHeartRate: Int?,
    val maxHeartRate: Int?,
    val hrSeries: List<Float>,
    val activeCaloriesKcal: Int?,
    val distanceMeters: Double?,
    val avgSpeedMps: Double?,
    val elevationGainMeters: Double?,
    val notes: String? = null,
    val segments: List<WorkoutSegmentSummary> = emptyList(),
    val hcRecordId: String? = null,
    val importedTrackPath: String? = null,
    val avgCadenceSpm: Int? = null,
    val hrSampleCount: Int
)
