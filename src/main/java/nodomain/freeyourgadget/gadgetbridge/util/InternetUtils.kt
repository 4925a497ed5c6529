/*
 * Plain HTTP requests whose answer is read as text together with its status code.
 */
package nodomain.freeyourgadget.gadgetbridge.util

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object InternetUtils {
    /** The status code of an answer (null when none came) and its body. */
    class StringResponse(val statusCode: Int?, val body: String?)

    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /** Sends a GET of [uri] with [headers]; an I/O failure is thrown. */
    fun doStringRequestWithStatus(uri: Uri, headers: Map<String, String> = emptyMap()): StringResponse {
        val request = Request.Builder().url(uri.toString())
        headers.forEach { (name, value) -> request.header(name, value) }
        client.newCall(request.build()).execute().use { response ->
            return StringResponse(response.code, response.body.string())
        }
    }
}
