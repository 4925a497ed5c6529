/*
 * Serializes one elevation-gain span, keyed by hc_id with an optional client record id, plus its
 * data origin and start and end times.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Same shape as DistanceEntry except that the measured value goes under the elevation_meters key.
 */
data class ElevationGainedEntry(
    @SerializedName("hc_id")
    val hcId: String,
    @SerializedName("client_record_id")
    val clientRecordId: String? = null,
    @SerializedName("data_origin")
    val dataOrigin: String,
    @SerializedName("start_time")
    val startTime: String,
    @SerializedName("end_time")
    val endTime: String,
    @SerializedName("elevation_meters")
    val elevationMeters: Double,
)
