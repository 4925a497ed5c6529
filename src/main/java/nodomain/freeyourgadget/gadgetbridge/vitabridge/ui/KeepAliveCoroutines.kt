/*
 * Two suspend extensions on the keep-alive activity. The first calls refreshChecks on every
 * listenerBinding emission, and collects only while the activity is at least STARTED, restarting
 * on each return to that state. The second waits 25 seconds and, if an association is still in
 * flight, clears it with a refresh and shows a long warning toast.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.vitabridge.R

internal suspend fun VitaBridgeKeepAliveActivity.watchListenerBindingWhileStarted() {
    repeatOnLifecycle(Lifecycle.State.STARTED) {
        VitaBridgeNotificationWatchdog.listenerBinding.collect {
            refreshChecks(manual = false)
        }
    }
}

internal suspend fun VitaBridgeKeepAliveActivity.clearAssociationAfterDelay() {
    delay(25_000L)
    // If the association already finished, KeepAliveRunnable has cleared this flag, so nothing
    // happens.
    if (companionAssociationInFlight) {
        clearCompanionAssociationInFlight(refresh = true)
        GB.toast(
            this,
            getString(R.string.vb_permissions_association_failed, getString(R.string.vb_permissions_association_tip)),
            Toast.LENGTH_LONG,
            GB.WARN,
            null,
        )
    }
}
