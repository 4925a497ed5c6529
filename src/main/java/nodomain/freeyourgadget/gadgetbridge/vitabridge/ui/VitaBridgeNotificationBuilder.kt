/*
 * Keeps a process-wide cache of today's step total and builds the service intents and state labels
 * that a status notification uses. backgroundRefreshLauncher starts refreshCachedInternal on the
 * IO-backed refreshScope. That method reads the total through refreshTodaySteps on the Default
 * dispatcher, writes the cache only when the read succeeds, and always clears refreshInFlight.
 * Readers see the cache through snapshotStepsPeek, and @Volatile makes writes from the refresh
 * coroutine visible to other threads. connectPendingIntent and fetchPendingIntent wrap
 * DeviceCommunicationService actions, and stateLabel turns a device's flags into one of four
 * strings. rebuild posts the status notification from these.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DailyTotals
import nodomain.freeyourgadget.gadgetbridge.service.DeviceCommunicationService
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.refreshTodaySteps
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeNotificationBuilder {

    @Volatile var refreshedAtMs: Long = 0L
    @Volatile var cachedSteps: Int = 0
    @Volatile var cachedDay: LocalDate? = null
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later launches still
     * run.
     */
    val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Single-flight guard for refreshes, reset to false by refreshCachedInternal when each refresh
     * ends.
     */
    val refreshInFlight = AtomicBoolean(false)

    // Seams for the clock, today's date, the cached step count and the
    // background refresh.
    val clockMs: () -> Long = { System.currentTimeMillis() }
    val todayProvider: () -> LocalDate = { LocalDate.now() }
    val snapshotStepsPeek: () -> Int = { cachedSteps }
    /**
     * Fire-and-forget: it returns as soon as the coroutine is queued, so callers keep seeing the
     * old cachedSteps until the refresh writes a new value.
     */
    val backgroundRefreshLauncher: (Context, LocalDate, Int) -> Unit =
        { context, today, deviceType ->
            refreshScope.launch {
                refreshCachedInternal(context, today, deviceType)
            }
        }

    fun connectPendingIntent(
        context: Context,
        device: GBDevice?
    ): PendingIntent {
        val connectIntent = Intent(context, DeviceCommunicationService::class.java)
        connectIntent.setPackage(context.packageName)
        connectIntent.setAction("nodomain.freeyourgadget.gadgetbridge.devices.action.connect")
        // With no device, the intent carries no device extra.
        if (device != null) {
            connectIntent.putExtra("device", device)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the most recent device is used; request code 2 keeps it apart from
        // fetchPendingIntent's 1.
        return PendingIntent.getService(
            context,
            2,
            connectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun fetchPendingIntent(context: Context): PendingIntent {
        val fetchIntent = Intent(context, DeviceCommunicationService::class.java)
        fetchIntent.setPackage(context.packageName)
        fetchIntent.setAction("nodomain.freeyourgadget.gadgetbridge.devices.action.fetch_activity_data")
        fetchIntent.putExtra(
            "data_types",
            7149
        )
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        return PendingIntent.getService(
            context,
            1,
            fetchIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    internal suspend fun refreshCachedInternal(
        context: Context,
        today: LocalDate,
        deviceType: Int
    ): Unit = withContext(Dispatchers.Default) {
        // refreshTodaySteps stores the steps with their day and time, clears refreshInFlight and
        // rebuilds the notification when the count changed.
        refreshTodaySteps(today, snapshotStepsPeek(), context)
    }

    /**
     * Posts the status notification: the first known device with its state, today's steps from
     * the cache, and connect (while disconnected) or sync (when connected). Each call also starts
     * one background reload of today's steps unless one is running.
     */
    fun rebuild(context: Context) {
        val devices = GBApplication.app().deviceManagerInstance.deviceList
        val device = devices.firstOrNull { it.isInitialized } ?: devices.firstOrNull()
        if (refreshInFlight.compareAndSet(false, true)) {
            backgroundRefreshLauncher(context, todayProvider(), 0)
        }
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.vb_notif_channel_status), NotificationManager.IMPORTANCE_LOW)
        )
        // Yesterday's cached count is not shown as today's.
        val steps = if (cachedDay == todayProvider()) snapshotStepsPeek() else 0
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, ControlCenterv2::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vb_tab_today)
            .setContentTitle(device?.let { "${it.aliasOrName} · ${stateLabel(context, it)}" } ?: context.getString(R.string.app_name))
            .setContentText(context.resources.getQuantityString(R.plurals.vb_notif_steps_today, steps, steps))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (device != null && device.isInitialized) {
            builder.addAction(0, context.getString(R.string.vb_notif_action_sync), fetchPendingIntent(context))
        } else if (device != null) {
            builder.addAction(0, context.getString(R.string.vb_notif_action_connect), connectPendingIntent(context, device))
        }
        manager.notify(NOTIFICATION_ID, builder.build())
    }

    const val CHANNEL_ID = "vitabridge_status"
    const val NOTIFICATION_ID = 1

    /**
     * Today's step total summed across all step-counter-supporting
     * devices via [DailyTotals.getDailyTotalsForDevice].
     *
     * Returns `null` when the DB read fails, so the caller can leave
     * the previously cached value in place.
     */
    fun loadTodayStepsFromDb(day: LocalDate): Int? {
        return runCatching {
            GBApplication.acquireDbReadOnly().use { handler ->
                val steppables = Collections.unmodifiableList(
                    GBApplication.app().deviceManagerInstance.deviceList
                )
                    .filter { it.deviceCoordinator.supportsStepCounter(it) }
                // With no step-counting devices the result is 0 rather than null, so
                // refreshCachedInternal overwrites the cache with 0.
                if (steppables.isEmpty()) return@use 0
                // LocalTime.MAX is the last nanosecond of the day in the system zone, and
                // toEpochMilli truncates it to the final millisecond.
                val endOfDay = day.atTime(LocalTime.MAX)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                val cal = Calendar.getInstance().apply { timeInMillis = endOfDay }
                // Adds each device's daily steps, so 4000 and 2500 give 6500. The use block closes
                // the DB handler afterwards, and any exception becomes null through getOrNull.
                steppables.sumOf { device ->
                    DailyTotals.getDailyTotalsForDevice(cal, handler, device).steps
                }.toInt()
            }
        }.getOrNull()
    }

    /**
     * Map device state into one of four user-visible labels:
     *   - Syncing      — device.isBusy
     *   - Connected    — device.isInitialized
     *   - Connecting   — isConnecting / isInitializing / state CONNECTED
     *   - Disconnected — everything else
     */
    fun stateLabel(context: Context, device: GBDevice): String = when {
        // Order matters: a busy device that is also initialized reads Syncing, and initialized
        // wins over the connecting checks.
        device.isBusy ->
            context.getString(R.string.vb_r2_hc_notif_state_syncing)
        device.isInitialized ->
            context.getString(R.string.vb_r2_hc_notif_state_connected)
        // A device in state CONNECTED that is not yet initialized still reads Connecting.
        device.isConnecting || device.isInitializing
            || device.state == GBDevice.State.CONNECTED ->
            context.getString(R.string.vb_r2_hc_notif_state_connecting)
    else ->
        context.getString(R.string.vb_r2_hc_notif_state_disconnected)
    }

}
