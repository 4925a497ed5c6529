/*
 * Turns a tapped row of the settings group screen into navigation. `invoke` dispatches on
 * `actionId` and does one of three things: starts an activity by explicit Intent, launches the
 * activity's location permission launcher, or shows a sheet. Sheets get a fresh instance of this class as their
 * callback, so a later invoke with id 23 or 24 redraws the screen through `renderMode`. The
 * instance holds only the activity and the id, so it can be invoked any number of times.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent

import androidx.lifecycle.coroutineScope

import nodomain.freeyourgadget.gadgetbridge.activities.DataManagementActivity
import nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps.NotificationAppListActivity
import nodomain.freeyourgadget.gadgetbridge.activities.debug.DebugActivityV2
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog


/** Click action of the settings group screen; [actionId] selects which screen or dialog is opened. */
class VitaBridgeSettingsGroupNavigationAction(
    val activity: VitaBridgeSettingsGroupActivity,
    val actionId: Byte
) : () -> Unit {

    override fun invoke() {
        // The Byte is widened to Int for the match.
        when (actionId.toInt()) {
            // The sheet is handed action 24 as its callback, so when it reports back, that action
            // calls `renderMode` and redraws this screen.
            0 -> VitaBridgeTodayManagerSheet.show(
                activity, null, VitaBridgeSettingsGroupNavigationAction(activity, 24))
            2 -> activity.startActivity(Intent(activity, DebugActivityV2::class.java))
            // The dialog intent carries a null address, whereas the per-device row's variant
            // passes that device's address.
            7 -> activity.startActivity(VitaBridgeDialogs.createIntent(activity, "scale_power", null))
            8 -> activity.startActivity(VitaBridgeDialogs.createIntent(activity, "theme", null))
            9 -> activity.startActivity(Intent(activity, VitaBridgeDataOutletsActivity::class.java))
            10 -> activity.startActivity(Intent(activity, DataManagementActivity::class.java))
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
            // The calibration dialog receives the lifecycle coroutine scope, which is cancelled
            // when the activity is destroyed, and action 23 as its callback, which redraws
            // through `renderMode`.
            21 -> VitaBridgeBodyCalibrationDialog.show(
                activity,
                activity.lifecycle.coroutineScope,
                VitaBridgeSettingsGroupNavigationAction(activity, 23))
            // Ids 23 and 24 behave the same; they serve as the callback ids handed to the two
            // sheets above.
            23 -> activity.renderMode()
            24 -> activity.renderMode()
            // The other targets are screens that are not in this program yet; their branches wait in
            // VitaBridgeSettingsGroupParked.kt.
            else -> Unit
        }
    }
}

/*
 * The settings group page's links to other screens, each through its action id. The ids whose
 * screens are not in this program yet open nothing until their branches come back.
 */
fun launchNotesSignalCheck(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 3).invoke()
fun openVitaExport(activity: VitaBridgeSettingsGroupActivity, title: String) = VitaBridgeSettingsGroupNavigationAction(activity, 10).invoke()
fun openVitaImport(activity: VitaBridgeSettingsGroupActivity, title: String) = VitaBridgeSettingsGroupNavigationAction(activity, 10).invoke()
fun launchExportList(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 9).invoke()
fun launchImportList(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 9).invoke()
fun showAutomationDocs(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 11).invoke()
fun launchOpenTracksToggle(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 26).invoke()
fun launchPhoneHandoff(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 27).invoke()
fun launchOpenTracks(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 28).invoke()
fun launchSleepAsAndroid(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 29).invoke()
fun launchInfoCardTile(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 1).invoke()
fun launchReceiveLog(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 2).invoke()
fun launchNotificationTest(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 2).invoke()
fun launchCrashLog(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 2).invoke()
fun launchExportLog(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 2).invoke()
fun launchLegacyWeather(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 5).invoke()
fun launchPairedDevices(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 3).invoke()
fun launchBackupExport(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 10).invoke()
fun openNotificationApps(activity: VitaBridgeSettingsGroupActivity) = VitaBridgeSettingsGroupNavigationAction(activity, 18).invoke()
