/*
 * Holds one blood glucose reading read from snake_case JSON keys, with the timestamp kept as an
 * unparsed string and both unit forms stored side by side.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Nothing here checks that the mmol/L and mg/dL levels agree, and the integer codes stay raw and
 * uninterpreted.
 */
data class BloodGlucoseEntry(
    @SerializedName("hc_id")
    val hcId: String,
    @SerializedName("client_record_id")
    val clientRecordId: String? = null,
    @SerializedName("data_origin")
    val dataOrigin: String,
    @SerializedName("time")
    val time: String,
    @SerializedName("level_mmol_l")
    val levelMmolL: Double,         // Lecture en mmol/L
    @SerializedName("level_mg_dl")
    val levelMgDl: Double,          // Lecture en mg/dL
    @SerializedName("specimen_source")
    val specimenSource: Int,
    @SerializedName("meal_type")
    val mealType: Int,              // Type de repas associé
    @SerializedName("relation_to_meal")
    val relationToMeal: Int
)
