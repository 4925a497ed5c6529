/*
 * Extension functions for the data outlets activity that refresh the cloud server's capabilities
 * and apply webhook settings. Both run in lifecycleScope and skip re-rendering once the activity
 * is finishing or destroyed. The webhook path stores the config, reschedules the periodic worker
 * and notifies listeners on the IO dispatcher, then re-renders the whole screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator

fun VitaBridgeDataOutletsActivity.refreshCloudCapabilities(serverUrl: String, prefs: VitaBridgePrefs)
{
    lifecycleScope.launch {
        val caps = VitaBridgeCloudAuthDialogs.fetchCapabilitiesQuietly(serverUrl)
        if (isFinishing || isDestroyed) return@launch
        // The saved server is trimmed but serverUrl is not, so the caller must pass a trimmed URL
        // or every result is dropped.
        if (prefs.getCloudServer().trim() != serverUrl)
            return@launch // user moved to another server; drop stale result
        val prevUnreachable = cloudServerUnreachable
        val prev = cloudCapabilities
        cloudServerUnreachable = caps == null
        if (caps != null)
            // A failed fetch keeps the last known capabilities and only flips the unreachable
            // flag.
            cloudCapabilities = caps
        // A failed fetch marks the server unreachable; re-render only if
        // reachability or the capabilities actually changed.
        if (prevUnreachable != cloudServerUnreachable ||
            (caps != null && (prevUnreachable || caps != prev)))
            // Example: reachable before and after with capabilities equal to prev skips the
            // render, while a success right after a failure always renders even if the
            // capabilities are unchanged.
            renderOutletPanel()
    }
}

// Applies the webhook card's inputs off the main thread, then refreshes the screen.
fun VitaBridgeDataOutletsActivity.applyWebhookConfiguration(prefs: VitaBridgePrefs, url: String) {
    lifecycleScope.launch {
        // The activity may close during the IO work, so the check after it guards the render.
        withContext(Dispatchers.IO) { updateWebhookConfigAndReschedule(prefs, url) }
        if (!isFinishing && !isDestroyed)
            renderAll()
    }
}

// Stores the webhook card's inputs, then re-aligns the periodic worker and
// notifies outlet listeners.
suspend fun VitaBridgeDataOutletsActivity.updateWebhookConfigAndReschedule(prefs: VitaBridgePrefs, url: String) {
    // The config is saved before the worker is rescheduled and outlet listeners are notified.
    VitaBridgeSyncCoordinator.updateWebhookConfiguration(webhookConfigUpdate(prefs, url))
    VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
    VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
}
