/*
 * Builds a dashboard tile for the Garmin dive readiness metric: a numeric gauge, a weekly
 * sparkline and, on the large variant, a month axis. loadData reads the latest sample through
 * repository.db and fetches history only when the variant needs it, then packs both into Data.
 * model turns that Data into a TileModel; a negative value means no reading and yields the empty
 * model.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import com.google.android.material.color.MaterialColors
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import java.time.LocalDate
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import nodomain.freeyourgadget.gadgetbridge.devices.GenericMetricSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import org.slf4j.LoggerFactory

object DiveReadinessWidget : MetricWidget() {

    private val LOG = LoggerFactory.getLogger(DiveReadinessWidget::class.java)

    /**
     * Holds the latest reading (-1 means none), weekly values that may be NaN for gaps, and the
     * day the history is anchored to.
     */
    data class Data(
        val value: Float,
        val weeks: FloatArray?,
        val day: LocalDate,
    )

    override val id = "divereadiness"

    override val label = R.string.metric_garmin_dive_readiness

    override val icon = R.drawable.ic_activity_diving

    override fun chartMode(variant: WidgetVariant) = "GARMIN_DIVE_READINESS"

    override val chartTab = "genericmetrics"

    override suspend fun loadData(repository: WidgetQuery, variant: WidgetConfig): Any? {
        // -1 is the no-reading sentinel that model checks; it also stays in place if the query
        // throws.
        var value = -1f
        try {
            repository.db {
                value = repository.devices.firstNotNullOfOrNull {
                    GenericMetricSampleProvider.getLatestMetricSample(this, it, MetricSample.Metric.GARMIN_DIVE_READINESS, 0L, repository.query.timeTo * 1000L)
                }?.metricScore?.toFloat() ?: -1f
            }
        } catch (e: Exception) {
            LOG.error("Could not get dive readiness", e)
        }

        // Small variants skip the second database query entirely.
        val weeks = if (variant.needsHistory) weeks(repository) else null
        return Data(value, weeks, repository.day)
    }

    private suspend fun weeks(repository: WidgetQuery): FloatArray {
        // The window runs from 83 days before the day start to the query end, with both bounds
        // multiplied by 1000 before the sample query.
        val from = repository.dayStartMinusDays(83) * 1000L
        val to = (repository.query as DashboardQuery).timeTo * 1000L
        val samples = try {
            repository.db {
                repository.devices.flatMap { d ->
                    GenericMetricSampleProvider.getMetricSamples(this, d, MetricSample.Metric.GARMIN_DIVE_READINESS, from, to)
                        .map { TimedValue(it.timestamp / 1000L, it.metricScore.toFloat()) }
                }
            }
        } catch (e: Exception) {
            LOG.error("Could not get dive readiness history", e)
            // A failed read still yields a history, built from no samples, so the tile renders.
            emptyList()
        }
        return WidgetHistory.weeklyLatest(
            repository.day, WidgetQuery.zone, samples,
        )
    }

    override fun model(context: Context, variant: WidgetConfig, modelData: Any?): TileModel {
        val data = modelData as Data
        val value = data.value
        if (value < 0f) return emptyModel(context)

        // The gauge fraction is clamped, so 65 gives 0.65 and 130 gives 1.0.
        val fraction = value.coerceIn(0f, 100f) / 100f
        val onSurface = MaterialColors.getColorOrNull(context, R.attr.textColorPrimary) ?: Color.BLACK

        val weeks = data.weeks
        val line = weeks?.let { w ->
            val rawMin = w.filterNot { it.isNaN() }.minOrNull() ?: 0f
            val yMin = floor(rawMin).coerceAtLeast(0f)
            val rawMax = w.filterNot { it.isNaN() }.maxOrNull() ?: 100f
            val yMax = ceil(rawMax + 1f).coerceAtMost(100f)
            // Points keep their original index, so NaN weeks leave holes, and with twelve weeks x
            // runs from 0 to 11.
            MiniChart.Line(
                points = w.withIndex().filterNot { it.value.isNaN() }.map { PointF(it.index.toFloat(), it.value) },
                xMax = (w.size - 1).toFloat(), yMin, yMax,
                color = MaterialColors.getColorOrNull(context, R.attr.textColorPrimary) ?: Color.BLACK,
                null,
            )
        }

        // Rounds to a whole number, so 64.6 shows as 65.
        val liveGauge = String.format(Locale.getDefault(), "%.0f", value)
        // The large tile also shows the sparkline with a month axis
        return TileModel(
            value = liveGauge,
            gauge = GaugeSpec.Progress(onSurface, fraction),
            chart = line,
            largeChart = if (variant.isLarge) line else null,
            axis = if (variant.isLarge && line != null)
                TileAxis.months(data.day) else emptyList(),
        )
    }

    /**
     * Twelve weekly values that give the large preview a full sparkline.
     */
    override fun previewData() = Data(
        65f, floatArrayOf(55f, 58f, 60f, 62f, 65f, 63f, 67f, 64f, 66f, 65f, 63f, 65f), LocalDate.now(),
    )

    override fun isSupportedBy(device: GBDevice) =
        GenericMetricSampleProvider.supportsMetrics(device, MetricSample.Metric.GARMIN_DIVE_READINESS)
}
