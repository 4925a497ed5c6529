/*
 * Takes Connect IQ app files (.prg) for a Garmin watch: GarminCoordinator hands it the picked files
 * when each is named *.prg, and prepare reads each one and accepts it only if it starts with the
 * PRG header section tag.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.garmin

import android.content.Context
import android.net.Uri
import nodomain.freeyourgadget.gadgetbridge.install.ParsedFiles
import nodomain.freeyourgadget.vitabridge.R
import java.io.DataInputStream
import java.io.FileNotFoundException

class GarminPrgInstallHandler(val context: Context) {
    /** Throws when a file can't be read; a file of another kind makes the whole set Unsupported. */
    fun prepare(files: List<Uri>): ParsedFiles {
        for (uri in files) {
            val header = context.contentResolver.openInputStream(uri)?.use { stream ->
                DataInputStream(stream).runCatching { readInt() }.getOrNull()
            } ?: throw FileNotFoundException(uri.toString())
            if (header != PRG_HEADER_TAG) {
                return ParsedFiles.Unsupported(context.getString(R.string.fwinstaller_file_not_compatible_to_device))
            }
        }
        return ParsedFiles.Supported(files)
    }

    companion object {
        const val PRG_HEADER_TAG = 0xD000D000.toInt()

        fun accepts(files: List<Uri>) = files.isNotEmpty() && files.all { it.lastPathSegment.orEmpty().endsWith(".prg", ignoreCase = true) }
    }
}
