/*
 * Tears down a measurement dialog on dismissal: it detaches the preference listener, drops pending
 * handler work, and clears strategy.cacheResponse only while it still refers to this dialog.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.nxwear

import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Handler
import androidx.appcompat.app.AlertDialog

class NxWearB8DismissListener(
    val strategy: NxWearB8MeasurementDialog,
    val lambda: NxWearB8PrefsListener,
    val handler: Handler,
    val dialog: AlertDialog
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        (strategy.networkRequest as SharedPreferences).unregisterOnSharedPreferenceChangeListener(lambda)
        // A null token removes every callback and message, including the delayed lambda a shown
        // result schedules.
        handler.removeCallbacksAndMessages(null)
        if ((strategy.cacheResponse as AlertDialog?) == dialog) { strategy.cacheResponse = null }
    }
}
