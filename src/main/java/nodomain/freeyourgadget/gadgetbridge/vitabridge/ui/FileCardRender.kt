/*
 * Runs the sync summary on the IO dispatcher, then shows its messages as an info toast and
 * re-renders the activity. It skips both steps when the activity is finishing or destroyed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.vitabridge.R

class FileCardRender(
    private val activity: VitaBridgeDataOutletsActivity,
    private val first: Boolean,
) {
    suspend fun run() {
        val summary = withContext(Dispatchers.IO) {
            FileCardSummary(activity, first).summarize()
        }
        if (activity.isFinishing || activity.isDestroyed) return
        // An empty message list joins to a blank string, so a fixed string chosen by first is
        // shown instead.
        val message = summary.messages.joinToString("; ").ifBlank {
            if (first) activity.getString(R.string.vb_ui_s_2715df8c) else activity.getString(R.string.vb_ui_s_ef169fbe)
        }
        GB.toast(activity, message, Toast.LENGTH_LONG, GB.INFO, null)
        activity.renderAll()
    }
}
