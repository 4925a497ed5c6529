/*
 * Builds a dashboard tile for daily water intake. loadData adds up today's intake across all
 * hydration-capable devices, reads the goal and the unit, and for the large size also collects
 * seven daily totals. model turns that Data into a goal tile with progress and the amount still to
 * drink, plus a weekly bar chart when the totals exist. The object returned by loadData or
 * previewData must be what model receives, since model casts it to Data.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import androidx.core.graphics.ColorUtils
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.HydrationSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.HydrationUnit
import nodomain.freeyourgadget.gadgetbridge.widgets.Band
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import java.text.NumberFormat
import java.util.Locale

/** Daily hydration: water intake vs the goal, drawn as a goal tile. */
object HydrationWidget : MetricWidget() {

    override val id = "hydration"
    override val label = R.string.pref_header_hydration
    override val icon = R.drawable.ic_drink
    override val chartTab = "hydration"

    /** Formats in [unit], but millilitres from 1000 up as litres ("2.3 L"). */
    private fun format(
        context: Context,
        milliliters: Double,
        unit: HydrationUnit,
    ): String = if (unit == HydrationUnit.MILLILITER && milliliters >= 1_000) {
        "${NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            maximumFractionDigits = 1
        }.format(milliliters / 1_000)} ${context.getString(R.string.unit_liter)}"
    } else {
        // Millilitres under 1000 and every other unit are formatted by the unit itself; for
        // example 2345 ml shows as "2.3 L" with the locale's separator, while 950 ml goes to
        // unit.format.
        unit.format(milliliters, context)
    }

    /** Today's total and goal, with the last seven daily totals when they were loaded. */
    private data class Data(
        val totalMl: Double,
        val goalMl: Int,
        val unit: HydrationUnit,
        val days: FloatArray?,
        val day: LocalDate,
    )

    /**
     * This is the same check loadData uses to filter its devices.
     */
    override fun isSupportedBy(device: GBDevice): Boolean =
        device.deviceCoordinator.supportsHydration(device)

    override suspend fun loadData(
        result: WidgetQuery,
        editor: WidgetConfig,
    ): Any {
        /**
         * The cast assumes devices holds the device list; devices without hydration support
         * contribute nothing.
         */
        val devices = (result.devices as List<GBDevice>).filter { device ->
            device.deviceCoordinator.supportsHydration(device)
        }
        /**
         * The day is the local calendar date of the query's timeTo in the system zone, so a timeTo
         * just after local midnight counts toward the new day.
         */
        val day = LocalDate.ofInstant(
            Instant.ofEpochSecond((result.query as DashboardQuery).timeTo),
            ZoneId.systemDefault(),
        )
        val dayNumber = HydrationSampleProvider.toDay(day)

        /**
         * A device without a sample provider adds 0.0, so with no devices the total is 0.
         */
        val totalMl = result.db { handler ->
            devices.sumOf { device ->
                device.deviceCoordinator.getHydrationSampleProvider(device, handler.session)
                    ?.getDayTotal(dayNumber) ?: 0.0
            }
        }

        // The week is only loaded for the large size, which has the chart.
        val days = if (!editor.isLarge) null else {
            val totals = result.db { handler ->
                devices.map { device ->
                    device.deviceCoordinator.getHydrationSampleProvider(device, handler.session)
                        ?.getDayTotals(HydrationSampleProvider.toDay(day.minusDays(6L)), dayNumber) ?: emptyMap()
                }
            }
            // Index 0 is six days before day and index 6 is day itself; totals from several
            // devices for one day are summed, e.g. 800 and 500 give 1300.
            FloatArray(7) { i ->
                val d = HydrationSampleProvider.toDay(day.minusDays(6L - i))
                val parts = totals.mapNotNull { it[d] }
                // A day that no device reported stays NaN rather than 0, so model can leave it out
                // of the scale maximum.
                if (parts.isEmpty()) Float.NaN else parts.sum().toFloat()
            }
        }

        // Use the first device's unit; millilitres when there is no device.
        val unit = devices.firstOrNull()?.let { HydrationUnit.forDevice(it) }
            ?: HydrationUnit.MILLILITER
        // The user's daily goal, 2000 ml when it is not a positive number.
        val goalMl = GBApplication.getPrefs().getInt("activity_user_goal_hydration_ml", 2000)
            .let { if (it < 1) 2000 else it }

        return Data(totalMl, goalMl, unit, days, day)
    }

    override fun model(
        context: Context,
        editor: WidgetConfig,
        data: Any?,
    ): TileModel {
        data as Data
        val unit = data.unit
        val accent = context.getColor(R.color.hydration_color)
        val goalMl = data.goalMl
        val totalMl = data.totalMl
        // The goal is at least 1, so the division is defined; 2400 of 2000 gives 1.2, clamped to 1
        // here.
        val progress = (totalMl / goalMl).toFloat().coerceIn(0f, 1f)
        // What is left to drink, only while the goal is not reached.
        val remaining = (goalMl - totalMl).takeIf { it > 0 }?.let { format(context, it, unit) }
        // goalTile receives both the clamped fraction and the raw ratio totalMl / goalMl, which is
        // 1.2 in that example.
        val base = goalTile(
            context, editor,
            valueLabel = format(context, totalMl, unit),
            accent, progress,
            goalLabel = format(context, goalMl.toDouble(), unit),
            progress = totalMl / goalMl, remainingLabel = remaining,
        )
        // Without week totals the plain goal tile is returned with no chart.
        val days = data.days ?: return base
        // The last seven days as bars: the accent where the goal was met, a darker
        // shade where it was not. The scale leaves 10% room above the goal or the
        // highest day, whichever is larger.
        val goal = goalMl.toFloat()
        // With a goal of 2000 and a best day of 2400 the top is 2640; if every day is NaN it is
        // 2200.
        val scaleTop = maxOf(goal, days.filterNot { it.isNaN() }.maxOrNull() ?: 0f) * 1.1f
        // The miss colour is the accent blended 35% toward opaque black.
        val miss = ColorUtils.blendARGB(accent, 0xFF000000.toInt(), 0.35f)
        // A NaN day fails the comparison with the goal and so takes the miss colour; the band runs
        // from the goal up to the scale top in a translucent accent.
        return base.copy(
            chart = MiniChart.Bars(
                values = days,
                colors = IntArray(7) { if (days[it] >= goal) accent else miss },
                yMin = 0f, yMax = scaleTop,
                band = Band(goal, scaleTop, ColorUtils.setAlphaComponent(accent, 0x24)),
            ),
            axis = TileAxis.weekdays(data.day),
        )
    }

    /**
     * Fixed sample values: 1450 of a 2000 goal gives progress 0.725 and leaves 550 ml to drink.
     */
    override fun previewData(): Any = Data(
        totalMl = 1450.0, goalMl = 2000,
        unit = HydrationUnit.MILLILITER,
        days = floatArrayOf(1800f, 2250f, 1600f, 2000f, 2400f, 1900f, 1450f),
        day = LocalDate.now(),
    )
}
