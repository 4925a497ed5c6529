/*
 * Starts one of two activities from the workouts fragment: device discovery when actionId is 0,
 * and the Health Connect screen otherwise. The stored context builds the Intent, while the
 * fragment starts it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2

/** Starts device discovery or the Health Connect screen, selected by [actionId]. */
class VitaBridgeWorkoutsOpenScreen(
    @JvmField val fragment: VitaBridgeWorkoutsFragment,
    @JvmField val context: Context,
    @JvmField val actionId: Byte
) : () -> Unit {

    override fun invoke() {
        val hostFragment: Fragment = fragment
        when (actionId.toInt()) {
            // Any nonzero actionId, not only 1, opens the Health Connect activity.
            0 -> hostFragment.startActivity(Intent(context, DiscoveryActivityV2::class.java))
            else -> hostFragment.startActivity(Intent(context, VitaBridgeHealthConnectActivity::class.java))
        }
    }
}
