/*
 * Builds a weight tile from the latest weighing and the weigh-ins of the last 30 days. loadData
 * reads the latest sample, the stored height and, only when the editor asks for it, the month of
 * history, and packs them into Data. model then turns Data into a TileModel: the formatted weight,
 * a BMI-coloured gauge, a month-long change line and a trend chart. previewData supplies a fixed
 * sample month in the same Data shape, so the same model path can render it.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PointF
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import kotlin.math.abs

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.model.WeightUnit
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWeightDetailActivity
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

import org.slf4j.LoggerFactory

/** Current weight (latest weighing) + how it has changed over the last month; large tiles add
 *  the month of weigh-ins as a 30-day trend line. */
object WeightWidget : MetricWidget() {
    private val LOG = LoggerFactory.getLogger(WeightWidget::class.java)
    override val id = "weight"
    override val label = R.string.menuitem_weight
    override val icon = R.drawable.ic_weight
    override val chartTab = "weight"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsWeightMeasurement(device)

    /**
     * Any exception while reading is logged and turned into null, which loadData treats as weight
     * 0 and model shows as an empty tile.
     */
    internal suspend fun latestWeightSample(strategy: WidgetQuery): WeightSample? = try {
        strategy.db { handle ->
            strategy.devices.mapNotNull {
                it.deviceCoordinator.getWeightSampleProvider(it, handle.session)?.getLatestSample(strategy.query.timeTo * 1000L)
            }.maxByOrNull { it.timestamp }
        }
    } catch (e: Exception) {
        LOG.error("Could not get weight samples", e)
        null
    }

    /**
     * toValue turns each sample into the plotted number, so callers choose the value. Failures
     * give an empty list, which model draws as no line and no change text.
     */
    internal suspend fun history(
        strategy: WidgetQuery,
        toValue: (DaoSession, WeightSample) -> Float?,
    ): List<TimedValue> = try {
        // The window starts at the day start 29 days back and ends with the query, so it covers
        // that day plus 29 earlier days. The database side works in milliseconds, hence the
        // multiplication by 1000.
        val from = strategy.dayStartMinusDays(29) * 1000L
        @Suppress("UNCHECKED_CAST")
        strategy.db { handle ->
            WidgetSeriesReader(strategy, from, toValue, 2).invoke(handle) as List<TimedValue>
        }
    } catch (e: Exception) {
        LOG.error("Could not get weight history", e)
        emptyList()
    }

    /** Dates of the 30 plotted days, ending on the day of [midnight]. */
    internal fun historyAxis(midnight: Long) = Instant.ofEpochSecond(midnight)
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .let { today -> TileAxis.dateRange(today.minusDays(29), today) }

    /**
     * The history must not be empty, because minOf and maxOf throw on an empty list; model only
     * calls this with a non-empty list.
     */
    internal fun historyLine(history: List<TimedValue>, midnight: Long, color: Int, spacer: Float): MiniChart.Line {
        /* x is in days since the start of the 30-day window. */
        val start = midnight - 29 * 86400L
        // A weigh-in at 07:00 today lands at x = (29·86400 + 25200) / 86400 ≈ 29.29, inside the
        // 30-day width passed below.
        val points = history.map { PointF((it.seconds - start) / 86400f, it.value) }
        // spacer pads the y range so the extremes do not touch the edges: preview values 76.8–78.4
        // with spacer 0.5 give 76.3–78.9.
        val low = history.minOf { it.value } - spacer
        val high = history.maxOf { it.value } + spacer
        return MiniChart.Line(points, 30f, low, high, color, null)
    }

    override suspend fun loadData(strategy: WidgetQuery, editor: WidgetConfig): Data {
        // A missing sample becomes 0.0, which model reads as "no weight yet".
        val weightKg = latestWeightSample(strategy)?.weightKg?.toDouble() ?: 0.0
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        val heightCm = prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // A height of zero or less falls back to 175 cm, so Bmi.of always receives a positive
        // height.
        val heightCm2 = heightCm.takeIf { it > 0 } ?: 175
        return Data(
            weightKg = weightKg, heightCm = heightCm2,
            history = if (editor.needsHistory) history(strategy) { _, sample -> sample.weightKg.toFloat() } else null,
            dayStart = strategy.dayStart,
        )
    }

    /**
     * The value is converted into the user's preferred unit first; stone goes through WeightUnit's
     * own formatter instead of a string resource.
     */
    internal fun formatWeight(weightKg: Double, context: Context): String {
        val weightUnit = GBApplication.getPrefs().weightUnit
        val convertedWeight = WeightUnit.convertWeight(weightKg, weightUnit)
        return when (weightUnit) {
            WeightUnit.WEIGHT_JIN -> context.getString(R.string.widget_weight_jin_format, convertedWeight)
            WeightUnit.WEIGHT_KILOGRAM -> context.getString(R.string.widget_weight_kilogram_format, convertedWeight)
            WeightUnit.WEIGHT_POUND -> context.getString(R.string.widget_weight_pound_format, convertedWeight)
            WeightUnit.WEIGHT_STONE -> WeightUnit.formatConvertedWeight(context, convertedWeight, weightUnit)
        }
    }

    override fun model(context: Context, editor: WidgetConfig, data: Any?): TileModel {
        data as Data
        val midnight = data.dayStart
        val weightKg = data.weightKg
        /* No weight in the DB yet — a neutral empty value, never the weight-0 / BMI-0 "underweight"
         * readout. */
        if (weightKg <= 0) return emptyModel(context, GaugeSpec.Progress(Color.GRAY, -1f))
        /* The BMI colour/gauge position is only meaningful with a valid height. */
        val bmi = Bmi.of(weightKg, data.heightCm)
        val color = bmi?.let { Bmi.colorFor(it) } ?: Color.rgb(76, 175, 80)
        /* Change over the whole plotted range (a month) — last minus first — so a line trending up
         * reads as gain and one trending down as loss. */
        val delta = data.history?.takeIf { it.size > 1 }?.let { it.last().value - it.first().value }
        // Empty or missing history yields no line, so fill, trend and xAxis all stay empty.
        val line = data.history?.takeIf { it.isNotEmpty() }?.let { historyLine(it, midnight, color, 0.5f) }
        val big = formatWeight(weightKg, context)
        // -1f is used whenever there is no BMI, the same value the empty model passes.
        val progress = GaugeSpec.Progress(color, bmi?.let { Bmi.gaugeFraction(it) } ?: -1f)
        // The sign is added here and the absolute value formatted, so a drop of 1.6 kg in the
        // preview reads "-" plus the formatted 1.6.
        val status = delta?.let {
            val sign = if (it < 0) "-" else "+"
            StatusLine.Text(context.getString(R.string.widget_status_weight_change, sign + formatWeight(abs(it).toDouble(), context)))
        }
        // The line always fills the tile, but the trend and its date axis appear only on large
        // tiles with a line to show.
        return TileModel(big, progress, status, chart = line, largeChart = line.takeIf { editor.isLarge }, axis = if (editor.isLarge && line != null) historyAxis(midnight) else emptyList())
    }

    /**
     * Every tile size and widget id opens the same detail screen.
     */
    override fun onClick(view: View, size: WidgetVariant, editor: WidgetConfig, appWidgetId: Int) {
        view.context.startActivity(Intent(view.context, VitaBridgeWeightDetailActivity::class.java))
    }

    /** Sample month of weigh-ins, each at 07:00 local time. */
    override fun previewData(): Data {
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
        val history = listOf(
            29 to 78.4f, 26 to 78.1f, 23 to 78.3f, 20 to 77.8f, 17 to 77.6f, 14 to 77.7f,
            11 to 77.3f, 8 to 77.2f, 5 to 76.9f, 2 to 77.0f, 0 to 76.8f,
        ).map { (daysAgo, kg) -> TimedValue(midnight - daysAgo * 86400L + 25200L, kg) }
        // The current weight is the last weigh-in (76.8), so the preview's change is 76.8 − 78.4 =
        // −1.6, with a fixed height of 178 cm.
        return Data(history.last().value.toDouble(), 178, history, midnight)
    }

    data class Data(
        val weightKg: Double,
        val heightCm: Int,
        val history: List<TimedValue>?,
        val dayStart: Long,
    )

}
