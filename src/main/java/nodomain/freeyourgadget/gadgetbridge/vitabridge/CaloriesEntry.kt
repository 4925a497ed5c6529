package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/** Calorie record serialized by Gson. */
data class CaloriesEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("kcal") val kcal: Double,
)
