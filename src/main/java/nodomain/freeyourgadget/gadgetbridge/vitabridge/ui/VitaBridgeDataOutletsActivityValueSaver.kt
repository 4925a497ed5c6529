/*
 * Handles three edit callbacks from the data outlets screen, picked by classId. Branch 0 stores
 * the workout-route cloud sync switch and redraws the panel. Branch 1 saves a new cloud server and
 * restarts the capability probe. Any other value starts an async webhook URL save, but only when
 * the trimmed URL differs from the stored one. Inputs are cast without checks to Boolean or
 * String, so callers must pass the type their branch expects. Branch 0 returns Unit, and the other
 * two return true.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient

class VitaBridgeDataOutletsActivityValueSaver(
    private val prefs: VitaBridgePrefs,
    private val activity: VitaBridgeDataOutletsActivity,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0.toByte() -> {
                val enabled = p1 as Boolean
                val editor = prefs.prefs.edit()
                editor.putBoolean("vitabridge_cloud_sync_workout_routes", enabled)
                editor.apply()
                activity.renderOutletPanel()
                Unit
            }
            1.toByte() -> {
                val server = p1 as String
                // The typed text goes through VitaBridgeCloudClient.normalizeServer before it is
                // stored, so the saved cloudServer can differ from the input.
                prefs.setCloudServer(VitaBridgeCloudClient.normalizeServer(server))
                // A new server invalidates the previous capability probe
                activity.probedCloudServer = null
                activity.cloudCapabilities = CloudAuthCapabilities()
                activity.renderOutletPanel()
                // The probe is started only after the panel has been redrawn with empty
                // capabilities; true is passed through to probeCloudCapabilitiesIfNeeded.
                activity.probeCloudCapabilitiesIfNeeded(prefs, true)
                true
            }
            else -> {
                val url = (p1 as String).trim()
                // The trimmed input is compared with the stored webhookUrl, so an edit that only
                // adds surrounding spaces launches no coroutine.
                if (url != prefs.webhookUrl) {
                    activity.applyWebhookConfiguration(prefs, url)
                }
                true
            }
        }
    }
}
