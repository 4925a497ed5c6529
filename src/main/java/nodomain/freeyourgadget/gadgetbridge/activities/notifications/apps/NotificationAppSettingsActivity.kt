/*
 * Hosts the notification settings of one app, or of all apps for the package "*" (extra
 * "packageName").
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import androidx.preference.PreferenceFragmentCompat
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2

class NotificationAppSettingsActivity : AbstractSettingsActivityV2() {
    override fun newFragment(): PreferenceFragmentCompat = NotificationAppSettingsFragment()
}
