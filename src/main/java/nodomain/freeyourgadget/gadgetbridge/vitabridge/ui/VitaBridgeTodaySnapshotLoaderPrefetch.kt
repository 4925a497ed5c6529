/*
 * Warms the cached snapshot for one day before it is shown. It resolves the status devices and
 * derives a fingerprint from them, the day and the zone. Then, on the IO dispatcher, it prefers a
 * disk copy with the current schema version and loads it into memory. Otherwise it rebuilds the
 * snapshot through the loader and saves it to disk.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object VitaBridgeTodaySnapshotLoaderPrefetch {

    /** Loads the snapshot for [day] on the IO dispatcher; failures are swallowed. */
    suspend fun prefetch(appCtx: Context, zone: ZoneId, day: LocalDate) {
        val devs = VitaBridgeDeviceResolver.resolveStatusDevices(appCtx)
        val fp = VitaBridgeTodaySnapshotLoader.snapshotFpPublic(devs, day, zone)
        runCatching {
            withContext(Dispatchers.IO) {
                val disk = VitaBridgeSnapshotStore.read(appCtx, day, zone, fp)
                // A disk copy with a different schema version is treated like a missing one, so it
                // is rebuilt rather than loaded.
                if (disk != null &&
                    disk.schemaVersion == VitaBridgeTodaySnapshotLoader.VITA_SNAPSHOT_SCHEMA_VERSION
                ) {
                    VitaBridgeTodaySnapshotLoader.hydrateMemoryFromRoom(fp, day, disk)
                    return@withContext
                }
                runCatching {
                    VitaBridgeTodaySnapshotLoader.refresh(appCtx, zone, day)
                    // Reads the result that refresh left in memory. If it is null, nothing is
                    // written to disk.
                    VitaBridgeTodaySnapshotLoader.peek()?.let { snap ->
                        VitaBridgeSnapshotStore.write(appCtx, zone, day, fp, snap)
                    }
                }
            }
        }
    }
}
