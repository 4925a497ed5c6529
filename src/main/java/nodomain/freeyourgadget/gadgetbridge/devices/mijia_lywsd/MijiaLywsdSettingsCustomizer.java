/*
 * Adjusts the comfort settings screen of a Mijia LYWSD device in two ways. When the screen is
 * built, it shows the comfort level preference only for certain stored characteristic lengths.
 * After any of the four comfort bound sliders changes, it raises an upper bound to meet its lower
 * bound. It keeps no state of its own, and its Parcelable part writes nothing, so every instance
 * behaves the same.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.mijia_lywsd;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;

import java.util.Collections;
import java.util.Set;

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsCustomizer;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsFragment;
import nodomain.freeyourgadget.gadgetbridge.util.Prefs;

public final class MijiaLywsdSettingsCustomizer
        implements DeviceSpecificSettingsCustomizer {
    @Override
    public void customizeSettings(final String rootKey, final DeviceSpecificSettingsFragment fragment, final Prefs prefs) {
        final Preference hangulWordFilePref = fragment.findPreference("pref_mijia_lywsd_comfort_level");
        if (hangulWordFilePref != null) {
            // The stored length defaults to 0 when unset, which hides the comfort level
            // preference; only a stored 6 or 8 makes it visible.
            final int type = prefs.getInt("pref_mijia_lywsd_comfort_characteristic_length", 0);
            hangulWordFilePref.setVisible(type == 6 || type == 8);
        }
    }

    @Override
    public Set<String> getPreferenceKeysWithSummary() {
        return Collections.emptySet();
    }

    @Override
    public void onPreferenceChange(final Preference preference, final DeviceSpecificSettingsFragment fragment) {
        // Changes to any key other than the four comfort bounds return without touching the
        // sliders.
        final String key = preference.getKey();
        if (key.equals("pref_mijia_lywsd_comfort_temperature_lower") || key.equals("pref_mijia_lywsd_comfort_temperature_upper")
                ||  key.equals("pref_mijia_lywsd_comfort_humidity_lower") || key.equals("pref_mijia_lywsd_comfort_humidity_upper")) {
            final SeekBarPreference tempLower = (SeekBarPreference) fragment.findPreference("pref_mijia_lywsd_comfort_temperature_lower");
            final SeekBarPreference tempUpper = (SeekBarPreference) fragment.findPreference("pref_mijia_lywsd_comfort_temperature_upper");
            final SeekBarPreference humLower = (SeekBarPreference) fragment.findPreference("pref_mijia_lywsd_comfort_humidity_lower");
            final SeekBarPreference humUpper = (SeekBarPreference) fragment.findPreference("pref_mijia_lywsd_comfort_humidity_upper");
            // If any of the four sliders is missing from the current screen, nothing is adjusted.
            if (tempLower != null && tempUpper != null && humLower != null && humUpper != null) {
                // Keep each upper bound from falling below its lower bound
                if (tempLower.getValue() > tempUpper.getValue()) {
                    // Only the upper slider moves, never the lower one: lower 25 and upper 20
                    // leaves lower at 25 and sets upper to 25. The same happens independently for
                    // humidity.
                    tempUpper.setValue(tempLower.getValue());
                }
                if (humLower.getValue() > humUpper.getValue()) {
                    humUpper.setValue(humLower.getValue());
                }
            }
        }
    }

    /**
     * Since writeToParcel writes nothing, a parceled instance carries no data.
     */
    public static final Parcelable.Creator<MijiaLywsdSettingsCustomizer> CREATOR = new Parcelable.Creator<MijiaLywsdSettingsCustomizer>() {
        public MijiaLywsdSettingsCustomizer createFromParcel(final Parcel in) { return new MijiaLywsdSettingsCustomizer(); }
        public MijiaLywsdSettingsCustomizer[] newArray(final int size) { return new MijiaLywsdSettingsCustomizer[size]; }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(final Parcel dest, final int flags) {
    }
}
