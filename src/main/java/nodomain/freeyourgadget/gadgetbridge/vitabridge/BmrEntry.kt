/*
 * Holds one basal metabolic rate record, in kcal per day, read from snake_case JSON keys.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * The time stays an unparsed string here.
 */
data class BmrEntry(
    @SerializedName("hc_id")
    val hcId: String,
    @SerializedName("client_record_id")
    val clientRecordId: String? = null,
    @SerializedName("data_origin")
    val dataOrigin: String,
    @SerializedName("time")
    val time: String,
    @SerializedName("kcal_per_day")
    val kcalPerDay: Double          // kcal/jour
)
