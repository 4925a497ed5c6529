/*
 * Shows the internet helper preference screen. After loading the XML, it checks whether the
 * nodomain.freeyourgadget.internethelper package is installed. If it is, the "not installed"
 * preference is hidden. If not, that preference gets a click listener.
 */
package nodomain.freeyourgadget.gadgetbridge.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;

import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils;
import nodomain.freeyourgadget.vitabridge.R;

public final class InternetHelperPreferencesActivity$Companion$InternetHelperPreferencesFragment extends AbstractPreferenceFragment {
    public static final int initFlag = 0;

    @Override // androidx.preference.PreferenceFragmentCompat
    public final void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.internethelper_preferences, rootKey);
        Preference preference = findPreference("pref_key_internethelper_not_installed");
        // Both branches null-check the preference, so a layout without this key only loads the
        // screen.
        if (AndroidUtils.isPackageInstalled("nodomain.freeyourgadget.internethelper")) {
            if (preference != null) {
                preference.setVisible(false);
                return;
            }
            return;
        }
        if (preference != null) {
            // The listener is attached only while the helper package is missing, because in the
            // installed case the method has already returned.
            preference.setOnPreferenceClickListener(p -> {
                // Opens the helper's page in the app store.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nodomain.freeyourgadget.internethelper")));
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            });
        }
    }
}
