/*
 * Serializes one distance span in meters, keyed by hc_id with an optional client record id, plus
 * its data origin and start and end times.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Times are plain strings, so their format is fixed wherever these entries are built.
 */
data class DistanceEntry(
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
    @SerializedName("meters")
    val meters: Double,
)
