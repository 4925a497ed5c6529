/*
 * Records one heart-rate variability value at an instant; the JSON key rmssd_ms marks the Double
 * as milliseconds.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class HrvEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("rmssd_ms") val rmssdMs: Double,
)
