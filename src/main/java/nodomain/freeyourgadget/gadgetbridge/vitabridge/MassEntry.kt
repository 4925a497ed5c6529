/*
 * Holds one body-mass reading exactly as Gson reads or writes it, each property tied to a
 * snake_case key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * The time stays an unparsed string, and only clientRecordId is optional.
 */
data class MassEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("mass_kg") val massKg: Double,
)
