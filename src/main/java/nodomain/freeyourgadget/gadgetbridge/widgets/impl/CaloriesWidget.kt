/*
 * Turns a device's calorie totals into a tile. loadData reads active and resting kilocalories,
 * plus per-hour active sums only when the editor is large. model then builds a TileModel from that
 * Data: a total hero number, a resting/active gauge, and a status line, composition, stats or
 * hourly bars depending on the editor's layout flags. previewData gives fixed sample numbers, and
 * hourlyBars stacks resting calories under the hourly active values.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.text.NumberFormat

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

object CaloriesWidget : MetricWidget() {

    val SEGMENTED = WidgetVariant(R.string.menuitem_calories_segmented, "segmented", 3, 127)
    override val id = "calories"
    override val label = R.string.calories
    override val icon = R.drawable.ic_calories
    override val chartTab = "calories"
    override val variants = listOf(SEGMENTED, WidgetVariant.NUMBER, WidgetVariant.TALL, WidgetVariant.WIDE, WidgetVariant.METRIC_LARGE)

    /**
     * hourlyActive stays null unless loadData ran with a large editor, and a null value makes
     * model omit the bars and axis.
     */
    data class Data(val activeCalories: Int, val restingCalories: Int, val hoursStarted: Int, val hourlyActive: FloatArray?)

    override fun isSupportedBy(device: GBDevice) =
        device.deviceCoordinator.supportsActiveCalories(device)

    override fun chartMode(variant: WidgetVariant) = "TOTAL_CALORIES_SEGMENT"

    override suspend fun loadData(cache: WidgetQuery, editor: WidgetConfig) = Data(
        activeCalories = cache.db { activeKcalToday(cache) },
        restingCalories = cache.db { restingKcal(cache) },
        hourlyActive = if (editor.isLarge) hourlyKcal(cache) else null,
        hoursStarted = cache.hoursStarted
    )

    override fun previewData() = previewDataSample()

    override fun model(context: Context, editor: WidgetConfig, data: Any?): TileModel {
        // Input must be the Data from loadData or previewData; any other type makes this cast
        // throw.
        val data = data as Data
        val numberFormat = NumberFormat.getInstance()
        val restingColor = context.getColor(R.color.calories_resting_color)
        val activeColor  = context.getColor(R.color.calories_color)
        val total = data.activeCalories + data.restingCalories
        val colors = intArrayOf(restingColor, activeColor)
        // Each arc is clamped at zero, with resting first to match colors. With the preview's 1130
        // resting and 240 active, the gauge fractions come to about 0.82 and 0.18 of the 1370
        // total.
        val arcs = floatArrayOf(data.restingCalories.coerceAtLeast(0).toFloat(), data.activeCalories.coerceAtLeast(0).toFloat())
        val hourly = data.hourlyActive
        return TileModel(
            value = numberFormat.format(total),
            gauge =
                if (total != 0) {
                    // The fractions divide by total, so this branch only runs when total is
                    // non-zero.
                    GaugeSpec.Zones(colors, FloatArray(2) { arcs[it] / total })
                } else {
                    // Faint grey full ring when nothing has been recorded
                    GaugeSpec.Zones(intArrayOf(Color.argb(25, 128, 128, 128)), floatArrayOf(1f))
                },
            status = if (editor.isLargeStyle) null else StatusLine.Text(context.getString(R.string.widget_status_number_active_calories, numberFormat.format(data.activeCalories))),
            chart = if (editor.isLargeStyle || editor.isTall) null else MiniChart.Composition(colors, arcs),
            stats =
                if (editor.isLargeStyle) {
                    // Large layouts show resting and active as two labelled stats in place of the
                    // status line and composition.
                    listOf(
                        Stat(context.getString(R.string.widget_value_kcal, numberFormat.format(data.restingCalories)), context.getString(R.string.hr_resting)),
                        Stat(context.getString(R.string.widget_value_kcal, numberFormat.format(data.activeCalories)),  context.getString(R.string.active_calories_short))
                    )
                } else emptyList(),
            largeChart = hourly?.let { hourlyBars(it, arcs[0], data.hoursStarted, colors) },
            axis = if (hourly != null) TileAxis.HOURS else emptyList()
        )
    }

    /**
     * Only connected devices that report active calories are summed. A null result leaves the tile
     * with no hourly bars.
     */
    internal suspend fun hourlyKcal(cache: WidgetQuery): FloatArray? {
        val devices = cache.connectedDevices
            .filter { it.deviceCoordinator.supportsActiveCalories(it) }
        return cache.hourlySums(devices) { it.activeCalories / 1000f }
    }

    internal fun previewDataSample(): Data {
        // Holds one value per hour of the day, 24 in all, and sums to 240 active kcal.
        val hourly = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 4f, 28f, 62f, 18f, 14f, 20f, 34f, 16f, 12f, 32f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        return Data(
            activeCalories = hourly.sum().toInt(), restingCalories = 1130,
            hoursStarted = 16,
            hourlyActive = hourly
        )
    }

    // Resting calories are spread evenly over the hours started so far, stacked under the active ones
    internal fun hourlyBars(hourly: FloatArray, avgResting: Float, hoursStarted: Int, colors: IntArray): MiniChart.StackedBars {
        // The divisor is clamped to 1 so that zero hours started doesn't divide by zero. The
        // preview spreads 1130 over 16 hours, 70.625 per hour.
        val restingPerHour = avgResting / hoursStarted.coerceAtLeast(1)
        // Hours from hoursStarted onward get no resting share.
        val resting = FloatArray(hourly.size) { if (it < hoursStarted) restingPerHour else 0f }
        // Scale is the tallest stacked bar, at least 1, and 1 when the array is empty. In the
        // preview, hour 8 peaks at 70.625 + 62 = 132.625.
        val maxTotal = hourly.indices.maxOfOrNull { resting[it] + hourly[it] }?.takeUnless { it < 1f } ?: 1f
        return MiniChart.StackedBars(resting, hourly, colors[0], colors[1], maxTotal, hoursStarted)
    }
}
