/*
 * The delivery log of one outlet, as the outlets screen shows it: its recent attempts from
 * VitaBridgeHealthStore, newest first, each with its time, what was sent, the outcome and the
 * number of records.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import java.util.Date
import nodomain.freeyourgadget.gadgetbridge.util.DateTimeUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeDeliveryLogSheet {
    fun show(activity: Activity, sinkId: String) {
        val entries = VitaBridgeHealthStore(activity).getDeliveryLog().filter { it.sinkId == sinkId }
        val text = if (entries.isEmpty()) activity.getString(R.string.vb_outlets_delivery_log_empty) else entries.joinToString("\n\n") {
            activity.getString(
                if (it.success) R.string.vb_outlets_delivery_log_ok else R.string.vb_outlets_delivery_log_failed,
                DateTimeUtils.formatDateTime(Date(it.timestampMs)), it.eventType ?: it.kind, it.recordCount, it.message,
            )
        }
        VitaBridgeDialogs.showFullDetail(activity, activity.getString(R.string.vb_outlets_delivery_log), text, activity.getText(android.R.string.ok), null)
    }
}
