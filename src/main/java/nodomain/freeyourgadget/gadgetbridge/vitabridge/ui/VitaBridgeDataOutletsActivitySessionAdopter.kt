/*
 * Adopts a cloud session obtained by a recovery login and switches the app to that session's cloud
 * server, running the same steps for every classId.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs

/* synthetic lambda (kotlin.jvm.functions.Function0) */
class VitaBridgeDataOutletsActivitySessionAdopter(private val activity: VitaBridgeDataOutletsActivity, private val session: CloudV1Session, private val prefs: VitaBridgePrefs, private val classId: Byte) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // The session goes to the activity's cloud secrets, while the server address and
                // the enabled flag go to ordinary prefs.
                activity.cloudSecrets.saveCloudV1Session(session)
                prefs.setCloudServer(session.server)
                prefs.setCloudEnabled(true)
                // Clearing the "cloud" changes token and the backfill checkpoint keeps any sync
                // position from before this session from carrying over to it.
                prefs.setChangesToken("cloud", null)
                prefs.clearCloudBackfillCheckpoint()
            }
            else -> {
                activity.cloudSecrets.saveCloudV1Session(session)
                prefs.setCloudServer(session.server)
                prefs.setCloudEnabled(true)
                prefs.setChangesToken("cloud", null)
                prefs.clearCloudBackfillCheckpoint()
            }
        }
    }
}
