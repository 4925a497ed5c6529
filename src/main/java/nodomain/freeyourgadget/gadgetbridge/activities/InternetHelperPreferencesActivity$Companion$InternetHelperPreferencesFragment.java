/*
 * Shows the internet helper preference screen. After loading the XML, it checks whether the
 * nodomain.freeyourgadget.internethelper package is installed. If it is, the "not installed"
 * preference is hidden. If not, that preference gets a click listener.
 */
package nodomain.freeyourgadget.gadgetbridge.activities;

import android.os.Bundle;

import androidx.media3.extractor.text.cea.CeaDecoder$$ExternalSyntheticLambda0;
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
            preference.mOnClickListener = new CeaDecoder$$ExternalSyntheticLambda0(this, (byte) 18);
        }
    }
}
