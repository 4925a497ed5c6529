/*
 * Backup of the app's private data: export writes it into a zip the user picks a place for, import
 * restores it from a picked zip (VitaBridgeZipBackupHelper), reporting the entries that failed.
 */
package nodomain.freeyourgadget.gadgetbridge.activities

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.backup.VitaBridgeZipBackupHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePage
import nodomain.freeyourgadget.vitabridge.R

/**
 * Each launcher passes a picked location to the activity's own run below. That member takes
 * precedence over the standard-library run, so the file work happens off the main thread. A
 * cancelled picker gives a null uri, and nothing happens.
 */
class DataManagementActivity : AbstractGBActivity() {
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) run { exportTo(uri) }
    }
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) run { importFrom(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = VitaBridgePage(this, getString(R.string.vb_backup_title), false)
        val section = page.section(getString(R.string.vb_backup_section))
        page.row(section, getString(R.string.vb_backup_export), getString(R.string.vb_backup_export_hint)) {
            exportLauncher.launch("vitabridge-backup.zip")
        }
        page.addDivider(section)
        page.row(section, getString(R.string.vb_backup_import), getString(R.string.vb_backup_import_hint)) {
            importLauncher.launch(arrayOf("application/zip"))
        }
    }

    /**
     * Runs the work on the IO dispatcher and shows its result string as a long toast on the main
     * thread. Any exception becomes the failure message with the exception's text, or its class
     * name when it has no text. The coroutine belongs to the activity's lifecycle scope.
     */
    private fun run(work: suspend () -> String) {
        lifecycleScope.launch {
            val message = try {
                withContext(Dispatchers.IO) { work() }
            } catch (e: Exception) {
                getString(R.string.vb_backup_failed, e.message ?: e.javaClass.simpleName)
            }
            Toast.makeText(this@DataManagementActivity, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun exportTo(uri: Uri): String {
        // A null stream from the content resolver returns the failure message naming the uri
        // instead of throwing. Closing the zip also closes the stream.
        val stream = contentResolver.openOutputStream(uri) ?: return getString(R.string.vb_backup_failed, uri)
        ZipOutputStream(stream).use { zip -> VitaBridgeZipBackupHelper.exportPrivateData(this, zip) { false } }
        return getString(R.string.vb_backup_exported)
    }

    /** The zip is read from a copy in the cache, as ZipFile needs a file. */
    private fun importFrom(uri: Uri): String {
        // The copy always has the same name, so each import overwrites whatever an earlier one
        // left behind.
        val copy = File(cacheDir, "vb-backup-import.zip")
        try {
            val input = contentResolver.openInputStream(uri) ?: return getString(R.string.vb_backup_failed, uri)
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
            val failed = ArrayList<String>()
            // The helper adds the name of each entry it could not restore to failed. For example,
            // failed entries a and b give the failure message with "a, b".
            ZipFile(copy).use { zip -> VitaBridgeZipBackupHelper.importPrivateData(this, zip, failed) { false } }
            return if (failed.isEmpty()) getString(R.string.vb_backup_imported)
            else getString(R.string.vb_backup_failed, failed.joinToString(", "))
        } finally {
            // Runs on every exit, including the early return and any exception, so the cached copy
            // is always deleted.
            copy.delete()
        }
    }
}
