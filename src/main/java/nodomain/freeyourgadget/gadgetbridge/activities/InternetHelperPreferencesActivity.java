/*
 * The settings screen of the Internet Helper, the separate app through which this app reaches the
 * network.
 */
package nodomain.freeyourgadget.gadgetbridge.activities;

import androidx.preference.PreferenceFragmentCompat;

public class InternetHelperPreferencesActivity extends AbstractSettingsActivityV2 {
    @Override
    protected PreferenceFragmentCompat newFragment() {
        return new InternetHelperPreferencesActivity$Companion$InternetHelperPreferencesFragment();
    }
}
