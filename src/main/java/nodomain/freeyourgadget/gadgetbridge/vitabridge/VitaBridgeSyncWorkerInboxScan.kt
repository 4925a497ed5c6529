/*
 * The workout inbox scan of VitaBridgeSyncWorker.doWork, kept out of the build until
 * VitaBridgeWorkoutInboxScanner (workout import, job J13) builds; it goes back at the top of doWork,
 * where the worker marks it, with its import.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner

fun VitaBridgeSyncWorker.inboxScan() {
        // The inbox scan is best-effort: any exception is logged and the sync still goes ahead.
        runCatching {
            val summary = VitaBridgeWorkoutInboxScanner.scanNow(applicationContext)
            if (summary.importedCount > 0) {
                LOG.info("VitaBridgeSyncWorker imported {} new workout(s) from SAF inbox", summary.importedCount)
            }
        }.onFailure { err ->
            LOG.warn("Best-effort SAF workout inbox scan failed in sync worker", err)
        }
}
