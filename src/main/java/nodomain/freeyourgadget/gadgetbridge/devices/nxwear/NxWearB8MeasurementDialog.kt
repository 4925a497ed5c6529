package nodomain.freeyourgadget.gadgetbridge.devices.nxwear

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref.BooleanRef
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

/**
 * The measurement dialog of an NX Wear B8 band, one holder per device: it keeps the device's
 * preferences (networkRequest), where the band's support stores each result under
 * "nx_wear_b8_measurement_result", and the dialog now open for the device (cacheResponse). Showing
 * it clears the last result, asks the band to measure and waits with a progress bar; the first
 * result is shown and closes the dialog five seconds later.
 */
class NxWearB8MeasurementDialog private constructor(val networkRequest: SharedPreferences) {
    var cacheResponse: AlertDialog? = null

    private fun show(context: Context, device: GBDevice) {
        cacheResponse?.dismiss()
        networkRequest.edit().remove("nx_wear_b8_measurement_result").commit()
        val pad = (24 * context.resources.displayMetrics.density).toInt()
        val bar = ProgressBar(context)
        val view = TextView(context).apply { setText(R.string.nx_wear_b8_measuring) }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(bar)
            addView(view)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.nx_wear_b8_measurement)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        val handler = Handler(Looper.getMainLooper())
        val listener = NxWearB8PrefsListener(handler, dialog, BooleanRef(), bar, view, Runnable { dialog.dismiss() }, this)
        networkRequest.registerOnSharedPreferenceChangeListener(listener)
        dialog.setOnDismissListener(NxWearB8DismissListener(this, listener, handler, dialog))
        cacheResponse = dialog
        dialog.show()
        GBApplication.deviceService(device).onSendConfiguration("nx_wear_b8_measure")
    }

    companion object {
        private val holders = HashMap<String, NxWearB8MeasurementDialog>()

        fun show(context: Context, device: GBDevice) =
            holders.getOrPut(device.address) { NxWearB8MeasurementDialog(GBApplication.getDeviceSpecificSharedPrefs(device.address)) }
                .show(context, device)
    }
}
