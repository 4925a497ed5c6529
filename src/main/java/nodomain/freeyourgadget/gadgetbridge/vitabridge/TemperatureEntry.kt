/*
 * Gson-mapped temperature reading keyed by snake_case JSON names; only clientRecordId may be
 * omitted, and measurementLocation is carried as a plain Int code.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class TemperatureEntry(
    @SerializedName("hc_id") val hcId: String,
    @SerializedName("client_record_id") val clientRecordId: String? = null,
    @SerializedName("data_origin") val dataOrigin: String,
    @SerializedName("time") val time: String,
    @SerializedName("temperature_celsius") val temperatureCelsius: Double,
    @SerializedName("measurement_location") val measurementLocation: Int
)
