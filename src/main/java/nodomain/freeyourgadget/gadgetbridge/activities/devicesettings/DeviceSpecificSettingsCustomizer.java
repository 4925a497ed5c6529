package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings;

import android.os.Parcelable;

import androidx.preference.Preference;

import java.util.Set;

import nodomain.freeyourgadget.gadgetbridge.util.Prefs;

/** Device code that adjusts the device's settings screen as it is built and as values change. */
public interface DeviceSpecificSettingsCustomizer extends Parcelable {
    void customizeSettings(String rootKey, DeviceSpecificSettingsFragment fragment, Prefs prefs);

    /** The keys whose summary shows their current value. */
    Set<String> getPreferenceKeysWithSummary();

    void onPreferenceChange(Preference preference, DeviceSpecificSettingsFragment fragment);
}
