/*
 * Gives, as one named class, the click and change handlers that bindUnifiedHealthConnectStatus
 * also sets inline. A click opens HealthConnectPreferencesActivity. A change updates the lookback
 * summary with the value clamped to 1..30, or 7 when the text is not a number.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Intent

import androidx.preference.Preference

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeHealthConnectActivity
import nodomain.freeyourgadget.vitabridge.R

/**
 * Opens the Health Connect settings on click and keeps the lookback summary in sync on change.
 */
class VitaBridgeHealthConnectPrefListener(
    private val fragment: AbstractPreferenceFragment
) :
    Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.requireContext().startActivity(
            Intent(
                fragment.requireContext(),
                VitaBridgeHealthConnectActivity::class.java,
            ),
        )
        return true
    }

    override fun onPreferenceChange(
        preference: Preference,
        newValue: Any?,
    ): Boolean {
        // Examples: "12" shows 12, "90" shows 30, "0" shows 1 and "" or "abc" shows 7.
        val value = (newValue as? String)?.toIntOrNull()?.coerceIn(1, 30) ?: 7
        preference.summary = fragment.getString(
            R.string.vitabridge_sync_lookback_summary,
            value.toString(),
        )
        // Returning true accepts the change; the clamp affects only the summary text.
        return true
    }
}
