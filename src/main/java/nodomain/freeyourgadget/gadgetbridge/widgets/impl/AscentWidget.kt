/*
 * Builds a dashboard tile for the daily total ascent metric. loadData reads the latest sample
 * within the query window and, when asked, a twelve-week history from weeks, and packs both into
 * Data. model turns Data into a TileModel with a line chart scaled to that history. A value of -1
 * means no sample was found, and model then shows an empty tile. previewData supplies fixed
 * numbers so the tile can be drawn without a database.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import android.graphics.PointF

import com.google.android.material.color.MaterialColors

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.LocalDate

import kotlin.math.ceil
import kotlin.math.floor

import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample.Metric
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Today's total ascent, with a weekly history chart.
 */
object AscentWidget : MetricWidget() {
    private val LOG: Logger = LoggerFactory.getLogger(AscentWidget::class.java)

    override val id: String = "ascent"
    override val label = R.string.activityTotalAscent
    override val icon = R.drawable.ic_north_east
    override val chartTab: String = "genericmetrics"

    override fun isSupportedBy(device: GBDevice) =
        GenericMetricSampleProvider.supportsMetrics(device, Metric.DAILY_TOTAL_ASCENT)

    override fun chartMode(variant: WidgetVariant): String = "DAILY_TOTAL_ASCENT"

    override suspend fun loadData(strategy: WidgetQuery, dao: WidgetConfig): Any {
        // Stays -1 if no device has a sample or the query throws; model treats any negative value
        // as no data.
        var value = -1f
        try {
            // Devices are tried in list order and the loop stops at the first one with a sample,
            // so later devices are neither summed nor compared.
            strategy.db { handler: LockHandler ->
                for (d in strategy.devices as List<GBDevice>) {
                    val query = strategy.query as DashboardQuery
                    // The query bounds are seconds and are multiplied by 1000 to give
                    // milliseconds.
                    val latest = GenericMetricSampleProvider.getLatestMetricSample(
                        handler, d, Metric.DAILY_TOTAL_ASCENT,
                        query.timeFrom * 1000L, query.timeTo * 1000L
                    )
                    if (latest != null) {
                        value = latest.metricScore.toFloat()
                        break
                    }
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get ascent for today", e)
        }
        // History is loaded only when dao.needsHistory is set; otherwise weeks is null and model
        // builds no chart.
        val weeks: FloatArray? =
            if (dao.needsHistory) this.weeks(strategy) else null
        return Data(value, weeks, strategy.day)
    }

    override fun model(context: Context, dao: WidgetConfig, data: Any?): TileModel {
        data as Data
        if (data.value < 0f) return emptyModel(context)

        val floatData = data.weeks
        val chart = if (floatData != null) {
            // NaN entries mark weeks without data. They are dropped for scaling and plotting, but
            // each point keeps its original index as x, so gaps stay in place.
            val validData = floatData.filterNot { it.isNaN() }
            val yUnit = 1f
            // Example: values 180 to 275 give yMin 180 and yMax ceil(275 + 1) = 276. The floor is
            // held at zero or above, and the extra unit keeps the top point off the edge. With no
            // valid values the range is 0 to 1.
            val yMin = floor(validData.minOrNull() ?: 0f).coerceAtLeast(0f)
            val yMax = ceil((validData.maxOrNull() ?: 0f) + yUnit)

            // The x range is size - 1, which is 11 for twelve weeks.
            MiniChart.Line(
                floatData.withIndex().filterNot { it.value.isNaN() }.map { PointF(it.index.toFloat(), it.value) },
                (floatData.size - 1).toFloat(), yMin, yMax,
                MaterialColors.getColorOrNull(context, R.attr.textColorPrimary) ?: Color.BLACK
            )
        } else null

        // The sparkline always gets the chart, while the full chart and its month axis are used
        // only on large tiles.
        return TileModel(
            value = BcdUtil.getFormattedDistanceLabel(data.value),
            gauge = WidgetHistory.EMPTY,
            chart = chart,
            largeChart = if (dao.isLarge) chart else null,
            axis = if (dao.isLarge && chart != null) TileAxis.months(data.day) else listOf()
        )
    }

    override fun previewData(): Any = Data(
        250f,
        floatArrayOf(180f, 210f, 195f, 230f, 260f, 240f, 275f, 220f, 250f, 265f, 245f, 250f),
        LocalDate.now()
    )

    data class Data(val value: Float, val weeks: FloatArray?, val day: LocalDate)

    suspend fun weeks(strategy: WidgetQuery): FloatArray {
        // twelve weeks of history, ending today
        val from = strategy.dayStartMinusDays(83) * 1000L
        val to = (strategy.query as DashboardQuery).timeTo * 1000L
        // Unlike loadData, this merges the samples of all devices and converts their timestamps
        // from milliseconds to seconds.
        val list: List<TimedValue> = try {
            strategy.db { handler: LockHandler ->
                (strategy.devices as List<GBDevice>).flatMap { d ->
                    GenericMetricSampleProvider.getMetricSamples(handler, d, Metric.DAILY_TOTAL_ASCENT, from, to)
                        .map { TimedValue(it.timestamp / 1000L, it.metricScore.toFloat()) }
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get ascent history", e)
            emptyList()
        }
        // The merged values are passed with the day and zone to WidgetHistory.weeklyLatest, which
        // builds the weekly array.
        return WidgetHistory.weeklyLatest(strategy.day, strategy.zone, list)
    }
}
