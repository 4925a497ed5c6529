/*
 * HTTP requests on a network the app joined for a device (a camera's Wi-Fi): [get] sends a GET
 * with the given headers and hands back the status, the headers (names in lower case) and the
 * body, which the caller closes.
 */
package nodomain.freeyourgadget.gadgetbridge.util.internethelper

import java.io.Closeable
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object InternetHelperHttpClient {
    class Response(
        val networkId: Long,
        val status: Int,
        val headers: Map<String, String>,
        val body: InputStream,
        private val connection: HttpURLConnection,
    ) : Closeable {
        override fun close() {
            body.close()
            connection.disconnect()
        }
    }

    fun get(url: String, networkId: Long, headers: Map<String, String>): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 20000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        val status = connection.responseCode
        val responseHeaders = connection.headerFields.filterKeys { it != null }
            .map { (name, values) -> name.lowercase() to values.joinToString(",") }.toMap()
        val body = (if (status >= 400) connection.errorStream else connection.inputStream) ?: InputStream.nullInputStream()
        return Response(networkId, status, responseHeaders, body, connection)
    }
}
