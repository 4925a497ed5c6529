/*
 * Bundles what a one-day metric view shows: headline value and unit, an optional change with its
 * sign, a status lamp, chart and stats.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeStatusLampView

/**
 * When deltaText is null, no change text is present for deltaPositive to qualify.
 */
data class MetricDayDetail(
    val day: LocalDate,
    val metricLabel: String,
    val heroValue: String,
    val heroUnit: String,
    val deltaText: String?,
    val deltaPositive: Boolean,
    val lampKind: VitaBridgeStatusLampView.Kind,
    val lampText: String,
    val miniChart: MetricMiniChart,
    val stats: List<MetricKpiCell>,
    val hasData: Boolean,
)
