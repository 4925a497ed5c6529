/*
 * Scores how far one chart entry lies from the touch x-fraction. A lower score means the entry is
 * nearer the finger.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import kotlin.Pair
import kotlin.math.abs

import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricMiniChart.SleepBlock

/**
 * Distance of candidate `i` from the finger fraction, chosen by [kind]:
 * 0 = time series (distance between the sample's x-fraction and the finger fraction),
 * 1 = blocks (same but on block midpoints), otherwise = blocks as ranges
 * (0 if inside the block, otherwise distance to the nearest edge).
 */
internal class ScrubMathLambda(
    private val series: ArrayList<*>,
    private val fraction: Float,
    private val kind: Int,
) : (Int) -> Float {
    override fun invoke(i: Int): Float = when (kind) {
        // Each element must be a Pair whose first value is a Number; any other element type throws
        // ClassCastException.
        0 -> abs(((series[i] as Pair<*, *>).first as Number).toFloat() - fraction)
        1 -> {
            val blk = series[i] as SleepBlock
            // Example: a block spanning 0.2–0.6 with the finger at 0.5 scores |0.4 − 0.5| = 0.1.
            abs((blk.startFraction + blk.endFraction) / 2f - fraction)
        }
        else -> {
            val blk = series[i] as SleepBlock
            // Example: a block spanning 0.2–0.4 scores 0.1 for a finger at 0.1, 0 for 0.3 and 0.2
            // for 0.6.
            when {
                fraction < blk.startFraction -> blk.startFraction - fraction
                fraction > blk.endFraction -> fraction - blk.endFraction
                else -> 0f
            }
        }
    }
}
