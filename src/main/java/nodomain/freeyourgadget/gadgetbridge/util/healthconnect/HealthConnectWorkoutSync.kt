/*
 * Writing the devices' workouts to Health Connect: its log, and the local broadcast that tells the
 * screens its state (the stored sync states and failures) changed.
 */
package nodomain.freeyourgadget.gadgetbridge.util.healthconnect

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.slf4j.LoggerFactory

object HealthConnectWorkoutSync {
    val LOG = LoggerFactory.getLogger(HealthConnectWorkoutSync::class.java)
    const val ACTION_STATE_CHANGED = "nodomain.freeyourgadget.gadgetbridge.healthconnect.WORKOUT_SYNC_STATE_CHANGED"

    fun notifyStateChanged(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ACTION_STATE_CHANGED))
    }
}
