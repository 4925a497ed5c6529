/*
 * Receives activity results for the watchface screen. Id 0 imports the returned file, and any
 * other id shares it as a face cover. Both branches treat a null result, such as a cancelled
 * picker, as nothing to do.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces

class VitaBridgeWatchfaceActivityResultCallback(
    private val activity: VitaBridgeWatchfaceActivity,
    private val classId: Byte,
) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(o: Uri?) {
        when (classId) {
            0.toByte() -> o?.also { activity.importFile(it) }
            else ->
                o?.also { uri ->
                    activity.coverId?.also { coverId ->
                        activity.intent.getStringExtra("address")?.also { address ->
                            activity.lifecycle.coroutineScope.launch {
                                // The share runs in a coroutine on the activity's lifecycle scope.
                                // It starts only when the uri, a pending coverId and an "address"
                                // intent extra are all present; if any is null, nothing is shared.
                                VitaBridgeWatchfaces.shareCover(activity, uri, address, coverId)
                            }
                        }
                    }
                }.also {
                    // the pending cover request is consumed whatever the result
                    activity.coverId = null
                }
        }
    }
}
