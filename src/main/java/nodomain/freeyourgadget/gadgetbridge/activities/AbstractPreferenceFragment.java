package nodomain.freeyourgadget.gadgetbridge.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePreferenceStyler;

/** The base of the app's preference screens. */
public abstract class AbstractPreferenceFragment extends PreferenceFragmentCompat {
    /** The rows show as the app's grouped cards. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        VitaBridgePreferenceStyler.apply(requireContext(), getListView());
    }

    /** Makes the text field of the preference take the given input type (such as numbers only). */
    protected void setInputTypeFor(String preferenceKey, int inputType) {
        EditTextPreference preference = findPreference(preferenceKey);
        if (preference != null) {
            preference.setOnBindEditTextListener(editText -> editText.setInputType(inputType));
        }
    }
}
