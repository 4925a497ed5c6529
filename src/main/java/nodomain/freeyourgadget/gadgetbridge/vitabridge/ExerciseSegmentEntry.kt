/*
 * One segment of an exercise session (Health Connect segment type code and repetitions).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class ExerciseSegmentEntry(
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("segment_type") val segmentType: Int,
    @SerializedName("repetitions") val repetitions: Int
)
