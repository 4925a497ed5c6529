/*
 * A recorded workout route: its points in time order, each with a position, altitude, heart rate,
 * cadence and speed (0 where the recording has none). ActivityTrackProvider is what a device
 * coordinator hands out to read the route stored for one activity summary.
 */
package nodomain.freeyourgadget.gadgetbridge.model

import java.util.Date
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary

class GPSCoordinate(val latitude: Double, val longitude: Double, val altitude: Double)

class ActivityPoint(
    val time: Date?,
    val location: GPSCoordinate?,
    val heartRate: Int,
    val cadence: Int,
    val speed: Float,
) {
    val altitude: Double get() = location?.altitude ?: Double.NaN
}

class ActivityTrack(val allPoints: List<ActivityPoint>?)

fun interface ActivityTrackProvider {
    /** The route stored for [summary], or null when there is none. */
    fun getActivityTrack(summary: BaseActivitySummary): ActivityTrack?
}
