/*
 * Loads a gallery image (a file's thumbnail or preview) for the image loader: the bytes come from
 * the file's gallery source; previews are kept in the device's preview cache (GalleryPreviewCaches)
 * under "PREVIEW:<id>:<size>", so the viewer opens them again without the camera.
 */
package nodomain.freeyourgadget.gadgetbridge.service.gallery

import androidx.media3.datasource.cache.SimpleCache
import coil3.ImageLoader
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.TwoValueTask
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import okio.Buffer

class GalleryImageFetcher(val source: GallerySource, val image: GalleryImage, private val options: Options, private val cache: SimpleCache?) : Fetcher {
    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
        val key = "${image.variant}:${image.file.id}:${image.file.size}"
        val cached = cache?.let { synchronized(it) { it.getCachedSpans(key).firstOrNull { span -> span.isCached }?.file?.readBytes() } }
        val bytes = cached ?: (TwoValueTask(this@GalleryImageFetcher, "${image.variant} of ${image.file.name}", 28).invoke() as ByteArray).also { bytes ->
            cache?.let { synchronized(it) { store(it, key, bytes) } }
        }
        SourceFetchResult(ImageSource(Buffer().write(bytes), options.fileSystem), null, DataSource.NETWORK)
    }

    private fun store(cache: SimpleCache, key: String, bytes: ByteArray) {
        val hole = cache.startReadWriteNonBlocking(key, 0, bytes.size.toLong()) ?: return
        try {
            val file = cache.startFile(key, 0, bytes.size.toLong())
            file.writeBytes(bytes)
            cache.commitFile(file, bytes.size.toLong())
        } finally {
            cache.releaseHoleSpan(hole)
        }
    }

    /** Makes the fetchers of one device's gallery; previews go through its preview cache. */
    class Factory(private val device: GBDevice, private val source: GallerySource) : Fetcher.Factory<GalleryImage> {
        override fun create(data: GalleryImage, options: Options, imageLoader: ImageLoader): Fetcher =
            GalleryImageFetcher(source, data, options, if (data.variant == Variant.PREVIEW) GalleryPreviewCaches.get(device, source) else null)
    }

    companion object {
        /** Fails when fewer or more bytes were read than the source announced. */
        @JvmStatic
        fun checkLength(read: Int, length: Long, description: String) {
            if (length >= 0 && read.toLong() != length) throw IOException("Read $read of $length bytes of $description")
        }
    }
}
