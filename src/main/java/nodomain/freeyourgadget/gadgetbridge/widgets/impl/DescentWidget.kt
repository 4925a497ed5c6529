/*
 * Builds a dashboard tile for the day's total descent, with an optional weekly sparkline. loadData
 * reads the summed metric over the strategy's range and, only when the editor needs history, a
 * weekly series. It packs both into Data. model must then receive that Data object, because it
 * casts it directly. A negative total selects the empty tile.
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

import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample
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

import org.slf4j.LoggerFactory

/** Descent tile, backed by the daily total-descent metric. */
object DescentWidget : MetricWidget() {

    private val LOG = LoggerFactory.getLogger(DescentWidget::class.java)

    override val id = "descent"
    override val label = R.string.activityTotalDescent
    override val icon = R.drawable.ic_south_east
    override val chartTab = "genericmetrics"
    override fun chartMode(variant: WidgetVariant) = "DAILY_TOTAL_DESCENT"

    override fun isSupportedBy(device: GBDevice): Boolean =
        GenericMetricSampleProvider.supportsMetrics(device, MetricSample.Metric.DAILY_TOTAL_DESCENT)

    /**
     * value is negative when the daily query failed, weeks is null when no history was requested,
     * and NaN entries in weeks are skipped when plotting.
     */
    class Data(val value: Float, val weeks: FloatArray?, val day: LocalDate)

    override suspend fun loadData(strategy: WidgetQuery, editor: WidgetConfig): Any? {
        // Negative sentinel: if the database call throws, value stays -1f and model falls back to
        // the empty tile.
        var value = -1f
        try {
            strategy.db { handler ->
                value = strategy.devices.firstNotNullOfOrNull { d ->
                    GenericMetricSampleProvider.getLatestMetricSample(
                        handler, d, MetricSample.Metric.DAILY_TOTAL_DESCENT,
                        strategy.query.timeFrom * 1000L, strategy.query.timeTo * 1000L
                    )
                }?.metricScore?.toFloat() ?: -1f
            }
        } catch (e: Exception) {
            LOG.error("Could not get descent for today", e)
        }
        // History is loaded only when the editor asks for it; otherwise weeks stays null and no
        // sparkline is drawn.
        val weeks = if (editor.needsHistory) strategy.weeks() else null
        return Data(value, weeks, strategy.day)
    }

    /** Weekly descent values covering the last 84 days, ending with the current week. */
    private suspend fun WidgetQuery.weeks(): FloatArray {
        // Going back 83 days from the day start and including the current day covers 84 days. Both
        // bounds are multiplied by 1000 so the query gets the larger unit.
        val from = dayStartMinusDays(83) * 1000L
        val to = (query as DashboardQuery).timeTo * 1000L
        val samples = try {
            db { handler ->
                devices.flatMap { d ->
                    GenericMetricSampleProvider.getMetricSamples(handler, d, MetricSample.Metric.DAILY_TOTAL_DESCENT, from, to)
                        .map { TimedValue(it.timestamp / 1000L, it.metricScore.toFloat()) }
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get descent history", e)
            // A failed history query yields an empty sample list rather than an error, so
            // weeklyLatest still builds a series.
            emptyList()
        }
        return WidgetHistory.weeklyLatest(day, WidgetQuery.zone, samples)
    }


    override fun model(context: Context, editor: WidgetConfig, data: Any?): TileModel {
        val d = data as Data
        if (d.value < 0f) {
            return emptyModel(context)
        }
        val weeks = d.weeks
        var sparkline: MiniChart.Line? = null
        if (weeks != null) {
            // Example: weeks [150, NaN, 210.4] gives yMin floor(150)=150 and yMax ceil(211.4)=212.
            // The +1 keeps the range non-empty when all values are equal. All-NaN gives 0..1.
            val valid = weeks.filterNot { it.isNaN() }
            val yMin = floor(valid.minOrNull() ?: 0f).coerceAtLeast(0f)
            val yMax = ceil((valid.maxOrNull() ?: 0f) + 1f)
            // Each x is the index in the full array, so skipped NaN weeks leave gaps rather than
            // shifting later points, and x runs to size-1.
            sparkline = MiniChart.Line(
                weeks.withIndex().filterNot { it.value.isNaN() }.map { PointF(it.index.toFloat(), it.value) },
                (weeks.size - 1).toFloat(),
                yMin,
                yMax,
                MaterialColors.getColorOrNull(context, R.attr.textColorPrimary) ?: Color.BLACK
            )
        }
        // The sparkline fills ringLine on every tile; large tiles also reuse it as extraLine and
        // add a month axis, but only when a sparkline exists.
        return TileModel(
            /* displayMetric = */ BcdUtil.getFormattedDistanceLabel(d.value),
            /* progress = */ WidgetHistory.EMPTY,
            /* extraSparkline = */ null,
            /* ringLine = */ sparkline,
            /* annulus = */ null,
            /* extraLine = */ if (editor.isLarge) sparkline else null,
            /* rings = */ if (!editor.isLarge || sparkline == null) emptyList()
            else TileAxis.months(d.day),
        )
    }

    /**
     * Fixed sample: a 180 total and twelve weekly values dated today, so previews render without a
     * database.
     */
    override fun previewData(): Any = Data(180f, floatArrayOf(150f, 170f, 160f, 190f, 200f, 185f, 210f, 175f, 180f, 195f, 185f, 180f), LocalDate.now())}
