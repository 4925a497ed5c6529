/*
 * Receives activity results for the data outlets screen; any result that is not RESULT_OK is
 * ignored. With classId 0 it handles a storage-tree folder pick. It takes persistable URI
 * permission, saves the tree URI and turns the folder outlet on when this is the first pick. It
 * then calls VitaBridgeHealthStore.notifyOutletsChanged and either shows a confirmation dialog or
 * reschedules sync and redraws. Any other classId handles a cloud sign-in result: it redraws,
 * shows the returned recovery details when both are present, and starts a cloud sync.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.preference.PreferenceManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore

class VitaBridgeDataOutletsActivityResultCallback(
    private val activity: VitaBridgeDataOutletsActivity,
    private val classId: Byte,
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(p1: ActivityResult) {
        when (classId) {
            0.toByte() -> {
                if (p1.resultCode == Activity.RESULT_OK) {
                    // The tree URI comes from the result Intent's data; if the Intent or its URI
                    // is missing, the branch ends with nothing changed.
                    val treeUri = p1.data?.data
                    if (treeUri != null) {
                        // This opens the file that PreferenceManager uses for default preferences,
                        // so these keys live alongside the app's default settings.
                        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
                        VitaBridgeTodaySnapshotLoader.localizedAppContext(activity)
                        // Whether a folder was already set must be read before the new URI is
                        // written below; a null or whitespace-only stored value counts as blank.
                        val wasBlank = (sharedPreferences.getString("vitabridge_saf_tree_uri", "") ?: "").trim().isBlank()
                        val contentResolver = activity.contentResolver
                        // Read and write persistence is tried first, and runCatching keeps any
                        // exception from escaping the callback.
                        val granted = runCatching {
                            contentResolver.takePersistableUriPermission(
                                treeUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                            )
                        }
                        if (granted.exceptionOrNull() != null) {
                            // Fall back to persisting write access alone
                            try {
                                // Any failure here is caught, and the URI is still saved below
                                // even when neither grant succeeded.
                                contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                            } catch (e: Throwable) {
                            }
                        }
                        val editor = sharedPreferences.edit()
                        // The URI is stored as trimmed text and replaces any earlier folder.
                        editor.putString("vitabridge_saf_tree_uri", treeUri.toString().trim())
                        editor.apply()
                        // Enable the outlet automatically when a folder is picked for the first time
                        if (wasBlank && !sharedPreferences.getBoolean("vitabridge_saf_enabled", false)) {
                            // Only a first pick made while the outlet is still off turns it on.
                            // Replacing an existing folder leaves a disabled outlet disabled.
                            val enableEditor = sharedPreferences.edit()
                            enableEditor.putBoolean("vitabridge_saf_enabled", true)
                            enableEditor.apply()
                        }
                        // This is called after both preference writes, so it runs with the new URI
                        // and enabled state already applied.
                        VitaBridgeHealthStore.notifyOutletsChanged(activity)
                        // A URI whose text contains google.android.apps.docs (case-insensitive)
                        // gets a confirmation dialog instead of the immediate reschedule. The
                        // VitaBridgeDataOutletsActivityAction callbacks with ids 16 and 17 handle the two answers.
                        if (treeUri.toString().contains("google.android.apps.docs", ignoreCase = true)) {
                            VitaBridgeDialogs.showConfirm(
                                activity,
                                activity.getText(R.string.vb_ui_s_a917552e),
                                activity.getText(R.string.vb_ui_s_256c284e),
                                activity.getText(R.string.vb_ui_s_6a7a6365),
                                activity.getText(R.string.vb_ui_s_63ee9e17),
                                onCancel = { VitaBridgeDataOutletsActivityAction(activity, 16).invoke() },
                                onConfirm = { VitaBridgeDataOutletsActivityAction(activity, 17).invoke() },
                            )
                        } else {
                            // Periodic sync is rescheduled by this callback itself only on this
                            // path.
                            VitaBridgeScheduler.reschedulePeriodicSync(activity)
                            activity.renderAll()
                        }
                    }
                }
            }
            else -> {
                if (p1.resultCode == Activity.RESULT_OK) {
                    val data = p1.data
                    // An OK result also needs the vb_cloud_auth_authenticated extra set to true;
                    // without it nothing happens.
                    if (data != null && data.getBooleanExtra("vb_cloud_auth_authenticated", false)) {
                        val accountId = data.getStringExtra("vb_cloud_auth_recovery_account_id")
                        val recoveryCode = data.getStringExtra("vb_cloud_auth_recovery_code")
                        // The screen is redrawn whether or not recovery details came back.
                        activity.renderAll()
                        // The recovery dialog appears only when both the account id and the code
                        // are non-blank. Its copy button receives the activity, the account id and
                        // the code.
                        if (!accountId.isNullOrBlank() && !recoveryCode.isNullOrBlank()) {
                            VitaBridgeDialogs.showConfirm(
                                activity,
                                activity.getText(R.string.vb_cloud_recovery_saved_title),
                                activity.getString(R.string.vb_cloud_recovery_saved_message, accountId, recoveryCode),
                                activity.getText(R.string.vb_cloud_recovery_copy),
                                activity.getText(android.R.string.ok),
                                onConfirm = { copyPlainTextSilently(activity, "vitabridge-cloud-recovery", "$accountId\n$recoveryCode") },
                            )
                        }
                        // The sync starts straight away, without waiting for the recovery dialog
                        // to close; true is passed through to startCloudSyncNow.
                        activity.startCloudSyncNow(true)
                    }
                }
            }
        }
    }
}
