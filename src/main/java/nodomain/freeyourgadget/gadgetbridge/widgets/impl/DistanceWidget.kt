/*
 * Builds the home-screen distance tile: loadData gathers today's distance, goal, per-hour meters
 * and, for large styles, steps and active minutes into Data, and model turns that Data into a goal
 * tile with formatted labels. Per-hour meters come from the walking distances in the supported
 * devices' hourly summaries; if every hour sums to zero, they are estimated from the user's step
 * length instead. previewData supplies fixed sample Data so the tile can be drawn without reading
 * the database.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.util.Prefs
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetColors
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

internal object DistanceWidget : MetricWidget() {
    override val id = "distance"
    override val label = R.string.distance
    override val icon = R.drawable.ic_distance
    override val chartTab = "stepsweek"

    /**
     * Returns the application-wide preferences; the values read here are discarded, so only the
     * returned Prefs matters to callers.
     */
    private fun userPrefs(): Prefs {
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        prefs.getInt("activity_user_gender", 0)
        return prefs
    }

    /**
     * Only devices whose coordinator reports a step counter are summed, the same test
     * isSupportedBy uses.
     */
    suspend fun hourlyMeters(s: WidgetQuery): FloatArray {
        @Suppress("UNCHECKED_CAST")
        val supported = (s.devices as List<GBDevice>).filter { it.mDeviceType.getDeviceCoordinator().supportsStepCounter(it) }
        // Each hour's walking distance is the sum of the samples' distances, in meters.
        val walkMeters = s.hourlySums(supported) { sample -> sample.distanceCm / 100f }
        // Measured meters win only if at least one hour is positive; an all-zero array falls
        // through to the estimate.
        if (walkMeters.sum() > 0f) return walkMeters
        // No distance recorded: estimate it from the steps and the user's step length
        val prefs = userPrefs()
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
        val stepLengthCm = prefs.getInt("activity_user_step_length_cm", 0)
        // A step length below 1 cm counts as unset, and then it is derived from height (also 175
        // if below 1): 180 cm gives (180 * 0.43).toInt() = 77 cm.
        val stepLen = stepLengthCm.takeIf { it >= 1 } ?: ((heightCm.takeIf { it >= 1 } ?: 175) * 0.43).toInt()
        // Converts centimetres to meters, so 77 cm becomes 0.77 m per step, times each sample's
        // steps in the fallback sums.
        val fallbackSteps = (stepLen / 100f)
        return s.hourlySums(supported) { sample -> sample.steps * fallbackSteps }
    }

    override fun isSupportedBy(d: GBDevice): Boolean {
        return d.mDeviceType.getDeviceCoordinator().supportsStepCounter(d)
    }

    override suspend fun loadData(
        s: WidgetQuery,
        editor: WidgetConfig,
    ): Data {
        // Today's total distance from the database, used as meters throughout the tile.
        val d = WidgetQuery.db { todayDistanceMeters(s) }

        val prefs = userPrefs()
        prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        val distanceGoal = prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        // Fraction of the goal reached, capped at 1: 3200 m of a 5000 m goal gives 0.64, and 6000
        // m gives 1. A goal below 1 is replaced by 5000.
        val goalFactor = (d / (distanceGoal.takeIf { it >= 1 } ?: 5000)).coerceAtMost(1f)

        val goalPrefs = userPrefs()
        goalPrefs.getInt("activity_user_height_cm", 175)
        goalPrefs.getInt("activity_user_weight_kg", 70)
        goalPrefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        goalPrefs.getInt("activity_user_sleep_duration_minutes", 420)
        goalPrefs.getInt("fitness_goal", 8000)
        goalPrefs.getInt("activity_user_calories_burnt", 350)
        // Uses the same below-1-means-5000 rule as the goal in goalFactor, so both agree on the
        // goal.
        val meters = goalPrefs.getInt("activity_user_distance_meters", 5000).takeIf { it >= 1 } ?: 5000
        goalPrefs.getInt("activity_user_activetime_minutes", 60)
        goalPrefs.getInt("activity_user_goal_standing_hours", 12)
        goalPrefs.getInt("activity_user_goal_hydration_ml", 2000)
        goalPrefs.getInt("activity_user_step_length_cm", 0)

        // The hourly breakdown is computed only for large editors, and steps and active minutes
        // only for large styles; otherwise they are null or 0.
        return Data(
            total = d,
            goalFactor = goalFactor,
            goalMeters = meters,
            hourly = if (editor.isLarge) this@DistanceWidget.hourlyMeters(s) else null,
            hoursStarted = s.hoursStarted,
            steps = if (editor.isLargeStyle) WidgetQuery.db { todaySteps(s) } else 0,
            activeMinutes = if (editor.isLargeStyle) s.activeMinutesTotal() else 0L,
        )
    }

    override fun model(context: Context, editor: WidgetConfig, loadData: Any?): TileModel {
        // Smart-casts the payload; anything other than Data throws ClassCastException.
        loadData as Data
        val distance = BcdUtil.getFormattedDistanceLabel(loadData.total.toDouble())
        val goal = BcdUtil.getFormattedDistanceLabel(loadData.goalMeters.toDouble())
        // Null once the goal is met or passed; 3200 m of 5000 m leaves 1800 m to show.
        val remaining = (loadData.goalMeters - loadData.total).takeIf { it > 0 }?.let { BcdUtil.getFormattedDistanceLabel(it.toDouble()) }
        // Unlike goalFactor, progress is not capped, so 6000 of 5000 m gives 1.2; a goal of 0 or
        // less yields 0.
        return goalTile(
            context = context,
            editor = editor,
            valueLabel = distance,
            color = WidgetColors.distance,
            goalFactor = loadData.goalFactor,
            goalLabel = goal,
            hourly = loadData.hourly,
            hoursStarted = loadData.hoursStarted,
            progress = if (loadData.goalMeters > 0) loadData.total.toDouble() / loadData.goalMeters.toDouble() else 0.0,
            remainingLabel = remaining,
            stats = listOf(
                Stat("${loadData.steps}", context.getString(R.string.steps)),
                Stat(loadData.activeMinutes.clock, context.getString(R.string.activity_list_summary_active_time)),
            ),
        )
    }

    override fun previewData(): Any {
        // One value per hour of the day; the nonzero hours 6 to 15 sum to 4800 m, so goalFactor is
        // 0.96 and hoursStarted is 16.
        val hourly = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 80f, 520f, 1350f, 180f, 150f, 310f, 720f, 190f, 120f, 1180f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        val distance = hourly.sum()
        return Data(
            total = distance,
            goalFactor = distance / 5_000f,
            goalMeters = 5_000,
            hoursStarted = 16,
            hourly = hourly,
            steps = 6_400,
            activeMinutes = 42,
        )
    }

    /**
     * Carries everything model needs; hourly is null when the editor is not large, and steps and
     * activeMinutes are 0 for non-large styles.
     */
    data class Data(
        val total: Float,
        val goalFactor: Float,
        val goalMeters: Int,
        val hoursStarted: Int,
        val steps: Int,
        val activeMinutes: Long,
        val hourly: FloatArray?,
    )
}
