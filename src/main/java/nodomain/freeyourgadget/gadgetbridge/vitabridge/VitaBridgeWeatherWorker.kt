/*
 * Runs the weather fetch and push as a WorkManager job. doWork reads the trigger from the input
 * data, takes the stored coordinates and name from Options, and calls fetchAndPushBlocking on the
 * IO dispatcher, because that call blocks.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import androidx.preference.PreferenceManager

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import java.time.LocalTime

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy.PushDecision
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy.Trigger

/**
 * Weather push driven by WorkManager.
 *
 * Delegates the actual fetch+push to [fetchAndPushBlocking], which itself
 * re-evaluates the [VitaBridgeWeatherPolicy] push-gate, so an individual run
 * can still be a no-op.
 */
class VitaBridgeWeatherWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The value must be a Trigger constant name; when it is absent, the run counts as a
        // scheduled poll.
        val trigger = inputData.getString("trigger")
            ?.let { VitaBridgeWeatherPolicy.Trigger.valueOf(it) }
            ?: VitaBridgeWeatherPolicy.Trigger.SCHEDULED_POLL
        fetchAndPushBlocking(applicationContext, Options.getLat(applicationContext), Options.getLng(applicationContext), Options.getLocationName(applicationContext), trigger)
        // The fetch result is ignored, so a skipped or failed push still ends as success, and
        // WorkManager does not retry it.
        Result.success()
    }

    companion object {
        @JvmField
        val mutex = Mutex()

        fun getIntervalMinutes(context: Context): Int {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Reads the stored interval, or 120 minutes if unset, and clamps it to 30–480. For
            // example, a stored 10 becomes 30.
            return prefs.getInt("vitabridge_weather_interval_min", 120).coerceIn(30, 480)
        }

        fun getLastPushSummary(context: Context): Pair<Long, String?> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            // Returns 0 and null before any push has been recorded; evaluatePush treats 0 as never
            // pushed.
            return prefs.getLong("vitabridge_weather_last_push_ms", 0L) to
                prefs.getString("vitabridge_weather_last_push_city", null)
        }

        fun isInQuietHours(time: LocalTime): Boolean {
            val start = LocalTime.of(23, 0)
            val end = LocalTime.of(6, 30)
            // The window wraps past midnight, so a time counts if it is at or after 23:00 or
            // before 06:30. 23:30 and 06:29 are quiet; 06:30 and 12:00 are not.
            return if (start.isAfter(end)) !time.isBefore(start) || time.isBefore(end)
            else !time.isBefore(start) && time.isBefore(end)
        }

        /**
         * The order of checks sets priority: a manual refresh bypasses everything, quiet hours
         * then block all other triggers, a city change ignores the throttle, and a reconnect may
         * push inside the interval where other triggers are throttled.
         */
        fun evaluatePush(
            trigger: Trigger,
            nowMs: Long,
            time: LocalTime,
            lastPushMs: Long,
            intervalMinutes: Int,
        ): PushDecision {
            if (trigger == Trigger.MANUAL_REFRESH) return PushDecision("manual_refresh", true)
            if (isInQuietHours(time)) return PushDecision("quiet_hours", false)
            if (trigger == Trigger.CITY_CHANGED) return PushDecision("city_changed", true)
            // Clamped again here so callers passing raw values get the same 30–480 minute bounds;
            // 120 minutes becomes 7,200,000 ms.
            val interval = intervalMinutes.coerceIn(30, 480) * 60_000L
            // lastPushMs of 0 skips the throttle entirely, so the first push after install falls
            // through to interval_elapsed.
            if (lastPushMs > 0L && nowMs - lastPushMs < interval) {
                return if (trigger == Trigger.DEVICE_RECONNECTED) PushDecision("device_reconnected", true)
                else PushDecision("throttled", false)
            }
            return PushDecision("interval_elapsed", true)
        }

        fun recordPushSuccess(context: Context, city: String?, nowMs: Long) {
            // Writes timestamp and city in one editor so a later getLastPushSummary sees them
            // together; apply updates memory at once and persists in the background.
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
                .putLong("vitabridge_weather_last_push_ms", nowMs)
                .putString("vitabridge_weather_last_push_city", city)
                .apply()
        }
    }
}
