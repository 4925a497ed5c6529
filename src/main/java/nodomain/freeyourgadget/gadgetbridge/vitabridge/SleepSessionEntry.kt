/*
 * Models one sleep session for Gson JSON, with each key fixed by its SerializedName annotation
 * rather than by the property name.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Only clientRecordId, title and notes may be null, and stages defaults to an empty list when a
 * caller omits it.
 */
data class SleepSessionEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("notes") val notes: String? = null,
    @SerializedName("stages") val stages: List<SleepStageEntry> = emptyList()
)
