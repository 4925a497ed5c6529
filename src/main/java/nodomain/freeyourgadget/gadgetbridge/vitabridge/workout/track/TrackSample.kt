/*
 * Immutable track point in which latitude and longitude are required and every other reading may
 * be null, including the timestamp.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

/**
 * Data-class equality compares all seven fields.
 */
data class TrackSample(
    val lat: Double,
    val lon: Double,
    val elevationMeters: Double?,
    val timestampMs: Long?,
    val heartRateBpm: Int?,
    val cadenceSpm: Int?,
    val speedMps: Float?,
) {
    // Position-only sample: heart rate, cadence and speed are left empty.
    constructor(lat: Double, lon: Double, elevationMeters: Double?, timestampMs: Long?) :
        this(lat, lon, elevationMeters, timestampMs, null, null, null)
}
