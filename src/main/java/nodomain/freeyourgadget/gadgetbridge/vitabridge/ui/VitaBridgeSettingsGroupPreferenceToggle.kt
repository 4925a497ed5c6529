/*
 * Writes one boolean preference from a switch. `actionId` 0 stores `general_autostartonboot`, and
 * any other id, negatives included, stores `general_autoconnectonbluetooth`. Each write goes
 * through `apply()`, which updates the in-memory preferences at once and saves to disk in the
 * background.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.SharedPreferences

/** Stores a general on/off preference; [actionId] selects the preference key. */
class VitaBridgeSettingsGroupPreferenceToggle(
    val preferences: SharedPreferences,
    val actionId: Byte
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        when (actionId.toInt()) {
            0 -> {
                val editor = preferences.edit()
                editor.putBoolean("general_autostartonboot", enabled)
                editor.apply()
            }
            else -> {
                val editor = preferences.edit()
                editor.putBoolean("general_autoconnectonbluetooth", enabled)
                editor.apply()
            }
        }
    }
}
