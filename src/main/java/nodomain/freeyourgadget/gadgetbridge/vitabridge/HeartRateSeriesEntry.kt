/*
 * Groups heart-rate samples over a start-to-end span; samples reuse the sample type, and an empty
 * list is the Kotlin default when none are given.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class HeartRateSeriesEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("samples") val samples: List<HeartRateSampleEntry> = emptyList(),
)
