package nodomain.freeyourgadget.gadgetbridge.vitabridge

import androidx.annotation.ColorRes
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.TodaySnapshot

/**
 * Mini-chart variants for a metric section. [Empty] carries a message
 * instead of chart data.
 */
sealed class MetricMiniChart {
    /** Rounded-cap bar chart. */
    data class RoundedBars(
        val values: List<Float>,
        val xLabels: List<String>,
        @param:ColorRes val colorRes: Int,
        val maxY: Float,
        val unit: String,
        val slotLabels: List<String> = emptyList()
    ) : MetricMiniChart()

    /** Smooth line chart with optional peak labels. */
    data class SmoothLine(
        val points: ArrayList<Float>,
        val xLabels: List<String>,
        @param:ColorRes val colorRes: Int,
        val minY: Float,
        val maxY: Float,
        val unit: String,
        val startEpochSec: Long?,
        val endEpochSec: Long?,
        val showPeakLabels: Boolean = false
    ) : MetricMiniChart()

    /** Sleep block: start/end fractions and lane index. */
    data class SleepBlock(
        val startFraction: Float,
        val endFraction: Float,
        val lane: Int,
        val startEpochSec: Long?,
        val endEpochSec: Long?
    )

    /** Sleep hypnogram: stage segments over a time span. */
    data class SleepHypnogram(
        val segments: ArrayList<TodaySnapshot.SleepStageSegment>,
        val xLabels: ArrayList<String>,
        val startEpochSec: Long?,
        val endEpochSec: Long?
    ) : MetricMiniChart()

    /** Empty state with a message. */
    data class Empty(val message: String) : MetricMiniChart()
}
