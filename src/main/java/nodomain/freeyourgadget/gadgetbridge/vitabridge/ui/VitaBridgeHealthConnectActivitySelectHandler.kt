/*
 * Handles a pick from a list of rebuild scopes. The picked scope's label is placed in a
 * confirmation dialog, and only confirming starts the rebuild of that scope.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance
import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeHealthConnectActivitySelectHandler(
    private val activity: VitaBridgeHealthConnectActivity,
    private val list: List<Pair<VitaBridgeHealthConnectMaintenance.RebuildScope, String>>,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // An index outside the list does nothing instead of throwing.
        val (scope, label) = list.getOrNull(index) ?: return
        VitaBridgeDialogs.showConfirm(
            context = activity,
            title = activity.getString(R.string.vb_r2_hc_rebuild_confirm_title, label),
            message = activity.getString(R.string.vb_r2_hc_rebuild_confirm_msg),
            confirmText = activity.getString(R.string.vb_r2_hc_rebuild_confirm_positive),
        ) { activity.rebuildHealthConnectScope(scope) }
    }

}
