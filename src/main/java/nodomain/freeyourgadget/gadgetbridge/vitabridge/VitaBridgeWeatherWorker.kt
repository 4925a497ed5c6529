/*
 * Runs the weather fetch and push as a WorkManager job. doWork reads the trigger from the input
 * data, takes the stored coordinates and their place name, and calls fetchAndPushBlocking on the
 * IO dispatcher, because that call blocks. The companion keeps the settings (interval, location,
 * last push), schedules the periodic poll and holds the push policy.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.SharedPreferences
import android.location.Geocoder

import androidx.preference.PreferenceManager

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import java.time.LocalTime
import java.util.concurrent.TimeUnit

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
        mutex.withLock {
            fetchAndPushBlocking(applicationContext, getLat(applicationContext), getLng(applicationContext), getLocationName(applicationContext), trigger)
        }
        // The fetch result is ignored, so a skipped or failed push still ends as success, and
        // WorkManager does not retry it.
        Result.success()
    }

    companion object {
        @JvmField
        val mutex = Mutex()

        private const val WORK_NAME = "vitabridge_weather"

        /** The manual or device location, as the settings store it; null until both are set. */
        fun savedCoordinates(prefs: SharedPreferences): Pair<Double, Double>? {
            val lat = prefs.getString("location_latitude", null)?.toDoubleOrNull() ?: return null
            val lng = prefs.getString("location_longitude", null)?.toDoubleOrNull() ?: return null
            return lat to lng
        }

        fun getLat(context: Context): Double =
            savedCoordinates(PreferenceManager.getDefaultSharedPreferences(context.applicationContext))?.first ?: 0.0

        fun getLng(context: Context): Double =
            savedCoordinates(PreferenceManager.getDefaultSharedPreferences(context.applicationContext))?.second ?: 0.0

        /** The place at the stored coordinates, or "" where no geocoder names one. */
        fun getLocationName(context: Context): String = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context).getFromLocation(getLat(context), getLng(context), 1)?.firstOrNull()?.locality
        }.getOrNull().orEmpty()

        fun setIntervalMinutes(context: Context, minutes: Int) {
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext).edit()
                .putInt("vitabridge_weather_interval_min", minutes.coerceIn(30, 480))
                .apply()
        }

        /**
         * Schedules the periodic poll at the stored interval (UPDATE applies a new interval to the
         * queued job); with built-in weather off, the queued job is cancelled instead.
         */
        fun enqueue(context: Context, trigger: Trigger) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            if (!prefs.getBoolean("vitabridge_builtin_weather", false)) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            val request = PeriodicWorkRequestBuilder<VitaBridgeWeatherWorker>(getIntervalMinutes(context).toLong(), TimeUnit.MINUTES)
                .setInputData(workDataOf("trigger" to trigger.name))
                .build()
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }

        /** Fetches and pushes now, as a manual refresh, then schedules the periodic poll. */
        suspend fun runAndSchedule(context: Context) {
            val appContext = context.applicationContext
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    fetchAndPushBlocking(appContext, getLat(appContext), getLng(appContext), getLocationName(appContext), Trigger.MANUAL_REFRESH)
                }
            }
            enqueue(appContext, Trigger.SCHEDULED_POLL)
        }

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
