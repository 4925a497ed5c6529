/*
 * Starts one of two cloud setup coroutines on the activity's lifecycle scope. classId 0 takes a
 * single String value, and the other branch takes a list of string pairs; each is passed with
 * server and prefs to its coroutine body. The activity's configuringCloud flag guards both paths,
 * so a request that arrives while one is running is dropped. Both branches return true either way.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs

class VitaBridgeDataOutletsActivityCloudSetupLauncher(
    private val activity: VitaBridgeDataOutletsActivity,
    val server: String,
    private val prefs: VitaBridgePrefs,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return when (classId) {
            0.toByte() -> {
                val value = p1 as String
                // Ignore the request while a cloud setup is already running
                if (!activity.configuringCloud) {
                    // The flag is set and the panel redrawn before the launch, so the busy state
                    // is shown at once and a repeated tap finds the flag already set.
                    activity.configuringCloud = true
                    activity.renderOutletPanel()
                    // Because it is launched on lifecycle.coroutineScope, the work is cancelled if
                    // the activity's lifecycle is destroyed.
                    activity.lifecycle.coroutineScope.launch {
                        activity.createAnonymousCloudSession(server, value, prefs)
                    }
                }
                true
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val entries = p1 as List<Pair<String, String>>
                // This is the same guard as in the single-value branch, so the two setups cannot
                // run at once through these callbacks.
                if (!activity.configuringCloud) {
                    activity.configuringCloud = true
                    activity.renderOutletPanel()
                    activity.lifecycle.coroutineScope.launch {
                        QuickRecoveryLogin(server, entries.map { it.second }, activity, prefs).run()
                    }
                }
                true
            }
        }
    }
}
