/*
 * Immutable record of one split's distance, duration and pace, where heart rate and elevation
 * change may be null.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

data class KmSplit(
    val index: Int,
    val distanceMeters: Double,
    val durationSeconds: Int,
    val paceSecPerKm: Int,
    val avgHeartRateBpm: Int?,
    val elevationDeltaMeters: Double?,
    val isPartial: Boolean,
)
