/*
 * Immutable timestamped reading in which every measurement may be null, but the timestamp may not.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

data class RawActivitySeriesSample(
    val timestampMs: Long,
    val heartRateBpm: Int?,
    val speedMps: Float?,
    val elevationMeters: Double?,
    val cadenceSpm: Int?,
)
