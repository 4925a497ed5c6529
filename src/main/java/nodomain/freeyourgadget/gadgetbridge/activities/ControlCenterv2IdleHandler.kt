/*
 * Runs deferred start-up work once, the first time the main thread's message queue goes idle. It
 * raises the view pager's offscreen page limit, prewarms the workout cache in its own coroutine
 * scope, and schedules at most one update check.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.os.MessageQueue
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.launchCheckScheduled
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.maybeCheckOnLaunch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWorkoutCache

class ControlCenterv2IdleHandler(
  private val centerv: ControlCenterv2
) : MessageQueue.IdleHandler {
  override fun queueIdle(): Boolean {
    // Does nothing if the activity was destroyed before the queue went idle.
    if (!centerv.isDestroyed) {
      centerv.viewPager.offscreenPageLimit = 1
      val context = VitaBridgeTodaySnapshotLoader.localizedAppContext(centerv.applicationContext)
      VitaBridgeWorkoutCache.scope.launch {
        VitaBridgeWorkoutCache.prewarm(context)
      }
      // compareAndSet lets only the first caller in the process schedule the check, even if
      // several activity instances go idle, and nothing here resets the flag.
      if (launchCheckScheduled.compareAndSet(false, true)) {
        val appCtx = centerv.applicationContext
        // Launching in the activity's lifecycle scope cancels the check if the activity is
        // destroyed first.
        centerv.lifecycle.coroutineScope.launch {
          maybeCheckOnLaunch(appCtx, centerv)
        }
      }
    }
    // Run only once
    return false
  }
}
