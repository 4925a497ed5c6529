/*
 * Stores a String into VitaBridgeSecretStore (as the bearer token for classId 0, as the HMAC
 * secret otherwise) and then redraws the whole activity. The input is cast to String before
 * branching, so any other type fails for both classIds.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore

class VitaBridgeDataOutletsActivitySecretSaver(
    private val classId: Byte,
    private val store: VitaBridgeSecretStore,
    private val activity: VitaBridgeDataOutletsActivity,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val value = p1 as String
        return when (classId) {
            0.toByte() -> {
                store.bearerToken = value
                activity.renderAll()
                Unit
            }
            else -> {
                store.hmacSecret = value
                activity.renderAll()
                Unit
            }
        }
    }
}
