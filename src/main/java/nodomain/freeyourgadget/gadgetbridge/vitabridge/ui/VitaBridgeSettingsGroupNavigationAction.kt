/*
 * Turns a tapped row of the settings group screen into navigation. `invoke` dispatches on
 * `actionId` and does one of four things: starts an activity by explicit Intent, opens a named
 * preference screen through the activity's `openSettingsScreen`, launches the activity's location
 * permission launcher, or shows a sheet. Sheets get a fresh instance of this class as their
 * callback, so a later invoke with id 23 or 24 redraws the screen through `renderMode`. The
 * instance holds only the activity and the id, so it can be invoked any number of times.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent

import androidx.lifecycle.coroutineScope

import nodomain.freeyourgadget.gadgetbridge.activities.DataManagementActivity
import nodomain.freeyourgadget.gadgetbridge.activities.NotificationManagementActivity
import nodomain.freeyourgadget.gadgetbridge.activities.SettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.SleepAsAndroidPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.automations.AutomationsSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.charts.ChartsPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DebugActivityV2
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryPairingPreferenceActivity
import nodomain.freeyourgadget.gadgetbridge.activities.elevation.ElevationSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.maps.MapsSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListActivity
import nodomain.freeyourgadget.gadgetbridge.activities.quicksettings.QuickSettingsPreferencesActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog

import okhttp3.internal.http.HttpMethod


/** Click action of the settings group screen; [actionId] selects which screen or dialog is opened. */
class VitaBridgeSettingsGroupNavigationAction(
    val activity: VitaBridgeSettingsGroupActivity,
    val actionId: Byte
) : () -> Unit {

    override fun invoke() {
        // The Byte is widened to Int for the match. Ids outside 0 to 28, negatives included, fall
        // through to the Sleep as Android preferences in the else branch.
        when (actionId.toInt()) {
            // The sheet is handed action 24 as its callback, so when it reports back, that action
            // calls `renderMode` and redraws this screen.
            0 -> VitaBridgeTodayManagerSheet.show(
                activity, null, VitaBridgeSettingsGroupNavigationAction(activity, 24))
            1 -> activity.startActivity(Intent(activity, QuickSettingsPreferencesActivity::class.java))
            2 -> activity.startActivity(Intent(activity, DebugActivityV2::class.java))
            3 -> activity.startActivity(Intent(activity, DiscoveryPairingPreferenceActivity::class.java))
            // `openSettingsScreen` takes a preference screen key, an optional key inside that
            // screen and a flag. Only case 28 passes a second key together with true.
            4 -> activity.openSettingsScreen("pref_key_development", null, false)
            5 -> activity.openSettingsScreen("pref_screen_weather", null, false)
            6 -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            // The dialog intent carries a null address, whereas the per-device row's variant
            // passes that device's address.
            7 -> activity.startActivity(VitaBridgeDialogs.createIntent(activity, "scale_power", null))
            8 -> activity.startActivity(VitaBridgeDialogs.createIntent(activity, "theme", null))
            9 -> activity.startActivity(Intent(activity, VitaBridgeDataOutletsActivity::class.java))
            10 -> activity.startActivity(Intent(activity, DataManagementActivity::class.java))
            11 -> activity.startActivity(Intent(activity, AutomationsSettingsActivity::class.java))
            // Both location permissions go out in one request through the activity's launcher, so
            // the result is delivered to the callback the launcher was registered with, not to
            // this class.
            12 -> activity.locationPermission.launch(
                arrayOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"))
            13 -> activity.startActivity(Intent(activity, VitaBridgeSupportedDevicesActivity::class.java))
            14 -> activity.startActivity(VitaBridgeDialogs.createIntent(activity, "language_units", null))
            15 -> activity.startActivity(Intent(activity, VitaBridgeFaqActivity::class.java))
            16 -> {
                val intent = Intent(activity, SettingsActivity::class.java)
                // This extra is the only difference from case 6; without it `SettingsActivity`
                // opens exactly as it does there.
                intent.putExtra("vitabridge_open_search", true)
                activity.startActivity(intent)
            }
            17 -> {
                // When the listener permission is already held, the in-app keep-alive page is
                // shown directly and the system screen is never requested.
                if (VitaBridgeNotificationWatchdog.hasNotificationListenerPermission(activity)) {
                    openSearchEntry(activity, VitaBridgeSettingsSearchIndex.Entry.KEEP_ALIVE)
                } else {
                    // Fall back to the in-app keep-alive page when the system settings screen can't be opened
                    val failed = runCatching {
                        // `startActivity` throws when no activity handles this action;
                        // `runCatching` turns that into a non-null exception instead of a crash.
                        activity.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                    }.exceptionOrNull() != null
                    if (failed) {
                        openSearchEntry(activity, VitaBridgeSettingsSearchIndex.Entry.KEEP_ALIVE)
                    }
                }
            }
            18 -> activity.startActivity(Intent(activity, NotificationAppListActivity::class.java))
            19 -> activity.startActivity(Intent(activity, NotificationManagementActivity::class.java))
            20 -> activity.startActivity(Intent(activity, ChartsPreferencesActivity::class.java))
            // `HttpMethod.show` receives the lifecycle coroutine scope, which is cancelled when
            // the activity is destroyed, and action 23 as its callback, which redraws through
            // `renderMode`.
            21 -> HttpMethod.show(
                activity,
                activity.lifecycle.coroutineScope,
                VitaBridgeSettingsGroupNavigationAction(activity, 23))
            22 -> activity.startActivity(Intent(activity, MapsSettingsActivity::class.java))
            // Ids 23 and 24 behave the same; they serve as the callback ids handed to the two
            // sheets above.
            23 -> activity.renderMode()
            24 -> activity.renderMode()
            25 -> activity.startActivity(Intent(activity, ElevationSettingsActivity::class.java))
            26 -> activity.openSettingsScreen("pref_screen_external_integrations", null, false)
            27 -> activity.openSettingsScreen("navigation_settings", null, false)
            28 -> activity.openSettingsScreen(
                "pref_screen_external_integrations", "opentracks_packagename", true)
            else -> activity.startActivity(Intent(activity, SleepAsAndroidPreferencesActivity::class.java))
        }
    }
}
