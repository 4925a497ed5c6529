/*
 * Cloud sync and webhook test flows for the data outlets activity. runCloudSync calls syncNow
 * repeatedly on IO, clears the syncing flags, hands off to a scheduled one-time sync when a retry
 * is still wanted, then reports and re-renders. runWebhookTest runs the test on IO, judges success
 * from the webhook sink's stored health, and reports through a dialog or a toast. Both clear their
 * busy flag before the lifecycle check, so the flag is reset even when the screen is gone.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.Toast
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.SinkHealth
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup
import nodomain.freeyourgadget.vitabridge.R

suspend fun VitaBridgeDataOutletsActivity.runCloudSync(silentInitial: Boolean) {
    val result = withContext(Dispatchers.IO) {
        var lastResult: VitaBridgeSyncCoordinator.SyncRunSummary? = null
        for (index in 0 until 6) {
            val summary = uiHelpers.syncNow()
            // A summary is kept, and the attempts end, when it uploaded something, comes from the
            // sixth attempt, or needs no retry; otherwise the loop waits 2.5 s before the next one.
            if (summary.totalUploaded > 0 || index == 5 || !summary.shouldRetry) {
                lastResult = summary
                break
            }
            delay(2500L)
        }
        lastResult
    }
    syncingCloud = false
    initialCloudSyncing = false
    // The scheduled one-time sync runs even if the activity is closing.
    if (result == null || result.shouldRetry)
        VitaBridgeScheduler.triggerOneTimeSync(applicationContext)
    if (isFinishing || isDestroyed)
        return
    if (!silentInitial && result != null) {
        // Messages are joined with "; ", and a blank result falls back to the generic done text.
        val msg = result.messages.joinToString("; ").ifBlank { getString(R.string.vb_cloud_sync_done) }
        GB.toast(this, msg, Toast.LENGTH_LONG, GB.INFO, null)
    }
    renderAll()
}

/**
 * This call blocks, so runWebhookTest runs it on the IO dispatcher; sink health is read only after
 * the test run has finished.
 */
fun loadWebhookTestResult(appContext: Context): Pair<VitaBridgeSyncCoordinator.SyncRunSummary, SinkHealth> {
    val summary = VitaBridgeSyncCoordinator.testWebhookAndSync(appContext)
    val health = VitaBridgeHealthStore(appContext).getSinkHealth("webhook")
    return Pair(summary, health)
}

suspend fun VitaBridgeDataOutletsActivity.runWebhookTest(silent: Boolean) {
    val appContext = applicationContext
    val (result, health) = withContext(Dispatchers.IO) { loadWebhookTestResult(appContext) }
    testingWebhook = false
    if (isFinishing || isDestroyed)
        return
    var msg = result.messages.joinToString("; ").ifBlank { getString(R.string.vb_ui_s_6f0ccaf5) }
    // The test counts as passed only if the sink needs no attention and this
    // attempt is also its latest success.
    val ok = !health.needsAttention && health.lastSuccessMs > 0 && health.lastSuccessMs == health.lastAttemptMs
    if (!ok)
        msg = VitaBridgeWebhookQuickSetup.formatFriendlyFailure(this, health, msg)
    // Collapse the AI guide after a successful test.
    if (ok && silent)
        aiGuideExpanded = false
    renderAll()
    // Silent runs report through a dialog, the others through a toast.
    if (silent) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        VitaBridgeTodaySnapshotLoader.localizedAppContext(this)
        // The interval is stored as a string; "5" becomes 15 and a missing or unparsable value
        // becomes 60.
        val intervalLabel = VitaBridgeWebhookTimer.formatIntervalMinutes(this, prefs.getString("vitabridge_webhook_interval_minutes", "60")?.toIntOrNull()?.coerceAtLeast(15) ?: 60)
        val title = getString(if (ok) R.string.vb_webhook_test_ok_title else R.string.vb_webhook_test_fail_title)
        val message = if (ok)
            getString(R.string.vb_webhook_test_ok_message, msg, intervalLabel)
        else
            getString(R.string.vb_webhook_test_fail_message, msg)
        // The dialog shows only an OK button, and its callback does nothing.
        VitaBridgeDialogs.showConfirm(
            this, title, message,
            getText(android.R.string.ok), null,
        ) { }
    } else
        GB.toast(this, msg, Toast.LENGTH_LONG, GB.INFO, null)
}
