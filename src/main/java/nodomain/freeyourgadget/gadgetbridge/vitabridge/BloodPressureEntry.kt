/*
 * Holds one blood pressure reading with systolic and diastolic values in mmHg, read from
 * snake_case JSON keys.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * Only clientRecordId has a null default, so direct construction may omit it; body position and
 * location stay raw integer codes.
 */
data class BloodPressureEntry(
    @SerializedName("hc_id")
    val hcId: String,
    @SerializedName("client_record_id")
    val clientRecordId: String? = null,
    @SerializedName("data_origin")
    val dataOrigin: String,
    @SerializedName("time")
    val time: String,
    @SerializedName("systolic_mmhg")
    val systolicMmHg: Double,
    @SerializedName("diastolic_mmhg")
    val diastolicMmHg: Double,
    @SerializedName("body_position")
    val bodyPosition: Int,
    @SerializedName("measurement_location")
    val measurementLocation: Int
)
