/*
 * The latest VO2 max of the dashboard's devices for the instance's sport ("sport" setting: running,
 * cycling, or any), on a 20..70 scale, with its history of twelve weeks on tall tiles.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.PointF
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.Vo2MaxSample
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.vitabridge.R

/** The newest sample of [type] (any type for ANY) at or before [until], epoch milliseconds. */
internal fun TimeSampleProvider<out Vo2MaxSample>.getLatestSample(until: Long, type: Vo2MaxSample.Type): Vo2MaxSample? =
    getAllSamples(0L, until).lastOrNull { type == Vo2MaxSample.Type.ANY || it.type == type }

/**
 * Serves the VO2 max tile: loadData gathers the newest value and, when needed, a weekly history,
 * and model turns that Data into the tile.
 */
object Vo2MaxWidget : MetricWidget() {
    override val id = "vo2max"
    override val label = R.string.widget_vo2max
    override val icon = R.drawable.ic_heartrate
    override val chartTab = "vo2max"

    override fun isSupportedBy(device: GBDevice) =
        device.deviceCoordinator.getVo2MaxSampleProvider(device, null) != null

    /**
     * value is -1 when no device had a matching sample, and weeks is null when the tile needs no
     * history.
     */
    class Data(val value: Float, val weeks: FloatArray?, val day: LocalDate)

    /**
     * A missing or unrecognised sport setting falls back to ANY, so samples of every type count.
     */
    private fun typeOf(config: WidgetConfig) = when (config.prefs.getString("sport", "")) {
        "running" -> Vo2MaxSample.Type.RUNNING
        "cycling" -> Vo2MaxSample.Type.CYCLING
        else -> Vo2MaxSample.Type.ANY
    }

    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any {
        val type = typeOf(widgetContext)
        // Starts at -1 because the collector writes only when it finds a sample, so -1 marks no
        // data for model.
        val latest = Ref.FloatRef().apply { element = -1f }
        query.db { WidgetSampleCollector(query, type, latest).invoke(it) }
        val weeks = if (widgetContext.needsHistory) {
            @Suppress("UNCHECKED_CAST")
            val history = query.db {
                // 83 days back plus the query day spans twelve weeks; the start is scaled to
                // milliseconds for startMillis, and the last argument 0 picks the VO2 max branch.
                WidgetSeriesReader(query, query.dayStartMinusDays(83) * 1000L, type, 0).invoke(it) as List<TimedValue>
            }
            WidgetHistory.weeklyLatest(query.day, query.zone, history)
        } else null
        return Data(latest.element, weeks, query.day)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        val color = context.getColor(R.color.training_load_optimal)
        // Also catches the -1 left when no sample was found.
        if (data.value <= 0f) return emptyModel(context)
        // NaN weeks are dropped but the others keep their index as x, so gaps stay in place on an
        // x range of 0 to size-1 and a y range of 20 to 70.
        val line = data.weeks?.let { w ->
            MiniChart.Line(
                w.withIndex().filterNot { it.value.isNaN() }.map { PointF(it.index.toFloat(), it.value) },
                (w.size - 1).toFloat(), 20f, 70f, color,
            )
        }
        // The gauge maps 20..70 onto 0..1, so 48 gives (48-20)/50 = 0.56, and values outside that
        // range clamp.
        return TileModel(
            value = "%.0f".format(data.value),
            gauge = GaugeSpec.Progress(color, ((data.value - 20f) / 50f).coerceIn(0f, 1f)),
            chart = line,
            largeChart = line.takeIf { config.isLarge },
            axis = if (line != null && config.isLarge) TileAxis.months(data.day) else emptyList(),
        )
    }

    /**
     * Twelve values, one per week, as the history would give.
     */
    override fun previewData(): Any = Data(48f, floatArrayOf(45f, 45f, 46f, 46f, 46f, 47f, 47f, 47f, 48f, 48f, 48f, 48f), LocalDate.now())
}
