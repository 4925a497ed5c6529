/*
 * Runs one of several argument-less actions on a VitaBridgeWorkoutsFragment, chosen by actionId:
 * clearing the search, opening the import sheet, clearing the category filter, or moving to
 * another VitaBridge tab. The import branch reads the inbox folder URI and display name from the
 * default shared preferences and checks for a persisted read permission. From those it builds a
 * two-row choice list and hands the derived facts to VitaBridgeWorkoutsImportChoice, which
 * acts on the chosen row. The class keeps no state beyond the fragment and the selector byte.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.Editable
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssembledWorkoutsResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import nodomain.freeyourgadget.vitabridge.R

/** Argument-less fragment actions, selected by [actionId]. */
class VitaBridgeWorkoutsAction(
    @JvmField val fragment: VitaBridgeWorkoutsFragment,
    @JvmField val actionId: Byte
) : () -> Unit {

    override fun invoke() {
        val vitaBridgeWorkoutsFragment = fragment
        // Only 0, 1 and 2 are matched, so every other actionId, including negative bytes, falls
        // through to the navigation branch.
        when (actionId.toInt()) {
            0 -> {
                // Clear the search field and show the unfiltered list
                val searchBar: VitaBridgeSearchBar.Handle? = vitaBridgeWorkoutsFragment.searchBarHandle
                // The search bar handle may be null, for example before the view exists. The query
                // is still reset, so the next render is unfiltered either way.
                if (searchBar != null) {
                    val text: Editable? = searchBar.field.text
                    text?.clear()
                }
                vitaBridgeWorkoutsFragment.searchQuery = ""
                val assembledWorkoutsResult: AssembledWorkoutsResult? = vitaBridgeWorkoutsFragment.lastResult
                // When nothing has been loaded yet there is nothing to redraw, and the empty query
                // simply applies to the next render.
                if (assembledWorkoutsResult != null) {
                    vitaBridgeWorkoutsFragment.renderWorkoutList(assembledWorkoutsResult)
                }
            }
            1 -> {
                // Import sheet: pick files, or set up / manage the inbox folder
                val context: Context? = vitaBridgeWorkoutsFragment.context
                if (context != null) {
                    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
                    // A stored value that is missing, empty or whitespace-only becomes null. For
                    // example, " " counts as no folder configured.
                    val stringOrNull: String? = sharedPreferences.getString("vitabridge_workout_inbox_tree_uri", null)
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }
                    val notConfigured = stringOrNull == null || stringOrNull.isBlank()
                    val configured = !notConfigured
                    var formatShortTarget: String? = null
                    if (!notConfigured) {
                        // A saved display name is used first. When it is absent or blank, a short
                        // label is derived from the stored URI instead.
                        formatShortTarget = sharedPreferences.getString("vitabridge_workout_inbox_display_name", null)
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() }
                        if (formatShortTarget == null) {
                            // The non-null assertion holds because this branch only runs when
                            // stringOrNull was found non-null.
                            formatShortTarget = VitaBridgeUiHelpers.formatShortTarget(context, stringOrNull!!)
                        }
                    }
                    var hasReadPermission = false
                    if (!notConfigured) {
                        // Any failure while parsing the URI or checking it is read as no
                        // permission. A malformed stored value therefore shows the revoked row
                        // instead of throwing.
                        hasReadPermission = try {
                            val parse: Uri = Uri.parse(stringOrNull)
                            VitaBridgeWorkoutInboxScanner.hasPersistedReadPermission(context, parse)
                        } catch (e: Throwable) {
                            false
                        }
                    }
                    // There are three states. With no folder, the row offers setup. With a folder
                    // but no read permission, the row shows the revoked subtitle. Otherwise it
                    // shows the configured subtitle. Both configured rows put the folder name in
                    // the title.
                    val folderItem = if (notConfigured) {
                        VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_setup_title), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_setup_sub))
                    } else if (!hasReadPermission) {
                        VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_configured_title, formatShortTarget), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_revoked_sub, formatShortTarget))
                    } else {
                        VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_configured_title, formatShortTarget), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_folder_configured_sub))
                    }
                    // Row order matters: VitaBridgeWorkoutsImportChoice reads index 0 as picking files and index 1 as
                    // the folder row.
                    val list = listOf(
                        VitaBridgeDialogs.ChoiceItem(vitaBridgeWorkoutsFragment.getString(R.string.vb_import_pick_files_title), vitaBridgeWorkoutsFragment.getString(R.string.vb_import_pick_files_sub)),
                        folderItem
                    )
                    val string = vitaBridgeWorkoutsFragment.getString(R.string.vb_import_sheet_title)
                    // The flags and the name are captured now, so the handler sees the state as it
                    // was when the sheet opened.
                    VitaBridgeDialogs.showActionList(context, string, list, onSelect = VitaBridgeWorkoutsImportChoice(vitaBridgeWorkoutsFragment, configured, formatShortTarget, hasReadPermission))
                }
            }
            2 -> {
                vitaBridgeWorkoutsFragment.selectCategory(null)
            }
            else -> {
                val activity: FragmentActivity? = vitaBridgeWorkoutsFragment.activity
                // Navigation only happens when the host activity is a ControlCenterv2; under any
                // other host this branch does nothing.
                val controlCenterv2 = if (activity is ControlCenterv2) activity else null
                controlCenterv2?.navigateToVitaBridgeTab(2)
            }
        }
    }
}
