/*
 * Receives workout files shared from other apps, imports each one into the workout repository, and
 * reports the outcome in a toast before closing. The progress card is built and attached first.
 * The incoming intent is then reduced to an ordered list of content URIs. A lifecycle-scoped
 * coroutine then reads each URI's bytes on the IO dispatcher, passes them with a display name to
 * the repository, and tallies the results into imported, duplicate and invalid counts. If no URI
 * is found, it skips the import entirely and finishes at once.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.progressindicator.LinearProgressIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.ImportResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore
import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Receives shared workout files (a single `SEND`, a multi-select `SEND_MULTIPLE`,
 * or a `VIEW` intent) and imports them, showing a progress card while it works.
 */
class VitaBridgeWorkoutImportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        // Runs before super.onCreate and before every getString call below, so all strings in this
        // screen are read after the language is applied.
        AndroidUtils.setLanguage(this, GBApplication.getLanguage())
        super.onCreate(savedInstanceState)

        val scaffold = VitaBridgePageScaffold.attach(this, getString(R.string.vb_import_activity_title))
        // Converts dp to pixels and truncates; at density 2.75, dp(16) gives 44 and dp(3) gives 8
        // (8.25 truncated).
        val dp = { v: Int -> (v * resources.displayMetrics.density).toInt() }
        // The first element of the pair is the outer view attached to the scaffold at the end of
        // this block; the second is the inner layout that receives the spinner and label.
        val card = VitaBridgeSurfaces.cardContainer(this, VitaBridgeSurfaces.Level.SURFACE)
        val inner = card.second
        inner.setPadding(dp(16), dp(16), dp(16), dp(16))
        val spinner = LinearProgressIndicator(this).apply {
            // The card never changes while the imports run, so an indeterminate bar is used
            // instead of a per-file percentage.
            isIndeterminate = true
            setIndicatorColor(ContextCompat.getColor(context, R.color.vb_teal))
            trackColor = ContextCompat.getColor(context, R.color.vb_teal_tint)
            trackThickness = dp(3)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(12) }
        }
        inner.addView(spinner)
        inner.addView(
            TextView(this).apply {
                text = getString(R.string.vb_import_progress_reading)
                textSize = 13f
                setTextColor(ContextCompat.getColor(context, R.color.vb_ink2))
            },
        )
        scaffold.content.addView(card.first)

        // Collects the candidate content URIs from whatever shape the share arrived in:
        // a single stream, a multi-select stream list, a view-intent data URI, or a
        // ClipData. Deduplicated and order-preserving so a re-shared URI doesn't import twice.
        val intent = getIntent()
        val uris: List<Uri> = if (intent == null) {
            emptyList()
        } else {
            val collected = linkedSetOf<Uri>()
            when (intent.action) {
                Intent.ACTION_SEND -> {
                    // A SEND intent may carry the file both as EXTRA_STREAM and as data; the
                    // linked set keeps only one copy when they are the same URI.
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let(collected::add)
                    intent.data?.let(collected::add)
                }

                Intent.ACTION_SEND_MULTIPLE -> {
                    IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                        ?.forEach(collected::add)
                }

                Intent.ACTION_VIEW -> intent.data?.let(collected::add)
            }
            // ClipData is read only when the action-specific extraction found nothing, which also
            // covers actions not listed above.
            if (collected.isEmpty()) {
                intent.clipData?.let { clip ->
                    for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let(collected::add)
                }
            }
            collected.toList()
        }
        // The early return means no coroutine or repository is created when there is nothing to
        // import.
        if (uris.isEmpty()) {
            Toast.makeText(this, getString(R.string.vb_import_toast_none), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        lifecycleScope.launch {
            val activity = this@VitaBridgeWorkoutImportActivity
            val imported = ArrayList<String>()
            var duplicateCount = 0
            var invalidCount = 0
            for (uri in uris) {
                // The name lookup runs on the main dispatcher, before the IO switch; a null result
                // uses the fixed fallback name.
                val sourceName = resolveDisplayName(uri) ?: "workout.zgworkout"
                val result = withContext(Dispatchers.IO) {
                    // Any throwable, including the error() raised when the stream cannot be
                    // opened, becomes an Invalid result, so one bad file does not stop the
                    // remaining URIs.
                    runCatching {
                        // Each file is read fully into memory before being handed to the
                        // repository.
                        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                            ?: error("could not open $uri")
                        VitaBridgeImportedWorkoutStore.importBytes(activity, bytes, sourceName)
                    }.getOrElse { ImportResult.Invalid(it.message ?: it.javaClass.simpleName) }
                }
                when (result) {
                    is ImportResult.Imported -> imported.add(sourceName)
                    is ImportResult.Duplicate -> duplicateCount++
                    else -> invalidCount++
                }
            }
            val outcome = ImportOutcome(imported, duplicateCount, invalidCount)
            // The imported count is always shown, even when it is zero; for example, 2 imported, 1
            // duplicate and 0 invalid gives the imported and duplicate messages joined by a single
            // space.
            val summary = buildList {
                add(getString(R.string.vb_import_toast_imported, outcome.imported.size))
                if (outcome.duplicateCount > 0) add(getString(R.string.vb_import_toast_duplicates, outcome.duplicateCount))
                if (outcome.invalidCount > 0) add(getString(R.string.vb_import_toast_invalid, outcome.invalidCount))
            }.joinToString(separator = " ")
            Toast.makeText(activity, summary, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    data class ImportOutcome(
        val imported: ArrayList<String>,
        val duplicateCount: Int,
        val invalidCount: Int,
    )

    /**
     * Returns the provider's display name for [uri], falling back to the last path
     * segment of the URI when the provider gives none or the query fails.
     */
    fun resolveDisplayName(uri: Uri): String? {
        runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the provider lacks the column; blank names
                    // count as missing, so the path fallback applies.
                    if (index >= 0) cursor.getString(index)?.takeIf { it.isNotBlank() } else null
                } else {
                    null
                }
            }
        }.getOrNull()?.let { return it }
        /**
         * A decoded last segment such as "primary:Download/run.zip" still holds slashes, so only
         * "run.zip" is kept.
         */
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
    }

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(VitaBridgeWorkoutImportActivity::class.java)
    }
}
