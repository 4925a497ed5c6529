/*
 * Decides when Bluetooth scales may auto-reconnect, and keeps the connection and a background scan
 * in line with that decision. Power policies are read from and written to the default shared
 * preferences, per device through an address suffix that falls back to global keys.
 * shouldAllowReconnectAt turns a policy, the clock and any temporary wake deadline into a yes or
 * no answer. Concurrent maps keyed by address hold temporary-wake deadlines and the main-thread
 * runnables that end wakes or put a scale to sleep after a weighing. Changes that can alter the
 * answer end in syncHardwareScanWatch, which rebuilds one PendingIntent BLE scan filtered to the
 * scales currently allowed to reconnect.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import java.time.LocalTime
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * A process-wide singleton whose wake and sleep state lives only in memory, so only the
 * preferences survive a process restart.
 */
object VitaBridgeScalePowerManager {
    @JvmField
    val LOG = LoggerFactory.getLogger(VitaBridgeScalePowerManager::class.java)
    /**
     * All timers post to the main looper, so the runnables below never run concurrently with each
     * other.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    var lastUserPresentCheckMs: Long = 0L

    /**
     * Maps an address to the wall-clock deadline of its temporary wake; an absent entry is read as
     * 0, meaning not awake.
     */
    private val tempWakeUntilMs = ConcurrentHashMap<String, Long>()
    /**
     * Kept so clearTemporaryWake can cancel a wake's timeout before it fires.
     */
    private val wakeTimeoutRunnables = ConcurrentHashMap<String, Runnable>()
    /**
     * Holds at most one scheduled post-weigh sleep per address, because scheduling a new one
     * always cancels the previous one first.
     */
    private val pendingSleepRunnables = ConcurrentHashMap<String, Runnable>()
    @JvmField
    val lastHardwareWakeMs = ConcurrentHashMap<String, Long>()

    /**
     * Every value falls back to a default and integers are clamped, so stored data never leaves
     * the ranges the rest of the code assumes: 5..120 seconds of delay and 0..1439 minutes of the
     * day. A null or blank address yields an empty suffix, so only the global keys are read.
     */
    fun loadPolicy(context: Context, address: String?): ScalePowerPolicy {
        val ctx = context.applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val suffix = addressSuffix(address)

        // Prefer the per-device key, fall back to the global one
        fun key(base: String): String {
            // Each setting picks its key on its own, so a device may mix per-device and global
            // values. For example, "aa:bb" reads "vitabridge_scale_sleep_delay_sec_AA:BB" when
            // that key exists, otherwise "vitabridge_scale_sleep_delay_sec".
            val suffixed = "$base$suffix"
            return if (prefs.contains(suffixed)) suffixed else base
        }

        val rawMode = prefs.getString(
            key("vitabridge_scale_power_mode"),
            "always_listen",
        )
        // A missing or unrecognised stored string falls back to ALWAYS_LISTEN.
        val mode = ScalePowerMode.entries.firstOrNull { it.prefValue == rawMode }
            ?: ScalePowerMode.ALWAYS_LISTEN
        return ScalePowerPolicy(
            mode = mode,
            sleepAfterWeigh = prefs.getBoolean(key("vitabridge_scale_sleep_after_weigh"), true),
            sleepDelaySeconds = prefs.getInt(key("vitabridge_scale_sleep_delay_sec"), 15).coerceIn(5, 120),
            morningEnabled = prefs.getBoolean(key("vitabridge_scale_morning_enabled"), true),
            morningStartMinute = prefs.getInt(key("vitabridge_scale_morning_start_min"), 390).coerceIn(0, 1439),
            morningEndMinute = prefs.getInt(key("vitabridge_scale_morning_end_min"), 570).coerceIn(0, 1439),
            eveningEnabled = prefs.getBoolean(key("vitabridge_scale_evening_enabled"), true),
            eveningStartMinute = prefs.getInt(key("vitabridge_scale_evening_start_min"), 1200).coerceIn(0, 1439),
            eveningEndMinute = prefs.getInt(key("vitabridge_scale_evening_end_min"), 1350).coerceIn(0, 1439),
        )
    }

    /**
     * Writes under the per-device keys, or the global keys when the address gives no suffix, using
     * the same clamps as loadPolicy. apply() updates the in-memory preferences at once, so the
     * sync call below already sees the new values.
     */
    fun savePolicy(context: Context, address: String?, policy: ScalePowerPolicy) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val suffix = addressSuffix(address)
        val editor = prefs.edit()
        editor.putString("vitabridge_scale_power_mode$suffix", policy.mode.prefValue)
        editor.putBoolean("vitabridge_scale_sleep_after_weigh$suffix", policy.sleepAfterWeigh)
        editor.putInt("vitabridge_scale_sleep_delay_sec$suffix", policy.sleepDelaySeconds.coerceIn(5, 120))
        editor.putBoolean("vitabridge_scale_morning_enabled$suffix", policy.morningEnabled)
        editor.putInt("vitabridge_scale_morning_start_min$suffix", policy.morningStartMinute.coerceIn(0, 1439))
        editor.putInt("vitabridge_scale_morning_end_min$suffix", policy.morningEndMinute.coerceIn(0, 1439))
        editor.putBoolean("vitabridge_scale_evening_enabled$suffix", policy.eveningEnabled)
        editor.putInt("vitabridge_scale_evening_start_min$suffix", policy.eveningStartMinute.coerceIn(0, 1439))
        editor.putInt("vitabridge_scale_evening_end_min$suffix", policy.eveningEndMinute.coerceIn(0, 1439))
        editor.apply()
        // A policy change can add this scale to the listening set or remove it, so the scan is
        // rebuilt.
        syncHardwareScanWatch(context.applicationContext)
    }

    @JvmStatic
    fun shouldAllowAutoReconnect(device: GBDevice?): Boolean {
        if (device == null) return false
        // Returns false when the application instance cannot be obtained. A null address uses the
        // "" slot in the wake map, which triggerTemporaryWake never fills.
        val ctx: Context = runCatching { GBApplication.app() }.getOrNull() ?: return false
        val policy = loadPolicy(ctx, device.address)
        val addr = device.address ?: ""
        val tempUntil = tempWakeUntilMs[addr] ?: 0L
        return shouldAllowReconnectAt(
            policy = policy,
            nowMs = System.currentTimeMillis(),
            localTime = LocalTime.now(),
            tempWakeUntilMs = tempUntil,
        )
    }

    /**
     * Computes the reconnect answer before and after the save at the same instant, so only the
     * policy difference drives the action. For example, switching from ALWAYS_LISTEN to MANUAL
     * clears the wake, cancels any pending sleep, goes from true to false and disconnects.
     */
    fun updateDevicePolicy(context: Context, device: GBDevice, policy: ScalePowerPolicy) {
        val ctx = context.applicationContext
        val addr = device.address
        val previous = loadPolicy(ctx, addr)
        // An unchanged policy causes no write, no rescan and no connection change.
        if (previous == policy) return

        val now = System.currentTimeMillis()
        val localTime = LocalTime.now()
        val tempUntilBefore = tempWakeUntilMs[addr] ?: 0L
        val wasAutoReconnectEnabled = shouldAllowReconnectAt(previous, now, localTime, tempUntilBefore)
        val modeChanged = previous.mode != policy.mode
        // A mode switch drops any temporary wake so the new mode applies immediately.
        if (modeChanged) {
            clearTemporaryWake(addr)
        }

        // Records whether a sleep was really pending, so the disconnect branch can take over the
        // disconnect that the cancelled sleep would have done.
        val cancelledPending = if (modeChanged || !policy.sleepAfterWeigh) {
            cancelPendingSleep(addr)
        } else {
            false
        }
        savePolicy(ctx, addr, policy)

        val tempUntilAfter = tempWakeUntilMs[addr] ?: 0L
        val isAutoReconnectEnabled = shouldAllowReconnectAt(policy, now, localTime, tempUntilAfter)
        val service = GBApplication.deviceService(device)

        // Connects only on entering the allowed state or on a mode switch, and only if the device
        // is idle. Disconnects on leaving it, on a mode switch, or in place of a cancelled sleep.
        // In every other case the current connection is left alone.
        when {
            isAutoReconnectEnabled && (!wasAutoReconnectEnabled || modeChanged) -> {
                if (!device.isConnected && !device.isConnecting && !device.isInitializing) {
                    service.connect(false)
                }
            }
            !isAutoReconnectEnabled && (wasAutoReconnectEnabled || modeChanged || cancelledPending) -> {
                if (device.state != GBDevice.State.NOT_CONNECTED) {
                    service.disconnect()
                }
            }
        }
    }

    @JvmStatic
    fun isScaleDevice(device: GBDevice?): Boolean {
        if (device == null) return false
        return runCatching {
            // Any exception from the coordinator lookup counts as not a scale.
            device.type.deviceCoordinator.getDeviceKind(device) == DeviceCoordinator.DeviceKind.SCALE
        }.getOrDefault(false)
    }

    /**
     * A new reading cancels any earlier countdown, so repeated weighings restart it. ALWAYS_LISTEN
     * stops after that cancel and schedules nothing. A delay of 15 seconds becomes 15000 ms.
     */
    fun onScaleReadingRecorded(context: Context, device: GBDevice?) {
        if (device == null) return
        val address = device.address
        val ctx = context.applicationContext
        // The weigh-in goes out to the outlets as a scale_weighed event.
        address?.takeIf { it.isNotBlank() }?.let { VitaBridgeEventWorker.enqueue(ctx, it) }
        val policy = loadPolicy(ctx, address = address)
        if (!policy.sleepAfterWeigh || address.isNullOrBlank()) return
        cancelPendingSleep(address)
        if (policy.mode == ScalePowerMode.ALWAYS_LISTEN) {
            return
        }
        val delayMs = policy.sleepDelaySeconds * 1000L
        val runnable = Runnable {
            pendingSleepRunnables.remove(address)
            // Checks the policy as it was loaded when the sleep was scheduled, plus the wake state
            // at the moment it fires.
            if (policy.mode != ScalePowerMode.ALWAYS_LISTEN && !isTemporarilyAwake(address) &&
                device.state != GBDevice.State.NOT_CONNECTED
            ) {
                GBApplication.deviceService(device).disconnect()
            }
            // Rescans even when no disconnect happened, since the time of day may have changed the
            // listening set.
            syncHardwareScanWatch(ctx)
        }
        // Stored before posting so cancelPendingSleep can always find the runnable it must remove.
        pendingSleepRunnables[address] = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Returns true only when a pending sleep existed and was removed from the handler.
     */
    fun cancelPendingSleep(address: String): Boolean {
        val runnable = pendingSleepRunnables.remove(address) ?: return false
        mainHandler.removeCallbacks(runnable)
        return true
    }

    fun clearTemporaryWake(address: String) {
        tempWakeUntilMs.remove(address)
        // Removing the runnable stops an old timeout from firing after a new wake or a mode
        // change.
        val runnable = wakeTimeoutRunnables.remove(address)
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)
        }
    }

    /**
     * The default 180000 ms is three minutes. The deadline is stored before the rescan, so the
     * scale counts as listening when filters are rebuilt. A blank address still connects but gets
     * no deadline and no timeout.
     */
    fun triggerTemporaryWake(context: Context, device: GBDevice, durationMs: Long = 180_000L) {
        val ctx = context.applicationContext
        val address = device.address ?: ""
        val wakeUntil = System.currentTimeMillis() + durationMs
        if (address.isNotBlank()) {
            clearTemporaryWake(address)
            tempWakeUntilMs[address] = wakeUntil
            cancelPendingSleep(address)
        }
        syncHardwareScanWatch(ctx)
        GBApplication.deviceService(device).connect(false)
        if (address.isNotBlank()) {
            val timeout = Runnable {
                // Guards against stale timeouts: a wake until 180000 renewed at 60000 until 240000
                // leaves 240000 stored, so the older runnable does nothing.
                if (tempWakeUntilMs[address] != wakeUntil) return@Runnable
                tempWakeUntilMs.remove(address)
                wakeTimeoutRunnables.remove(address)
                syncHardwareScanWatch(ctx)
                // With the deadline gone, the check reflects only the policy, so a scale in
                // ALWAYS_LISTEN or an open scheduled window stays connected.
                if (!shouldAllowAutoReconnect(device) && device.state != GBDevice.State.NOT_CONNECTED) {
                    GBApplication.deviceService(device).disconnect()
                }
            }
            wakeTimeoutRunnables[address] = timeout
            // Fire slightly after the wake window has expired
            mainHandler.postDelayed(timeout, durationMs + 500L)
        }
    }

    fun temporaryWakeRemainingMs(address: String, nowMs: Long): Long {
        val until = tempWakeUntilMs[address] ?: return 0L
        // Clamped at 0, so a deadline that passed but was not yet removed reads as no time left;
        // until 1000 at now 1500 gives 0.
        return (until - nowMs).coerceAtLeast(0L)
    }

    fun isTemporarilyAwake(address: String, nowMs: Long = System.currentTimeMillis()): Boolean =
        temporaryWakeRemainingMs(address, nowMs) > 0L

    fun formatShortStatus(
        policy: ScalePowerPolicy,
        temporarilyAwake: Boolean,
        activity: Context,
    ): String {
        // A temporary wake takes priority over the mode text.
        if (temporarilyAwake) {
            return activity.getString(R.string.vb_r2_dev_scale_status_temp_awake)
                ?: "\u4e34\u65f6\u5524\u9192\u4e2d \u00b7 \u8bf7\u4e0a\u79e4"
        }
        return when (policy.mode) {
            ScalePowerMode.MANUAL -> activity.getString(R.string.vb_r2_dev_scale_status_manual)
                ?: "\u4f11\u7720\u7701\u7535 \u00b7 \u624b\u52a8\u5524\u9192"
            ScalePowerMode.SCHEDULED_DAILY -> {
                // Only enabled windows are listed, joined with " / ". A morning window of 75..135
                // renders as "01:15–02:15".
                val windows = buildList {
                    if (policy.morningEnabled) {
                        add("${formatMinute(policy.morningStartMinute)}\u2013${formatMinute(policy.morningEndMinute)}")
                    }
                    if (policy.eveningEnabled) {
                        add("${formatMinute(policy.eveningStartMinute)}\u2013${formatMinute(policy.eveningEndMinute)}")
                    }
                }
                if (windows.isEmpty()) {
                    activity.getString(R.string.vb_r2_dev_scale_status_scheduled_none)
                        ?: "\u5b9a\u65f6\u76d1\u542c\uff08\u672a\u5f00\u65f6\u6bb5\uff09"
                } else {
                    val joined = windows.joinToString(" / ")
                    activity.getString(R.string.vb_r2_dev_scale_status_scheduled_windows, joined)
                        ?: "\u5b9a\u65f6\u76d1\u542c \u00b7 $joined"
                }
            }
            ScalePowerMode.ALWAYS_LISTEN -> activity.getString(R.string.vb_r2_dev_scale_status_always)
                ?: "\u4e0a\u79e4\u81ea\u52a8\u5524\u9192"
        }
    }

    @JvmStatic
    fun syncHardwareScanWatch(context: Context) {
        // Needs API 26 for PendingIntent scans, the scan permission for the running API level and
        // an adapter that is on. If any is missing it returns and leaves any earlier scan
        // registration untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ctx = context.applicationContext
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) return
        val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val adapter = manager.adapter ?: return
        if (adapter.state != BluetoothAdapter.STATE_ON) return
        val scanner = adapter.bluetoothLeScanner ?: return

        val now = System.currentTimeMillis()
        val localTime = LocalTime.now()
        // If the device manager cannot be reached, the list is empty and the scan is stopped.
        val devices: List<GBDevice> = runCatching {
            Collections.unmodifiableList(GBApplication.app().deviceManager.devices)
        }.getOrDefault(emptyList())

        // Scales that should currently be woken up when they start advertising
        val listening = devices.filter { device ->
            val address = device.address
            isScaleDevice(device) && !address.isNullOrBlank() &&
                shouldAllowReconnectAt(loadPolicy(ctx, address), now, localTime, tempWakeUntilMs[address] ?: 0L)
        }

        val intent = Intent(ctx, VitaBridgeScaleWakeReceiver::class.java)
        intent.action = "nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_SCALE_BLE_FOUND"
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // The same component, action and request code every time keep the PendingIntent identity
        // stable, so stopScan matches the scan registered earlier. FLAG_MUTABLE lets the system
        // add scan results to the delivered intent.
        val broadcast = PendingIntent.getBroadcast(ctx, 22082, intent, flags)

        runCatching {
            if (listening.isEmpty()) {
                scanner.stopScan(broadcast)
                LOG.debug("Stopped hardware-filtered scale BLE scan (no active listening scales)")
            } else {
                val filters = listening.map { ScanFilter.Builder().setDeviceAddress(it.address).build() }
                val settings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .build()
                // Stopping first makes the new filters replace the old registration rather than
                // add to it.
                scanner.stopScan(broadcast)
                scanner.startScan(filters, settings, broadcast)
                LOG.info("Registered hardware-filtered PendingIntent BLE scan for {} scale(s)", filters.size)
            }
        }.onFailure {
            LOG.warn("Failed updating hardware-filtered scale BLE scan: {}", it.message)
        }
    }

    /**
     * A pure function of its inputs, callable as a static method from Java. An active temporary
     * wake overrides every mode. For example, SCHEDULED_DAILY at 07:00 gives minute 420, which is
     * inside a morning window of 390..570, so the answer is true.
     */
    @JvmStatic
    fun shouldAllowReconnectAt(
        policy: ScalePowerPolicy,
        nowMs: Long,
        localTime: LocalTime,
        tempWakeUntilMs: Long,
    ): Boolean {
        if (tempWakeUntilMs > nowMs) return true
        return when (policy.mode) {
            ScalePowerMode.MANUAL -> false
            ScalePowerMode.ALWAYS_LISTEN -> true
            ScalePowerMode.SCHEDULED_DAILY -> {
                val minute = localTime.hour * 60 + localTime.minute
                (policy.morningEnabled && isMinuteInWindow(
                    minute,
                    policy.morningStartMinute,
                    policy.morningEndMinute
                )) ||
                    (policy.eveningEnabled && isMinuteInWindow(
                        minute,
                        policy.eveningStartMinute,
                        policy.eveningEndMinute
                    ))
            }
        }
    }

    // A window whose end lies before its start wraps around midnight
    @JvmStatic
    fun isMinuteInWindow(minute: Int, start: Int, end: Int): Boolean {
        // Equal bounds mean the whole day, and the end is exclusive. For a window of 1350..90,
        // minute 30 is inside and minute 600 is outside.
        if (start == end) return true
        return if (start < end) {
            minute in start until end
        } else {
            minute >= start || minute < end
        }
    }

    fun addressSuffix(address: String?): String {
        // Trimming and upper-casing make "aa:bb " and "AA:BB" share the same keys.
        val a = address?.trim()?.uppercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: return ""
        return "_$a"
    }

    fun formatMinute(minute: Int): String {
        // Out-of-range input is clamped first, so 1500 prints as "23:59" and 75 prints as "01:15".
        val m = minute.coerceIn(0, 1439)
        val h = m / 60
        val min = m % 60
        return String.format(Locale.US, "%02d:%02d", h, min)
    }

}
