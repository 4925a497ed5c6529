/*
 * Builds a BMI tile from weight data. loadData gathers the latest weight sample, a per-sample BMI
 * history for large tiles, and a stored height, and packs them into WeightWidget.Data. model turns
 * that data into a TileModel with a value, a gauge, a coloured status chip, and either a zone bar
 * or a history line. previewData produces the same data shape from fixed numbers. model casts its
 * input to WeightWidget.Data, so data must come from loadData or previewData.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.TimedValue
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

/**
 * A BMI gauge. Reuses [WeightWidget]'s weight samples and history and derives a BMI
 * figure from each sample's weight and the height recorded at its time. The status
 * is shown as a coloured chip with four categories.
 */
object BmiWidget : MetricWidget() {
    override val id = "bmi"
    override val label = R.string.body_mass_index
    override val icon = R.drawable.ic_monitor_weight
    override val chartTab = "weight"

    /**
     * Indexed by categoryIndex, so the order must match its thresholds: underweight, normal,
     * overweight, obese.
     */
    private val LABELS = intArrayOf(
        R.string.widget_status_underweight,
        R.string.normal,
        R.string.widget_status_overweight,
        R.string.widget_status_obese,
    )

    override fun isSupportedBy(device: GBDevice): Boolean = device.deviceCoordinator.supportsWeightMeasurement(device)

    override suspend fun loadData(strategy: WidgetQuery, size: WidgetConfig): Any? {
        val sample = WeightWidget.latestWeightSample(strategy)
        // History is built only for large sizes; otherwise it stays null and model falls back to
        // the zone bar.
        val history = if (size.isLarge()) {
            WeightWidget.history(strategy) { session, weightSample ->
                // BMI from the height recorded at the time of the sample
                val heightCm = BcdUtil.heightCmAt(session, weightSample.timestamp)
                // A sample with no positive recorded height maps to null instead of dividing by
                // zero. For example, 81 kg at 180 cm gives 81 / (1.8 × 1.8) = 25.0.
                if (heightCm > 0) {
                    val heightM = heightCm / 100.0f
                    weightSample.weightKg / (heightM * heightM)
                } else {
                    null
                }
            }
        } else {
            null
        }
        // A missing sample becomes 0.0 kg rather than null.
        val weightKg = sample?.weightKg?.toDouble() ?: 0.0
        // Stored user profile; only the height is used here
        val prefs = GBApplication.getPrefs()
        val storedHeightCm = prefs.getInt("activity_user_height_cm", 175)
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
        // A stored height below 1 cm falls back to 175 cm, so the height handed to model is always
        // at least 1.
        val heightCm = if (storedHeightCm < 1) 175 else storedHeightCm
        return WeightWidget.Data(weightKg, heightCm, history, strategy.dayStart)
    }

    override fun model(context: Context, size: WidgetConfig, data: Any?): TileModel {
        val d = data as WeightWidget.Data
        // When Bmi.of yields null, an empty tile is returned with a grey gauge and a zone bar
        // whose marker is -1.
        val bmi = Bmi.of(d.weightKg, d.heightCm)
            ?: return emptyModel(context, GaugeSpec.Progress(Color.GRAY, -1f), MiniChart.ZoneBar(Bmi.COLORS, Bmi.SEGMENTS, -1f))
        // The history line is drawn only on large tiles that have at least one history point.
        val history = d.history?.takeIf { size.isLarge() && it.isNotEmpty() }
        val bmiLine = history?.let { WeightWidget.historyLine(it, d.dayStart, Bmi.colorFor(bmi), 0.2f) }
        // The zone bar appears when the tile is not tall or there is no line. For example, a BMI
        // of 27.5 puts the marker at (27.5 − 15) / 25 = 0.5. Values below 15 clamp to 0, and
        // values above 40 clamp to 1.
        return TileModel(
            value = String.format(Locale.getDefault(), "%.1f", bmi),
            gauge = GaugeSpec.Progress(Bmi.colorFor(bmi), Bmi.gaugeFraction(bmi)),
            status = StatusLine.Chip(Bmi.colorFor(bmi), context.getString(LABELS[categoryIndex(bmi)])),
            // Marker position on a BMI scale from 15 to 40
            chart = if (!size.isTall() || bmiLine == null) MiniChart.ZoneBar(Bmi.COLORS, Bmi.SEGMENTS, ((bmi - 15.0) / 25.0).toFloat().coerceIn(0f, 1f)) else null,
            largeChart = bmiLine,
            axis = bmiLine?.let { WeightWidget.historyAxis(d.dayStart) }.orEmpty(),
        )
    }

    /**
     * Lower bounds are inclusive, so a BMI of exactly 25.0 falls in index 2 (overweight).
     */
    private fun categoryIndex(bmi: Double): Int = when {
        bmi < 18.5 -> 0
        bmi < 25.0 -> 1
        bmi < 30.0 -> 2
        else -> 3
    }

    /**
     * Converts the weight preview history to BMI at a fixed 178 cm and drops points for which
     * Bmi.of gives null. The headline value is 76 kg / (1.78 × 1.78) ≈ 24.0.
     */
    override fun previewData(): Any {
        val weight = WeightWidget.previewData()
        return WeightWidget.Data(76.0, 178, (weight.history ?: emptyList()).mapNotNull { point -> Bmi.of(point.value.toDouble(), 178)?.let { TimedValue(point.seconds, it.toFloat()) } }, weight.dayStart)
    }
}
