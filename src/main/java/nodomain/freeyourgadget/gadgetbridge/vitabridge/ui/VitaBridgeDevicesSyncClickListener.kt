/*
 * Asks VitaBridgeScheduler for one immediate sync when a sync control is clicked, then confirms
 * with a short info toast. classId picks a branch, but both branches run the same two steps, so
 * every id behaves the same.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View

import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeDevicesSyncClickListener(
    private val fragment: VitaBridgeDevicesFragment,
    private val context: Context,
    private val classId: Byte,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId.toInt()) {
            0 -> {
                VitaBridgeScheduler.triggerOneTimeSync(context, 0)
                // The toast text comes from the fragment's resources, while the toast is shown
                // with the context this listener holds.
                GB.toast(context, fragment.getString(R.string.vb_outlet_sync_requested), 0, GB.INFO, null)
            }
            else -> {
                VitaBridgeScheduler.triggerOneTimeSync(context, 0)
                GB.toast(context, fragment.getString(R.string.vb_outlet_sync_requested), 0, GB.INFO, null)
            }
        }
    }

}
