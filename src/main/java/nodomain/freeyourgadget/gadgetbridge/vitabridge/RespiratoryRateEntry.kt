/*
 * One respiratory-rate sample, mapped by Gson to the snake_case JSON keys named in its
 * annotations.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Only clientRecordId may be null.
 */
data class RespiratoryRateEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("breaths_per_minute") val breathsPerMinute: Double,
)
