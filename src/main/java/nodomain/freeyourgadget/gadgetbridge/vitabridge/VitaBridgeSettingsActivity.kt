/*
 * Provides the settings screen for the webhook sync target, built from an XML preference layout
 * inside the activity's single fragment. onCreatePreferences creates the prefs and secrets
 * holders, then wires change and click listeners. onResume and later edits read those holders to
 * refresh summaries, so they must be set up before any refresh runs. The bearer token and HMAC
 * secret go only to the secret store, never to the preferences. Changes to the enabled switch or
 * interval reschedule periodic sync, and the action rows send a test event, run a manual sync or
 * clear the stored changes token.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.Bundle
import android.text.InputType
import android.widget.Toast
import androidx.lifecycle.coroutineScope
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeSettingsActivity : AbstractSettingsActivityV2() {

    /**
     * The settings activity hosts only this fragment, so every webhook preference is handled
     * below.
     */
    override fun newFragment(): PreferenceFragmentCompat = VitaBridgeSettingsFragment()

    class VitaBridgeSettingsFragment : AbstractPreferenceFragment() {
        // Both holders are lateinit and assigned in onCreatePreferences, which the fragment runs
        // before onResume, so the refresh methods always find them set.
        lateinit var prefs: VitaBridgePrefs
        lateinit var secrets: VitaBridgeSecretStore

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences_vitabridge, rootKey)
            prefs = VitaBridgePrefs(requireContext())
            secrets = VitaBridgeSecretStore(requireContext())
            VitaBridgeUiHelpers.bindUnifiedHealthConnectStatus(this, prefs, lifecycle.coroutineScope)

            val enabled = findPreference<SwitchPreferenceCompat>("vitabridge_webhook_enabled")
            val url = findPreference<EditTextPreference>("vitabridge_webhook_url")
            val bearerToken = findPreference<EditTextPreference>("vitabridge_webhook_bearer_token_ui")
            val hmacSecret = findPreference<EditTextPreference>("vitabridge_webhook_hmac_secret_ui")
            val webhookInterval = findPreference<Preference>("vitabridge_webhook_interval_minutes")

            enabled?.setOnPreferenceChangeListener { _, _ ->
                view?.post { VitaBridgeScheduler.reschedulePeriodicSync(requireContext()) }
                true
            }

            url?.setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
            url?.setOnPreferenceChangeListener { _, newValue ->
                val raw = (newValue as? String).orEmpty().trim()
                // A blank URL skips validation and is accepted, which clears the endpoint. Any
                // non-blank value must pass validateEndpointUrl, or the change is rejected.
                val error = if (raw.isNotEmpty()) VitaBridgeWebhookQuickSetup.validateEndpointUrl(raw) else null
                if (error != null) {
                    Toast.makeText(
                        requireContext(),
                        VitaBridgeWebhookQuickSetup.urlValidationMessage(requireContext(), error),
                        Toast.LENGTH_LONG
                    ).show()
                    // Returning false keeps the old URL stored, and the toast explains why.
                    false
                } else {
                    // The new value is passed as an override because prefs.webhookUrl may still
                    // hold the old URL when this posted refresh runs.
                    view?.post { refreshWebhookSummaries(raw) }
                    true
                }
            }
            // Secrets are kept in the secret store, so the preference itself never persists the value
            if (bearerToken != null) {
                // The preference keeps no value, so the dialog is filled from the secret store
                // each time it opens.
                bearerToken.setOnBindEditTextListener { editText -> editText.setText(secrets.bearerToken) }
                bearerToken.setOnPreferenceChangeListener { _, newValue ->
                    secrets.bearerToken = (newValue as? String).orEmpty()
                    view?.post { refreshWebhookSummaries() }
                    // The secret has already been written to the store, so the preference is told
                    // not to save it.
                    false
                }
            }
            if (hmacSecret != null) {
                hmacSecret.setOnBindEditTextListener { editText -> editText.setText(secrets.hmacSecret) }
                hmacSecret.setOnPreferenceChangeListener { _, newValue ->
                    secrets.hmacSecret = (newValue as? String).orEmpty()
                    view?.post { refreshWebhookSummaries() }
                    false
                }
            }

            webhookInterval?.setOnPreferenceChangeListener { _, _ ->
                view?.post { VitaBridgeScheduler.reschedulePeriodicSync(requireContext()) }
                true
            }

            findPreference<Preference>("vitabridge_test_webhook")?.setOnPreferenceClickListener {
                if (prefs.webhookUrl.isBlank()) {
                    Toast.makeText(requireContext(), getString(R.string.vitabridge_webhook_url_not_set), Toast.LENGTH_SHORT).show()
                } else {
                    // The lifecycle scope cancels this job if the fragment is destroyed. The
                    // network call runs on the IO dispatcher so the UI thread is not blocked.
                    lifecycle.coroutineScope.launch {
                        val result = withContext(Dispatchers.IO) {
                            VitaBridgeSyncCoordinator(requireContext()).emitEvent(
                                "test_ping",
                                Instant.now(),
                                null,
                                payload = mapOf("message" to "Hello from VitaBridge")
                            )
                        }
                        // The send can finish after the user has left the screen. requireContext
                        // would throw once the fragment is detached, so the toast is shown only
                        // while it is still attached.
                        if (isAdded) {
                            Toast.makeText(
                                requireContext(),
                                result.messages.joinToString("; "),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                true
            }

            findPreference<Preference>("vitabridge_sync_now")?.setOnPreferenceClickListener {
                if (prefs.webhookUrl.isBlank()) {
                    Toast.makeText(requireContext(), getString(R.string.vitabridge_webhook_url_not_set), Toast.LENGTH_SHORT).show()
                } else {
                    lifecycle.coroutineScope.launch {
                        // The shared helper runs a sync for this one target and calls
                        // refreshStatusSummary when it is done. The two boolean flags are passed
                        // exactly as the helper expects.
                        VitaBridgeUiHelpers.runManualSingleSinkSync(
                            this@VitaBridgeSettingsFragment,
                            { refreshStatusSummary() },
                            true,
                            false
                        )
                    }
                }
                true
            }

            findPreference<Preference>("vitabridge_reset_cursors")?.setOnPreferenceClickListener {
                // Clearing the "webhook" changes token means the next sync starts with no stored
                // token for this target.
                prefs.setChangesToken("webhook", null)
                Toast.makeText(requireContext(), getString(R.string.vitabridge_cursors_reset_done), Toast.LENGTH_SHORT).show()
                refreshStatusSummary()
                true
            }
        }

        override fun onResume() {
            super.onResume()
            // Summaries are refreshed on every resume, so changes made while the screen was
            // hidden, such as a Health Connect permission grant, show up when the user returns.
            findPreference<Preference>("vitabridge_grant_hc_read")?.let { pref ->
                lifecycle.coroutineScope.launch {
                    VitaBridgeUiHelpers.refreshGrantHcReadPreference(this@VitaBridgeSettingsFragment, pref)
                }
            }
            refreshWebhookSummaries()
            refreshStatusSummary()
        }

        // urlOverride lets a caller show a URL that is not yet saved. Otherwise the stored URL is
        // used.
        fun refreshWebhookSummaries(urlOverride: String? = null) {
            val currentUrl = urlOverride ?: prefs.webhookUrl
            val cloud = prefs.isCloudWebhook
            listOf(
                "vitabridge_webhook_url",
                "vitabridge_webhook_bearer_token_ui",
                "vitabridge_webhook_hmac_secret_ui"
            ).forEach { key ->
                findPreference<Preference>(key)?.isEnabled = !cloud
            }
            findPreference<EditTextPreference>("vitabridge_webhook_url")?.summary =
                currentUrl.ifBlank { getString(R.string.vitabridge_webhook_url_not_set) }
            findPreference<EditTextPreference>("vitabridge_webhook_bearer_token_ui")?.summary = when {
                cloud -> getString(R.string.vb_outlet_cloud_managed)
                // Only whether a secret is set is shown, never its value. A secret made only of
                // whitespace counts as not set.
                secrets.bearerToken.isNotBlank() -> getString(R.string.vitabridge_secret_configured)
                else -> getString(R.string.vitabridge_secret_not_set)
            }
            findPreference<EditTextPreference>("vitabridge_webhook_hmac_secret_ui")?.summary = when {
                cloud -> getString(R.string.vb_outlet_cloud_managed)
                secrets.hmacSecret.isNotBlank() -> getString(R.string.vitabridge_secret_configured)
                else -> getString(R.string.vitabridge_secret_not_set)
            }
        }

        fun refreshStatusSummary() {
            // Readiness checks only that a URL is present. For example, " " is blank and gives the
            // no-URL status, while any non-blank URL gives the ready status.
            val readiness = if (prefs.webhookUrl.isBlank()) {
                getString(R.string.vitabridge_webhook_status_no_url)
            } else {
                getString(R.string.vitabridge_webhook_status_ready)
            }
            findPreference<Preference>("vitabridge_status_summary")?.summary =
                VitaBridgeUiHelpers.formatSingleSinkStatus(requireContext(), prefs, "webhook", readiness)
        }
    }
}
