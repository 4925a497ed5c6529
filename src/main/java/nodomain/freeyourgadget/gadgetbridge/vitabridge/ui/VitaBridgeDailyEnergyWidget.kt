/*
 * Estimates one day's energy use split into resting, NEAT and workout kilocalories, and renders it
 * as a widget tile. loadData reads the day's hourly calories and unified workouts, falling back to
 * empty input when either read fails. It passes them with the user profile and the elapsed minutes
 * to estimateDailyEnergy, then packs the result into the private Data class. model reads that Data
 * back and builds a three-colour gauge, a status line or stats, and optional hourly bars. A click
 * opens the energy detail screen with the given day.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.text.NumberFormat
import java.time.LocalTime

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.BmrMethod
import kotlinx.coroutines.coroutineScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUnifiedWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.estimateDailyEnergy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.CaloriesWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.MetricWidget
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

internal object VitaBridgeDailyEnergyWidget : MetricWidget() {
    override val id = "vitabridge_daily_energy"
    override val label = R.string.vb_widget_daily_energy
    override val icon = R.drawable.ic_calories
    override val chartTab = "calories"
    override val variants =
        listOf(CaloriesWidget.SEGMENTED, WidgetVariant.NUMBER, WidgetVariant.TALL, WidgetVariant.WIDE, WidgetVariant.METRIC_LARGE)

    /**
     * Every variant uses the same segmented-calories chart mode.
     */
    override fun chartMode(variant: WidgetVariant) = "TOTAL_CALORIES_SEGMENT"
    /**
     * Needs no device capability, so it is offered for any device.
     */
    override fun isSupportedBy(device: GBDevice) = true

    /**
     * Built by loadData or previewData, then cast back in model. hourlyActive is null when the
     * size is not large, and model then shows no bars and no axis.
     */
    private class Data(
        val totalKcal: Int,
        val restingKcal: Int,
        val neatKcal: Int,
        val workoutKcal: Int,
        val hourlyActive: FloatArray?,
        val hoursStarted: Int,
        val bmrMethod: BmrMethod,
    )

    override suspend fun loadData(day: WidgetQuery, size: WidgetConfig): Any {
        val ctx = GBApplication.app()
        val profile = loadUserProfile(ctx)
        // Fall back to an empty day / no workouts when loading fails
        val hourly = runCatching { CaloriesWidget.hourlyKcal(day) ?: FloatArray(24) }.getOrElse { FloatArray(24) }
        /**
         * Start and end are both day.day, so only that single day's workouts are read.
         */
        val workouts = runCatching {
            coroutineScope {
                loadUnifiedWorkouts(null, targetDay = day.day, context = ctx, zoneId = day.zone, includeOverlappingStart = false)
            }.workouts
        }.getOrDefault(emptyList())
        /**
         * Minutes since midnight in day.zone, so 14:30 gives 870. Any other day uses 1440, so the
         * whole day counts.
         */
        val nowMin = if (day.isToday)
            LocalTime.now(day.zone).let { it.hour * 60 + it.minute } else 24 * 60
        val result = estimateDailyEnergy(day.day, profile, nowMin, hourly, workouts, day.zone)
        /**
         * The hourly series is kept only when size.isLarge.
         */
        return Data(
            totalKcal = result.totalKcal,
            restingKcal = result.restingKcal,
            neatKcal = result.neatKcal,
            workoutKcal = result.workoutKcal,
            hourlyActive = result.hourlyActive.takeIf { size.isLarge },
            hoursStarted = day.hoursStarted,
            bmrMethod = result.bmrMethod,
        )
    }

    /**
     * Sample data for previews: the segments 1416 + 248 + 322 add up to the 1986 total.
     */
    override fun previewData(): Any = Data(
        totalKcal = 1986,
        restingKcal = 1416,
        neatKcal = 248,
        workoutKcal = 322,
        hourlyActive = floatArrayOf(
            0f, 0f, 0f, 0f, 0f, 0f, 6f, 22f, 34f, 18f, 16f, 24f,
            30f, 14f, 16f, 20f, 18f, 140f, 180f, 20f, 12f, 0f, 0f, 0f,
        ),
        hoursStarted = 20,
        bmrMethod = BmrMethod.KATCH_MCARDLE,
    )

    override fun model(context: Context, size: WidgetConfig, data: Any?): TileModel {
        val d = data as Data
        val ctx = context
        val nf = NumberFormat.getInstance()
        val segColors = intArrayOf(
            ctx.getColor(R.color.vb_sky),
            ctx.getColor(R.color.vb_teal),
            ctx.getColor(R.color.vb_orange),
        )
        // Negative parts are clamped to zero so the gauge fractions stay between 0 and 1.
        val segValues = floatArrayOf(
            d.restingKcal.coerceAtLeast(0).toFloat(),
            d.neatKcal.coerceAtLeast(0).toFloat(),
            d.workoutKcal.coerceAtLeast(0).toFloat(),
        )
        val total = segValues.sum()
        // Each segment gets its share of the sum. With the preview data that is about 0.713, 0.125
        // and 0.163. A zero sum would divide by zero, so it is drawn as one full sunk-coloured
        // zone instead.
        val zones = if (total > 0f) {
            GaugeSpec.Zones(segColors, FloatArray(3) { segValues[it] / total })
        } else {
            GaugeSpec.Zones(intArrayOf(ctx.getColor(R.color.vb_sunk)), floatArrayOf(1f))
        }
        // Active energy is NEAT plus workouts. It appears only in the large-style stats.
        val activeKcal = d.neatKcal + d.workoutKcal
        // The bars get the resting value, the hours started, and only the first and third segment
        // colours.
        val hourly = d.hourlyActive?.let {
            CaloriesWidget.hourlyBars(it, segValues[0], d.hoursStarted, intArrayOf(segColors[0], segColors[2]))
        }
        // Large-style sizes show two stats and no status line. Other sizes show the NEAT/workout
        // status line. The composition mini-chart appears only on sizes that are neither
        // large-style nor tall.
        return TileModel(
            value = nf.format(d.totalKcal),
            gauge = zones,
            status = if (!size.isLargeStyle) {
                StatusLine.Text("${ctx.getString(R.string.vb_energy_neat)} ${nf.format(d.neatKcal)} · " +
                    "${ctx.getString(R.string.vb_energy_workout)} ${nf.format(d.workoutKcal)}")
            } else null,
            chart = segValues.takeIf { !size.isLargeStyle && !size.isTall }
                ?.let { MiniChart.Composition(segColors, it) },
            largeChart = hourly,
            axis = if (d.hourlyActive != null) TileAxis.HOURS else emptyList(),
            stats = if (size.isLargeStyle) listOf(
                Stat(ctx.getString(R.string.widget_value_kcal, nf.format(d.restingKcal)), ctx.getString(R.string.vb_energy_resting)),
                Stat(ctx.getString(R.string.widget_value_kcal, nf.format(activeKcal)), "${ctx.getString(R.string.vb_energy_neat)}+${ctx.getString(R.string.vb_energy_workout)}"),
            ) else emptyList(),
        )
    }

    /**
     * The day value is passed unchanged as the "extra_timestamp_sec" extra. The variant and size
     * play no part in the click.
     */
    override fun onClick(anchor: View, sizeGroup: WidgetVariant, size: WidgetConfig, day: Int) {
        val ctx = anchor.context
        ctx.startActivity(Intent(ctx, VitaBridgeEnergyDetailActivity::class.java)
            .putExtra("extra_timestamp_sec", day))
    }
}
