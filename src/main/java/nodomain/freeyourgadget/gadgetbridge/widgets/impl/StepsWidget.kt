/*
 * Builds the step-count tile: loadData gathers today's steps, the goal from preferences and,
 * depending on the layout, hourly sums, distance and active minutes into a Data record, and model
 * turns that record into a goal tile with formatted numbers and two stats. Data is the only link
 * between the two, so model does no loading and only formats what loadData or previewData
 * produced. Work the layout cannot show is skipped and left as null or zero.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.text.NumberFormat

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetColors
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

/**
 * Steps metric: today's step count against the user's step goal, with distance and active time stats.
 */
object StepsWidget : MetricWidget() {

    override val id = "steps"
    override val label = R.string.steps
    override val icon = R.drawable.ic_steps
    override val chartTab = "stepsweek"

    /**
     * Decides both whether the tile applies to a device and, in loadData, which devices feed the
     * hourly sums.
     */
    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsStepCounter(device)

    /**
     * Carries everything model needs: hourly is null unless the layout is large, and
     * distanceMeters and activeMinutes are zero outside the large style.
     */
    data class Data(
        val goalFactor: Float,
        val distanceMeters: Float,
        val total: Int,
        val goal: Int,
        val hoursStarted: Int,
        val activeMinutes: Long,
        val hourly: FloatArray?,
    )

    /** Reads the user's activity settings; the step goal falls back to 8000 when it is below 1. */
    private fun stepsGoal(): Int {
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        val goal = prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // A stored goal of 0 or below yields 8000, so the division in loadData never uses zero.
        return if (goal < 1) 8000 else goal
    }

    override suspend fun loadData(
        key: WidgetQuery,
        options: WidgetConfig,
    ): Any {
        val steps = WidgetQuery.db { todaySteps(key) }
        // The hourly breakdown is only shown on the large layout
        val hourly =
            if (options.isLarge()) {
                val devices = key.devices.filter { isSupportedBy(it) }
                key.hourlySums(devices) { it.steps.toFloat() }
            } else null
        // Capped at 1 for the progress bar: 6400 of 8000 gives 0.8, while 12000 of 8000 gives 1.0
        // rather than 1.5.
        val goalFactor = (steps.toFloat() / stepsGoal().toFloat()).coerceAtMost(1f)
        val goalSteps = stepsGoal()
        val hoursStarted = key.hoursStarted
        val distance = if (options.isLargeStyle()) WidgetQuery.db { todayDistanceMeters(key) } else 0f
        val activeMinutes = if (options.isLargeStyle()) key.activeMinutesTotal() else 0L
        return Data(
            goalFactor = goalFactor,
            distanceMeters = distance,
            total = steps,
            goal = goalSteps,
            hoursStarted = hoursStarted,
            activeMinutes = activeMinutes,
            hourly = hourly,
        )
    }

    override fun model(
        context: Context,
        options: WidgetConfig,
        entry: Any?,
    ): TileModel {
        // Fails if entry is null or not a Data, so entry must come from loadData or previewData.
        val data = entry as Data
        val fmt = NumberFormat.getInstance()
        // Passes both the capped goalFactor and an uncapped ratio (9000 of 8000 gives 1.125). The
        // remaining-steps text appears only while steps fall short: 6400 of 8000 gives "1,600" in
        // an English locale, and 8000 or more gives null.
        return MetricWidget.goalTile(
            context,
            options,
            fmt.format(data.total),
            WidgetColors.activity,
            data.goalFactor,
            fmt.format(data.goal),
            data.hourly,
            data.hoursStarted,
            if (data.goal > 0) data.total.toDouble() / data.goal else 0.0,
            (data.goal - data.total).takeIf { it > 0 }?.let { fmt.format(it) },
            listOf(
                Stat(BcdUtil.getFormattedDistanceLabel(data.distanceMeters), context.getString(R.string.distance)!!),
                Stat(clock(data.activeMinutes), context.getString(R.string.activity_list_summary_active_time)!!),
            ),
            data.goal.toFloat(),
        )
    }

    /**
     * Sample values for previews, where the 24 hourly entries hold one value per hour and
     * goalFactor 0.8 matches 6400 of 8000.
     */
    override fun previewData(): Any = Data(
        goalFactor = 0.8f,
        distanceMeters = 4800f,
        total = 6400,
        goal = 8000,
        hoursStarted = 16,
        activeMinutes = 42L,
        hourly = floatArrayOf(
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 520f,
            1340f, 310f, 240f, 420f, 1610f, 830f, 360f, 770f,
            0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f,
        ),
    )
}
