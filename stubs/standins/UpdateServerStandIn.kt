/*
 * Stand-in for the app's update server (its release API): a small HTTPS server on this machine
 * (see StandInTls) that lists the releases published to it, newest first, in the release API's
 * JSON form (tag, notes, pre-release flag, APK and .sha256 assets) with an ETag for conditional
 * requests, and serves each release's APK and its SHA-256 file. The app's update-server setting
 * (vitabridge_update_server) points at it.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object UpdateServerStandIn {
    class Release(val tag: String, val apk: ByteArray, val notes: String, val prerelease: Boolean) {
        val apkName = "VitaBridge-$tag-release.apk"
        /** The checksum the server publishes; a test may set a wrong one. */
        var sha256: String = sha256(apk)
    }

    private var server: HttpsServer? = null
    private val releases = ArrayList<Release>()
    /** Requests seen, as "METHOD path", for tests. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val base: String get() = "https://${StandInTls.host}:${start().address.port}"
    val url: String get() = "$base/v1/app/releases"

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/") { exchange -> handle(exchange) }
        it.start()
        server = it
    }

    @Synchronized
    fun publish(tag: String, notes: String = "", prerelease: Boolean = false, apk: ByteArray = apkFor(tag)): Release =
        Release(tag, apk, notes, prerelease).also { releases.add(0, it) }

    @Synchronized
    fun reset() {
        releases.clear()
        requests.clear()
    }

    /** A small APK archive (a zip) for the tag. */
    fun apkFor(tag: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("versionName=$tag".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Synchronized
    private fun listing(): String = JSONArray(releases.map { release ->
        JSONObject()
            .put("tag_name", release.tag)
            .put("name", release.tag)
            .put("body", release.notes)
            .put("draft", false)
            .put("prerelease", release.prerelease)
            .put("html_url", "$base/releases/${release.tag}")
            .put("assets", JSONArray()
                .put(JSONObject().put("name", release.apkName).put("size", release.apk.size)
                    .put("browser_download_url", "$base/download/${release.tag}/${release.apkName}"))
                .put(JSONObject().put("name", "${release.apkName}.sha256")
                    .put("browser_download_url", "$base/download/${release.tag}/${release.apkName}.sha256")))
    }).toString()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        var status = 200
        var body = ByteArray(0)
        when {
            path == "/v1/app/releases" -> {
                val payload = listing().toByteArray()
                val etag = "\"${sha256(payload).take(16)}\""
                exchange.responseHeaders.add("ETag", etag)
                if (exchange.requestHeaders.getFirst("If-None-Match") == etag) status = 304 else body = payload
            }
            path.startsWith("/download/") -> {
                val (tag, name) = path.removePrefix("/download/").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val release = synchronized(this) { releases.firstOrNull { it.tag == tag } }
                when {
                    release == null -> status = 404
                    name == release.apkName -> body = release.apk
                    name == "${release.apkName}.sha256" -> body = "${release.sha256}  ${release.apkName}\n".toByteArray()
                    else -> status = 404
                }
            }
            else -> status = 404
        }
        exchange.sendResponseHeaders(status, if (status == 304 || body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { if (body.isNotEmpty()) it.write(body) }
    }
}
