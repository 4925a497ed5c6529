/*
 * Turns the stored sync settings into WorkManager jobs that run VitaBridgeSyncWorker.
 * reschedulePeriodicSync reads the prefs and secret store, decides whether each sink is enabled,
 * and passes that to scheduleSink. scheduleSink then either cancels or enqueues a uniquely named
 * periodic job, with the sink's mode string as input. triggerOneTimeSync runs a single sync under
 * its own unique name, which is separate from the periodic names.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

object VitaBridgeScheduler {

    val LOG = LoggerFactory.getLogger(VitaBridgeScheduler::class.java)

    /**
     * Schedules (or reschedules) the periodic VitaBridge sync workers based on current prefs.
     */
    fun reschedulePeriodicSync(context: Context) {
        val prefs = VitaBridgePrefs(context)
        val workManager = WorkManager.getInstance(context)

        // Cancel work under the plain periodic sync name; each sink is scheduled separately below
        workManager.cancelUniqueWork("VitaBridgePeriodicSync")
        
        // --- Cloud Sink ---
        val session = runCatching { VitaBridgeSecretStore(context).cloudV1Session() }.getOrNull()
        // The session lookup runs inside runCatching, so a secret-store failure counts as no
        // session and turns the cloud job off instead of throwing.
        val hasSession = session != null
        // The cloud sink runs only when all three hold: it is enabled, a server is set, and a
        // session exists.
        scheduleSink(workManager, "VitaBridgePeriodicSync_Cloud", "cloud", prefs.cloudIntervalMinutes, NetworkType.CONNECTED, prefs.cloudEnabled && prefs.cloudServer.isNotBlank() && hasSession)

        // --- Webhook Sink ---
        scheduleSink(workManager, "VitaBridgePeriodicSync_Webhook", "webhook", prefs.webhookIntervalMinutes, NetworkType.CONNECTED, prefs.webhookEnabled && prefs.webhookUrl.isNotBlank())
        
        // --- SAF Sink (Local) ---
        scheduleSink(workManager, "VitaBridgePeriodicSync_Saf", "saf", prefs.safIntervalMinutes, NetworkType.NOT_REQUIRED, prefs.safEnabled && prefs.safTreeUri.isNotBlank())
    }

    fun scheduleSink(
        workManager: WorkManager, 
        workName: String, 
        mode: String, 
        intervalMinutes: Int, 
        networkType: NetworkType, 
        enabled: Boolean
    ) {
        // Cancelling on disable removes any job queued while the sink was on, so switching a sink
        // off stops its periodic runs.
        if (!enabled) {
            workManager.cancelUniqueWork(workName)
            return
        }

        val data = Data.Builder().putString("mode", mode).build()

        val request = PeriodicWorkRequestBuilder<VitaBridgeSyncWorker>(
            intervalMinutes.toLong(), TimeUnit.MINUTES
        )
            .setInputData(data)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(networkType)
                    .build()
            )
            .addTag(workName)
            .build()

        // UPDATE keeps an existing job under this name and applies the new interval, constraints
        // and input, so calling this again doesn't start a second copy.
        workManager.enqueueUniquePeriodicWork(
            workName,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )

        LOG.info("Scheduled VitaBridge {} sync every {} minute(s)", mode, intervalMinutes)
    }

    /**
     * Triggers a one-time sync, optionally after a delay.
     */
    fun triggerOneTimeSync(context: Context, delaySeconds: Long = 0, mode: String = "all") {
        val data = Data.Builder().putString("mode", mode).build()
        
        val requestBuilder = OneTimeWorkRequestBuilder<VitaBridgeSyncWorker>()
            .setInputData(data)
            .addTag("VitaBridgeOneTimeSync")

        // A delay of zero or less skips setInitialDelay, and the request runs without waiting.
        if (delaySeconds > 0L) {
            requestBuilder.setInitialDelay(delaySeconds, TimeUnit.SECONDS)
        }

        // REPLACE drops an earlier request under this name, so after calls with delays 30 and then
        // 0, only the immediate one remains.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "VitaBridgeOneTimeSync",
            ExistingWorkPolicy.REPLACE,
            requestBuilder.build()
        )
    }
}
