/*
 * The base of the metric tiles: a widget that turns its loaded data into a TileModel, which one
 * tile layout draws for every variant. The GAUGE variant shows the value inside the arc; the other
 * variants show it as text, with the compact chart, or the large chart on tall and large tiles.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.MiniChartView
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.isBar
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.isPerBar
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderArc
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderAxis
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderChart
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderGaugeLoading
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderHeader
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderLegend
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderLegendButton
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderStatsRow
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderStatus
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderValue
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.StatusLine
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

/** A widget drawn as one tile from the [TileModel] that [model] makes of its data. */
abstract class MetricWidget : GBWidget {
    /** The chart screen the widget belongs to. */
    open val chartTab: String = ""

    /** The chart shown for [variant] on the chart screen. */
    open fun chartMode(variant: WidgetVariant): String = id

    override val variants: List<WidgetVariant> =
        listOf(WidgetVariant.NUMBER, WidgetVariant.GAUGE, WidgetVariant.TALL, WidgetVariant.WIDE, WidgetVariant.METRIC_LARGE)

    /** The tile for [data], which [loadData] or [previewData] made. */
    abstract fun model(context: Context, config: WidgetConfig, data: Any?): TileModel

    override fun createView(inflater: LayoutInflater, container: ViewGroup, variant: WidgetVariant): View =
        inflater.inflate(
            if (variant.id == WidgetVariant.GAUGE.id) R.layout.dashboard_widget_gauge else R.layout.dashboard_widget_tile,
            container, false,
        )

    override fun bindLoading(view: View, variant: WidgetVariant, widgetContext: WidgetConfig) {
        val title = widgetContext.title(view.context, label)
        if (variant.id == WidgetVariant.GAUGE.id) {
            renderGaugeLoading(view, title, icon)
        } else {
            renderHeader(view, title, icon)
            view.findViewById<View>(R.id.tile_value).isVisible = false
            view.findViewById<View>(R.id.tile_placeholder)?.isVisible = true
        }
    }

    override fun bind(view: View, variant: WidgetVariant, widgetContext: WidgetConfig, data: Any?) {
        val context = view.context
        val model = model(context, widgetContext, data)
        val title = widgetContext.title(context, label)
        renderHeader(view, title, icon)
        if (variant.id == WidgetVariant.GAUGE.id) renderArc(view, model) else renderValue(view, model)
        renderStatus(view, model.status, model.trailing)
        // Tall and large tiles draw the large chart when there is one, the others the compact one.
        val big = (widgetContext.isTall || widgetContext.isLarge) && model.largeChart != null
        val chart = if (big) model.largeChart else model.chart ?: model.largeChart.takeIf { widgetContext.isWide }
        view.findViewById<MiniChartView>(R.id.tile_chart)?.let {
            renderChart(it, chart, if (widgetContext.isLarge) 88f else if (big) 64f else 28f)
        }
        view.findViewById<LinearLayout>(R.id.tile_axis)?.let { axis ->
            val labels = model.axis.map { it.toString() }
            renderAxis(axis, labels, chart != null && !isBar(chart) && (big || widgetContext.isWide), isPerBar(labels, chart))
        }
        renderStatsRow(view, if (widgetContext.isLargeStyle) model.stats else emptyList())
        view.findViewById<LinearLayout>(R.id.tile_legend)?.let {
            renderLegend(it, if (widgetContext.isTall) model.legend else emptyList())
        }
        if (view.findViewById<View>(R.id.tile_info_corner) != null || view.findViewById<View>(R.id.tile_info) != null) {
            renderLegendButton(view, title, if (widgetContext.isTall) emptyList() else model.legend)
        }
        view.findViewById<TextView>(R.id.tile_notes)?.let {
            it.text = model.notes.joinToString("\n")
            it.isVisible = model.notes.isNotEmpty() && widgetContext.isTall
        }
        view.contentDescription = model.contentDescription ?: "$title, ${model.value}"
    }

    /** Opens nothing by default: the tiles without a screen of their own stay where they are. */
    override fun onClick(view: View, variant: WidgetVariant, widgetContext: WidgetConfig, position: Int) = Unit

    /** Runs [block] with a read-only database access. */
    suspend fun <T> db(block: LockHandler.(LockHandler) -> T): T = WidgetQuery.db(block)

    /** Minutes as hours and minutes, e.g. 65 gives "1:05". */
    fun clock(minutes: Long): String = "%d:%02d".format(minutes / 60, minutes % 60)

    val Long.clock: String get() = clock(this)

    /** Steps of the query's day on its step-counting devices. */
    fun LockHandler.todaySteps(query: WidgetQuery): Int = query.steps(this)

    /** Metres walked on the query's day. */
    fun LockHandler.todayDistanceMeters(query: WidgetQuery): Float = query.distanceMeters(this)

    /** Active kilocalories of the query's day. */
    fun LockHandler.activeKcalToday(query: WidgetQuery): Int = query.activeKcal(this)

    /** Resting kilocalories of the query's day so far. */
    @Suppress("UnusedReceiverParameter")
    fun LockHandler.restingKcal(query: WidgetQuery): Int = query.restingKcal()

    companion object {
        /** A tile with no value: a dash, dimmed, over [gauge] and [chart]. */
        fun emptyModel(context: Context, gauge: GaugeSpec = WidgetHistory.EMPTY, chart: MiniChart? = null) = TileModel(
            value = context.getString(R.string.stats_empty_value),
            gauge = gauge,
            chart = chart,
            valueDimmed = true,
        )

        /**
         * The tile of a value against a goal: the value with "/ goal" beside it, the ring filled to
         * [goalFactor], what is left to go, the hourly bars on large tiles (with the hourly pace of
         * [goalDenominator] behind them) and [stats] on wide ones.
         */
        fun goalTile(
            context: Context,
            editor: WidgetConfig,
            valueLabel: CharSequence,
            color: Int,
            goalFactor: Float,
            goalLabel: CharSequence,
            hourly: FloatArray? = null,
            hoursStarted: Int = 24,
            progress: Double = goalFactor.toDouble(),
            remainingLabel: CharSequence? = null,
            stats: List<Stat> = emptyList(),
            goalDenominator: Float = 0f,
        ): TileModel {
            val percent = (progress * 100).toInt()
            val status = if (remainingLabel != null) {
                StatusLine.Text(context.getString(R.string.widget_goal_remaining, percent, remainingLabel))
            } else {
                StatusLine.Chip(color, context.getString(R.string.widget_goal_reached, percent))
            }
            val bars = hourly?.let { values ->
                val top = maxOf(values.maxOrNull() ?: 0f, goalDenominator / 24f, 1f)
                MiniChart.Bars(
                    values = FloatArray(values.size) { if (it < hoursStarted) values[it] else Float.NaN },
                    colors = IntArray(values.size) { color },
                    yMin = 0f,
                    yMax = top * 1.1f,
                    band = if (goalDenominator > 0f) nodomain.freeyourgadget.gadgetbridge.widgets.Band(0f, goalDenominator / 24f, androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0x24)) else null,
                )
            }
            return TileModel(
                value = valueLabel,
                gauge = GaugeSpec.Progress(color, goalFactor),
                status = status,
                chart = MiniChart.Progress(color, goalFactor),
                largeChart = bars,
                axis = if (bars != null) TileAxis.HOURS else emptyList(),
                stats = stats,
                valueNote = "/ $goalLabel",
                contentDescription = "$valueLabel / $goalLabel",
            )
        }
    }
}
