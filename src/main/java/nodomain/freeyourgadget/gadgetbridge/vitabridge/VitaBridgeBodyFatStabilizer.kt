/*
 * Declares four immutable data classes nested in VitaBridgeBodyFatStabilizer, carrying a reading's
 * timestamp, weight, impedance and body-fat values; the outer class holds no state or logic.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator

/**
 * Value types describing body-fat readings before and after stabilization.
 */
class VitaBridgeBodyFatStabilizer {

    /**
     * Impedance and raw composition are nullable, so a reading may carry weight alone.
     */
    data class Input(
        val timestampMs: Long,
        val weightKg: Float,
        val impedanceOhm: Int?,
        val rawComposition: BodyCompositionCalculator.BodyComposition?,
        val supportsStandardImpedanceCalibration: Boolean,
    )

    /**
     * Keeps rawComposition next to effectiveComposition; nothing here ties wasStabilized or
     * baselineBodyFatPercent to either.
     */
    data class Output(
        val timestampMs: Long,
        val weightKg: Float,
        val impedanceOhm: Int?,
        val rawComposition: BodyCompositionCalculator.BodyComposition?,
        val effectiveComposition: BodyCompositionCalculator.BodyComposition?,
        val wasStabilized: Boolean,
        val baselineBodyFatPercent: Float?,
    )

    data class OutlierPoint(
        val timestampMs: Long,
        val rawBodyFatPercent: Float,
    )

    /**
     * Unlike OutlierPoint, also records weightKg; both hold body fat as a non-null Float.
     */
    data class TrustedPoint(
        val timestampMs: Long,
        val weightKg: Float,
        val bodyFatPercent: Float,
    )
}
