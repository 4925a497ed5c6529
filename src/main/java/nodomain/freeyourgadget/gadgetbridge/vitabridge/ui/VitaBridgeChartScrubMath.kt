package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

/**
 * Finger-on-chart scrub math: relates a touch x-fraction to the data point under the finger.
 */
internal class VitaBridgeChartScrubMath {
    /** A scrub hit — index into the source series plus the value/range at that point. */
    data class ScrubHit(
        val index: Int,
        val fractionX: Float,
        val value: Float? = null,
        val lane: Int? = null,
        val startFraction: Float? = null,
        val endFraction: Float? = null,
    )
}
