/*
 * One location of an exercise route; altitude and accuracies in metres, null when not recorded.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import com.google.gson.annotations.SerializedName

data class ExerciseRoutePointEntry(
    @SerializedName("time") val time: String,
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("altitude_m") val altitudeM: Double? = null,
    @SerializedName("horizontal_accuracy_m") val horizontalAccuracyM: Double? = null,
    @SerializedName("vertical_accuracy_m") val verticalAccuracyM: Double? = null
)
