/*
 * Gson reads one percentage reading from snake_case JSON keys; the time stays an unparsed string
 * and only client_record_id is nullable.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class PercentageEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("percentage") val percentage: Double
)
