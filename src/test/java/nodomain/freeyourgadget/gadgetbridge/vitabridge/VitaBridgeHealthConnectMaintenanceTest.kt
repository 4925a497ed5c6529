/*
 * Covers three pieces of Health Connect maintenance: rebuilding a scope, skipping types without
 * permission, and the sync guard. The rebuild test seeds records from this app and from another
 * package, plus a sync cursor per type. It then runs HealthConnectSyncWorker with rebuild_scope
 * BODY_WEIGHT and checks which records and cursors remain. The second test calls
 * deleteOwnedRecordsAndResetCursors directly with body-fat permissions withheld. The third uses
 * the WorkManager test setup to check each message checkBusyReason gives.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.HealthConnectSyncState
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager.HealthConnectDataType
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectSyncWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.HealthConnectStandIn
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VitaBridgeHealthConnectMaintenanceTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * Fixed once per instance so that every record is placed relative to the same moment.
     */
    private val now = Instant.now()
    private fun client() = HealthConnectClient.getOrCreate(app)
    private fun weight(kg: Double) = WeightRecord(now.minusSeconds(3600), ZoneOffset.UTC, Mass.kilograms(kg), Metadata.manualEntry())
    /**
     * The sleep runs from 30000 to 3000 seconds before now.
     */
    private fun sleep() = SleepSessionRecord(now.minusSeconds(30000), ZoneOffset.UTC, now.minusSeconds(3000), ZoneOffset.UTC, Metadata.manualEntry())

    @Test
    fun rebuildDeletesOnlyThisAppsRecordsOfTheScopeAndResetsTheirCursors() = runBlocking {
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        GBApplication.getPrefs().preferences.edit().putBoolean("health_connect_enabled", true).apply()
        client().insertRecords(listOf(weight(80.0), sleep()))
        // This weight is stored under another package's origin, so the rebuild must leave it
        // alone.
        HealthConnectStandIn.actingAs("com.example.scale") { runBlocking { client().insertRecords(listOf(weight(81.0))) } }
        GBApplication.acquireDB().use { db ->
            for (type in listOf(HealthConnectDataType.WEIGHT, HealthConnectDataType.SLEEP)) {
                // One sync-state cursor each for WEIGHT and SLEEP, stored under the same device
                // address with value 1000L.
                db.daoSession.healthConnectSyncStateDao.insert(HealthConnectSyncState(null, "AA:BB:CC:DD:EE:01", type.name, 1000L))
            }
        }

        val worker = TestListenableWorkerBuilder<HealthConnectSyncWorker>(app)
            .setInputData(workDataOf("initial_sync" to true, "rebuild_scope" to "BODY_WEIGHT")).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        val left = HealthConnectStandIn.stored().map { it.javaClass.simpleName + "/" + it.metadata.dataOrigin.packageName }
        // This app's weight is gone, while its sleep session (outside the scope) and the other
        // package's weight remain; sorting makes the comparison independent of order.
        assertEquals(listOf("SleepSessionRecord/${app.packageName}", "WeightRecord/com.example.scale"), left.sorted())
        val cursors = GBApplication.acquireDbReadOnly().use { db -> db.daoSession.healthConnectSyncStateDao.loadAll().map { it.dataType } }
        // The WEIGHT cursor was deleted, and the SLEEP cursor was kept.
        assertEquals(listOf("SLEEP"), cursors)
    }

    @Test
    fun aTypeWithoutWritePermissionIsSkippedAndKeepsItsCursor() = runBlocking {
        // Every declared permission that mentions BODY_FAT is withheld.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "BODY_FAT" !in it })
        var reset: Set<HealthConnectDataType> = emptySet()
        val report = VitaBridgeHealthConnectMaintenance.deleteOwnedRecordsAndResetCursors(
            client(), VitaBridgeHealthConnectMaintenance.RebuildScope.BODY_WEIGHT, { now }) { reset = it }
        assertEquals(setOf(HealthConnectDataType.WEIGHT, HealthConnectDataType.BASAL_METABOLIC_RATE), reset)
        // BODY_COMPOSITION is skipped for lack of write permission, so its cursor stays; WEIGHT
        // and BASAL_METABOLIC_RATE are reset.
        assertEquals(setOf(HealthConnectDataType.BODY_COMPOSITION), report.skippedDataTypes)
        assertEquals(1, report.skippedUnpermittedTypes)
    }

    @Test
    fun syncGuardWaitsOnlyForHealthConnectWorkTheSyncFlagAndBusyDevices() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val workManager = WorkManager.getInstance(app)
        // The one-hour delay keeps each request enqueued rather than run by the synchronous
        // executor.
        fun pending(tag: String) = OneTimeWorkRequestBuilder<HealthConnectSyncWorker>().addTag(tag).setInitialDelay(1, TimeUnit.HOURS).build()

        workManager.enqueue(pending("VitaBridgePeriodicSync")).result.get()
        // Work tagged VitaBridgePeriodicSync does not block a sync.
        assertNull(VitaBridgeHealthConnectSyncGuard.checkBusyReason(app))

        workManager.enqueue(pending("HealthConnectSyncWorker")).result.get()
        assertEquals("A Health Connect sync is already running.", VitaBridgeHealthConnectSyncGuard.checkBusyReason(app))
        // Cancelled so that later checks in this test do not see it.
        workManager.cancelAllWorkByTag("HealthConnectSyncWorker").result.get()

        VitaBridgeHealthConnectSyncGuard.vitaBridgeSyncActive.set(true)
        // The flag is shared static state, so finally clears it even when the assertion fails.
        try {
            assertEquals("A sync is already running.", VitaBridgeHealthConnectSyncGuard.checkBusyReason(app))
        } finally {
            VitaBridgeHealthConnectSyncGuard.vitaBridgeSyncActive.set(false)
        }

        val band = GBDevice("AA:BB:CC:DD:EE:09", "Band", null, DeviceType.UNKNOWN)
        app.deviceManager.add(band)
        band.setBusyTask("Fetching data")
        // A busy registered device is named in the message together with its task.
        assertEquals("Band is busy (Fetching data); Health Connect sync waits for it.", VitaBridgeHealthConnectSyncGuard.checkBusyReason(app))
    }
}
