/*
 * Reacts to a changed body-composition calibration by dropping several in-memory caches, writing a
 * fresh random marker into the default shared preferences, notifying the health store and
 * scheduling rebuild work for Health Connect and, when cloud sync is enabled, for the cloud.
 * Scheduling failures are logged and swallowed, so the remaining steps still run. The two list
 * extensions turn already-uploaded cloud records into deletions and choose which of them are
 * re-sent as replacements.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import androidx.preference.PreferenceManager

import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudPayloadBuilder.CloudDeletion
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudPayloadBuilder.CloudRecord
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeCalendarSheet
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutCache

import org.slf4j.LoggerFactory

/**
 * Invalidates derived caches and schedules Health Connect and cloud rebuilds after the
 * body-composition calibration has changed.
 */
object VitaBridgeBodyCalibrationResync {

    private val log = LoggerFactory.getLogger(VitaBridgeBodyCalibrationResync::class.java)

    @JvmStatic
    fun onCalibrationChanged(context: Context) {
        val appContext = context.applicationContext
        // The default preference file, through the application context.
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        VitaBridgeTodaySnapshotLoader.localizedAppContext(appContext)
        VitaBridgeTodaySnapshotLoader.invalidateCache()
        VitaBridgeMetricDetailRepository.invalidateCache()
        // Assigning a new empty map drops every cached calendar month at once.
        VitaBridgeCalendarSheet.monthCache = ConcurrentHashMap()
        VitaBridgeWorkoutCache.invalidate()
        // The blocking commit under the calibration lock stores the marker before the Health
        // Connect and cloud jobs below are enqueued. Each call writes a new UUID, so every
        // calibration change leaves a marker different from the previous one.
        synchronized(VitaBridgePrefs.calibrationLock) {
            // A fresh marker value requests a calibration resync.
            val marker = UUID.randomUUID().toString()
            prefs.edit().putString("vitabridge_cloud_body_calibration_resync", marker).commit()
        }
        VitaBridgeHealthStore(appContext).notifyUpdated()
        // runCatching keeps a scheduling exception from aborting the cloud step that follows.
        runCatching {
            VitaBridgeHealthConnectMaintenance.enqueueBodyCompositionResync(appContext)
        }.onFailure {
            log.warn("Could not schedule the Health Connect calibration rebuild", it)
        }
        // The cloud rebuild requires vitabridge_cloud_enabled to be true. The server setting is
        // trimmed, and a blank one is replaced by a built-in default before the blank check.
        val cloudConfigured = prefs.getBoolean("vitabridge_cloud_enabled", false) &&
            (prefs.getString("vb_cloud_server", "").orEmpty().trim()
                .ifEmpty { "https://api.sync.example" }).isNotBlank()
        if (cloudConfigured) {
            runCatching {
                VitaBridgeScheduler.triggerOneTimeSync(appContext)
            }.onFailure {
                log.warn("Could not schedule the cloud calibration rebuild", it)
            }
        }

    }

    /**
     * Produces one deletion per record with the same key and type, in the same order. An empty
     * list yields an empty result.
     */
    fun replacementDeletions(records: List<CloudRecord>): ArrayList<CloudDeletion> =
        records.mapTo(ArrayList()) { CloudDeletion(it.recordKey, it.recordType) }

    /** Keeps local weight body-composition records and daily summaries that carry resting kcal. */
    fun replacementRecords(records: List<CloudRecord>): ArrayList<CloudRecord> =
        records.filterTo(ArrayList()) {
            // Any other record type is dropped, as is a body_composition key with a different
            // prefix. A list can therefore yield fewer replacement records than deletions.
            when (it.recordType) {
                "body_composition" -> it.recordKey.startsWith("local:wt:")
                "daily_summary" -> it.payload.has("resting_kcal")
                else -> false
            }
        }

}
