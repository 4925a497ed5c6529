/*
 * Holds one timed sleep stage within a session's stages list, serialized by Gson under snake_case
 * keys.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class SleepStageEntry(
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("stage") val stage: Int
)
