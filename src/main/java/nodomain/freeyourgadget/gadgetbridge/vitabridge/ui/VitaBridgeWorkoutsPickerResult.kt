/*
 * Receives the results of the file picker and the folder picker for the workouts fragment. When
 * files are picked, it starts an import coroutine on the view lifecycle and replaces any import
 * still running. When a folder is picked, it tries to keep access across restarts and stores the
 * URI and a display name in the default shared preferences. It then zeroes the last scan time and
 * triggers an inbox scan.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.coroutineScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers

/** Activity results for the file and folder pickers, selected by [actionId]. */
class VitaBridgeWorkoutsPickerResult(
    @JvmField val fragment: VitaBridgeWorkoutsFragment,
    @JvmField val actionId: Byte
) : ActivityResultCallback<Any?> {

    /**
     * The result type depends on the branch: a list of URIs for action 0, and a single nullable
     * Uri otherwise.
     */
    override fun onActivityResult(result: Any?) {
        when (actionId.toInt()) {
            0 -> {
                // Files picked for import
                @Suppress("UNCHECKED_CAST")
                val list = result as List<Uri>
                // An empty list, as when the picker is cancelled, starts nothing.
                if (!list.isEmpty()) {
                    val vitaBridgeWorkoutsFragment = fragment
                    val context: Context? = vitaBridgeWorkoutsFragment.context
                    if (context != null) {
                        val localizedAppContext = VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
                        // The previous job is cancelled before a new one is assigned, so importJob
                        // only ever refers to the latest import.
                        vitaBridgeWorkoutsFragment.importJob?.cancel(null)
                        val lifecycle = vitaBridgeWorkoutsFragment.viewLifecycleOwner.lifecycle
                        // Launching in the view lifecycle scope ties the import to the fragment's
                        // view, so the job ends when the view is destroyed.
                        vitaBridgeWorkoutsFragment.importJob = lifecycle.coroutineScope.launch(
                            block = VitaBridgeUpdateUiCheckManually1(vitaBridgeWorkoutsFragment, list, localizedAppContext)
                        )
                    }
                }
            }
            else -> {
                // Inbox folder picked: keep read access, store it and force a fresh scan
                val uri = result as Uri?
                if (uri != null) {
                    val vitaBridgeWorkoutsFragment = fragment
                    val context2: Context? = vitaBridgeWorkoutsFragment.context
                    if (context2 != null) {
                        try {
                            // A failure here is swallowed, so setup still continues even when the
                            // provider refuses a persistable grant.
                            context2.contentResolver.takePersistableUriPermission(uri, 1)
                        } catch (th: Throwable) {
                            // ignored
                        }
                        // The folder's own name is tried first. A blank name or a failing lookup
                        // falls back to a short label built from the URI string.
                        var name: String? = try {
                            DocumentFile.fromTreeUri(context2, uri)?.name?.takeUnless { it.isBlank() }
                        } catch (th: Throwable) {
                            null
                        }
                        if (name == null) {
                            name = VitaBridgeUiHelpers.formatShortTarget(context2, uri.toString())
                        }
                        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context2)
                        VitaBridgeTodaySnapshotLoader.localizedAppContext(context2)
                        val uri2 = uri.toString()
                        val edit = sharedPreferences.edit()
                        // An empty URI string removes the key instead of storing an empty value.
                        // The display name below follows the same rule.
                        val trim: String? = uri2.trim().takeIf { it.isNotEmpty() }
                        if (trim == null) {
                            edit.remove("vitabridge_workout_inbox_tree_uri")
                        } else {
                            edit.putString("vitabridge_workout_inbox_tree_uri", trim)
                        }
                        edit.apply()
                        // The three edits are separate apply calls, each written in the order
                        // made.
                        val edit2 = sharedPreferences.edit()
                        val trim2: String? = name.trim().takeIf { it.isNotEmpty() }
                        if (trim2 == null) {
                            edit2.remove("vitabridge_workout_inbox_display_name")
                        } else {
                            edit2.putString("vitabridge_workout_inbox_display_name", trim2)
                        }
                        edit2.apply()
                        val edit3 = sharedPreferences.edit()
                        // Zeroing the last scan time before the scan leaves the new folder
                        // recorded as never scanned.
                        edit3.putLong("vitabridge_workout_inbox_last_scan_ms", 0L)
                        edit3.apply()
                        vitaBridgeWorkoutsFragment.triggerInboxAutoScan(true, true)
                    }
                }
            }
        }
    }
}
