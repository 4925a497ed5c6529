/*
 * Watches shared preferences for a measurement result and hands any non-empty value to a
 * NxWearB8ResultRunnable, which is posted on the handler so the dialog update runs on that
 * handler's thread; the dialog widgets, the shared flag and lambda are passed along unchanged.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.nxwear

import android.content.SharedPreferences
import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref.BooleanRef

class NxWearB8PrefsListener(
    val handler: Handler,
    val dialog: AlertDialog,
    val ref: BooleanRef,
    val bar: ProgressBar,
    val view: TextView,
    val lambda: Runnable,
    val strategy: NxWearB8MeasurementDialog
) : SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences, key: String?
    ) {
        when(key) {
            "nx_wear_b8_measurement_result" -> {
                // A missing key or a null value becomes an empty string, which the check below
                // ignores, so clearing the preference never touches the dialog.
                val string = preferences.getString(key, "") ?: ""

                if (string.isNotEmpty()) { handler.post(NxWearB8ResultRunnable
                    (dialog, ref, bar, view, string, handler, lambda, strategy)) }
            }
        }
    }
}
