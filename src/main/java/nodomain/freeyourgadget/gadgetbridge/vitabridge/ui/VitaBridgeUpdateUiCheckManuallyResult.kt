/*
 * Groups suspend entry points: one wipes all stored Health Connect sync state, and the others
 * forward to VitaBridgeAppUpdater.checkForUpdate and
 * VitaBridgeHealthConnectSyncGuard.checkBusyReason.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectWorkoutSync
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectSyncGuard

internal object VitaBridgeUpdateUiCheckManuallyResult {
    suspend fun clearHealthConnectSyncStates(context: Context) {
        HealthConnectPermissionManager.LOG.info("Clearing ALL HealthConnect sync states from DAO.")
        try {
            // Both sync tables are emptied and the DAO session cache is cleared inside one
            // acquired database handle, which use releases even on error; clearing the cache stops
            // entities loaded earlier from being returned after the delete.
            GBApplication.acquireDB().use { db ->
                db.daoSession.healthConnectSyncStateDao.deleteAll()
                db.daoSession.healthConnectWorkoutSyncFailureDao.deleteAll()
                db.daoSession.clear()
                HealthConnectPermissionManager.LOG.info("Successfully cleared all HealthConnect sync states and session cache.")
            }
            // Listeners are notified and the reset-needed flag is cleared only after the delete
            // succeeds; any exception skips both and is only logged, so the flag keeps its old
            // value.
            HealthConnectWorkoutSync.notifyStateChanged(context)
            HealthConnectPermissionManager.setHealthConnectPermissionResetNeeded(context, false)
        } catch (e: Exception) {
            HealthConnectPermissionManager.LOG.error("Failed to clear all HealthConnect sync states.", e)
        }
    }

    /**
     * The two checks differ only in the boolean passed to checkForUpdate.
     */
    suspend fun checkForUpdateNow(context: Context) =
        VitaBridgeAppUpdater.checkForUpdate(context, true)

    suspend fun checkForUpdateInBackground(context: Context) =
        VitaBridgeAppUpdater.checkForUpdate(context, false)

    suspend fun checkBusyReason(context: Context) =
        VitaBridgeHealthConnectSyncGuard.checkBusyReason(context)
}
