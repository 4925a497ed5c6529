/*
 * Declares four immutable data classes nested in VitaBridgeBodyFatStabilizer, carrying a reading's
 * timestamp, weight, impedance and body-fat values. The companion smooths the body fat of a
 * series of weigh-ins: a reading that jumps away from the recent trusted readings while the
 * weight stays put is shown with the baseline body fat instead.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import kotlin.math.abs
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.WidgetSeriesReader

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

    companion object {
        /** Trusted readings of this many days before a weigh-in make its baseline. */
        private const val BASELINE_WINDOW_MS = 14L * 86_400_000L
        /** A body fat further than this from the baseline, in percentage points, is an outlier. */
        private const val MAX_DEVIATION_POINTS = 3f
        /** A weight change above this explains a body-fat change, so the reading is trusted. */
        private const val MAX_STABLE_WEIGHT_CHANGE_KG = 1.5f
        /** This many outliers in a row that agree with each other are a real change. */
        private const val CONFIRMING_OUTLIERS = 2

        /**
         * One output per input, in the same order. Readings are judged oldest first: without a
         * baseline (fewer than two trusted readings in the window before it) a reading is trusted;
         * otherwise an outlier gets the median of the trusted body fat as its effective body fat.
         * Consecutive outliers within the deviation of each other become trusted together.
         */
        fun stabilize(inputs: List<Input>): List<Output> {
            val outputs = arrayOfNulls<Output>(inputs.size)
            val trusted = ArrayList<TrustedPoint>()
            val outliers = ArrayList<Pair<Int, OutlierPoint>>()
            for (index in inputs.indices.sortedBy { inputs[it].timestampMs }) {
                val input = inputs[index]
                val raw = input.rawComposition
                val bodyFat = raw?.bodyFatPercent?.takeIf { it > 0f }
                if (raw == null || bodyFat == null) {
                    outputs[index] = Output(input.timestampMs, input.weightKg, input.impedanceOhm, raw, raw, false, null)
                    continue
                }
                val window = trusted.filter { it.timestampMs in input.timestampMs - BASELINE_WINDOW_MS..input.timestampMs }
                val baseline = if (window.size >= 2) window.map { it.bodyFatPercent }.sorted().let { it[it.size / 2] } else null
                val lastWeight = window.lastOrNull()?.weightKg
                val outlier = baseline != null && lastWeight != null &&
                    abs(bodyFat - baseline) > MAX_DEVIATION_POINTS &&
                    abs(input.weightKg - lastWeight) <= MAX_STABLE_WEIGHT_CHANGE_KG
                if (!outlier) {
                    outliers.clear()
                    trusted.add(TrustedPoint(input.timestampMs, input.weightKg, bodyFat))
                    outputs[index] = Output(input.timestampMs, input.weightKg, input.impedanceOhm, raw, raw, false, baseline)
                    continue
                }
                if (outliers.isNotEmpty() && outliers.any { abs(it.second.rawBodyFatPercent - bodyFat) > MAX_DEVIATION_POINTS }) {
                    outliers.clear()
                }
                outliers.add(index to OutlierPoint(input.timestampMs, bodyFat))
                val effective = BodyCompositionCalculator.BodyComposition(
                    baseline!!, raw.bodyWaterPercent, raw.muscleMassKg, raw.boneMassKg, raw.basalMetabolicRate,
                )
                outputs[index] = Output(input.timestampMs, input.weightKg, input.impedanceOhm, raw, effective, true, baseline)
                if (outliers.size >= CONFIRMING_OUTLIERS) {
                    // The readings agree on a new level: they are shown as measured from now on.
                    for ((outlierIndex, point) in outliers) {
                        val kept = inputs[outlierIndex]
                        trusted.add(TrustedPoint(point.timestampMs, kept.weightKg, point.rawBodyFatPercent))
                        outputs[outlierIndex] = outputs[outlierIndex]!!.copy(
                            effectiveComposition = kept.rawComposition, wasStabilized = false,
                        )
                    }
                    trusted.sortBy { it.timestampMs }
                    outliers.clear()
                }
            }
            return outputs.map { it!! }
        }

        /** [stabilize] over the weigh-ins of [query]'s devices from [fromMs] to the end of its window. */
        @Suppress("UNCHECKED_CAST")
        fun outputs(handler: LockHandler, app: GBApplication, query: WidgetQuery, fromMs: Long): List<Output> =
            WidgetSeriesReader(query, fromMs, app, 1).invoke(handler) as List<Output>

        /** [stabilize] over weigh-ins, with their body composition from the user's profile. */
        fun stabilizeSamples(session: DaoSession, samples: List<WeightSample>): List<Output> =
            stabilize(samples.map { sample ->
                Input(sample.timestamp, sample.weightKg, sample.impedanceOhm, BcdUtil.composition(session, sample), false)
            })
    }
}
