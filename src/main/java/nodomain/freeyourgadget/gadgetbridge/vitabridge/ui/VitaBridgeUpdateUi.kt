/*
 * Builds and runs the in-app update prompt. showUpdateDialog puts together a vertical layout (size
 * line, release notes, a hidden progress bar and text, and an action row) and passes it to
 * VitaBridgeDialogs.showCustomForm. With an APK URL, the primary button downloads the APK through
 * VitaBridgeAppUpdater on the IO dispatcher, and progress callbacks update the views on the UI
 * thread. Without one, it opens the release page. The dialog reference, download job and
 * downloaded file are shared by the button handlers, the coroutine and the dismiss listener, so a
 * second press installs the kept file and closing the dialog cancels any running download.
 */
@file:JvmName("VitaBridgeUpdateUi")

package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.coroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater
import nodomain.freeyourgadget.vitabridge.R

@JvmField
val launchCheckScheduled = AtomicBoolean(false)

/**
 * Shows the update prompt for release. When cancellable is false, no Skip button is built and the
 * Browser button gets no end margin, so it fills the action row alone. Needs a live
 * AppCompatActivity, because the download coroutine runs in its lifecycle scope.
 */
fun showUpdateDialog(
    activity: AppCompatActivity,
    release: VitaBridgeAppUpdater.UpdateRelease,
    cancellable: Boolean,
) {
    // Converts dp to pixels for this activity's display
    val dp: (Int) -> Int = { value -> (value * activity.resources.displayMetrics.density).roundToInt() }

    val contentLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    // The size line appears only for a positive size, and its string depends on whether a checksum
    // URL is present; with a zero or unknown size, the notes box becomes the first view.
    if (release.apkSizeBytes > 0) {
        contentLayout.addView(
            TextView(activity).apply {
                text = if (release.sha256Url != null) {
                    activity.getString(R.string.vb_update_dialog_meta_size, formatMegabytes(release.apkSizeBytes))
                } else {
                    activity.getString(R.string.vb_update_dialog_meta_size_only, formatMegabytes(release.apkSizeBytes))
                }
                textSize = 12.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(activity.getColor(R.color.vb_teal_ink))
                setPadding(dp(2), 0, dp(2), dp(8))
            }
        )
    }

    // Blank or whitespace-only notes are replaced by a placeholder, so the box is never empty.
    val notesText = release.notes.ifBlank { activity.getString(R.string.vb_update_dialog_notes_empty) }
    contentLayout.addView(
        TextView(activity).apply {
            text = notesText
            textSize = 13f
            setTextColor(activity.getColor(R.color.vb_ink2))
            setBackgroundResource(R.drawable.vb_bg_box_sunk_r12)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setLineSpacing(dp(2).toFloat(), 1f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    )

    // Horizontal bar scaled 0 to 100; it stays GONE until a download starts, so it takes no space
    // before then.
    val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        visibility = View.GONE
        max = 100
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = dp(12)
        layoutParams = params
    }

    val progressText = TextView(activity).apply {
        visibility = View.GONE
        textSize = 12f
        setTextColor(activity.getColor(R.color.vb_ink3))
        setPadding(dp(2), dp(4), dp(2), 0)
    }

    contentLayout.addView(progressBar)
    contentLayout.addView(progressText)

    val actionsWrapper = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = dp(10)
        layoutParams = params
    }

    // An APK URL that is null, empty or only spaces leaves nothing to install in place, so the
    // primary button falls back to the release page.
    val hasApkUrl = !release.apkUrl.isNullOrBlank()
    val installNow = hasApkUrl

    val browserBtn = VitaBridgeButtons.full(
        activity,
        activity.getString(R.string.vb_update_action_browser),
        VitaBridgeButtons.Tone.SECONDARY
    ).apply {
        // Zero width with weight 1 makes Browser and Skip split the row evenly, and the 6 dp
        // margin on each gives a 12 dp gap between them.
        val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        if (cancellable) params.marginEnd = dp(6)
        layoutParams = params
        setOnClickListener { openBrowser(activity, release.htmlUrl) }
    }
    actionsWrapper.addView(browserBtn)

    // Declared before the dialog exists so Skip, tryInstall and the progress callback can capture
    // it; it stays null until showCustomForm returns.
    var dialog: AlertDialog? = null
    if (cancellable) {
        val skipBtn = VitaBridgeButtons.full(
            activity,
            activity.getString(R.string.vb_update_action_skip),
            VitaBridgeButtons.Tone.SECONDARY
        ).apply {
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            params.marginStart = dp(6)
            layoutParams = params
            setOnClickListener {
                VitaBridgeAppUpdater.skipRelease(activity, release)
                dialog?.dismiss()
            }
        }
        actionsWrapper.addView(skipBtn)
    }
    contentLayout.addView(actionsWrapper)

    // State shared by the primary handler, the download coroutine and the dismiss listener; all of
    // it is read and written on the main thread.
    var downloadingApk = false
    var downloadJob: Job? = null
    var downloadedApk: File? = null

    // Hands a downloaded APK to the system installer and maps the result to the UI. LAUNCHED
    // closes the dialog. NEEDS_PERMISSION re-arms the button as Install and offers the
    // unknown-sources settings screen. FAILED relabels the button and opens the release page
    // instead.
    fun tryInstall(apk: File, primaryBtn: Button) {
        when (VitaBridgeAppUpdater.launchApkInstaller(activity, apk)) {
            VitaBridgeAppUpdater.InstallLaunchResult.LAUNCHED -> {
                dialog?.dismiss()
            }
            VitaBridgeAppUpdater.InstallLaunchResult.NEEDS_UNKNOWN_SOURCES_PERMISSION -> {
                primaryBtn.isEnabled = true
                primaryBtn.alpha = 1f
                primaryBtn.text = activity.getString(R.string.vb_update_action_install)
                VitaBridgeDialogs.showConfirm(
                    context = activity,
                    title = activity.getText(R.string.vb_update_perm_title),
                    message = activity.getText(R.string.vb_update_perm_message),
                    confirmText = activity.getText(R.string.vb_update_perm_action),
                    onConfirm = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // The per-app unknown-sources screen exists only from Android 8.0 (API
                            // 26), so older versions start nothing; if starting it fails,
                            // runCatching swallows the error.
                            val intent = Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                "package:${activity.packageName}".toUri()
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            runCatching { activity.startActivity(intent) }
                        }
                    },
                )
            }
            VitaBridgeAppUpdater.InstallLaunchResult.FAILED -> {
                primaryBtn.isEnabled = true
                primaryBtn.alpha = 1f
                primaryBtn.text = activity.getString(R.string.vb_update_action_browser)
                openBrowser(activity, release.htmlUrl)
            }
        }
    }

    // The subtitle is formatted from a fixed version string and the release tag.
    val titleText = activity.getString(R.string.vb_update_dialog_title)
    val subtitleText = activity.getString(
        R.string.vb_update_dialog_subtitle,
        "0.1.0-beta.2",
        release.tagName
    )

    val statusButtonLabel = if (installNow) activity.getString(R.string.vb_update_action_now) else activity.getString(R.string.vb_update_action_browser)
    val laterLabel = activity.getString(R.string.vb_update_action_later)

    dialog = VitaBridgeDialogs.showCustomForm(
        context = activity,
        title = titleText,
        subtitle = subtitleText,
        content = contentLayout,
        positiveText = statusButtonLabel,
        cancelText = laterLabel,
        onPositive = { d, positiveView ->
            val primaryBtn = positiveView as Button
            if (!installNow) {
                // Without an APK URL, the button only opens the release page and closes the
                // dialog.
                openBrowser(activity, release.htmlUrl)
                d.dismiss()
                return@showCustomForm
            }

            val apk = downloadedApk?.takeIf { it.isFile }
            if (apk != null) {
                // An earlier download is reused only while it is still a file on disk, so a
                // cleared cache leads to a fresh download instead.
                tryInstall(apk, primaryBtn)
                return@showCustomForm
            }

            if (downloadingApk) return@showCustomForm
            downloadingApk = true
            primaryBtn.isEnabled = false
            primaryBtn.alpha = 0.45f

            progressBar.visibility = View.VISIBLE
            progressBar.isIndeterminate = true
            progressText.visibility = View.VISIBLE
            progressText.setTextColor(activity.getColor(R.color.vb_ink3))
            progressText.text = activity.getString(R.string.vb_update_downloading_unknown, "0 MB")

            val bg = activity.applicationContext
            downloadJob = activity.lifecycle.coroutineScope.launch {
                // Small local helpers over the progress views; they are only called on the main
                // thread, either from runOnUiThread or after withContext returns.
                fun setProgress(value: Int) {
                    progressBar.progress = value
                }

                fun setIndeterminate(value: Boolean) {
                    progressBar.isIndeterminate = value
                }

                fun setProgressHint(text: String) {
                    progressText.text = text
                }

                fun setProgressHintColor(colorRes: Int) {
                    progressText.setTextColor(activity.getColor(colorRes))
                }

                // The download runs on the IO dispatcher, and the coroutine then resumes on the
                // main thread, so the code after it touches views directly. A null file means the
                // download failed, which the UI reports with the verify-failed message.
                val file = withContext(Dispatchers.IO) {
                    VitaBridgeAppUpdater.downloadApkToCache(bg, release) { downloaded, total ->
                        activity.runOnUiThread {
                            // Callbacks can arrive after the dialog has closed; they are dropped
                            // then, so hidden views are not updated.
                            if (dialog?.isShowing != true) {
                                return@runOnUiThread
                            }
                            if (total > 0L) {
                                // Multiplying before dividing keeps integer precision: 3 MB of 12
                                // MB gives 3145728*100/12582912 = 25. A total of 0 or less means
                                // the size is unknown, so the else branch shows an indeterminate
                                // bar with only the downloaded amount, which also avoids a
                                // division by zero.
                                val p = ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
                                setIndeterminate(false)
                                setProgress(p)
                                setProgressHintColor(R.color.vb_ink3)
                                setProgressHint(
                                    activity.getString(
                                        R.string.vb_update_downloading,
                                        p,
                                        formatMegabytes(downloaded),
                                        formatMegabytes(total)
                                    )
                                )
                            } else {
                                setIndeterminate(true)
                                setProgressHintColor(R.color.vb_ink3)
                                setProgressHint(
                                    activity.getString(
                                        R.string.vb_update_downloading_unknown,
                                        formatMegabytes(downloaded)
                                    )
                                )
                            }
                        }
                    }
                }

                // Runs once the download ends, whether it succeeded or not; the 100 percent hint
                // is overwritten below whenever the dialog is still showing.
                setIndeterminate(false)
                setProgressHint(activity.getString(R.string.vb_update_downloading, 100, "", ""))
                setProgress(100)

                // Keeping the file lets the next press go straight to tryInstall, and clearing the
                // busy flag lets a press after a failure start over.
                downloadedApk = file
                downloadingApk = false

                // If the dialog closed in the meantime, the state is kept but no views are
                // touched.
                if (dialog?.isShowing != true) {
                    return@launch
                }

                // Either way the button is re-enabled. On success it becomes Install, but nothing
                // is installed until the user presses it again.
                if (file == null) {
                    primaryBtn.isEnabled = true
                    primaryBtn.alpha = 1f
                    progressText.setTextColor(activity.getColor(R.color.vb_ink3))
                    progressText.text = activity.getString(R.string.vb_update_verify_failed)
                } else {
                    primaryBtn.isEnabled = true
                    primaryBtn.alpha = 1f
                    primaryBtn.text = activity.getString(R.string.vb_update_action_install)
                    progressText.text = activity.getString(
                        R.string.vb_update_downloaded,
                        file.name
                    )
                }
            }
        },
    )

    // Closing the dialog by any route, including Later, Skip or a launched install, cancels an
    // unfinished download.
    dialog?.setOnDismissListener {
        downloadJob?.cancel()
    }
}

/**
 * Converts bytes to binary megabytes with one decimal, so 5242880 gives "5.0 MB" and 1572864 gives
 * "1.5 MB". Negative input is clamped to "0.0 MB", and Locale.US keeps the decimal separator a dot
 * in every locale.
 */
fun formatMegabytes(bytes: Long): String {
    val mb = bytes.coerceAtLeast(0).toDouble() / (1024.0 * 1024.0)
    return "%.1f MB".format(Locale.US, mb)
}

/**
 * Opens url in a viewer only if VitaBridgeAppUpdater.isTrustedUrl accepts it; a null or rejected
 * url opens the fixed releases page instead. A failure to start an activity, such as no app
 * handling the link, is ignored.
 */
fun openBrowser(context: Context, url: String?) {
    val safeUrl = url?.takeIf { VitaBridgeAppUpdater.isTrustedUrl(it) }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, (safeUrl ?: "https://updates.example/vitabridge/releases").toUri()))
    }
}

/**
 * The check at launch: an automatic check (skipped while turned off or within a day of the last
 * one) whose newer release, unless the user skipped that one, is offered in the update dialog.
 */
suspend fun maybeCheckOnLaunch(context: Context, activity: AppCompatActivity) {
    val result = withContext(Dispatchers.IO) { VitaBridgeUpdateUiCheckManuallyResult.checkForUpdateInBackground(context) }
    if (result !is VitaBridgeAppUpdater.CheckResult.UpdateAvailable) return
    val skipped = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context)
        .getString(VitaBridgeAppUpdater.PREF_SKIPPED_TAG, null)
    if (result.release.tagName == skipped || activity.isFinishing || activity.isDestroyed) return
    showUpdateDialog(activity, result.release, true)
}

/**
 * The check the user asks for: offers a newer release in the update dialog or says that the app
 * is up to date or that the check failed, then calls refresh so the screen shows the new state.
 */
suspend fun checkManually(activity: AppCompatActivity, refresh: () -> Unit, context: Context) {
    val result = withContext(Dispatchers.IO) { VitaBridgeUpdateUiCheckManuallyResult.checkForUpdateNow(context) }
    if (activity.isFinishing || activity.isDestroyed) return
    when (result) {
        is VitaBridgeAppUpdater.CheckResult.UpdateAvailable -> showUpdateDialog(activity, result.release, true)
        is VitaBridgeAppUpdater.CheckResult.NetworkError ->
            Toast.makeText(activity, activity.getString(R.string.vb_update_check_failed, result.message), Toast.LENGTH_LONG).show()
        else -> Toast.makeText(activity, R.string.vb_update_check_latest, Toast.LENGTH_SHORT).show()
    }
    refresh()
}
