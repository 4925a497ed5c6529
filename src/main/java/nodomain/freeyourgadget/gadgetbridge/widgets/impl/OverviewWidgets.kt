/*
 * The day at a glance: the goal rings of steps, distance, active time and active calories, and the
 * today tile with the hourly steps and the day's totals.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.text.NumberFormat
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.GoalRingsView
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderHeader
import nodomain.freeyourgadget.gadgetbridge.activities.dashboard.renderLegend
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.widgets.LegendRow
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.TileAxis
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetColors
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

/** The day's steps, distance, active time and active calories against their goals, as rings. */
object GoalsWidget : MetricWidget() {
    override val id = "goals"
    override val label = R.string.widget_goals
    override val icon = R.drawable.ic_dashboard
    override val variants = listOf(WidgetVariant.SMALL, WidgetVariant.LARGE, WidgetVariant.OVERVIEW_TALL)

    /**
     * Shown only for devices whose coordinator reports a step counter; TodayWidget uses the same
     * check.
     */
    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsStepCounter(device)

    /** Each goal's value and target: steps, metres, minutes, kilocalories. */
    class Data(val values: FloatArray, val goals: FloatArray)

    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any {
        val user = ActivityUser()
        // The active-calorie goal is the preference activity_user_calories_burnt, 350 kcal when
        // unset; the other three goals come from ActivityUser.
        val calories = nodomain.freeyourgadget.gadgetbridge.GBApplication.getPrefs().getInt("activity_user_calories_burnt", 350)
        // The slot order steps, metres, minutes, kilocalories must match the goals array, colors,
        // texts and names in bind. Slot 2 stays 0 inside the database read and is filled on the
        // next line from activeMinutesTotal, which runs outside the read.
        val values = query.db { handler ->
            floatArrayOf(handler.todaySteps(query).toFloat(), handler.todayDistanceMeters(query), 0f, handler.activeKcalToday(query).toFloat())
        }
        values[2] = query.activeMinutesTotal().toFloat()
        return Data(values, floatArrayOf(user.stepsGoal.toFloat(), user.distanceGoalMeters.toFloat(), user.activeTimeGoalMinutes.toFloat(), calories.toFloat()))
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, variant: WidgetVariant): View =
        inflater.inflate(R.layout.dashboard_widget_goals, container, false)

    override fun bind(view: View, variant: WidgetVariant, widgetContext: WidgetConfig, data: Any?) {
        val context = view.context
        data as Data
        renderHeader(view, widgetContext.title(context, label), icon)
        val colors = colors(context)
        // Each ring is value over goal, with the goal raised to at least 1 so a goal of 0 cannot
        // divide by zero. The fraction is passed on uncapped: 6400 of 8000 steps gives 0.8, and
        // 9000 gives 1.125.
        view.findViewById<GoalRingsView>(R.id.goal_rings).setRings(
            data.values.indices.map { GoalRingsView.Ring(data.values[it] / data.goals[it].coerceAtLeast(1f), colors[it]) }
        )
        // Texts follow the same slot order: steps with the default locale's grouping, distance
        // through BcdUtil, minutes as h:mm through clock (42 gives 0:42), and kilocalories in
        // widget_value_kcal.
        val nf = NumberFormat.getInstance()
        val texts = listOf(
            nf.format(data.values[0]), BcdUtil.getFormattedDistanceLabel(data.values[1]),
            clock(data.values[2].toLong()), context.getString(R.string.widget_value_kcal, nf.format(data.values[3])),
        )
        val names = listOf(R.string.steps, R.string.distance, R.string.activity_list_summary_active_time, R.string.active_calories)
        // The 6-column SMALL and LARGE variants get two legend columns; the 3-column OVERVIEW_TALL
        // gets one.
        renderLegend(
            view.findViewById<LinearLayout>(R.id.tile_legend),
            texts.indices.map { LegendRow(colors[it], texts[it], context.getString(names[it])) },
            if (variant.width >= 6) 2 else 1,
        )
        // The accessibility text pairs each name with its value, in slot order and separated by
        // commas.
        view.contentDescription = texts.indices.joinToString(", ") { "${context.getString(names[it])} ${texts[it]}" }
    }

    /**
     * Gives only the formatted step count with an empty gauge; the bind above draws rings and
     * legend itself and does not call this.
     */
    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        return TileModel(value = NumberFormat.getInstance().format(data.values[0]), gauge = WidgetHistory.EMPTY)
    }

    private fun colors(context: Context) =
        intArrayOf(WidgetColors.activity, WidgetColors.distance, WidgetColors.activeTime, context.getColor(R.color.calories_color))

    /**
     * The preview has 6400 of 8000 steps, 4800 of 5000 m, 42 of 60 min and 280 of 350 kcal, so the
     * rings sit at 0.8, 0.96, 0.7 and 0.8.
     */
    override fun previewData(): Any = Data(floatArrayOf(6400f, 4800f, 42f, 280f), floatArrayOf(8000f, 5000f, 60f, 350f))
}

/** Today's steps with their hours, and the day's distance, active time and active calories. */
object TodayWidget : MetricWidget() {
    override val id = "today"
    override val label = R.string.widget_today
    override val icon = R.drawable.ic_steps
    /**
     * Only the 6-column LARGE and the 3-column OVERVIEW_TALL sizes are offered.
     */
    override val variants = listOf(WidgetVariant.LARGE, WidgetVariant.OVERVIEW_TALL)

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsStepCounter(device)

    class Data(val steps: Int, val meters: Float, val activeMinutes: Long, val activeKcal: Int, val hourly: FloatArray, val hoursStarted: Int)

    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any {
        // The three totals come from one database read through the MetricWidget helpers; the
        // hourly sums and active minutes are fetched after it.
        val (steps, meters, kcal) = query.db { Triple(todaySteps(query), todayDistanceMeters(query), activeKcalToday(query)) }
        // Sums hourly steps over only those of the query's devices that have a step counter.
        // hoursStarted records how many of the day's hours have begun.
        val hourly = query.hourlySums(query.devices.filter { isSupportedBy(it) }) { it.steps.toFloat() }
        return Data(steps, meters, query.activeMinutesTotal(), kcal, hourly, query.hoursStarted)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        val nf = NumberFormat.getInstance()
        // The goal is at least 1 so steps/goal cannot divide by zero. The gauge fraction is not
        // capped, so 9000 of 8000 gives 1.125.
        val goal = ActivityUser().stepsGoal.coerceAtLeast(1)
        // Builds 24 bars, one per hour. Hours from hoursStarted on become NaN and stay empty, so
        // hourly must hold at least hoursStarted values. The top is the busiest hour, at least 1,
        // plus 10 %: a peak of 1610 gives 1771.
        val bars = MiniChart.Bars(
            FloatArray(24) { if (it < data.hoursStarted) data.hourly[it] else Float.NaN },
            IntArray(24) { WidgetColors.activity },
            yMax = (data.hourly.maxOrNull() ?: 0f).coerceAtLeast(1f) * 1.1f,
        )
        return TileModel(
            value = nf.format(data.steps),
            gauge = nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec.Progress(WidgetColors.activity, data.steps.toFloat() / goal),
            valueNote = context.getString(R.string.steps),
            largeChart = bars,
            axis = TileAxis.HOURS,
            stats = listOf(
                Stat(BcdUtil.getFormattedDistanceLabel(data.meters), context.getString(R.string.distance)),
                Stat(clock(data.activeMinutes), context.getString(R.string.activity_list_summary_active_time)),
                Stat(context.getString(R.string.widget_value_kcal, nf.format(data.activeKcal)), context.getString(R.string.active_calories_short)),
            ),
        )
    }

    /**
     * The preview's hourly values add up to its 6400 steps, and hoursStarted 16 leaves hours 16 to
     * 23 as NaN.
     */
    override fun previewData(): Any = Data(
        6400, 4800f, 42, 280,
        floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 520f, 1340f, 310f, 240f, 420f, 1610f, 830f, 360f, 770f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
        16,
    )
}
