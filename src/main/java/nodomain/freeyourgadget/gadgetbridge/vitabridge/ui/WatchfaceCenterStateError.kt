/*
 * Watchface center error state carrying a cause text, with subtitle and action label from fixed
 * string resources. As a data class, two errors with the same cause compare equal.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.vitabridge.R

/** [cause] is shown as the status value, or a default text when it is blank. */
data class WatchfaceCenterStateError(val cause: String) : WatchfaceCenterState() {
    /**
     * ifBlank treats empty and whitespace-only causes alike, so "  " shows the default text.
     */
    override fun statusValue(context: Context): String = cause.ifBlank { context.getString(R.string.vb_r2_dev_wf_state_error_default) }
    override fun subtitle(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_error_subtitle)
    override fun actionLabel(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_error_action)
    override fun toString(): String = "Error(cause=$cause)"
}
