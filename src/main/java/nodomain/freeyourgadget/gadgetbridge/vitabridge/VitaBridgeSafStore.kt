/*
 * The SafFileWriter that VitaBridgeSyncCoordinator hands to VitaBridgeSafExporter: it writes the
 * export lines through the Storage Access Framework into the folder (tree) or single document the
 * user picked. A tree gets one file per day, found by name or created; a line is appended to it.
 * When maxLines is above 0, a file keeps only its newest maxLines lines. Without a persisted grant
 * for the picked URI a SecurityException is thrown, as the provider would.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.IOException

class VitaBridgeSafStore(
    private val maxLines: Int,
    context: Context,
    treeUri: String,
) : SafFileWriter {
    private val appContext = context.applicationContext
    override val treeUri: Uri = Uri.parse(treeUri)

    override fun appendDailyTreeLine(filename: String, content: String) {
        requireGrant()
        val tree = DocumentFile.fromTreeUri(appContext, treeUri)
            ?: throw IOException("Export folder is not available")
        val file = tree.findFile(filename) ?: tree.createFile("application/octet-stream", filename)
            ?: throw IOException("Could not create $filename in the export folder")
        appendLine(file.uri, content)
    }

    override fun appendSingleDocumentLine(content: String) {
        requireGrant()
        appendLine(treeUri, content)
    }

    private fun requireGrant() {
        val granted = appContext.contentResolver.persistedUriPermissions.any { it.uri == treeUri && it.isWritePermission }
        if (!granted) throw SecurityException("No write permission for the export folder $treeUri")
    }

    private fun appendLine(uri: Uri, line: String) {
        val resolver = appContext.contentResolver
        if (maxLines <= 0) {
            val out = resolver.openOutputStream(uri, "wa") ?: throw IOException("Could not open $uri")
            out.use { it.write("$line\n".toByteArray()) }
            return
        }
        // Keeps the newest maxLines lines: the file is read, the line added and the rest rewritten.
        val existing = resolver.openInputStream(uri)?.use { it.bufferedReader().readLines() }.orEmpty()
        val kept = (existing.filter { it.isNotEmpty() } + line).takeLast(maxLines)
        val out = resolver.openOutputStream(uri, "wt") ?: throw IOException("Could not open $uri")
        out.use { it.write(kept.joinToString("\n", postfix = "\n").toByteArray()) }
    }
}
