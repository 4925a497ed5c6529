/*
 * Turns a local watchface file into a preview: a bitmap no larger than 240 px on its long side, an
 * optional always-on image, optional title and detail text, and a flag saying whether the file
 * counts as a watchface at all. loadAsync first checks an in-memory LRU cache keyed on path,
 * modification time and size. On a miss it runs resolveBlocking on a two-thread pool and posts the
 * result to the main thread. resolveBlocking picks a strategy by extension, tries the vendor
 * helpers first, and falls back to scanning the file as a zip for likely image entries. Every
 * bitmap it returns passes through scaleDown, so all of them stay small.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiFwHelper
import nodomain.freeyourgadget.vitabridge.R

/**
 * Resolves watchface thumbnails asynchronously (decode off the main thread).
 * The source is chosen by file extension: HWT/HNT ([HuaweiFwHelper]), Zepp OS ([ZeppOsFwHelper]),
 * Xiaomi ([XiaomiFWHelper]); a generic zip scan is the fallback.
 */
object VitaBridgeWatchfacePreviewResolver {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val executor = Executors.newFixedThreadPool(2)

    /**
     * isWatchfaceCandidate is false only when the file is missing or its extension is not
     * recognised. A candidate can therefore still have no bitmap, with just the unsupported hint
     * as its subtitle.
     */
    data class PreviewResult(
        val bitmap: Bitmap?,
        /** 息屏形态预览图（可空）。 */
        val aodBitmap: Bitmap? = null,
        /** 表盘标题（可空）。 */
        val title: String? = null,
        val subtitle: String? = null,
        /** 版本号（可空） */
        val version: String? = null,
        /** 屏幕规格代码（可空） */
        val screenSpec: String? = null,
        val isWatchfaceCandidate: Boolean
    )

    /** description.xml 核心字段（可空） */
    data class HwtXmlMeta(
        val title: String?,
        val version: String?,
        val author: String?,
        val screen: String?
    )

    /**
     * Each entry counts as one toward the limit of 128, whatever its bitmap size. Results without
     * a bitmap are cached too, so a failed lookup is not retried until the file's key changes.
     */
    internal val cache by lazy { LruCache<String, PreviewResult>(128) }

    /** 可识别的表盘文件扩展名 */
    val WATCHFACE_EXTENSIONS = setOf("hnt", "hwt", "zpk", "zip", "wfb", "wfz", "bin", "prg", "pbw")

    /**
     * 已安装表盘的缩略图缓存项；[bitmap] 可为 null。
     */
    data class CachedInstalledThumb(
        val bitmap: Bitmap?,
        val aodBitmap: Bitmap? = null,
        val title: String? = null,
    )

    /**
     * Returns the lowercase text after the last dot, for example "Face.HWT" gives "hwt". It
     * returns "" for "face" or "face.", while ".hwt" gives "hwt".
     */
    fun extensionOf(name: String): String {
        val dot = name.lastIndexOf('.')
        if (dot < 0 || dot == name.length - 1) return ""
        return name.substring(dot + 1).lowercase(Locale.ROOT)
    }

    /**
     * On a cache hit the callback runs synchronously on the caller's thread. Otherwise it runs
     * later on the main thread. Only the application context is captured, so the background task
     * does not hold the activity.
     */
    fun loadAsync(activity: AppCompatActivity, file: File, callback: PreviewCallback) {
        val key = cacheKeyFor(file)
        cache.get(key)?.let {
            callback.onResult(it)
            return
        }
        val appCtx = activity.applicationContext
        executor.execute {
            val result = resolveBlocking(appCtx, file)
            // The result is stored even when it has no bitmap. Two concurrent calls for the same
            // uncached file both resolve it, and the later put wins.
            cache.put(key, result)
            mainHandler.post { callback.onResult(result) }
        }
    }

    /**
     * 缩略图内存缓存 key（路径|修改时间|大小）。
     */
    fun cacheKeyFor(file: File): String =
        "${file.absolutePath}|${file.lastModified()}|${file.length()}"

    /** 规范化缩略图键：小写，其余字符替换为 `_`，最多 80 个字符。 */
    fun normalizeThumbKey(s: String): String {
        val t = s.trim().lowercase(Locale.ROOT)
        // Runs of disallowed characters collapse into a single "_". For example, "  My Face.HWT "
        // trims and lowercases to "my face.hwt" and becomes "my_face_hwt".
        return t.replace(Regex("[^a-z0-9\\u4e00-\\u9fa5_-]+"), "_").take(80)
    }

    /**
     * Receives the resolved preview. It runs on the main thread after a background resolve, or
     * inline on a cache hit.
     */
    fun interface PreviewCallback {
        fun onResult(result: PreviewResult)
    }

    /**
     * 用正则提取 description.xml 标签文本（不做 DTD/XML Schema 校验）。
     */
    fun parseDescriptionXml(xml: String): HwtXmlMeta {
        // Strips a leading UTF-8 byte order mark so it cannot end up in front of the first tag.
        val body = xml.removePrefix("\uFEFF")
        fun tag(name: String): String? {
            // 非贪婪；子分组可为空白允许 `<a>x</a>` 与 `<a> x </a>`
            val re = Regex("<$name>\\s*([^<]*?)\\s*</$name>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            // The captured text cannot contain '<', so a tag holding nested elements or CDATA does
            // not match. Only the first occurrence counts, and blank text becomes null so the
            // fallback chains below move on.
            return re.find(body)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
        }
        // The title prefers "title-cn", then "title_cn", then "title". The author falls back to
        // "designer".
        return HwtXmlMeta(
            title = tag("title-cn") ?: tag("title_cn") ?: tag("title"),
            version = tag("version"),
            author = tag("author") ?: tag("designer"),
            screen = tag("screen")
        )
    }

    /**
     * Does file, zip and decoding work on the calling thread; loadAsync calls it from the pool.
     * Its steps run cheapest-first: existence check, extension check, then one vendor helper and a
     * zip scan.
     */
    fun resolveBlocking(context: Context, file: File): PreviewResult {
        if (!file.exists() || !file.isFile) {
            return PreviewResult(null, isWatchfaceCandidate = false)
        }
        val ext = extensionOf(file.name)
        if (ext !in WATCHFACE_EXTENSIONS) {
            return PreviewResult(null, isWatchfaceCandidate = false)
        }
        val uri = Uri.fromFile(file)
        // This localized hint is the subtitle of every candidate for which no image could be
        // produced.
        val emptyHint = context.getString(R.string.vb_r2_dev_wf_preview_unsupported)
        // Every branch except "hnt"/"hwt" returns. Only those two extensions reach the
        // HuaweiFwHelper step after this block, and only when the package scan returned null.
        when (ext) {
            "hnt", "hwt" -> {
                tryHonorHuaweiZip(context, file)?.let { return@resolveBlocking it }
            }
            "zpk", "zip", "wfz" -> {
                tryGenericZipPreview(context, file)?.let { return@resolveBlocking it }
                return PreviewResult(
                    bitmap = null,
                    subtitle = emptyHint,
                    isWatchfaceCandidate = true,
                )
            }
            "wfb", "pbw" -> {
                tryGenericZipPreview(context, file)?.let { return@resolveBlocking it }
                return PreviewResult(
                    bitmap = null,
                    subtitle = emptyHint,
                    isWatchfaceCandidate = true,
                )
            }
            "bin" -> {
                tryGenericZipPreview(context, file)?.let { return@resolveBlocking it }
                return PreviewResult(
                    bitmap = null,
                    subtitle = emptyHint,
                    isWatchfaceCandidate = true,
                )
            }
            else -> {
                return PreviewResult(
                    bitmap = null,
                    subtitle = emptyHint,
                    isWatchfaceCandidate = true,
                )
            }
        }
        // Used for "hnt"/"hwt" files whose package scan found no cover, no always-on image and no
        // description.xml, or threw.
        try {
            val helper = HuaweiFwHelper(context, uri)
            helper.previewBitmap?.let {
                val desc = helper.watchfaceDescription
                val title = desc?.title?.takeIf { u -> u.isNotBlank() }
                val body = desc?.version?.takeIf { b -> b.isNotBlank() }
                val headers = desc?.author?.takeIf { h -> h.isNotBlank() }
                // Non-blank body and headers are joined with " · ". If both are missing, there is
                // no subtitle.
                val extra = listOfNotNull(body, headers).joinToString(" · ").takeIf { it.isNotBlank() }
                return PreviewResult(
                    scaleDown(it),
                    title = title,
                    subtitle = extra,
                    version = desc?.version,
                    screenSpec = desc?.screen,
                    isWatchfaceCandidate = true
                )
            }
        } catch (_: Throwable) { }
        tryGenericZipPreview(context, file)?.let { return@resolveBlocking it }
        return PreviewResult(
            bitmap = null,
            subtitle = emptyHint,
            isWatchfaceCandidate = true,
        )
    }

    /** 读取 HWT/HNT 包内的 description.xml 与 preview/ 目录下的封面、息屏预览图。 */
    private fun tryHonorHuaweiZip(context: Context, file: File): PreviewResult? = runCatching {
        // runCatching turns any failure, such as a file that is not a zip or a corrupt entry, into
        // null. The caller then moves on to HuaweiFwHelper.
        ZipFile(file).use { zip ->
            // 按给定路径顺序查找（精确路径优先，其次按后缀匹配），返回第一张可解码的图
            fun decodeEntry(paths: List<String>): Bitmap? {
                for (p in paths) {
                    val entry = zip.getEntry(p)
                        ?: zip.entries().asSequence().firstOrNull {
                            // Falls back to a case-insensitive match on the whole name or on a
                            // path suffix. For example, "preview/cover.jpg" also finds
                            // "Watch/Preview/Cover.JPG". Each fallback scans all entries.
                            !it.isDirectory && (it.name.equals(p, ignoreCase = true) || it.name.endsWith("/$p", true))
                        }
                    if (entry != null) {
                        decodeZipBitmap(zip, entry)?.let { return it }
                    }
                }
                return null
            }

            val metaEntry = zip.getEntry("description.xml")
                ?: zip.entries().asSequence().firstOrNull {
                    // Compares only the base name, so a description.xml in any folder qualifies
                    // when none sits at the root.
                    !it.isDirectory && it.name.substringAfterLast('/', it.name).equals("description.xml", true)
                }
            val meta = metaEntry?.let { e ->
                zip.getInputStream(e).use { s ->
                    // 超过 128 KiB 的描述文件不解析
                    val limit = 128 * 1024
                    // One byte beyond the limit is read so oversize files can be detected. A
                    // 131072-byte file is parsed, while a larger one fills all 131073 bytes and
                    // yields null metadata.
                    val buf = ByteArray(limit + 1)
                    var total = 0
                    // A single read may return fewer bytes than requested, so the loop keeps
                    // reading until the buffer is full or the stream ends.
                    while (total < buf.size) {
                        val n = s.read(buf, total, buf.size - total)
                        if (n <= 0) break
                        total += n
                    }
                    if (total <= limit) parseDescriptionXml(String(buf, 0, total, Charsets.UTF_8)) else null
                }
            }

            // Image entries under any "preview/" folder, sorted by name. This gives the fallbacks
            // below a stable order.
            val previewImages = zip.entries().asSequence()
                .filter { e ->
                    val n = e.name.lowercase(Locale.ROOT)
                    !e.isDirectory && (n.startsWith("preview/") || n.contains("/preview/")) &&
                        (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp"))
                }
                .sortedBy { it.name }
                .toList()

            // Fixed names are tried in priority order, and the first that decodes becomes the
            // cover.
            var cover = decodeEntry(
                listOf(
                    "preview/cover.jpg",
                    "preview/cover.png",
                    "preview/preview.png",
                    "preview/icon_small.jpg",
                    "preview/icon_small.png",
                )
            )
            if (cover == null) {
                // Takes the first non-always-on preview image in zip order. If that one fails to
                // decode, the sorted list is tried next, skipping undecodable entries.
                val entry = zip.entries().asSequence()
                    .filter { !it.isDirectory }
                    .firstOrNull {
                        val n = it.name.lowercase(Locale.ROOT)
                        (n.startsWith("preview/") || n.contains("/preview/")) &&
                            !n.contains("aod") &&
                            (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".webp"))
                    }
                if (entry != null) {
                    cover = decodeZipBitmap(zip, entry)
                }
                if (cover == null) {
                    cover = previewImages.asSequence()
                        .filterNot { it.name.lowercase(Locale.ROOT).contains("aod") }
                        .firstNotNullOfOrNull { e -> decodeZipBitmap(zip, e) }
                }
            }
            // The always-on image uses its own fixed names. Failing those, it uses the first
            // decodable sorted preview entry whose name contains "aod".
            var aod = decodeEntry(
                listOf(
                    "preview/aod.jpg",
                    "preview/aod.png",
                    "preview/preview_aod.png",
                    "preview/aod_cover.jpg",
                )
            )
            if (aod == null) {
                aod = previewImages.asSequence()
                    .filter { it.name.lowercase(Locale.ROOT).contains("aod") }
                    .firstNotNullOfOrNull { e -> decodeZipBitmap(zip, e) }
            }
            // Returning null only when all three are missing lets the caller try HuaweiFwHelper.
            // Metadata alone is enough to produce a result without a bitmap.
            if (cover == null && aod == null && meta == null) {
                return@use null
            }
            val screenNice = meta?.screen?.let { code ->
                runCatching {
                    // 屏规格映射
                    val specs = hashMapOf(
                        "HWHD01" to "390*390",
                        "HWHD02" to "454*454",
                        "HWHD03" to "240*120",
                        "HWHD04" to "160*80",
                        "HWHD05" to "460*188",
                        "HWHD06" to "456*280",
                        "HWHD07" to "368*194",
                        "HWHD08" to "320*320",
                        "HWHD09" to "466*466",
                        "HWHD10" to "360*320",
                        "HWHD11" to "480*336",
                        "HWHD12" to "240*240",
                        "HWHD13" to "480*408",
                        "HWHD14" to "482*286",
                        "HNHD01" to "466*466",
                        "HNHD02" to "368*194",
                        "HNHD03" to "450*390",
                        "HNHD04" to "454*454",
                        "HNHD05" to "402*256",
                        "QXHD01" to "402*256",
                        "QXHD02" to "502*410",
                    )
                    // A listed code gains its size, for example "HWHD02" becomes "HWHD02
                    // (454*454)". An unlisted one stays bare.
                    val spec = specs.getOrDefault(code, code)
                    if (spec.isNullOrBlank() || spec == code) code else "$code ($spec)"
                }.getOrDefault(code)
            }
            // Missing parts are dropped before joining. A typical subtitle reads "HWHD02 (454*454)
            // · v1.0 · <author> · <has-AOD text>".
            val lines = listOfNotNull(
                screenNice,
                meta?.version?.let { v -> "v$v" },
                meta?.author,
                if (aod != null) context.getString(R.string.vb_r2_dev_wf_preview_has_aod) else null,
            )
            PreviewResult(
                bitmap = cover,
                aodBitmap = aod,
                title = meta?.title,
                subtitle = lines.joinToString(" · ").takeIf { it.isNotBlank() },
                version = meta?.version,
                screenSpec = meta?.screen,
                isWatchfaceCandidate = true
            )
        }
    }.getOrNull()

    /**
     * Keeps the aspect ratio with the long side at 240. For example, 480×336 uses ratio 0.5 and
     * becomes 240×168. Bitmaps already within 240×240 are returned as they are.
     */
    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 240 && h <= 240) return bitmap
        val ratio = 240f / maxOf(w, h)
        val nw = (w * ratio).toInt().coerceAtLeast(1)
        val nh = (h * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }

    private fun decodeZipBitmap(zip: ZipFile, entry: ZipEntry): Bitmap? {
        // The first pass reads only the dimensions. The entry is then reopened because that stream
        // was consumed. Zero or negative dimensions mean the data is not a decodable image.
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .let { opts ->
                zip.getInputStream(entry).use { BitmapFactory.decodeStream(it, null, opts) }
                if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
                opts.inJustDecodeBounds = false
                opts.inSampleSize = 1
                val maxDim = maxOf(opts.outWidth, opts.outHeight)
                // Doubles the power-of-two sample size until the long side fits in 480. For
                // example, 1000 px goes 1 → 2 → 4 and decodes near 250 px, before scaleDown caps
                // it at 240.
                while (maxDim / opts.inSampleSize > 480) opts.inSampleSize *= 2
                return zip.getInputStream(entry).use { BitmapFactory.decodeStream(it, null, opts) }
                    ?.let { bm -> scaleDown(bm) }
            }
    }

    /**
     * Works for any zip-based file. A non-zip file throws on opening, and the exception becomes
     * null.
     */
    private fun tryGenericZipPreview(context: Context, file: File): PreviewResult? {
        return try {
            ZipFile(file).use { zip ->
                val best = zip.entries().toList()
                    .filter { e ->
                        val base = e.name.lowercase(Locale.ROOT)
                        base.endsWith(".png") || base.endsWith(".jpg") || base.endsWith(".jpeg") ||
                            base.endsWith(".webp") || base.endsWith(".gif")
                    }
                    .filter { e ->
                        val p = e.name.lowercase(Locale.ROOT)
                        "preview" in p || "watch" in p || "thumb" in p ||
                            "ui/" in p || "face" in p || "umg" in p || "bg" in p
                    }
                    .sortedWith(compareBy<ZipEntry> { it.name.length })
                // Candidates must be images whose path holds one of the listed keywords. They are
                // tried shortest path first, and the first that decodes wins.
                var bmp: Bitmap? = null
                for (c in best) {
                    bmp = decodeZipBitmap(zip, c)
                    if (bmp != null) break
                }
                // This return exits the whole function with null while the zip is still closed by
                // use.
                if (bmp == null) return null
                PreviewResult(
                    bmp,
                    subtitle = context.getString(R.string.vb_r2_dev_wf_preview_local),
                    isWatchfaceCandidate = true
                )
            }
        } catch (_: Throwable) { null }
    }
}
