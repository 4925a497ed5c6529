/*
 * Declares the value types that carry records, deletions, events, user settings and merge results
 * for one payload. The outer class has no state or methods, so each nested data class is built and
 * passed around on its own, with Kotlin's generated equality and copy.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import org.json.JSONObject

class VitaBridgeCloudPayloadBuilder {
    /**
     * copy() is shallow, so a copied record shares the same mutable payload object.
     */
    data class CloudRecord(
        val recordType: String,
        val recordKey: String,
        val localDate: String,
        val recordedAt: String,
        val payload: JSONObject
    )

    /**
     * recordType is nullable, so a deletion can name its record by key alone.
     */
    data class CloudDeletion(
        val recordKey: String,
        val recordType: String?
    )

    data class CloudEvent(
        val clientEventId: String,
        val eventType: String,
        val localDate: String,
        val occurredAt: String,
        val device: JSONObject?,
        val payload: JSONObject
    )

    data class UserContext(
        val heightCm: Int,
        val ageYears: Int,
        val calibrationWaistCm: Float?,
        val includeWorkoutNotes: Boolean,
        val includeWorkoutRoutes: Boolean,
        val hideRouteEndpoints: Boolean
    )


    data class IndexedVital(
        val epochMs: Long,
        val origin: String,
        val payload: JSONObject
    )

    /**
     * Both collections are star-projected, so readers must cast each element before use.
     */
    data class MergeResult(
        val records: ArrayList<*>,
        val supersededDeletions: LinkedHashSet<*>
    )

    /**
     * Every measure except timeMs defaults to null, so a point can carry any subset of readings.
     */
    data class WorkoutSeriesPoint(
        val timeMs: Long,
        val hrBpm: Int? = null,
        val paceSecPerKm: Int? = null,
        val altitudeM: Double? = null,
        val cadenceSpm: Int? = null
    )

    data class SleepStats(
        val totalSleepMinutes: Int,
        val deepMinutes: Int,
        val lightMinutes: Int,
        val remMinutes: Int,
        val awakeMinutes: Int,
        val awakeCount: Int
    )

}
