/*
 * One skin-temperature offset at a point in time, mapped by Gson to snake_case keys.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class SkinTemperatureDeltaEntry(
    @SerializedName("time") val time: String,
    @SerializedName("delta_celsius") val deltaCelsius: Double,
)
