/*
 * Watchface center states. The base supplies the disconnected texts; Disconnected only prints
 * itself, Empty reports a status value of "0" with its own subtitle and action label, and Error
 * carries a cause text shown as the status value.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import nodomain.freeyourgadget.vitabridge.R

/**
 * Supplies default text for a disconnected state: an action label and a subtitle from resources,
 * and a status value of "0". Subclasses may override any of the three.
 */
abstract class WatchfaceCenterState {
    open fun actionLabel(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_disconnected_action)

    open fun statusValue(context: Context): String = "0"

    open fun subtitle(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_disconnected_subtitle)

    data object Disconnected : WatchfaceCenterState() {
        override fun toString(): String = "Disconnected"
    }

    data object Empty : WatchfaceCenterState() {
        override fun statusValue(context: Context): String = "0"
        override fun subtitle(context: Context): String =
            context.getString(R.string.vb_r2_dev_wf_state_empty_subtitle)
        override fun actionLabel(context: Context): String =
            context.getString(R.string.vb_r2_dev_wf_state_empty_action)
        override fun toString(): String = "Empty"
    }

    /** [cause] is shown as the status value, or a default text when it is blank. */
    data class Error(val cause: String) : WatchfaceCenterState() {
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
}
