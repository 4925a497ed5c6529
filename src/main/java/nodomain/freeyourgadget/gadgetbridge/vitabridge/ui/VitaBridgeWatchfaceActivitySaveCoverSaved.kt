/*
 * Builds suspend blocks to run in a coroutine scope: one turns a picked image into a scaled
 * watchface cover file, the other asks the cloud client to reset a password. Both wrap their work
 * in runCatching, so failures come back as false or a failed Result instead of being thrown.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.AtomicFile

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces

/**
 * Decodes the image behind [uri], scales it down and stores it as the JPEG cover of watchface [id].
 * The block yields whether the cover was written.
 */
internal fun saveCoverTask(activity: VitaBridgeWatchfaceActivity, uri: Uri, address: String, id: String): suspend CoroutineScope.() -> Boolean = {
    runCatching {
        // First pass only reads the image dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        activity.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }
        // If the stream could not be opened or the image is unreadable, the size stays at zero or
        // below, and require throws so the block yields false.
        require(options.outWidth > 0 && options.outHeight > 0)

        // Double the sample size until the longest side fits within 720 pixels
        val decodeOptions = BitmapFactory.Options()
        // inSampleSize starts at 0, hence coerceAtLeast(1); e.g. a 3000x2000 image goes 3000,
        // 1500, 750, then stops at 375 with sample size 8.
        while (max(options.outWidth, options.outHeight) / decodeOptions.inSampleSize.coerceAtLeast(1) > 720) {
            decodeOptions.inSampleSize = decodeOptions.inSampleSize.coerceAtLeast(1) * 2
        }
        val bitmap = activity.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        }
        requireNotNull(bitmap)

        // AtomicFile writes to a side file, so a failed compress leaves any earlier cover in
        // place.
        val file = AtomicFile(VitaBridgeWatchfaces.cover(activity, address, id))
        val stream = file.startWrite()
        try {
            // A false result from compress is turned into an exception so the write is rolled back
            // via failWrite.
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream))
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        } finally {
            // Recycling in finally frees the bitmap on both the success and failure paths.
            bitmap.recycle()
        }
    }.isSuccess
}

/**
 * Requests a password reset for [email] at the cloud server [address].
 */
internal fun resetPasswordTask(address: String, email: String, code: String, newPassword: String): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching<Unit> {
        // Any exception from the client is captured in the returned Result.
        VitaBridgeCloudClient(address).resetPasswordWithEmail(email, code, newPassword)
    }
}
