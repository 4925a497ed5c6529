/*
 * Runs one update download for a dialog and applies the outcome to that dialog's widgets. The
 * downloading flag, the ready APK file and the dialog are Ref holders owned by the caller, so
 * results are written back through them instead of being returned. Control goes from the
 * IO-dispatched download, to clearing the flag, to an early exit if the activity is closing, and
 * then either to the install step or to an error message with the button re-enabled.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater.ChecksumMismatchException
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater.UpdateRelease
import nodomain.freeyourgadget.vitabridge.R

private class UpdateDownloadTask(
    private val downloading: Ref.BooleanRef,
    private val activity: AppCompatActivity,
    private val appCtx: Context,
    private val release: UpdateRelease,
    private val progressBar: ProgressBar,
    private val statusLabel: TextView,
    private val readyApkFile: Ref.ObjectRef<File?>,
    private val positiveBtn: Button,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
) {
    // Downloads the release off the main thread, then either starts the install or shows the error.
    suspend fun run() {
        val apkResult =
            withContext(Dispatchers.IO) {
                downloadRelease(
                    context = appCtx,
                    release = release,
                    activity = activity,
                    progressBar = progressBar,
                    statusLabel = statusLabel,
                )
            }
        // The flag is cleared before the activity check, so it is reset even when the UI is no
        // longer updated.
        downloading.element = false
        // The activity may have closed while the download was suspended, so its views are left
        // alone.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        // The file is stored in the shared holder so that later install attempts can reuse it
        // without downloading again.
        apkResult.onSuccess { apkFile ->
            readyApkFile.element = apkFile
            progressBar.isIndeterminate = false
            progressBar.setProgress(100)
            showUpdateDialogTryInstall(activity, dialogRef, release, apkFile, positiveBtn)
        }
        // A cancelled download is not reported as a failure.
        val err = apkResult.exceptionOrNull()
        // A successful result has no exception, so only one of the two branches ever runs.
        if (err != null && err !is CancellationException) {
            progressBar.setVisibility(View.GONE)
            statusLabel.setVisibility(View.VISIBLE)
            statusLabel.setTextColor(activity.getColor(R.color.vb_coral))
            // When the exception has no message, its simple class name is shown instead, for
            // example "IOException".
            statusLabel.setText(
                when (err) {
                    is ChecksumMismatchException -> activity.getString(R.string.vb_update_sha_mismatch)
                    else ->
                        activity.getString(
                            R.string.vb_update_download_failed,
                            err.message ?: err::class.java.simpleName,
                        )
                },
            )
            // Restores the button to fully opaque and enabled so the user can retry.
            positiveBtn.isEnabled = true
            positiveBtn.alpha = 1f
            positiveBtn.text = activity.getString(R.string.vb_update_action_now)
        }
    }
}
