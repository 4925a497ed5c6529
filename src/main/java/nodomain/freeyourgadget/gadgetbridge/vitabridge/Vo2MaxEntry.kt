/*
 * Holds one VO2 max reading as a Gson-mapped record, with each property bound to a snake_case JSON
 * key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Only clientRecordId is nullable. Time stays a String, so any date parsing happens outside this
 * class.
 */
data class Vo2MaxEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("vo2_ml_per_min_kg") val vo2MlPerMinKg: Double,
    @SerializedName("measurement_method") val measurementMethod: Int
)
