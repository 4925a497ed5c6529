/*
 * Carries one time and bpm pair nested inside a series entry.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class HeartRateSampleEntry(
    @SerializedName("time") val time: String,
    @SerializedName("bpm") val bpm: Long,
)
