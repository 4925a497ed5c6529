/*
 * How often an outlet sends, as the outlets screen words it: "15 min", "1 h", "12 h".
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeWebhookTimer {
    fun formatIntervalMinutes(context: Context, minutes: Int): String =
        if (minutes % 60 == 0) context.getString(R.string.vb_r2_dtl_dur_h, minutes / 60)
        else context.getString(R.string.vb_r2_dtl_dur_m, minutes)
}
