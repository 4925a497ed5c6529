/*
 * FileOutputStream over a descriptor that also closes the ParcelFileDescriptor that owns it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.io.FileOutputStream

/**
 * File output stream that also closes the owning [ParcelFileDescriptor] on [close].
 */
class ParcelFileOutputStream(
    private val pfd: android.os.ParcelFileDescriptor,
    fd: java.io.FileDescriptor
) : java.io.FileOutputStream(fd) {
    override fun close() {
        // The pfd is closed even if the stream close throws, and any error from pfd.close is
        // ignored.
        try { super.close() } finally { try { pfd.close() } catch (_: Throwable) { } }
    }
}
