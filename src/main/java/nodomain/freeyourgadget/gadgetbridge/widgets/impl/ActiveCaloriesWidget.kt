/*
 * Builds the active-calories dashboard tile. It loads today's active kcal and the calories goal
 * from prefs into a Data value, adding the hourly series and resting kcal depending on the
 * editor's size. model() then formats that Data into a goal tile. loadData performs the database
 * reads and returns the Data that model() casts back, so both must agree on that type. previewData
 * supplies a Data with fixed values built from CaloriesWidget's preview.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import java.text.NumberFormat

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

/** Active calories today against the calories goal, with resting calories as a detail stat. */
object ActiveCaloriesWidget : MetricWidget() {
    /**
     * WidgetRegistry de-duplicates and looks up widgets by this id, and a device widget with the
     * same id would be hidden by this one.
     */
    override val id = "activecalories"
    override val label = R.string.active_calories
    override val icon = R.drawable.ic_calories
    override fun chartMode(v: WidgetVariant) = "ACTIVE_CALORIES_GOAL"
    override val chartTab = "calories"
    /**
     * Support is decided entirely by the device's coordinator.
     */
    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsActiveCalories(device)

    /** Calories goal from the user profile prefs (the whole profile is read); values below 1 mean unset. */
    private fun goal(): Int {
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        prefs.getInt("fitness_goal", 8000)
        val calories = prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // Only the calories pref value is returned, and its default of 350 applies when the pref
        // is missing.
        return calories
    }

    /** Active energy today plus the hourly series for the chart. */
    data class Data(
        val active: Int,
        val goalFactor: Float,
        val goal: Int,
        val hourly: FloatArray?,
        val hoursStarted: Int,
        val resting: Int,
    )

    override suspend fun loadData(strategy: WidgetQuery, editor: WidgetConfig): Any {
        val active = WidgetQuery.db { activeKcalToday(strategy) }
        val factorGoal = goal()
        // Unset goals fall back to 350 kcal; the ring is capped at full.
        val factor = (active.toFloat() / (if (factorGoal < 1) 350 else factorGoal)).coerceAtMost(1f)
        val configuredGoal = goal()
        /**
         * Uses the same fallback as the factor, so goal and goalFactor always share one
         * denominator.
         */
        val goal = if (configuredGoal >= 1) configuredGoal else 350
        /**
         * The hourly series is queried only when editor.isLarge(), and resting kcal only when
         * isLargeStyle(). Otherwise null and 0 are stored, and a resting value of 0 leaves the
         * resting stat out in model().
         */
        return Data(
            active = active,
            goalFactor = factor,
            goal = goal,
            hourly = if (editor.isLarge()) CaloriesWidget.hourlyKcal(strategy) else null,
            hoursStarted = strategy.hoursStarted,
            resting = if (editor.isLargeStyle()) WidgetQuery.db { restingKcal(strategy) }
            else 0,
        )
    }

    override fun model(context: Context, editor: WidgetConfig, modelData: Any?): TileModel {
        val d = modelData as Data
        val nf = NumberFormat.getInstance()
        // Besides the capped goalFactor, goalTile receives the uncapped ratio active/goal and the
        // remaining kcal. For example, 500 of 400 gives a ratio of 1.25 and no remaining text,
        // because 400 - 500 is not positive.
        return goalTile(context, editor,
            nf.format(d.active),
            context.getColor(R.color.calories_color),
            d.goalFactor,
            nf.format(d.goal),
            d.hourly, d.hoursStarted,
            if (d.goal > 0) d.active.toDouble() / d.goal else 0.0,
            (d.goal - d.active).takeIf { it > 0 }?.let { nf.format(it) },
            listOfNotNull(d.resting.takeIf { it > 0 }?.let {
                // Added only when resting kcal is above zero, which also covers tiles loaded
                // without the large style.
                Stat(context.getString(R.string.widget_value_kcal, nf.format(it)),
                    context.getString(R.string.hr_resting))
            }),
            d.goal.toFloat())
    }

    /**
     * Reuses CaloriesWidget's preview active kcal and hourly series, deriving the factor against
     * the default goal of 350.
     */
    override fun previewData(): Any {
        val calories = CaloriesWidget.previewData()
        return Data(
            calories.activeCalories, calories.activeCalories / 350f, 350,
            calories.hourlyActive, 16, 1130)
    }
}
