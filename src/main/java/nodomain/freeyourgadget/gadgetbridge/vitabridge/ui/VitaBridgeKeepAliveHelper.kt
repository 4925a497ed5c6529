/*
 * Counts how many keep-alive requirements are still pending, using a snapshot of check results.
 * CheckStatus looks only at GBPermission entries listed in
 * VitaBridgePermissionCatalog.coreRequestOrder, maps each one to a flag, and adds one more item
 * when Health Connect background read is missing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission

object VitaBridgeKeepAliveHelper {

    /**
     * Holds the keep-alive metric snapshot.
     *
     * [getPendingCount] maps each core [GBPermission] entry to the flag that covers it
     * and fails for a core entry without one; a missing Health Connect background read
     * counts as one more pending item.
     */
    data class CheckStatus(
        val bluetoothOk: Boolean,
        val notificationListenerOk: Boolean,
        val postNotificationsOk: Boolean,
        val batteryOptimizationIgnored: Boolean,
        val hcBackgroundReadOk: Boolean,
        val notificationListenerBound: Boolean,
    ) {
        fun getPendingCount(): Int {
            return GBPermission.entries.count { permission ->
                if (permission !in VitaBridgePermissionCatalog.coreRequestOrder) return@count false
                // Adding an entry to coreRequestOrder without adding a branch here makes every
                // call throw IllegalStateException.
                val check = when (permission) {
                    GBPermission.BLUETOOTH -> bluetoothOk
                    GBPermission.IGNORE_BATTERY_OPTIMIZATIONS -> batteryOptimizationIgnored
                    // The listener counts as done only when it is both granted and bound.
                    GBPermission.NOTIFICATION_LISTENER -> notificationListenerOk && notificationListenerBound
                    GBPermission.POST_NOTIFICATIONS -> postNotificationsOk
                    else -> error("Missing keep-alive evaluation for $permission")
                }
                // The flag is inverted, so a failed check is what gets counted.
                !check
            } + if (!hcBackgroundReadOk) 1 else 0
        }
    }

    data class KeepAliveSummary(
        val autoPendingCount: Int,
        val manualPendingCount: Int,
    )
}
