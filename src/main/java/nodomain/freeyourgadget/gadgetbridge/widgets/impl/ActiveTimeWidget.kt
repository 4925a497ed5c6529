/*
 * Builds an active-time metric tile that shows today's active minutes against a goal from user
 * preferences. loadData gathers totals, an optional hourly breakdown and, for the large style,
 * steps and distance into a Data value. model later casts that value back and hands it to goalTile
 * to produce the tile. previewData supplies a fixed Data instance shaped the same way, so model
 * renders both paths identically.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig

import nodomain.freeyourgadget.gadgetbridge.GBApplication

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.widgets.Stat
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetColors
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery

object ActiveTimeWidget : MetricWidget() {
    override val id = "activetime"
    override val label = R.string.activity_list_summary_active_time
    override val icon = R.drawable.ic_timer
    override val chartTab = "activity"

    override fun isSupportedBy(device: GBDevice) =
        device.deviceCoordinator.supportsStepCounter(device)

    override suspend fun loadData(chart: WidgetQuery, editor: WidgetConfig): Any {
        val total = chart.activeMinutesTotal()
        // The fill fraction is capped at 1, so 90 minutes against a 60-minute goal gives 1.5,
        // which becomes 1. The goal getter is called again on the next line rather than reused.
        val goalFactor = (total.toFloat() / activeTimeGoalMinutes()).coerceAtMost(1f)
        val goalMinutes = activeTimeGoalMinutes().toLong()
        // The hourly series is loaded only for large tiles; otherwise it stays null.
        val hourly = if (editor.isLarge) chart.hourlyActiveMinutes() else null
        val hoursStarted = chart.hoursStarted
        // Steps and distance are queried only when isLargeStyle is set; otherwise they stay 0, and
        // model then shows 0 in its inline stats.
        val steps = if (editor.isLargeStyle) WidgetQuery.db { todaySteps(chart) } else 0
        val distanceMeters = if (editor.isLargeStyle) WidgetQuery.db { todayDistanceMeters(chart) } else 0f
        return Data(
            total = total,
            goalFactor = goalFactor,
            goalMinutes = goalMinutes,
            hourly = hourly,
            hoursStarted = hoursStarted,
            steps = steps,
            distanceMeters = distanceMeters,
        )
    }

    /** Active time goal in minutes from the user settings, 60 when below one. */
    private fun activeTimeGoalMinutes(): Int {
        val prefs = GBApplication.getPrefs()
        val minutes = prefs.getInt("activity_user_activetime_minutes", 60)
        return if (minutes < 1) 60 else minutes
    }

    override fun model(context: Context, editor: WidgetConfig, data: Any?): TileModel {
        // Accepts only a Data from loadData or previewData; any other value throws
        // ClassCastException.
        val d = data as Data
        // Unlike goalFactor, the ratio argument is not capped: 90 of 60 gives 1.5. The remainder
        // is null once the goal is met, while 42 of 60 gives clock(18).
        return goalTile(
            context,
            editor,
            clock(d.total),
            WidgetColors.activeTime,
            d.goalFactor,
            clock(d.goalMinutes),
            d.hourly,
            d.hoursStarted,
            if (d.goalMinutes > 0) d.total.toDouble() / d.goalMinutes else 0.0,
            remainingLabel = d.goalMinutes.minus(d.total).takeIf { it > 0 }?.let { clock(it) },
            stats = listOf(
                Stat(d.steps.toString(), context.getString(R.string.steps)),
                Stat(BcdUtil.getFormattedDistanceLabel(d.distanceMeters), context.getString(R.string.distance)),
            ),
            goalDenominator = d.goalMinutes.toFloat(),
        )
    }

    override fun previewData(): Any {
        val hourly = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 1f, 6f, 14f, 2f, 1f, 3f, 8f, 2f, 1f, 4f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        // The hourly values sum to 42, so goalFactor is 42 / 60 = 0.7.
        val total = hourly.sum().toLong()
        return Data(
            total = total,
            goalFactor = total / 60f,
            goalMinutes = 60L,
            hourly = hourly,
            hoursStarted = 16,
            steps = 6400,
            distanceMeters = 4800f,
        )
    }

    /**
     * Carries everything that model needs between loading and rendering.
     */
    data class Data(
        val total: Long,
        val goalFactor: Float,
        val goalMinutes: Long,
        val hourly: FloatArray?,
        val hoursStarted: Int,
        val steps: Int,
        val distanceMeters: Float,
    )
}
