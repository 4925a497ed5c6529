/*
 * A skin-temperature record over a start-to-end span, mapped by Gson, nesting timed delta readings
 * as SkinTemperatureDeltaEntry items.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

/**
 * baselineCelsius and clientRecordId may be null; deltas defaults to empty.
 */
data class SkinTemperatureEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("baseline_celsius") val baselineCelsius: Double? = null,
    @SerializedName("measurement_location") val measurementLocation: Int,
    @SerializedName("deltas") val deltas: List<SkinTemperatureDeltaEntry> = emptyList(),
)
