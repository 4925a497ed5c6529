/*
 * Settings screen for exporting through the Storage Access Framework: the user picks a folder, the
 * fragment keeps access to it and saves its URI, and the switches and buttons drive the sync
 * scheduler. Every change that affects export ends in VitaBridgeScheduler.reschedulePeriodicSync,
 * so the periodic job follows the saved prefs: picking a folder, toggling the switch or changing
 * the interval. Both summaries are rebuilt from VitaBridgePrefs on each resume and after each
 * action, so they match what is stored.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.coroutineScope
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * VitaBridge Settings: SAF export configuration.
 *
 * - AbstractSettingsActivityV2 + AbstractPreferenceFragment
 * - Export directory picker, status summary, "Sync Now" and "Reset Cursors"
 */
class VitaBridgeSafExportSettingsActivity : AbstractSettingsActivityV2() {

    override fun newFragment(): PreferenceFragmentCompat =
        VitaBridgeSafExportSettingsFragment()

    class VitaBridgeSafExportSettingsFragment : AbstractPreferenceFragment() {

        companion object {
            private val LOG = LoggerFactory.getLogger(VitaBridgeSafExportSettingsFragment::class.java)
        }

        // Set in onCreatePreferences; reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var prefs: VitaBridgePrefs
        // Registered inside onCreatePreferences, which runs during fragment creation, as
        // registerForActivityResult requires registration before the fragment is started.
        lateinit var safDirLauncher: ActivityResultLauncher<Intent>

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences_vitabridge_saf, rootKey)
            prefs = VitaBridgePrefs(requireContext())

            // ── SAF Directory Picker ──
            safDirLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // If the picker returns no URI, nothing is saved and no summary or schedule
                    // changes.
                    val uri = result.data?.data ?: return@registerForActivityResult
                    // Read before the new URI is written below, so it is true only when no target
                    // existed yet; this is what limits the automatic enabling to the first pick.
                    val wasEmpty = prefs.safTreeUri.isBlank()
                    val resolver = requireContext().contentResolver
                    // Try Read + Write first, fallback to Write-only
                    try {
                        // A read+write grant is tried first; if the provider refuses it with
                        // SecurityException, a write-only grant is tried next.
                        @Suppress("WrongConstant")
                        resolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (e: SecurityException) {
                        try {
                            @Suppress("WrongConstant")
                            resolver.takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            )
                        } catch (e2: SecurityException) {
                            // When neither grant can be persisted, the failure is only logged and
                            // the URI is still saved below.
                            LOG.warn("Unable to persist SAF URI permission for {}", uri, e2)
                        }
                    }
                    // The URI is stored with surrounding whitespace trimmed, written directly
                    // under its preference key.
                    prefs.prefs.edit().putString("vitabridge_saf_tree_uri", uri.toString().trim()).apply()
                    // First valid URI automatically enables SAF; otherwise show a hint for Google Drive targets
                    if (wasEmpty && !prefs.safEnabled) {
                        // The switch preference object is updated as well, because writing the
                        // value straight into SharedPreferences does not change the switch already
                        // on screen.
                        prefs.prefs.edit().putBoolean("vitabridge_saf_enabled", true).apply()
                        findPreference<SwitchPreferenceCompat>("vitabridge_saf_enabled")
                            ?.isChecked = true
                        android.widget.Toast.makeText(
                            requireContext(),
                            getString(R.string.vitabridge_saf_auto_enabled_toast),
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Reached when a target was already set or SAF was already on, so the
                        // Drive hint appears on re-picks rather than together with the auto-enable
                        // toast.
                        val uriStr = uri.toString()
                        if (uriStr.contains("google.android.apps.docs", ignoreCase = true)) {
                            android.widget.Toast.makeText(
                                requireContext(),
                                getString(R.string.vb_r2_hc_saf_drive_bound_tip),
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Summaries are refreshed before rescheduling so the screen shows the new
                    // folder right away.
                    refreshSafSummary()
                    refreshStatusSummary()
                    VitaBridgeScheduler.reschedulePeriodicSync(requireContext())
                }
            }

            // Reuse unified Health Connect status observation helper.
            VitaBridgeUiHelpers.bindUnifiedHealthConnectStatus(this, prefs, lifecycle.coroutineScope)

            // ── Preference listeners ──
            findPreference<SwitchPreferenceCompat>("vitabridge_saf_enabled")?.setOnPreferenceChangeListener { _, _ ->
                // Posted so the new value is saved before rescheduling
                view?.post {
                    // Runs after the listener returns true and the switch value has been saved, so
                    // the scheduler and the status line both see the new state.
                    VitaBridgeScheduler.reschedulePeriodicSync(requireContext())
                    refreshStatusSummary()
                }
                true
            }
            // Uses the same deferred reschedule as the enable switch; the status line does not
            // depend on the interval, so it is not refreshed here.
            findPreference<androidx.preference.Preference>("vitabridge_saf_interval_minutes")
                ?.setOnPreferenceChangeListener { _, _ ->
                    view?.post {
                        VitaBridgeScheduler.reschedulePeriodicSync(requireContext())
                    }
                    true
                }

            // ── SAF: Pick export directory ──
            findPreference<androidx.preference.Preference>("vitabridge_saf_pick_dir")?.setOnPreferenceClickListener {
                // Persistable and prefix grants are requested so that takePersistableUriPermission
                // in the result callback can keep access to the whole chosen tree.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    )
                }
                safDirLauncher.launch(intent)
                true
            }

            // ── SAF: Sync Now ──
            findPreference<androidx.preference.Preference>("vitabridge_saf_sync_now")?.setOnPreferenceClickListener {
                // With no target saved, only a toast is shown and no sync starts.
                if (prefs.safTreeUri.isBlank()) {
                    android.widget.Toast.makeText(
                        requireContext(),
                        getString(R.string.vitabridge_saf_missing_target_toast),
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The helper shows the sync's messages, then the status line is refreshed.
                    VitaBridgeUiHelpers.runManualSingleSinkSync(
                        this,
                        { refreshStatusSummary() },
                        false,
                        true
                    )
                }
                true
            }

            // ── SAF: Reset Cursors ──
            findPreference<androidx.preference.Preference>("vitabridge_saf_reset_cursor")?.setOnPreferenceClickListener {
                // Clears the stored changes token for the "saf" sink; the status line is built
                // from prefs for that sink, so it is rebuilt afterwards.
                prefs.setChangesToken("saf", null)
                android.widget.Toast.makeText(
                    requireContext(),
                    getString(R.string.vitabridge_cursors_reset_done),
                    android.widget.Toast.LENGTH_SHORT
                ).show()
                refreshStatusSummary()
                true
            }
        }

        // Refreshes the "Grant Health Connect Read" entry in the background, then the summaries.
        override fun onResume() {
            super.onResume()
            val grantPref = findPreference<androidx.preference.Preference>("vitabridge_grant_hc_read")
            // The entry may be absent from the layout, in which case the background refresh is
            // skipped.
            if (grantPref != null) {
                lifecycle.coroutineScope.launch {
                    VitaBridgeUiHelpers.refreshGrantHcReadPreference(this@VitaBridgeSafExportSettingsFragment, grantPref)
                }
            }
            // Both summaries are rebuilt on every resume so changes made elsewhere show up.
            refreshSafSummary()
            refreshStatusSummary()
        }

        // A blank URI shows the generic hint; otherwise the summary is the location text that
        // VitaBridgeUiHelpers formats from the URI.
        fun refreshSafSummary() {
            val uri = prefs.safTreeUri
            val pickDirPref = findPreference<androidx.preference.Preference>("vitabridge_saf_pick_dir") ?: return
            if (uri.isBlank()) {
                pickDirPref.summary = getString(R.string.vitabridge_saf_pick_dir_summary)
                return
            }
            pickDirPref.summary = VitaBridgeUiHelpers.formatLocationSummary(requireContext(), uri)
        }

        fun refreshStatusSummary() {
            // The missing-target check wins over the disabled check; for example, a saved URI with
            // the switch off gives the disabled text, and no URI gives the no-target text whatever
            // the switch says.
            val summary = when {
                prefs.safTreeUri.isBlank() -> getString(R.string.vitabridge_saf_status_no_target)
                !prefs.safEnabled -> getString(R.string.vitabridge_saf_status_disabled)
                else -> getString(R.string.vitabridge_saf_status_ready)
            }
            findPreference<androidx.preference.Preference>("vitabridge_saf_status_summary")
                ?.summary = VitaBridgeUiHelpers.formatSingleSinkStatus(
                    context = requireContext(),
                    prefs = prefs,
                    sinkKey = "saf",
                    fallback = summary
                )
        }

    }
}
