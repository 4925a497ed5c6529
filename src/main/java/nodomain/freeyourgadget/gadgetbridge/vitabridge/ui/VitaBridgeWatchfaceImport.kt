/*
 * Imports a picked watch face package into the watch face directory under a content-hash name,
 * then validates it, reads its title and screen spec, and checks it against the activity's target.
 * A blank title is never stored. Moved here from VitaBridgeCloudAuthSendOtpCodeResult.kt, where the
 * shrinker had put it beside the cloud code request.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiFwHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHuaweiWatchfaceAdapter
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.vitabridge.R

internal suspend fun importWatchfaceResult(
    activity: VitaBridgeWatchfaceActivity,
    ext: String,
    uri: Uri,
    format: VitaBridgeWatchfaces.WatchfaceFormat,
    emailValue: String,
): Result<Triple<File, String, String>> = runCatching {
    val dir = VitaBridgeWatchfaces.directory(activity)
    // The temporary copy lives in the final directory, so the later rename only moves it within
    // that directory.
    val tempPart = File.createTempFile("import-", ".$ext", dir)
    // The temporary copy is removed on success as well as on failure.
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        requireNotNull(activity.contentResolver.openInputStream(uri)).use { input ->
            tempPart.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The count is updated before the limit check, so the chunk that crosses
                    // 67,108,864 bytes fails before being written. A 67,108,865-byte source is
                    // rejected and its partial copy is deleted in the catch.
                    copied += read
                    // 64 MiB upper limit for an imported package
                    if (copied > 67_108_864L) {
                        throw IllegalArgumentException(activity.getString(R.string.vb_r2_dev_wf_file_too_large))
                    }
                    // Hashing the same bytes that are written keeps the name tied to the stored
                    // content.
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        if (copied <= 0) {
            throw IllegalArgumentException(activity.getString(R.string.vb_r2_dev_wf_file_empty))
        }
        // The lowercase two-digit hex gives 64 characters, so identical content always gets the
        // same file name.
        val sha256 = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        val fileName = "$sha256.$ext"
        val target = File(dir, fileName)
        if (format.isZipContainer) {
            activity.validateZipContainer(tempPart)
        }
        // hwt and hnt files use their own metadata. Other formats use the preview resolver,
        // falling back to emailValue when the title is null or blank and to an empty screen spec.
        val (metaTitle, metaScreen) = when (ext) {
            "hwt", "hnt" -> {
                val meta = parseWatchfaceMetadata(activity, tempPart, ext)
                meta.title to meta.screen
            }
            else -> {
                val preview = VitaBridgeWatchfacePreviewResolver.resolveBlocking(activity, tempPart)
                (preview.title?.takeIf { it.isNotBlank() } ?: emailValue) to (preview.screenSpec.orEmpty())
            }
        }
        val title = metaTitle
        val libScreen = metaScreen
        // A non-null compatibility result is an error message and is thrown. The check is skipped
        // when the activity has no target.
        activity.getTarget()?.let { libTarget ->
            VitaBridgeWatchfaces.compatibility(libTarget, ext, libScreen, activity)?.let {
                throw IllegalArgumentException(it)
            }
        }
        // If a file with that hash already exists, the rename is skipped and the existing file is
        // kept. The temporary copy is still deleted below.
        if (!target.exists() && !tempPart.renameTo(target)) {
            throw IllegalStateException(activity.getString(R.string.vb_r2_dev_wf_save_package_failed))
        }
        val linkTitle = title
        if (linkTitle.isNotBlank()) {
            // The title is saved trimmed under "libtitle:" plus the hashed file name.
            activity.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
                .edit()
                .putString("libtitle:${target.name}", linkTitle.trim())
                .apply()
        }
        tempPart.delete()
        Triple(target, title, libScreen)
    } catch (e: Throwable) {
        tempPart.delete()
        throw e
    }
}

fun parseWatchfaceMetadata(
    context: Context,
    file: File,
    extension: String,
): VitaBridgeHuaweiWatchfaceAdapter.WatchfaceMetadata {
    // The helper reads the file through a file URI. A fileType other than 1 makes require throw
    // IllegalArgumentException with the invalid-package message.
    val helper = HuaweiFwHelper(context, Uri.fromFile(file))
    require(helper.fileType == 1) { context.getString(R.string.vb_r2_dev_wf_adapter_invalid_package) }
    val description = helper.watchfaceDescription
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_invalid_package))
    // The flag must be true exactly when the extension is hnt.
    val isHnt = description.isHonor
    require(isHnt == (extension == "hnt")) {
        context.getString(R.string.vb_r2_dev_wf_compat_ext_mismatch, extension)
    }
    // Title, version and screen must be non-blank strings; null or whitespace-only values raise
    // IllegalStateException with the missing-metadata message.
    val title = description.title?.takeIf { !it.isBlank() }
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_missing_meta))
    description.version?.takeIf { !it.isBlank() }
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_missing_meta))
    val screen = description.screen?.takeIf { !it.isBlank() }
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_missing_meta))
    return VitaBridgeHuaweiWatchfaceAdapter.WatchfaceMetadata(title, screen, isHnt)
}
