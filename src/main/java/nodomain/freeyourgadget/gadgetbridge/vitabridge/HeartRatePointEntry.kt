/*
 * Holds one heart-rate reading at a single instant, with Gson mapping each property to a
 * snake_case JSON key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class HeartRatePointEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("bpm") val bpm: Long,
)
