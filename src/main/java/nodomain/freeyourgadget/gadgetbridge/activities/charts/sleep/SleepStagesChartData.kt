/*
 * Settings for a numeric series drawn over the sleep stage chart: its points, value range,
 * optional average line (red by default), formatting, and maxGap, which caps how stale a selected
 * point may be.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts.sleep

import android.graphics.Color
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartValueFormat

internal class SleepStagesChartData {

    data class Overlay(
        val label: String,
        val color: Int,
        val points: ArrayList<ChartPoint>,
        val maxGap: Double?,
        val minimum: Double,
        val maximum: Double,
        val average: Double?,
        val averageColor: Int = Color.RED,
        val format: ChartValueFormat,
        val valueText: (Double) -> String,
    )
}
