/*
 * Opens a secret-editing dialog, seeded with the current stored value: the bearer token for
 * classId 0, the HMAC secret for any other value. The dialog's callback writes the entered value
 * back to VitaBridgeSecretStore and then rerenders the whole activity.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeDataOutletsActivitySecretEditAction(
    private val classId: Byte,
    private val store: VitaBridgeSecretStore,
    private val activity: VitaBridgeDataOutletsActivity,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                activity.showSecretDialog("Bearer Token", store.bearerToken) { value ->
                    store.bearerToken = value
                    activity.renderAll()
                }
                Unit
            }
            else -> {
                // Here the title comes from a string resource, while the bearer branch passes a
                // fixed literal.
                activity.showSecretDialog(activity.getString(R.string.vb_ui_s_a10a811c), store.hmacSecret) { value ->
                    store.hmacSecret = value
                    activity.renderAll()
                }
                Unit
            }
        }
    }
}
