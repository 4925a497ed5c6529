/*
 * Declares the data shapes for assembling workouts. HealthConnectWorkouts carries raw workout
 * items, heart-rate points and a flag for whether exercise sessions can be read. MutableUnified is
 * a per-workout record whose identity, timing and source fields are fixed at construction, while
 * its metrics, notes, segments and heart-rate data stay mutable so they can be filled in or
 * replaced later.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * Only a container for the nested types; it has no state of its own.
 */
class VitaBridgeWorkoutAssembler {
    /**
     * Every field has a default, so an instance built with no arguments means no items, no
     * heart-rate points and no permission to read exercise sessions.
     */
    data class HealthConnectWorkouts(
        val items: List<WorkoutRawItem> = emptyList(),
        val heartRates: List<WorkoutHrPoint> = emptyList(),
        val canReadExerciseSessions: Boolean = false,
    )

    /**
     * Mutable per-workout aggregator.
     */
    class MutableUnified(
        val id: String,
        val title: String,
        val category: WorkoutCategory,
        val startTimeMs: Long,
        val endTimeMs: Long,
        val sourcePackage: String?,
        val sourceLabel: String,
        val isLocalDb: Boolean,
        val localSummaryId: Long?,
        val localDeviceAddress: String?,
        var avgHeartRate: Int?,
        var maxHeartRate: Int?,
        var hrSeries: List<WorkoutHrPoint>,
        var activeCaloriesKcal: Int?,
        var distanceMeters: Double?,
        var avgSpeedMps: Double?,
        var elevationGainMeters: Double?,
        var notes: String?,
        var segments: List<Any>,
        var notesSourcePackage: String?,
        var hcRecordId: String?,
        var importedTrackPath: String?,
        var avgCadenceSpm: Int?,
        var hrSampleCount: Int,
    ) {
        /**
         * Starts at 1, which counts the workout's own source.
         */
        var mergedSourceCount: Int = 1
        /**
         * Label of the heart-rate source when it differs from the workout's
         * own source; null = the workout's own source has the HR.
         */
        var hrSourceLabel: String? = null
        /** True when [hrSeries] was linked by time window. */
        var hrLinkedByTimeWindow: Boolean = false
    }

}
