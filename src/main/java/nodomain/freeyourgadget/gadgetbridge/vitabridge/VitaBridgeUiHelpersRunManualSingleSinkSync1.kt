/*
 * Coroutine body for a manual sync. VitaBridgeSyncCoordinator.runSync runs on the IO dispatcher
 * with the webhook and SAF flags. Back on the caller's dispatcher, onComplete runs and the summary
 * messages are toasted one per line.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.widget.Toast

import androidx.preference.PreferenceFragmentCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a manual sync of the chosen sinks off the main thread and shows its messages.
 */
class VitaBridgeUiHelpersRunManualSingleSinkSync1(
    private val fragment: PreferenceFragmentCompat,
    private val onComplete: () -> Unit,
    private val runWebhook: Boolean,
    private val runSaf: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val context = fragment.requireContext()
        val summary = withContext(Dispatchers.IO) {
            VitaBridgeSyncCoordinator(context).runSync(runWebhook, runSaf, sendToCloud = false)
        }
        // If the fragment was detached during the sync, it stops here, so neither onComplete nor
        // requireContext runs without a host.
        if (!fragment.isAdded) return
        onComplete()
        Toast.makeText(
            fragment.requireContext(),
            summary.messages.joinToString("\n"),
            Toast.LENGTH_LONG,
        ).show()
    }
}
