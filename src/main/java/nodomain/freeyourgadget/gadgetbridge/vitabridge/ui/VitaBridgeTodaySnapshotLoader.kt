/*
 * Loads one day's health snapshot off the main thread and registers this device with the cloud
 * service. The loader object only switches to the IO dispatcher and hands the day, application
 * context, devices and fp to loadOnIo. Its private data classes hold the per-metric results read
 * from the database. Registration calls the cloud client, then stores the session, reschedules
 * periodic sync and notifies outlets, in that order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.os.Build
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressData

object VitaBridgeTodaySnapshotLoader {

    /**
     * Pairs a snapshot with a flag saying whether it is still fresh.
     */
    data class CachedSnapshot(
        val snapshot: TodaySnapshot,
        val isFresh: Boolean,
    )

    private data class CoreHr(
        val latest: Int,
        val deviceResting: Int?,
        val samples: ArrayList<Int>,
    )

    private data class CoreStress(
        val data: StressData,
        val min: Int,
        val max: Int,
    )

    /**
     * Every field except hourlyBand is nullable, so one metric can be missing while the others are
     * still carried.
     */
    private data class CoreDbBundle(
        val hourlyBand: FloatArray,
        val hr: CoreHr?,
        val sleep: TodaySnapshot.SleepData?,
        val hrv: TodaySnapshot.HrvData?,
        val steps: TodaySnapshot.StepsData?,
        val distance: TodaySnapshot.DistanceData?,
        val activeTime: TodaySnapshot.ActiveTimeData?,
        val stress: StressData?,
        val stressMin: Int?,
        val stressMax: Int?,
        val spo2: TodaySnapshot.Spo2Data?,
        val weight: TodaySnapshot.WeightData?,
        val goals: TodaySnapshot.GoalsData?,
    )

    suspend fun load(
        context: Context,
        day: LocalDate,
        devices: List<GBDevice>,
        fp: String,
    ): TodaySnapshot {
        /**
         * Only the application context goes into the IO block, so the background work keeps no
         * hold on a short-lived context such as an Activity.
         */
        val appCtx = context.applicationContext
        // Database reads run off the main thread.
        return withContext(Dispatchers.IO) {
            loadOnIo(day, appCtx, devices, fp)
        }
    }
}

/**
 * Registers this device with the cloud service, stores the new session in the webhook
 * configuration and refreshes the periodic sync and the outlets.
 */
internal suspend fun VitaBridgeAccountActivity.registerCloudSession(
    baseUrl: String,
    deviceLabel: String,
): CloudV1Session {
    val client = VitaBridgeCloudClient(baseUrl)
    val timeZone = ZoneId.systemDefault().id
    val model = Build.MODEL ?: ""
    // A missing or blank model falls back to "Android".
    val deviceName = if (model.isBlank()) "Android" else model
    val label = deviceLabel.trim()
    // The label is trimmed first, so a label of only spaces falls back to the model name; no
    // invite code is sent.
    val session = client.register(timeZone, if (label.isNotEmpty()) label else deviceName, null)
    VitaBridgeSyncCoordinator.updateWebhookConfiguration { applyCloudSession(session) }
    VitaBridgeScheduler.reschedulePeriodicSync(applicationContext)
    VitaBridgeHealthStore.notifyOutletsChanged(applicationContext)
    return session
}
