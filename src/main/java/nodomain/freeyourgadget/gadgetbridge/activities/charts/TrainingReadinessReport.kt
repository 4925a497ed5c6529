/*
 * A training readiness score, 0..100, with the factors it stands on, and the five zones the score
 * falls into (poor, low, moderate, high, prime) with their colours, shares of the gauge, names and
 * descriptions.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts

import nodomain.freeyourgadget.gadgetbridge.model.HrvSummarySample
import nodomain.freeyourgadget.vitabridge.R

data class TrainingReadinessReport(
    val score: Int,
    /** When the device gave the score, epoch milliseconds. */
    val timestamp: Long?,
    val hrvStatus: HrvSummarySample.Status?,
    val hrvWeeklyAverage: Int?,
    val acuteLoad: Int?,
    val chronicLoad: Int?,
    val sleepScore: Int?,
    val recoveryMinutes: Int?,
    val sleepHistoryAvg: Int?,
    val stressHistoryAvg: Int?,
    val stressRanges: IntArray,
) {
    companion object {
        @JvmField
        val ZONE_COLOR_RES = intArrayOf(
            R.color.training_readiness_poor, R.color.training_readiness_low, R.color.training_readiness_moderate,
            R.color.training_readiness_high, R.color.training_readiness_prime,
        )

        /** The zones' shares of the gauge: below 25, 50, 75, 95 and up to 100. */
        @JvmField
        val ZONE_SEGMENTS = floatArrayOf(0.25f, 0.25f, 0.25f, 0.20f, 0.05f)

        @JvmField
        val ZONE_NAME_RES = intArrayOf(
            R.string.training_readiness_poor, R.string.training_readiness_low, R.string.training_readiness_moderate,
            R.string.training_readiness_high, R.string.training_readiness_prime,
        )

        @JvmField
        val ZONE_DESC_RES = intArrayOf(
            R.string.training_readiness_poor_description, R.string.training_readiness_low_description,
            R.string.training_readiness_moderate_description, R.string.training_readiness_high_description,
            R.string.training_readiness_prime_description,
        )
    }
}
