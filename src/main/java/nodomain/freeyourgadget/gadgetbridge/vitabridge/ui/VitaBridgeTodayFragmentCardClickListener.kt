/*
 * Opens the detail view for one Today card. It passes the card id and the snapshot captured when
 * the listener was created, whatever the fragment has loaded since then.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

class VitaBridgeTodayFragmentCardClickListener(
    private val fragment: VitaBridgeTodayFragment,
    private val id: VitaBridgeTodayLayoutEngine.TodayCardId,
    private val snapshot: TodaySnapshot,
    private val classId: Byte
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId.toInt()) {
            0 -> fragment.openDetail(
                id,
                snapshot
            )
            else -> fragment.openDetail(id, snapshot)
        }
    }
}
