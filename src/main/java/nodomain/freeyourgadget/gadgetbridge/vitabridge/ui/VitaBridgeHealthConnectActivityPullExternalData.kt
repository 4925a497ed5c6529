/*
 * Pulls external data from Health Connect on demand and reports the result in a toast. The
 * permission lookup and the pull both run on the IO dispatcher, and the toasts are shown back on
 * the caller's context once each withContext returns.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthReader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.vitabridge.R

/** Records other apps wrote, or null when Health Connect could not be reached. */
internal class ExternalPullSummary(val externalRecordCount: Int?, val shouldRetry: Boolean)

/** Counts the records other apps wrote to Health Connect over the chosen history length. */
internal suspend fun VitaBridgeHealthConnectActivity.pullExternalHealthConnectData(): ExternalPullSummary {
    val client = healthConnectInit(this) ?: return ExternalPullSummary(null, false)
    val days = VitaBridgeHealthConnectActivity.prefs.getString("vitabridge_initial_lookback_days", "7")?.toIntOrNull() ?: 7
    val reader = VitaBridgeHealthReader(client, ZoneId.systemDefault()) { Instant.now() }
    return ExternalPullSummary(reader.countRecentExternalRecords(packageName, days), false)
}

internal suspend fun VitaBridgeHealthConnectActivity.pullExternalData() {
    try {
        val granted = withContext(Dispatchers.IO) {
            readPermissions()
        }
        // At least one read permission is needed; the background permission alone does not count
        if (granted.isNullOrEmpty() || granted.none { it.startsWith("android.permission.health.READ_") && it != "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" }) {
            toast(getString(R.string.vb_ui_s_38fb18ce))
            return
        }

        val summary = withContext(Dispatchers.IO) {
            pullExternalHealthConnectData()
        }
        val pulled = summary.externalRecordCount
        // A known record count takes priority over the retry flag. Only when there is no count
        // does shouldRetry choose between the two fallback messages.
        val message = when {
            pulled != null -> resources.getQuantityString(
                R.plurals.vb_r2_hc_act_pulled_count,
                pulled,
                pulled,
            )
            summary.shouldRetry -> getString(R.string.vb_ui_s_9a0423ec)
            else -> getString(R.string.vb_ui_s_ee1445d6)
        }
        toast(message)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        VitaBridgeHealthConnectActivity.LOG.warn("Could not pull Health Connect data", exception)
        toast(getString(R.string.vb_ui_s_7a10bc51))
    }
}
