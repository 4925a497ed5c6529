/*
 * Runs a workout inbox scan, then refreshes a workouts fragment and can show a toast that sums up
 * the result. The scan's imported, duplicate and error counts decide both whether the list reloads
 * and which message is chosen. All UI work happens after the suspending scan, so it first checks
 * that the fragment is still attached.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.Toast

import java.util.concurrent.CancellationException

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ScanStatus
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ScanSummary
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeWorkoutInboxScanner
import nodomain.freeyourgadget.vitabridge.R

/**
 * The caller must run this from a coroutine, since the scan suspends.
 */
internal suspend fun triggerInboxAutoScan(
    context: Context,
    force: Boolean,
    fragment: VitaBridgeWorkoutsFragment,
    showToastOnResult: Boolean,
    prefs: VitaBridgePrefs,
) {
    val summary = runCatching { VitaBridgeWorkoutInboxScanner.scanNow(context, force) }
        .getOrElse {
            // runCatching would otherwise catch coroutine cancellation, so it is rethrown to let
            // the caller's job stop.
            if (it is CancellationException) throw it
            // A failed scan is reported as a single error.
            ScanSummary(ScanStatus.OK, 0, 0, 0, 1)
        }
    // The fragment may have been detached while the scan ran, and getString or requireContext on a
    // detached fragment throws.
    if (!fragment.isAdded) return
    val revoked = summary.status == ScanStatus.PERMISSION_REVOKED
    val importedNow = summary.importedCount
    val dupNow = summary.duplicateCount
    val errNow = summary.errorCount

    // Only reload the list when something was actually imported.
    if (importedNow > 0) fragment.reloadData()

    if (showToastOnResult) {
        // The label is the stored display name if it is non-blank after trimming, else a short
        // form of the inbox tree URI, else an empty string.
        val folderLabel = prefs.prefs.getString("vitabridge_workout_inbox_display_name", null)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: prefs.workoutInboxTreeUri?.let { VitaBridgeUiHelpers.formatShortTarget(context, it) }.orEmpty()
        val message = when {
            // A revoked grant is checked first so it is never reported as a success.
            revoked -> fragment.getString(R.string.vb_import_scan_revoked)
            // For example, 3 imported with no duplicates or errors gives the imported toast with
            // 3, while 3 imported and 1 duplicate falls through to the summary toast with 3, 1 and
            // 0.
            importedNow > 0 && dupNow == 0 && errNow == 0 ->
                fragment.getString(R.string.vb_import_toast_imported_many, importedNow)
            importedNow == 0 && dupNow == 0 && errNow == 0 ->
                // Nothing new, duplicate or failed: name the folder that was checked.
                fragment.getString(R.string.vb_import_scan_up_to_date, folderLabel)
            else ->
                fragment.getString(R.string.vb_import_toast_summary, importedNow, dupNow, errNow)
        }
        // The toast is long because the summary can hold several counts.
        Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_LONG).show()
    }
}
