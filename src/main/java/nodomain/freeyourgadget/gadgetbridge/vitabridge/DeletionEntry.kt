package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/** Serialized by Gson as {"hc_id": ...}. */
data class DeletionEntry(
    @SerializedName("hc_id") val hcId: String,
)
