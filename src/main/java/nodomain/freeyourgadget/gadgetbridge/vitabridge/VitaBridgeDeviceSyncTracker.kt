/*
 * Stamps the time a device's sync finishes by listening for Gadgetbridge device-changed and
 * new-data broadcasts. An address goes into busyAddresses while its device reports busy. When a
 * later change shows the device idle and initialized, the current time is written under a
 * per-address preference key, the metric detail cache is cleared and VitaBridgeEventWorker runs for
 * the device. A new-data broadcast clears the cache, writes the time and runs the worker directly.
 * Scale devices and blank addresses are ignored.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics
import java.util.Locale

class VitaBridgeDeviceSyncTracker(application: GBApplication) : BroadcastReceiver() {
    private val prefs = VitaBridgePrefs(application).prefs
    private val broadcasts = LocalBroadcastManager.getInstance(application)
    /**
     * Holds addresses exactly as received, not normalized, so membership depends on the device
     * reporting the same string each time.
     */
    private val busyAddresses = mutableSetOf<String>()

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ACTION_NEW_DATA) {
            // Runs before the device extra is read, so the cache is cleared even when the intent
            // carries no device.
            VitaBridgeMetricDetailRepository.invalidateCache()
        }

        val device = intent.getParcelableExtra<GBDevice>(EXTRA_DEVICE) ?: return
        val address = device.address ?: return
        if (address.isBlank() || VitaBridgeScalePowerManager.isScaleDevice(device)) return

        when (intent.action) {
            ACTION_DEVICE_CHANGED -> {
                if (device.isBusy) {
                    if (busyAddresses.add(address)) VitaBridgeDiagnostics.record(VitaBridgeDiagnostics.Stage.SYNC, VitaBridgeDiagnostics.Outcome.STARTED, address)
                } else if (busyAddresses.remove(address) && device.isInitialized) {
                    VitaBridgeDiagnostics.record(VitaBridgeDiagnostics.Stage.SYNC, VitaBridgeDiagnostics.Outcome.SUCCESS, address)
                    val now = System.currentTimeMillis()
                    lastDeviceSyncKey(address)?.let { key -> prefs.edit { putLong(key, now) } }
                    VitaBridgeMetricDetailRepository.invalidateCache()
                    VitaBridgeEventWorker.enqueue(context, address)
                }
            }
            ACTION_NEW_DATA -> {
                // Drops the busy mark so the following idle device-changed update does not stamp
                // the time a second time.
                busyAddresses.remove(address)
                VitaBridgeDiagnostics.record(VitaBridgeDiagnostics.Stage.SYNC, VitaBridgeDiagnostics.Outcome.SUCCESS, address)
                val now = System.currentTimeMillis()
                lastDeviceSyncKey(address)?.let { key -> prefs.edit { putLong(key, now) } }
                VitaBridgeEventWorker.enqueue(context, address)
            }
        }
    }

    // Per-device preference key, normalized to the upper-case trimmed address.
    private fun lastDeviceSyncKey(address: String): String? {
        // Locale.US keeps upper-casing independent of the phone's language. For example, " aa:bb "
        // becomes "AA:BB", and an all-blank address yields null so nothing is stored.
        val normalized = address.trim().uppercase(Locale.US).takeIf { it.isNotEmpty() } ?: return null
        return LAST_DEVICE_SYNC_KEY_PREFIX + normalized
    }

    private companion object {
        const val ACTION_NEW_DATA = "nodomain.freeyourgadget.gadgetbridge.action.new_data"
        const val ACTION_DEVICE_CHANGED = "nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed"
        const val EXTRA_DEVICE = "device"
        const val LAST_DEVICE_SYNC_KEY_PREFIX = "vitabridge_last_device_sync_ms_"
    }
}
