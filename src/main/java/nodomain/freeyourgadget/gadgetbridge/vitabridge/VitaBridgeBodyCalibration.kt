/*
 * Groups the value types for body composition calibration: stored settings, user metrics, and a
 * runtime bundle that pairs them with a callback that receives a resolved anchor value.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

class VitaBridgeBodyCalibration {
    data class WeighInPoint(val impedanceOhm: Int, val weightKg: Float) {
        /**
         * Hashes weight before impedance over the same two fields the generated equals compares,
         * so equal points always hash alike.
         */
        override fun hashCode(): Int = weightKg.hashCode() * 31 + impedanceOhm.hashCode()

        override fun toString(): String = "WeighInPoint(weightKg=$weightKg, impedanceOhm=$impedanceOhm)"
    }

    data class StoredCalibration(
        val enabled: Boolean,
        val calibrationK: Float?,
        val waistCm: Float?,
        val neckCm: Float?,
        val hipCm: Float?
    ) {
        /** Waist is present, finite and within 40–200 cm. */
        val hasValidWaist: Boolean
            get() = waistCm != null && waistCm.isFinite() && waistCm in 40f..200f
    }

    data class UserMetrics(val gender: Int, val heightCm: Int, val ageYears: Int)

    data class RuntimeCalibration(
        val stored: StoredCalibration,
        val user: UserMetrics,
        val onAnchorResolved: (Float) -> Unit
    )
}
