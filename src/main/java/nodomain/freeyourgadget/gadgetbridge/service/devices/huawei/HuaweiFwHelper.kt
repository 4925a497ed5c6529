/*
 * Reads a Huawei / Honor watch-face package (.hwt / .hnt, a zip archive): whether it is a watch
 * face, its description (description.xml: title, version, author, screen code) and its preview
 * image (the first image under preview/ that is not the always-on one).
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.huawei

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.util.zip.ZipInputStream
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver

class HuaweiFwHelper(context: Context, uri: Uri) {
    /** The description of a watch-face package; Honor packages are made for HNHD screens. */
    class WatchfaceDescription(val title: String?, val version: String?, val author: String?, val screen: String?) {
        val isHonor: Boolean get() = screen?.startsWith("HN") == true
    }

    /** 1 for a watch face (the package holds description.xml), 0 for anything else. */
    var fileType = 0
        private set
    var watchfaceDescription: WatchfaceDescription? = null
        private set
    var previewBitmap: Bitmap? = null
        private set

    init {
        runCatching {
            ZipInputStream(context.contentResolver.openInputStream(uri)!!).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val name = entry.name.lowercase()
                    if (name.substringAfterLast('/') == "description.xml") {
                        val meta = VitaBridgeWatchfacePreviewResolver.parseDescriptionXml(String(zip.readBytes(), Charsets.UTF_8))
                        watchfaceDescription = WatchfaceDescription(meta.title, meta.version, meta.author, meta.screen)
                        fileType = 1
                    } else if (previewBitmap == null && name.startsWith("preview/") && "aod" !in name) {
                        previewBitmap = BitmapFactory.decodeStream(zip)
                    }
                }
            }
        }
    }
}
