/*
 * Checks for newer releases of the app, then downloads, verifies and hands an APK to the system
 * installer. checkForUpdate tries two JSON release endpoints in order and then the GitHub Atom
 * feed. It uses AppVersion to pick the highest acceptable version above the running one, and
 * stores the outcome in the default shared preferences, which hasCachedNewerUpdate reads later.
 * downloadAndVerifyApk takes the chosen UpdateRelease and fetches it through executeTrustedGet,
 * which keeps every redirect hop on the isTrustedUrl allowlist. It checks the file and, when
 * possible, its SHA-256, and returns the file that launchApkInstaller passes to the installer. All
 * network calls are blocking OkHttp calls, so they must not run on the Android main thread.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.preference.PreferenceManager

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray
import org.slf4j.LoggerFactory

/**
 * Release update checker + downloader. Checks the app release API → api.github.com → releases.atom,
 * caches etag / payload, and downloads APKs into cacheDir/updates/ with a trusted-host allowlist
 * and optional SHA-256 verification.
 *
 * 更新安裝資料夾 cacheDir/updates/。
 */
object VitaBridgeAppUpdater {
    @JvmField
    val LOG = LoggerFactory.getLogger(VitaBridgeAppUpdater::class.java)
    /**
     * Version of the running app. Every release tag is compared against it, and its pre-release
     * part sets the default for whether pre-releases are included.
     */
    private const val APP_VERSION = "0.1.0-beta.2"
    private const val UPDATE_REPO = "example-dev/example-app"
    private const val API_URL = "https://api.github.com/repos/$UPDATE_REPO/releases?per_page=10"
    private const val APP_RELEASE_API_URL = "https://api.updates.example/v1/app/releases"
    private const val ATOM_URL = "https://github.com/$UPDATE_REPO/releases.atom"
    private const val DEFAULT_RELEASES_URL = "https://github.com/$UPDATE_REPO/releases"
    private const val USER_AGENT = "VitaBridge/$APP_VERSION"
    /**
     * Minimum gap between automatic checks: 24 h = 86,400,000 ms. Forced checks ignore it.
     */
    private const val CACHE_TTL_MS = 24L * 60 * 60 * 1000

    // ETag conditional GET for the first update source; a 304 reuses the cached payload.
    private const val PREF_ETAG = "vitabridge_update_etag"
    /**
     * Raw body of the last successful JSON response, replayed when the first source answers 304.
     */
    private const val PREF_CACHED_JSON = "vitabridge_update_cached_json"
    /**
     * Name of the subfolder of cacheDir that holds downloads; it is used as a folder name, not a
     * preference key.
     */
    private const val PREF_UPDATE_DIR = "updates"

    /** The app's update server setting: the release API asked first, and whose host is trusted. */
    const val PREF_UPDATE_SERVER = "vitabridge_update_server"

    /** The release the user chose to skip; the check at launch doesn't offer it again. */
    const val PREF_SKIPPED_TAG = "vitabridge_update_skipped_tag"

    /**
     * Semantic version made of a numeric core and dot-separated pre-release identifiers. parse
     * drops build metadata, so it is never compared.
     */
    data class AppVersion(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val prerelease: List<String>,
    ) : Comparable<AppVersion> {
        /**
         * Compares major, minor and patch numerically first, and looks at the pre-release
         * identifiers only when all three are equal.
         */
        override fun compareTo(other: AppVersion): Int {
            if (major != other.major) return major.compareTo(other.major)
            if (minor != other.minor) return minor.compareTo(other.minor)
            if (patch != other.patch) return patch.compareTo(other.patch)
            val a = prerelease
            val b = other.prerelease
            if (a.isEmpty() && b.isEmpty()) return 0
            // A version without pre-release identifiers ranks above any pre-release of the same
            // core, so 1.2.0 > 1.2.0-rc.1.
            if (a.isEmpty()) return 1
            if (b.isEmpty()) return -1
            // Identifiers are compared pairwise. A list that runs out first ranks lower, so
            // 1.0.0-alpha < 1.0.0-alpha.1.
            for (i in 0 until maxOf(a.size, b.size)) {
                if (i >= a.size) return -1
                if (i >= b.size) return 1
                val x = a[i]
                val y = b[i]
                if (x == y) continue
                // Numeric identifiers compare as numbers and rank below text: beta.2 < beta.10
                // because 2 < 10, and 1 < alpha. Other identifiers compare case-insensitively.
                // Digit strings too long for Long become null here and are compared as text.
                val xn = x.toLongOrNull()
                val yn = y.toLongOrNull()
                return when {
                    xn != null && yn != null -> xn.compareTo(yn)
                    xn != null -> -1
                    yn != null -> 1
                    else -> x.compareTo(y, ignoreCase = true)
                }
            }
            // Reached only when both lists hold the same identifiers.
            return 0
        }

        companion object {
            @JvmField
            val PATTERN = Regex("""^[vV]?(\d+)\.(\d+)(?:\.(\d+))?(?:-([0-9A-Za-z.-]+))?(?:\+.*)?$""")
            /**
             * Trims the input and returns null for null or non-matching text. A missing patch
             * becomes 0, e.g. v1.4 → 1.4.0. 1.2.3-beta.2+build.5 → 1, 2, 3, [beta, 2]. An absent
             * pre-release splits to one empty string, which the filter removes.
             */
            fun parse(raw: String?): AppVersion? {
                val m = PATTERN.matchEntire(raw?.trim().orEmpty()) ?: return null
                return AppVersion(
                    m.groupValues[1].toInt(),
                    m.groupValues[2].toInt(),
                    m.groupValues[3].ifEmpty { "0" }.toInt(),
                    m.groupValues[4].split('.').filter { it.isNotEmpty() },
                )
            }
        }
    }

    /**
     * One candidate release, used for display and for download. apkUrl and sha256Url are null when
     * no trusted asset exists, and apkSizeBytes is 0 when the size is unknown.
     */
    data class UpdateRelease(
        val tagName: String,
        val version: AppVersion,
        val title: String,
        val notes: String,
        val htmlUrl: String,
        val apkUrl: String?,
        val apkName: String?,
        val apkSizeBytes: Long,
        val sha256Url: String?,
        val isPrerelease: Boolean,
        val publishedAt: String?,
    )

    /**
     * Outcome of checkForUpdate. Skipped means no request was made, because of the auto-check
     * setting or the 24-hour throttle.
     */
    sealed class CheckResult {
        data class UpdateAvailable(val release: UpdateRelease) : CheckResult()
        data object UpToDate : CheckResult()
        data object Skipped : CheckResult()
        data class NetworkError(val message: String) : CheckResult()
    }

    /**
     * Thrown when the checksum file has no usable hash or the hash differs. Because it is an
     * IOException, generic IO handlers also catch it.
     */
    class ChecksumMismatchException(message: String) : java.io.IOException(message)

    /**
     * Queries the sources in order and returns the newest acceptable release. When some source
     * answered, it also updates the last-check time and the stored available tag.
     */
    @JvmStatic
    fun checkForUpdate(context: Context, force: Boolean): CheckResult {
        val now = System.currentTimeMillis()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
        /**
         * Without force, a disabled auto-check or a check less than 24 h ago returns Skipped. A
         * last value of 0 means never checked. Example: last check 10 h ago → Skipped.
         */
        if (!force) {
            if (!prefs.getBoolean("vitabridge_update_auto_check", true)) return CheckResult.Skipped
            val last = prefs.getLong("vitabridge_update_last_check_ms", 0L)
            if (last > 0L && now - last < CACHE_TTL_MS) return CheckResult.Skipped
        }

        val current = AppVersion.parse(APP_VERSION)
        val currentIsPrerelease = current?.prerelease?.isNotEmpty() == true
        /**
         * Follows the stored preference when one exists. Otherwise pre-releases are included
         * exactly when the running version is itself a pre-release.
         */
        val includePre = if (prefs.contains("vitabridge_update_include_prerelease")) {
            prefs.getBoolean("vitabridge_update_include_prerelease", currentIsPrerelease)
        } else {
            currentIsPrerelease
        }
        val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
        /**
         * Only the language code counts: any zh locale selects the Chinese section of release
         * notes.
         */
        val isChinese = locale.language == "zh"

        var latest: UpdateRelease? = null
        var networkError: String? = null
        /**
         * Set when any source delivers a body. Without it the result is NetworkError and the
         * last-check time is not written.
         */
        var sawOkResponse = false

        val cachedPayload = prefs.getString(PREF_CACHED_JSON, null)?.takeIf { it.isNotBlank() }
        val cachedEtag = prefs.getString(PREF_ETAG, null)?.takeIf { it.isNotBlank() }

        /**
         * Walks a GitHub-style releases array and keeps the highest non-draft version above the
         * running one, skipping pre-releases unless they are included. Malformed JSON or an
         * unparseable running version gives null.
         */
        fun parseGithubReleasesJson(jsonStr: String): UpdateRelease? {
            val current = AppVersion.parse(APP_VERSION) ?: return null
            val arr = runCatching { JSONArray(jsonStr) }.getOrNull() ?: return null
            var best: UpdateRelease? = null
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                if (obj.optBoolean("draft", false)) continue
                val tag = obj.optString("tag_name", "").trim()
                val version = AppVersion.parse(tag) ?: continue
                // A release counts as a pre-release if it is flagged so or if its tag carries a
                // pre-release suffix.
                val preRelease = obj.optBoolean("prerelease", false) || version.prerelease.isNotEmpty()
                if (preRelease && !includePre) continue
                if (version <= current) continue
                // Only a strictly higher version replaces best, so among equal versions the first
                // one in array order wins.
                if (best != null && version <= best.version) continue

                // A missing or untrusted page link falls back to the general releases page.
                val htmlUrl = obj.optString("html_url", "").trim().takeIf { isTrustedUrl(it) } ?: DEFAULT_RELEASES_URL
                val assets = obj.optJSONArray("assets")
                var apkUrl: String? = null
                var apkName: String? = null
                var apkSize = 0L
                val shaAssetUrls = ArrayList<Pair<String, String>>()
                if (assets != null) {
                    for (ai in 0 until assets.length()) {
                        val asset = assets.optJSONObject(ai) ?: continue
                        val name = asset.optString("name", "").trim()
                        val url = asset.optString("browser_download_url", "").trim()
                        if (name.isEmpty() || !isTrustedUrl(url)) continue
                        val lower = name.lowercase(Locale.US)
                        when {
                            // The first .apk is taken. It is replaced once by a later asset whose
                            // name contains release, unless the current pick already does.
                            // Example: app-debug.apk followed by app-release.apk selects
                            // app-release.apk.
                            lower.endsWith(".apk") -> {
                                if (apkUrl == null ||
                                    (lower.contains("release") && !apkName.orEmpty().lowercase(Locale.US).contains("release"))
                                ) {
                                    apkUrl = url
                                    apkName = name
                                    apkSize = asset.optLong("size", 0L).coerceAtLeast(0L)
                                }
                            }
                            lower.endsWith(".sha256") -> shaAssetUrls.add(name to url)
                        }
                    }
                }
                val apkN = apkName
                // Prefers the checksum asset named exactly after the chosen APK, such as
                // app-release.apk.sha256, and otherwise takes any .sha256 asset. Null means the
                // download will not be verified.
                val sha256Url = apkN?.let { shaAssetUrls.firstOrNull { it.first == "$apkN.sha256" }?.second }
                    ?: shaAssetUrls.firstOrNull()?.second
                best = UpdateRelease(
                    tagName = tag,
                    version = version,
                    title = obj.optString("name", "").trim().ifEmpty { tag },
                    notes = extractConciseNotes(obj.optString("body", ""), isChinese),
                    htmlUrl = htmlUrl,
                    apkUrl = apkUrl,
                    apkName = apkName,
                    apkSizeBytes = apkSize,
                    sha256Url = sha256Url,
                    isPrerelease = preRelease,
                    publishedAt = obj.optString("published_at", "").trim().takeIf { it.isNotEmpty() },
                )
            }
            return best
        }

        /**
         * Redirects are not followed, so a 3xx answer from a source counts as a failed tier and
         * the request never moves to another host.
         */
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        /**
         * Sources in priority order. The ETag cache applies only to the first one.
         */
        val urlsToTry = listOf(
            prefs.getString(PREF_UPDATE_SERVER, null)?.takeIf { it.isNotBlank() } ?: APP_RELEASE_API_URL,
            API_URL,
        )
        var foundSource = false
        for ((index, url) in urlsToTry.withIndex()) {
            try {
                val requestBuilder = Request.Builder()
                    .url(url)
                    .header("Accept", "application/vnd.github+json, application/json")
                    .header("User-Agent", USER_AGENT)

                // The conditional header is sent only when both the ETag and the body are cached,
                // because a 304 can only be served from a stored body.
                if (index == 0 && cachedEtag != null && cachedPayload != null) {
                    requestBuilder.header("If-None-Match", cachedEtag)
                }

                val request = requestBuilder.build()
                // use closes the response. The block yields the payload, or null after writing a
                // failure message into networkError.
                val payload = client.newCall(request).execute().use { response ->
                    when {
                        response.code == 304 ->
                            // 304 Not Modified: ETag still valid -> reuse the cached body.
                            cachedPayload
                        response.code !in 200..299 -> {
                            LOG.warn("Update check tier {} returned HTTP {}", index + 1, response.code)
                            networkError = "HTTP ${response.code}"
                            null
                        }
                        else -> {
                            val raw = response.body.string()
                            if (raw.isBlank()) {
                                networkError = "Empty response ($url)"
                                null
                            } else {
                                // Persist the payload so a later 304 response can reuse it.
                                prefs.edit {
                                    if (index == 0) {
                                        if (raw.isBlank()) remove(PREF_CACHED_JSON) else putString(PREF_CACHED_JSON, raw)
                                        val etag = response.header("ETag")?.takeIf { it.isNotBlank() }
                                        if (etag != null) {
                                            if (etag.isBlank()) remove(PREF_ETAG) else putString(PREF_ETAG, etag)
                                        }
                                    }
                                }
                                raw
                            }
                        }
                    }
                }
                // The first source that yields a payload ends the loop, even if the payload holds
                // no newer release. In that case the Atom feed is never consulted.
                if (payload != null) {
                    sawOkResponse = true
                    latest = parseGithubReleasesJson(payload)
                    foundSource = true
                    break
                }
            } catch (e: Exception) {
                // A connection, timeout or body error marks this tier as failed and moves on to
                // the next. networkError keeps only the latest message.
                LOG.warn("Update check tier {} failed: {}", index + 1, e.javaClass.simpleName)
                networkError = e.message ?: e.javaClass.simpleName
            }
        }

        /**
         * The Atom feed is the fallback when neither JSON source produced a payload.
         */
        if (!foundSource) {
            try {
                val request = Request.Builder()
                    .url(ATOM_URL)
                    .header("Accept", "application/atom+xml, application/xml")
                    .header("User-Agent", USER_AGENT)
                    .build()
                val xml = client.newCall(request).execute().use { response ->
                    if (response.code !in 200..299) {
                        networkError = "Atom HTTP ${response.code}"
                        null
                    } else {
                        response.body.string().takeIf { it.isNotBlank() }
                    }
                }
                if (xml != null) {
                    val factory = javax.xml.parsers.DocumentBuilderFactory.newInstance()
                    factory.isNamespaceAware = true
                    // Disables DOCTYPE declarations and external entities. runCatching lets a
                    // parser that rejects a feature continue with its defaults.
                    runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                    runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
                    runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                    // Malformed XML gives null and therefore no release, but the response still
                    // counts as answered.
                    val doc = runCatching {
                        factory.newDocumentBuilder()
                            .parse(ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)))
                    }.getOrNull()
                    var atomLatest: UpdateRelease? = null
                    // Uses the outer current; when the running version is unparseable, every entry
                    // is skipped.
                    if (current != null && doc != null) {
                        val entries = doc.getElementsByTagName("entry")
                        for (i in 0 until entries.length) {
                            val entry = entries.item(i) as? org.w3c.dom.Element ?: continue
                            val linkEls = entry.getElementsByTagName("link")
                            val htmlUrl = if (linkEls.length > 0) {
                                (linkEls.item(0) as? org.w3c.dom.Element)?.getAttribute("href")?.trim().orEmpty()
                            } else {
                                ""
                            }
                            val id = entry.getElementsByTagName("id").item(0)?.textContent?.trim().orEmpty()
                            // Takes the tag from the link path after /releases/tag/, e.g.
                            // .../releases/tag/v0.2.0 → v0.2.0, or else from the last segment of
                            // the entry id. Entries yielding neither are skipped.
                            val tag = when {
                                htmlUrl.contains("/releases/tag/") ->
                                    htmlUrl.substringAfterLast("/releases/tag/").trim()
                                id.contains('/') -> id.substringAfterLast('/').trim()
                                else -> ""
                            }
                            if (tag.isEmpty()) continue
                            val version = AppVersion.parse(tag) ?: continue
                            // Atom entries carry no prerelease flag, so only the tag suffix
                            // decides.
                            val preRelease = version.prerelease.isNotEmpty()
                            if (preRelease && !includePre) continue
                            if (version <= current) continue
                            if (atomLatest != null && version <= (atomLatest.version)) continue

                            val title = entry.getElementsByTagName("title").item(0)?.textContent?.trim().orEmpty()
                                .ifEmpty { tag }
                            val updated = entry.getElementsByTagName("updated").item(0)?.textContent?.trim()
                            val contentRaw = entry.getElementsByTagName("content").item(0)?.textContent.orEmpty()
                            // Replaces markup tags with newlines and decodes a few common
                            // entities, turning the HTML content into text for
                            // extractConciseNotes.
                            val stripped = contentRaw.replace(Regex("<[^>]+>"), "\n")
                                .replace("&amp;", "&")
                                .replace("&lt;", "<")
                                .replace("&gt;", ">")
                                .replace("&quot;", "\"")
                                .replace("&#39;", "'")
                                .replace("&nbsp;", " ")
                            val notes = extractConciseNotes(stripped, isChinese)
                            val safeHtml = htmlUrl.takeIf { isTrustedUrl(it) } ?: "$DEFAULT_RELEASES_URL/tag/$tag"
                            // The feed lists no assets, so the APK and checksum URLs are built
                            // from a fixed naming pattern. Tag v0.2.0 gives
                            // VitaBridge-v0.2.0-release.apk under releases/download/v0.2.0. The
                            // size is unknown and is set to 0.
                            val apkName = "VitaBridge-$tag-release.apk"
                            val assetBase = "https://github.com/$UPDATE_REPO/releases/download/$tag"
                            atomLatest = UpdateRelease(
                                tagName = tag,
                                version = version,
                                title = title,
                                notes = notes,
                                htmlUrl = safeHtml,
                                apkUrl = "$assetBase/$apkName".takeIf { isTrustedUrl(it) },
                                apkName = apkName,
                                apkSizeBytes = 0L,
                                sha256Url = "$assetBase/$apkName.sha256".takeIf { isTrustedUrl(it) },
                                isPrerelease = preRelease,
                                publishedAt = updated?.takeIf { it.isNotEmpty() },
                            )
                        }
                    }
                    latest = atomLatest
                    sawOkResponse = true
                }
            } catch (e: Exception) {
                LOG.warn("Update check tier 3 (atom) failed: {}", e.javaClass.simpleName)
                networkError = e.message ?: e.javaClass.simpleName
            }
        }

        /**
         * Reached when no source answered: both JSON tiers and the Atom feed failed.
         */
        if (!sawOkResponse) {
            return CheckResult.NetworkError(networkError ?: "Network error")
        }
        /**
         * The check time is saved only after a source answered, so an offline attempt does not
         * delay the next automatic check.
         */
        prefs.edit { putLong("vitabridge_update_last_check_ms", now) }
        /**
         * The stored tag mirrors this result. It is removed when nothing newer was found, so
         * hasCachedNewerUpdate stops reporting a release.
         */
        prefs.edit {
            val tag = latest?.tagName?.takeIf { it.isNotBlank() }
            if (tag != null) {
                putString("vitabridge_update_available_tag", tag)
            } else {
                remove("vitabridge_update_available_tag")
            }
        }
        return latest?.let { CheckResult.UpdateAvailable(it) } ?: CheckResult.UpToDate
    }

    /**
     * Reduces a release body to short display text: optionally picks one language section, filters
     * lines, collapses blank runs and caps the length.
     */
    internal fun extractConciseNotes(body: String, preferChinese: Boolean): String {
        val normalized = body.replace("\r\n", "\n").trim()
        if (normalized.isEmpty()) return ""
        var scoped = normalized
        // A line reading ## 简体中文 splits bilingual notes. Chinese readers get the text after it and
        // everyone else the text before it. Without that line the whole body is kept.
        val headerRegex = Regex("(?m)^##\\s*简体中文\\s*$")
        val header = headerRegex.find(normalized)
        if (header != null) {
            scoped = if (preferChinese) {
                normalized.substring(header.range.last + 1).trim()
            } else {
                normalized.substring(0, header.range.first).trim()
            }
        }
        // Drops horizontal rules, table rows and SHA-256 lines, keeping every other line
        // untrimmed.
        val lines = scoped.lines()
            .mapNotNull { line ->
                val t = line.trim()
                when {
                    t.startsWith("---") -> null
                    t.startsWith("|") -> null
                    t.startsWith("SHA-256", ignoreCase = true) -> null
                    t.startsWith("APK SHA-256", ignoreCase = true) -> null
                    else -> line
                }
            }
        // Runs of three or more newlines become one blank line. Text over 1400 chars is cut: 2000
        // chars → the first 1400, trimmed, plus a line holding an ellipsis.
        var out = lines.joinToString("\n").replace(Regex("\\n{3,}"), "\n\n").trim()
        if (out.length > 1400) {
            val capped = out.take(1400).trimEnd()
            out = "$capped\n…"
        }
        return out
    }

    /**
     * Returns the tag saved by the last check only while it is still newer than the running
     * version, so after upgrading to it the result is null. No network access.
     */
    fun hasCachedNewerUpdate(context: Context): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        VitaBridgeTodaySnapshotLoader.localizedAppContext(context)
        val tag = prefs.getString("vitabridge_update_available_tag", null)?.takeIf { it.isNotBlank() }
            ?: return null
        val current = AppVersion.parse(APP_VERSION) ?: return null
        val latest = AppVersion.parse(tag) ?: return null
        return if (latest > current) tag else null
    }

    fun isTrustedUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        // Rejects unparseable strings and URIs without a host.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.scheme != "https") return false
        val host = uri.host?.lowercase(Locale.US) ?: return false
        val serverHost = PreferenceManager.getDefaultSharedPreferences(GBApplication.getContext())
            .getString(PREF_UPDATE_SERVER, null)?.let { runCatching { URI(it).host }.getOrNull() }
        return host == serverHost?.lowercase(Locale.US) ||
            host == "github.com" ||
            host == "api.github.com" ||
            host == "objects.githubusercontent.com" ||
            host == "release-assets.githubusercontent.com" ||
            host.endsWith(".githubusercontent.com")
    }

    /**
     * Downloads the release APK into cacheDir/updates, reporting progress per chunk. It then
     * checks the file signature and, when a checksum URL exists, the SHA-256. Returns the final
     * file, or throws and leaves no file behind. Coroutine cancellation is honoured between
     * chunks.
     */
    @JvmStatic
    suspend fun downloadAndVerifyApk(
        context: Context,
        release: UpdateRelease,
        onProgress: (Long, Long) -> Unit,
        onVerifying: () -> Unit,
    ): File {
        // The URL is checked against the allowlist again here, so a missing or untrusted URL fails
        // before any file is touched.
        val apkUrl = release.apkUrl?.takeIf { isTrustedUrl(it) }
            ?: throw java.io.IOException("No trusted APK download URL")
        val updateDir = File(context.cacheDir, PREF_UPDATE_DIR).apply { mkdirs() }
        // Every earlier file in the folder is deleted first, so the folder holds at most one
        // download.
        updateDir.listFiles()?.forEach { existing -> runCatching { existing.delete() } }

        val rawName = release.apkName ?: "VitaBridge-${release.tagName}.apk"
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and .apk is appended if missing: VitaBridge v1/2 → VitaBridge_v1_2.apk.
        val safeName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_").let {
            if (it.endsWith(".apk", ignoreCase = true)) it else "$it.apk"
        }
        // Data goes to a .part file and is renamed only after all checks pass, so the final name
        // never holds a partial or unverified download.
        val partial = File(updateDir, "${safeName}.part")
        val finalFile = File(updateDir, safeName)

        try {
            val client = OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            executeTrustedGet(apkUrl, client).use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP ${response.code}")
                val body = response.body ?: throw java.io.IOException("Empty APK body")
                // contentLength is -1 when the server sends no length. The fallback size may also
                // be 0, as for Atom releases, so onProgress can receive a total of 0.
                var total = body.contentLength()
                if (total <= 0L) total = release.apkSizeBytes
                val buffer = ByteArray(16384)
                var downloaded = 0L
                body.source().inputStream().use { input ->
                    java.io.FileOutputStream(partial).use { output ->
                        while (true) {
                            // Checked before each 16 KB read. A cancellation throws here, and the
                            // catch below deletes the partial file.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            onProgress(downloaded, total)
                        }
                        output.flush()
                    }
                }
            }

            // The first four bytes must equal the fixed archive signature checked below. Shorter
            // files or other content, such as an error page, are rejected.
            val header = ByteArray(4)
            val magicOk = partial.length() >= 4 && partial.inputStream().use { it.read(header) == 4 } &&
                header[0] == 0x50.toByte() && header[1] == 0x4B.toByte() &&
                header[2] == 0x03.toByte() && header[3] == 0x04.toByte()
            if (!magicOk) throw java.io.IOException("Downloaded file is not a valid APK archive")

            // Verification runs only when a trusted checksum URL exists. Otherwise the file is
            // accepted after the signature check.
            release.sha256Url?.takeIf { isTrustedUrl(it) }?.let { shaUrl ->
                onVerifying()
                coroutineContext.ensureActive()
                val client = OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build()
                val expected = executeTrustedGet(shaUrl, client).use { response ->
                    if (!response.isSuccessful) throw java.io.IOException("SHA-256 HTTP ${response.code}")
                    response.body?.string().orEmpty()
                }.let { text ->
                    if (text.isBlank()) null else {
                        // The first token of 64 hex digits, lowercased, is the expected hash, so
                        // hash-then-filename lines also work. If none is found,
                        // ChecksumMismatchException is thrown.
                        Regex("\\b([0-9a-fA-F]{64})\\b").find(text)?.groupValues?.get(1)?.lowercase(Locale.US)
                    }
                } ?: throw ChecksumMismatchException("Invalid .sha256 file format")
                val actual = computeSha256(partial)
                if (!actual.equals(expected, ignoreCase = true)) {
                    throw ChecksumMismatchException("SHA-256 mismatch")
                }
            }
            if (finalFile.exists()) finalFile.delete()
            // If the rename fails, the part file is copied to the final name and then deleted.
            if (!partial.renameTo(finalFile)) {
                partial.copyTo(finalFile)
                partial.delete()
            }
            return finalFile
        } catch (e: Throwable) {
            // Any failure, including cancellation, removes both files and rethrows the original
            // error.
            runCatching { partial.delete() }
            runCatching { finalFile.delete() }
            throw e
        }
    }

    /** downloadAndVerifyApk for the update dialog: null when the download or its check fails. */
    suspend fun downloadApkToCache(context: Context, release: UpdateRelease, onProgress: (Long, Long) -> Unit): File? =
        try {
            downloadAndVerifyApk(context, release, onProgress) {}
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.warn("Update download failed: {}", e.message)
            null
        }

    /** Remembers that the user skipped this release. */
    fun skipRelease(context: Context, release: UpdateRelease) =
        PreferenceManager.getDefaultSharedPreferences(context).edit { putString(PREF_SKIPPED_TAG, release.tagName) }

    /** Follow trusted-host redirects without auto-redirect (avoids untrusted hops). */
    fun executeTrustedGet(startUrl: String, client: OkHttpClient): Response {
        // Makes at most six requests. Each URL is checked against the allowlist before it is
        // fetched. A redirect response is closed and its Location is resolved against the current
        // URL, so relative paths work. The first non-redirect response is returned still open, and
        // the caller must close it.
        var url = startUrl
        repeat(6) {
            if (!isTrustedUrl(url)) throw java.io.IOException("Untrusted update host")
            val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).build()
            val response = client.newCall(request).execute()
            val code = response.code
            if (code in listOf(301, 302, 303, 307, 308)) {
                val location = response.header("Location").also { response.close() }
                if (location.isNullOrBlank()) throw java.io.IOException("Missing redirect location")
                url = URI(url).resolve(location).toString()
                // Ends only this iteration; the next pass fetches the new URL.
                return@repeat
            }
            return response
        }
        throw java.io.IOException("Too many redirects")
    }

    /**
     * Streams the file in 16 KB chunks and returns 64 lowercase hex characters, the same form as
     * the lowercased expected hash.
     */
    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(16384)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * LAUNCHED means only that the installer intent was started, not that installation succeeded.
     */
    enum class InstallLaunchResult {
        LAUNCHED,
        NEEDS_UNKNOWN_SOURCES_PERMISSION,
        FAILED,
    }

    /**
     * Launches the system installer for an already-downloaded APK, or reports that the user still has
     * to grant "Install unknown apps" (Android O+ requirement).
     *
     * 發起 ACTION_VIEW 安裝請求，由系統安裝器負責 UI。
     */
    fun launchApkInstaller(activity: AppCompatActivity, file: File): InstallLaunchResult {
        if (!file.isFile) return InstallLaunchResult.FAILED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            return InstallLaunchResult.NEEDS_UNKNOWN_SOURCES_PERMISSION
        }
        return try {
            // getUriForFile throws unless a FileProvider with this authority covers the file's
            // folder. Any exception here or from startActivity yields FAILED.
            val uri = FileProvider.getUriForFile(
                activity,
                "nodomain.freeyourgadget.vitabridge.update_provider",
                file,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            InstallLaunchResult.LAUNCHED
        } catch (e: Exception) {
            InstallLaunchResult.FAILED
        }
    }
}
