/*
 * Immutable bundle of a track's points, totals, splits and coordinate bounds, with nullable
 * averages where no value exists.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

data class TrackSummary(
    val rawPointCount: Int,
    val validPoints: ArrayList<TrackSample>,
    val simplifiedPoints: List<TrackSample>,
    val totalDistanceMeters: Double,
    val movingDurationSeconds: Int,
    val avgPaceSecPerKm: Int?,
    val bestKmPaceSecPerKm: Int?,
    val elevationGainMeters: Double,
    val elevationLossMeters: Double,
    val avgCadenceSpm: Int?,
    val splits: List<KmSplit>,
    val minLat: Double,
    val maxLat: Double,
    val minLon: Double,
    val maxLon: Double,
    val kmMarkerIndices: List<Int>,
)
