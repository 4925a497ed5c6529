/*
 * Track math for workout routes: analyze keeps the plausible points of a track (valid
 * coordinates, no jump faster than the sport allows), then sums distance, moving time and
 * elevation, averages cadence, cuts kilometre splits with their pace, heart rate and climb, and
 * finds the bounds and kilometre markers that the route canvas draws. Cycling allows faster jumps
 * and needs a higher speed to count as moving than the foot sports.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory

object VitaBridgeTrackAnalytics {
    private const val EARTH_RADIUS_M = 6_371_000.0
    private const val MAX_DRAWN_POINTS = 500
    /** Climbs and drops smaller than this are GPS noise and count toward neither total. */
    private const val ELEVATION_STEP_M = 2.0
    /** Gaps longer than this (a paused recording) count as standing still. */
    private const val MAX_MOVING_GAP_MS = 5 * 60_000L

    /** The summary of [samples] read as a [category] workout, or null when no point is usable. */
    fun analyze(samples: List<TrackSample>, category: WorkoutCategory): TrackSummary? {
        val (maxSpeedMps, movingSpeedMps) = when (category) {
            WorkoutCategory.CYCLING -> 30.0 to 1.0
            else -> 12.0 to 0.5
        }
        val valid = ArrayList<TrackSample>(samples.size)
        for (sample in samples) {
            if (sample.lat !in -90.0..90.0 || sample.lon !in -180.0..180.0) continue
            if (sample.lat == 0.0 && sample.lon == 0.0) continue
            val previous = valid.lastOrNull()
            if (previous != null) {
                val seconds = seconds(previous, sample)
                val meters = haversineMeters(previous.lat, previous.lon, sample.lat, sample.lon)
                if (seconds != null && seconds > 0 && meters / seconds > maxSpeedMps) continue
            }
            valid.add(sample)
        }
        if (valid.isEmpty()) return null

        var distance = 0.0
        var movingMs = 0L
        val splits = ArrayList<KmSplit>()
        val kmMarkers = ArrayList<Int>()
        // Each split runs between two exact kilometre points, interpolated inside the segment
        // that crosses the kilometre.
        var splitStart = valid.first()
        var splitFirstIndex = 0
        for (index in 1 until valid.size) {
            val previous = valid[index - 1]
            val sample = valid[index]
            val meters = haversineMeters(previous.lat, previous.lon, sample.lat, sample.lon)
            val seconds = seconds(previous, sample)
            if (seconds != null && seconds > 0 && seconds * 1000 <= MAX_MOVING_GAP_MS && meters / seconds >= movingSpeedMps) {
                movingMs += (seconds * 1000).toLong()
            }
            while (meters > 0 && distance + meters >= (splits.size + 1) * 1000.0) {
                val boundary = interpolateSample(previous, sample, ((splits.size + 1) * 1000.0 - distance) / meters)
                split(splitStart, boundary, valid.subList(splitFirstIndex, index + 1), 1000.0, splits.size + 1, false)?.let(splits::add)
                    ?: break
                kmMarkers.add(index)
                splitStart = boundary
                splitFirstIndex = index
            }
            distance += meters
        }
        val rest = distance - splits.size * 1000.0
        if (rest >= 50.0) {
            split(splitStart, valid.last(), valid.subList(splitFirstIndex, valid.size), rest, splits.size + 1, true)?.let(splits::add)
        }
        val (gain, loss) = elevationChange(valid.mapNotNull { it.elevationMeters })
        val movingSeconds = (movingMs / 1000).toInt()
        val cadences = valid.mapNotNull { it.cadenceSpm?.takeIf { c -> c > 0 } }
        return TrackSummary(
            rawPointCount = samples.size,
            validPoints = valid,
            simplifiedPoints = simplifyTrack(MAX_DRAWN_POINTS, valid),
            totalDistanceMeters = distance,
            movingDurationSeconds = movingSeconds,
            avgPaceSecPerKm = if (distance > 0 && movingSeconds > 0) (movingSeconds / (distance / 1000.0)).roundToInt() else null,
            bestKmPaceSecPerKm = splits.filter { !it.isPartial && it.paceSecPerKm > 0 }.minOfOrNull { it.paceSecPerKm },
            elevationGainMeters = gain,
            elevationLossMeters = loss,
            avgCadenceSpm = cadences.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            splits = splits,
            minLat = valid.minOf { it.lat },
            maxLat = valid.maxOf { it.lat },
            minLon = valid.minOf { it.lon },
            maxLon = valid.maxOf { it.lon },
            kmMarkerIndices = kmMarkers,
        )
    }

    /** Great-circle distance in metres between two positions in degrees. */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /** At most [maxPoints] evenly spaced points of [points], always keeping the first and last. */
    fun simplifyTrack(maxPoints: Int, points: List<TrackSample>): List<TrackSample> {
        if (points.size <= maxPoints || maxPoints < 2) return points
        val step = (points.size - 1).toDouble() / (maxPoints - 1)
        return (0 until maxPoints).map { points[(it * step).roundToInt().coerceIn(0, points.size - 1)] }
    }

    private fun seconds(a: TrackSample, b: TrackSample): Double? {
        val start = a.timestampMs ?: return null
        val end = b.timestampMs ?: return null
        return (end - start) / 1000.0
    }

    /** The point [fraction] of the way from [a] to [b], with time and elevation in proportion. */
    fun interpolateSample(a: TrackSample, b: TrackSample, fraction: Double): TrackSample {
        fun lerp(x: Double, y: Double) = x + (y - x) * fraction
        val time = if (a.timestampMs != null && b.timestampMs != null) lerp(a.timestampMs.toDouble(), b.timestampMs.toDouble()).roundToLong() else null
        val elevation = if (a.elevationMeters != null && b.elevationMeters != null) lerp(a.elevationMeters, b.elevationMeters) else null
        return TrackSample(lerp(a.lat, b.lat), lerp(a.lon, b.lon), elevation, time, b.heartRateBpm, b.cadenceSpm, b.speedMps)
    }

    /**
     * Total climb and descent of [elevations]: a turn counts once the elevation has moved
     * [ELEVATION_STEP_M] back from the highest or lowest point reached, so GPS noise smaller than
     * that adds nothing while every real climb counts in full.
     */
    private fun elevationChange(elevations: List<Double>): Pair<Double, Double> {
        if (elevations.isEmpty()) return 0.0 to 0.0
        var gain = 0.0
        var loss = 0.0
        var anchor = elevations.first()
        var high = anchor
        var low = anchor
        for (e in elevations) {
            high = maxOf(high, e)
            low = minOf(low, e)
            if (high - e >= ELEVATION_STEP_M && high > anchor) {
                gain += high - anchor
                anchor = high
                high = e
                low = e
            } else if (e - low >= ELEVATION_STEP_M && low < anchor) {
                loss += anchor - low
                anchor = low
                high = e
                low = e
            }
        }
        if (high > anchor) gain += high - anchor
        if (low < anchor) loss += anchor - low
        return gain to loss
    }

    /** The split between [start] and [end] over [points], or null when the points carry no times. */
    private fun split(start: TrackSample, end: TrackSample, points: List<TrackSample>, meters: Double, index: Int, partial: Boolean): KmSplit? {
        val seconds = seconds(start, end)?.takeIf { it > 0 } ?: return null
        val heartRates = points.mapNotNull { it.heartRateBpm?.takeIf { hr -> hr in 30..240 } }
        val startElevation = start.elevationMeters
        val endElevation = end.elevationMeters
        return KmSplit(
            index = index,
            distanceMeters = meters,
            durationSeconds = seconds.roundToInt(),
            paceSecPerKm = (seconds / (meters / 1000.0)).roundToInt(),
            avgHeartRateBpm = heartRates.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            elevationDeltaMeters = if (startElevation != null && endElevation != null) endElevation - startElevation else null,
            isPartial = partial,
        )
    }
}
