package nodomain.freeyourgadget.gadgetbridge.activities;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

/** The base of the app's preference screens. */
public abstract class AbstractPreferenceFragment extends PreferenceFragmentCompat {
    /** Makes the text field of the preference take the given input type (such as numbers only). */
    protected void setInputTypeFor(String preferenceKey, int inputType) {
        EditTextPreference preference = findPreference(preferenceKey);
        if (preference != null) {
            preference.setOnBindEditTextListener(editText -> editText.setInputType(inputType));
        }
    }
}
