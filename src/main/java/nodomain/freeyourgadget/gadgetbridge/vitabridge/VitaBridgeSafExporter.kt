/*
 * Writes each envelope's JSON as one line through a SafFileWriter and turns the result into a
 * DeliveryOutcome. The target URI decides between a dated file inside a chosen tree and a single
 * chosen document. Time comes from the injected nowProvider and zoneId, so callers control which
 * day's file receives a line. Permission loss and unexpected errors give permanent failures, and
 * I/O errors give retryable ones.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.time.Instant
import java.time.ZoneId
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * SAF export target.
 *
 * Routing by [DocumentsContract.isTreeUri]:
 *   - Tree URI → one file per day (name from [VitaBridgeUiHelpers.buildDailyFileName]),
 *     each snapshot appended as a single JSONL line.
 *   - Non-Tree URI → line appended to the single user-selected document.
 */
class VitaBridgeSafExporter(
    private val fileWriter: SafFileWriter,
    private val zoneId: ZoneId,
    private val nowProvider: () -> Instant,
    /** Optional; used for localized user-visible messages. */
    private val context: Context?
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(VitaBridgeSafExporter::class.java)
        internal val DATE_FMT = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
        private val TIME_FMT = java.time.format.DateTimeFormatter.ofPattern("HHmmss")
    }

    /**
     * The clock is read once, so the file name stays the same for the whole export even if it runs
     * across midnight.
     */
    fun export(envelope: VitaBridgeEnvelope, serializedJson: String): DeliveryOutcome {
        val now = nowProvider()
        return try {
            // Forced single-line JSONL: line breaks in serializedJson would corrupt the line-based JSONL structure,
            // so they are removed here.
            val singleLineJson = serializedJson
                .replace("\r", "")
                .replace("\n", "")

            if (DocumentsContract.isTreeUri(fileWriter.treeUri)) {
                val filename = VitaBridgeUiHelpers.buildDailyFileName(now, zoneId)
                fileWriter.appendDailyTreeLine(filename, singleLineJson)
                // For the tree branch the success detail is the daily file name.
                DeliveryOutcome.Success(filename)
            } else {
                fileWriter.appendSingleDocumentLine(singleLineJson)
                val summary = context?.getString(R.string.vb_r2_hc_saf_exported_single) ?: "Exported to file"
                DeliveryOutcome.Success(summary)
            }
        } catch (e: SecurityException) {
            LOG.error("SAF permission revoked during export", e)
            // The message is the exception text if it is non-blank, otherwise the localized string
            // when a context exists, otherwise the English literal.
            val msg = e.message?.takeIf { it.isNotBlank() }
                ?: context?.getString(R.string.vb_r2_hc_saf_perm_expired_fallback)
                ?: "Export folder permission expired; please reselect"
            DeliveryOutcome.PermanentFailure(msg, errorKind = SinkErrorKind.SAF_URI)
        } catch (e: java.io.IOException) {
            LOG.warn("SAF export I/O error: {}", e.message)
            val msg = e.message?.takeIf { it.isNotBlank() }
                ?: context?.getString(R.string.vb_r2_hc_saf_write_failed_fallback)
                ?: "Failed to write export file; will retry later"
            // I/O errors are treated as temporary and return a retryable outcome, unlike
            // permission loss and other errors.
            DeliveryOutcome.RetryableFailure(msg)
        } catch (e: Exception) {
            LOG.error("Unexpected SAF export error", e)
            val msg = e.message?.takeIf { it.isNotBlank() }
                ?: context?.getString(R.string.vb_r2_hc_saf_export_error_fallback)
                ?: "File export error; please check the export folder"
            DeliveryOutcome.PermanentFailure(msg)
        }
    }
}

/**
 * Writes export lines through SAF (daily files under a tree, or a single document).
 *
 * - [treeUri]: decides between single file and Tree URI in `export()`.
 * - [appendDailyTreeLine]: Tree branch — append a line to the `<filename>` file.
 * - [appendSingleDocumentLine]: Non-Tree branch, append content to the document URI.
 *
 * All methods may throw SecurityException when the URI permission has been revoked;
 * [VitaBridgeSafExporter.export] catches it and returns
 * [DeliveryOutcome.PermanentFailure] with [SinkErrorKind.SAF_URI].
 */
interface SafFileWriter {
    /**
     * Read by export on each call to choose between the tree and single-document branches.
     */
    val treeUri: Uri

    /** Append single JSONL line to `<filename>` file in `treeUri` directory. */
    fun appendDailyTreeLine(filename: String, content: String)

    /** Non-Tree branch: Append content to the underlying Document URI. */
    fun appendSingleDocumentLine(content: String)
}
