/*
 * Groups timed SpeedSampleEntry readings under one record carrying its own id, origin and time
 * span.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * samples defaults to an empty list and clientRecordId to null when a caller omits them.
 */
data class SpeedSeriesEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("samples") val samples: List<SpeedSampleEntry> = emptyList()
)
