/*
 * Holds one body weight reading in kilograms, mapped to snake_case JSON keys through Gson
 * annotations.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Only clientRecordId may be null, and it defaults to null. Time is kept as an unparsed String.
 */
data class WeightEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("weight_kg") val weightKg: Double
)
