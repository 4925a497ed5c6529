/*
 * What the Health Connect screen starts: the export worker (HealthConnectSyncWorker, queued once
 * under its tag, which the screen watches and cancels), the outlets' periodic syncs, Health
 * Connect's own settings screen, and the app-wide notice that the state needing the user's action
 * has changed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectSyncWorker
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler

/** Queues an export unless one is already waiting or running. */
fun ensureVitaBridgeHealthConnectSchedulerScheduled(context: Context) {
    WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
        "HealthConnectSyncWorker",
        ExistingWorkPolicy.KEEP,
        OneTimeWorkRequestBuilder<HealthConnectSyncWorker>()
            .setInputData(workDataOf("initial_sync" to true))
            .addTag("HealthConnectSyncWorker")
            .build(),
    )
}

/**
 * Makes sure the outlets' periodic syncs are scheduled when an outlet is set up, so data that
 * reaches Health Connect (here after a rebuild, named by reason) goes on to the outlets.
 */
fun ensureVitaBridgeDataSchedulerScheduledIfEligible(context: Context, reason: String) {
    if (!VitaBridgePrefs(context).hasAnyActiveSink()) return
    VitaBridgeScheduler.LOG.info("Scheduling the outlet syncs ({})", reason)
    VitaBridgeScheduler.reschedulePeriodicSync(context)
}

/** Opens Health Connect's settings, or its data management with [manageData]; false when it can't. */
fun openHealthConnectSettings(context: Context, manageData: Boolean): Boolean = runCatching {
    val intent = if (manageData) HealthConnectClient.getHealthConnectManageDataIntent(context)
    else Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}.isSuccess

object VitaBridgeApplication {
    /** Tells the screens counting what needs the user's action (Settings tab) to count again. */
    fun refreshManualActionScheduler(context: Context) {
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_HEALTH_UPDATED"))
    }
}

/** The devices' movement sessions reach Health Connect with the export. */
object VitaBridgeMovementSessionIngestor {
    fun scheduleIngest(context: Context) = ensureVitaBridgeHealthConnectSchedulerScheduled(context)
}

/** The devices' everyday calories reach Health Connect with the export. */
object VitaBridgeEverdayCaloriesWriter {
    fun scheduleWrite(context: Context) = ensureVitaBridgeHealthConnectSchedulerScheduled(context)
}

object HealthConnectConfig {
    const val PREF_SAMSUNG_SOURCE_TUNING_ENABLED = "health_connect_samsung_source_tuning"
}
