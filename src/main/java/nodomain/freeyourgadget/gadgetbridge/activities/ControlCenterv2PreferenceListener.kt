/*
 * Uses one SharedPreferences change listener class for several owners. classId picks a body, and
 * target is cast to the type that body expects, so a mismatched pair throws on the first change.
 * Most bodies filter on the changed key and call back into their owner. Others run a callback for
 * every change or forward the key into a channel.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.content.SharedPreferences
import kotlinx.coroutines.channels.ProducerScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetUpdateTriggers

// classId selects which of the shared preference listener bodies runs
class ControlCenterv2PreferenceListener(
  private val target: Any,
  private val classId: Byte
) : SharedPreferences.OnSharedPreferenceChangeListener {
  @Suppress("UNCHECKED_CAST")
  override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
    when (classId.toInt()) {
      0 -> {
        val centerv = target as ControlCenterv2
        if ("main_screens" == key) {
          // The visibility is refreshed only when rebuildBottomNav returns true.
          if (centerv.rebuildBottomNav()) {
            centerv.updateBottomNavigationVisibility()
          }
        } else if ("display_add_device_fab" == key || "display_bottom_navigation_bar" == key) {
          // These keys only set the flag, and nothing is rebuilt inside this listener.
          centerv.isLayoutInvalid = true
        }
      }

      // Runs for every change, whatever the key, including a null key.
      1 -> (target as () -> Any?).invoke()

      // trySend never suspends. If the channel is full or closed, the key is dropped and the
      // failure result is ignored.
      4 -> (target as ProducerScope<String?>).trySend(key)

      5 -> {
        val activity = target as VitaBridgeHealthConnectActivity
        if (key == "health_connect_sync_status") {
          activity.refreshWriteStatus()
        }
      }

      else -> {
        val triggers = target as LauncherWidgetUpdateTriggers
        // A null key is looked up as well, and it matches only if PREF_KEYS holds null.
        if (LauncherWidgetUpdateTriggers.PREF_KEYS.contains(key)) {
          LauncherWidgetUpdateTriggers.LOG.debug("Preference {} changed, updating the launcher widgets", key)
          triggers.requestUpdate(0L)
        }
      }
    }
  }
}
