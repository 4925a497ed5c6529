/*
 * Shows the first measurement result in a dialog that is still open by hiding the progress bar and
 * negative button and setting the text, then schedules lambda five seconds later.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.nxwear

import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref.BooleanRef

class NxWearB8ResultRunnable(
    val dialog: AlertDialog,
    val ref: BooleanRef,
    val bar: ProgressBar,
    val view: TextView,
    val text: String,
    val handler: Handler,
    val lambda: Runnable,
    strategy: NxWearB8MeasurementDialog
) : Runnable {
    override fun run() {
        // After dismissal nothing changes and nothing is scheduled.
        if (dialog.isShowing) {
            // The flag is shared across posts, so the first result sets it and every later result
            // is ignored.
            if (!ref.element) {
                ref.element = true
                bar.visibility = View.GONE
                view.text = text
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility = View.GONE
                // The delay is 5000 ms on the same handler, so dismissal cancels it.
                handler.postDelayed(lambda, 5000)
            }
        }
    }
}
