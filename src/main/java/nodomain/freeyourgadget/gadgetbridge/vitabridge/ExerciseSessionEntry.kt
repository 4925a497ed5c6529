/*
 * One exercise session for Gson JSON: times, the Health Connect exercise type code, segments, and
 * the route with its status (available, empty or consent_required; null when none was returned).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class ExerciseSessionEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("exercise_type") val exerciseType: Int,
    @SerializedName("title") val title: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("segments") val segments: List<ExerciseSegmentEntry> = emptyList(),
    @SerializedName("route_status") val routeStatus: String? = null,
    @SerializedName("route") val route: List<ExerciseRoutePointEntry> = emptyList()
)
