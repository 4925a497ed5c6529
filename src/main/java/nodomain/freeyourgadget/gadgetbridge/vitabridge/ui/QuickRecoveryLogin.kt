/*
 * Signs in to a cloud server with the entered credentials and stores the resulting session. run
 * sends login to the IO dispatcher, then on the caller's context clears the activity's
 * configuringCloud flag, shows any failure as a toast and re-renders. login writes the session
 * into the shared webhook configuration first and only then reschedules periodic sync, so a later
 * scheduling failure is reported while the session stays stored.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Build
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSyncCoordinator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore

class QuickRecoveryLogin(
    private val server: String,
    private val values: List<String>,
    private val activity: VitaBridgeDataOutletsActivity,
    private val prefs: VitaBridgePrefs,
) {
    /**
     * Logs in with the entered credentials off the main thread, then shows any failure as a toast
     * and re-renders the screen if it is still alive.
     */
    suspend fun run() {
        val error = withContext(Dispatchers.IO) { login() }
        // The flag is cleared before the liveness check, so it resets even when the activity is
        // finishing or destroyed.
        activity.configuringCloud = false
        if (activity.isFinishing || activity.isDestroyed) return
        if (error != null) {
            Toast.makeText(activity, VitaBridgeCloudAuthDialogs.formatCloudError(activity, error), Toast.LENGTH_LONG).show()
        }
        activity.renderAll()
    }

    /** Returns the failure, or null once the session is stored and sync has been rescheduled. */
    private suspend fun login(): Exception? {
        try {
            val c = VitaBridgeCloudClient(server)
            // The first two entered values, trimmed, are the credentials; fewer than two values
            // throws, and that exception is returned as the error. A blank or missing Build.MODEL
            // is sent as "Android".
            val s = c.login(values[0].trim(), values[1].trim(), Build.MODEL.orEmpty().ifBlank { "Android" })
            // The session replaces the stored one and its server becomes the cloud server.
            VitaBridgeSyncCoordinator.updateWebhookConfiguration(VitaBridgeDataOutletsActivitySessionAdopter(activity, s, prefs, 0))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while every other exception
            // becomes the returned error.
            throw error
        } catch (error: Exception) {
            return error
        }
        try {
            VitaBridgeScheduler.reschedulePeriodicSync(activity.applicationContext)
            VitaBridgeHealthStore.notifyOutletsChanged(activity.applicationContext)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return error
        }
        return null
    }
}
