/*
 * Checks what keeps the Health Connect export from running well: permissions the app still
 * needs, a last export that failed, and the state of a queued rebuild.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance

object HealthConnectOptimizationDoctor {
    /**
     * In collect, the permissions item is only ever OK or REQUIRED, and the last_sync item only OK
     * or ERROR.
     */
    enum class Status { OK, REQUIRED, ERROR }

    data class Item(val key: String, val status: Status)

    data class Report(val items: List<Item>, val maintenanceStatus: VitaBridgeHealthConnectMaintenance.MaintenanceStatus)

    /**
     * All its reads run on Dispatchers.IO, so it can be called from the main thread.
     */
    suspend fun collect(context: Context, grantedPermissions: Set<String>): Report = withContext(Dispatchers.IO) {
        /**
         * Permissions are OK only when every required one is granted; an empty required set gives
         * OK.
         */
        val required = HealthConnectPermissionManager.getRequiredHealthConnectPermissions(context)
        /**
         * A missing status becomes an empty string and counts as OK; any status containing failed
         * in any case, e.g. Sync FAILED, gives ERROR.
         */
        val lastStatus = GBApplication.getPrefs().getString("health_connect_sync_status", null).orEmpty()
        Report(
            listOf(
                Item("permissions", if (grantedPermissions.containsAll(required)) Status.OK else Status.REQUIRED),
                Item("last_sync", if (lastStatus.contains("failed", ignoreCase = true)) Status.ERROR else Status.OK),
            ),
            VitaBridgeHealthConnectMaintenance.maintenanceStatus(context),
        )
    }
}
