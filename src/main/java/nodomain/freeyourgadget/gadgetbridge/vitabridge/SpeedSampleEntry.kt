/*
 * One timed speed reading with separate meters-per-second and km/h fields, each serialized exactly
 * as supplied.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class SpeedSampleEntry(
    @SerializedName("time") val time: String,
    @SerializedName("meters_per_second") val metersPerSecond: Double,
    @SerializedName("km_per_h") val kmPerH: Double
)
