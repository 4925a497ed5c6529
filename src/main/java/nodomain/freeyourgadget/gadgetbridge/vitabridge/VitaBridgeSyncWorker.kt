/*
 * Runs as a background WorkManager job that first scans the workout inbox, then picks which sinks
 * (cloud, webhook, SAF) are both requested by the "mode" input and configured in prefs, and runs
 * the coordinator only for those. The coordinator's shouldRetry flag becomes a WorkManager retry;
 * otherwise, and also when no sink is active, the job succeeds.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import org.slf4j.LoggerFactory

class VitaBridgeSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val prefs = VitaBridgePrefs(applicationContext)
        // A missing mode means all sinks are considered, while "cloud", "webhook" or "saf" limit
        // the run to that one sink.
        val mode = inputData.getString("mode") ?: "all"

        // The inbox scan is best-effort: any exception is logged and the sync still goes ahead.
        runCatching {
            val summary = VitaBridgeWorkoutInboxScanner.scanNow(applicationContext, false)
            if (summary.importedCount > 0) {
                LOG.info("VitaBridgeSyncWorker imported {} new workout(s) from SAF inbox", summary.importedCount)
            }
        }.onFailure { err ->
            LOG.warn("Best-effort SAF workout inbox scan failed in sync worker", err)
        }

        val store = VitaBridgeSecretStore(applicationContext)
        // A cloud sink counts only if a session can be read; an exception while reading it is
        // treated like having no session.
        val hasCloud = (mode == "all" || mode == "cloud") &&
            prefs.cloudEnabled && prefs.cloudServer.isNotBlank() &&
            runCatching { store.cloudV1Session() }.getOrNull() != null
        val hasWebhook = (mode == "all" || mode == "webhook") &&
            prefs.webhookEnabled && prefs.webhookUrl.isNotBlank()
        val hasSaf = (mode == "all" || mode == "saf") &&
            prefs.safEnabled && prefs.safTreeUri.isNotBlank()
        if (!hasCloud && !hasWebhook && !hasSaf) {
            LOG.debug("Skipping VitaBridgeSyncWorker (mode={}): no active configured sinks", mode)
            return Result.success()
        }

        val coordinator = VitaBridgeSyncCoordinator(applicationContext)
        val result = coordinator.runSync(hasWebhook, hasSaf, sendToCloud = hasCloud)
        LOG.info("VitaBridgeSyncWorker finished: {}", result.messages.joinToString("; "))
        return if (result.shouldRetry) Result.retry() else Result.success()
    }

    companion object {
        val LOG = LoggerFactory.getLogger(VitaBridgeSyncWorker::class.java)
    }
}
