/*
 * Refreshes sources on a best-effort basis, then runs one sync through a new coordinator and
 * returns its summary. The first flag chooses the runSync arguments: true calls runSync(false,
 * true), and false calls runSync(true, false).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator.SyncRunSummary

class FileCardSummary(
    private val activity: VitaBridgeDataOutletsActivity,
    private val first: Boolean,
) {
    suspend fun summarize(): SyncRunSummary {
        VitaBridgeUiHelpers.refreshSourcesBestEffort(activity.applicationContext, null)
        val coordinator = VitaBridgeSyncCoordinator(activity.applicationContext)
        return if (first) coordinator.runSync(false, true) else coordinator.runSync(true, false)
    }
}
