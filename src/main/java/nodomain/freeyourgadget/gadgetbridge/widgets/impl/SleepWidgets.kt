/*
 * Last night on the dashboard: the sleep that ended on the shown day against the sleep goal, and
 * the device's sleep score.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import android.content.Context
import android.graphics.Color
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.widgets.GaugeSpec
import nodomain.freeyourgadget.gadgetbridge.widgets.TileModel
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetConfig
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetQuery
import nodomain.freeyourgadget.vitabridge.R

/** The minutes slept in the sessions that ended on the shown day. */
object SleepWidget : MetricWidget() {
    override val id = "sleep"
    override val label = R.string.menuitem_sleep
    override val icon = R.drawable.ic_history
    override val chartTab = "sleep"
    /**
     * The one colour used for the ring, the progress chart and the reached chip.
     */
    private val COLOR = Color.rgb(0x5C, 0x6B, 0xC0)

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsSleepMeasurement(device)

    class Data(val minutes: Long, val goalMinutes: Int)

    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any {
        // Sums seconds over every device and every session that ends between dayStart and the
        // query's timestampTo. A device without a sleep session provider or without sessions adds
        // 0.
        val seconds = query.db { handler ->
            query.devices.sumOf { device ->
                device.deviceCoordinator.getSleepSessionProvider(device, handler.session)
                    ?.getSleepSessionsEndingIn(query.dayStart.toInt(), query.query.timestampTo)
                    ?.sumOf { it.totalSleepDuration } ?: 0L
            }
        }
        // Integer division drops leftover seconds: 27 150 s gives 452 min.
        return Data(seconds / 60, ActivityUser().sleepDurationGoal)
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        data as Data
        // With no sleep at all, the tile shows the dimmed dash rather than a 0:00 ring.
        if (data.minutes <= 0) return emptyModel(context)
        val goal = data.goalMinutes.coerceAtLeast(1)
        // The ring is capped at 1 but progress is not, so the percent can pass 100. A remaining
        // text exists only while under the goal; otherwise goalTile shows the reached chip. The
        // preview, 452 of 480, gives ring 0.94, 94 % and 0:28 to go, shown as 7:32 / 8:00.
        return goalTile(
            context, config, clock(data.minutes), COLOR,
            (data.minutes.toFloat() / goal).coerceAtMost(1f), clock(goal.toLong()),
            progress = data.minutes.toDouble() / goal,
            remainingLabel = (goal - data.minutes).takeIf { it > 0 }?.let { clock(it) },
        )
    }

    override fun previewData(): Any = Data(452, 480)
}

/** The latest sleep score the devices gave, 0..100. */
object SleepScoreWidget : MetricWidget() {
    override val id = "sleepscore"
    override val label = R.string.widget_sleep_score
    override val icon = R.drawable.ic_history
    override val chartTab = "sleep"

    override fun isSupportedBy(device: GBDevice) = device.deviceCoordinator.supportsSleepScore(device)

    /**
     * Asks each device for its latest score up to the query end in milliseconds and keeps the
     * newest by timestamp; -1 when no device has one.
     */
    override suspend fun loadData(query: WidgetQuery, widgetContext: WidgetConfig): Any = query.db { handler ->
        query.devices.mapNotNull {
            it.deviceCoordinator.getSleepScoreProvider(it, handler.session)?.getLatestSample(query.query.timeTo * 1000L)
        }.maxByOrNull { it.timestamp }?.sleepScore ?: -1
    }

    override fun model(context: Context, config: WidgetConfig, data: Any?): TileModel {
        val score = data as Int
        // Only a negative score counts as empty, so a stored 0 still shows.
        if (score < 0) return emptyModel(context)
        // Scores of 80 and up get the high colour, 60 to 79 moderate, and below 60 poor. The
        // preview 82 is high, with the ring at 0.82.
        val color = context.getColor(
            when {
                score >= 80 -> R.color.training_readiness_high
                score >= 60 -> R.color.training_readiness_moderate
                else -> R.color.training_readiness_poor
            }
        )
        return TileModel(value = score.toString(), gauge = GaugeSpec.Progress(color, score / 100f))
    }

    override fun previewData(): Any = 82
}
