/*
 * Singleton empty state of the watchface center: it reports a status value of "0", takes its
 * subtitle and action label from string resources, and prints as "Empty".
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.vitabridge.R

data object WatchfaceCenterStateEmpty : WatchfaceCenterState() {
    override fun statusValue(context: Context): String = "0"
    override fun subtitle(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_empty_subtitle)
    override fun actionLabel(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_empty_action)
    override fun toString(): String = "Empty"
}
