/*
 * Stand-in for the diagnostics reports server the app's problem reports go to: a small HTTPS
 * server on this machine (see StandInTls) that takes POST /v1/diagnostics/reports with a report's
 * JSON, keeps it and answers with its report_id, as the acknowledgement the app waits for; a
 * report without a report_id is answered 400. The vb_diagnostics_server setting points at it.
 */
package standins

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject

object DiagnosticsServerStandIn {
    private var server: HttpsServer? = null
    val reports: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())

    val url: String get() = "https://${StandInTls.host}:${start().address.port}"

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/v1/diagnostics/reports") { exchange ->
            exchange.use { x ->
                val report = runCatching { JSONObject(String(x.requestBody.readBytes(), Charsets.UTF_8)) }.getOrNull()
                val id = report?.optString("report_id").orEmpty()
                val answer = if (x.requestMethod != "POST" || id.isEmpty()) "{}" else JSONObject().put("report_id", id).toString()
                if (id.isNotEmpty()) reports += report!!
                val bytes = answer.toByteArray()
                x.responseHeaders.add("Content-Type", "application/json")
                x.sendResponseHeaders(if (id.isEmpty()) 400 else 200, bytes.size.toLong())
                x.responseBody.write(bytes)
            }
        }
        it.start()
        server = it
    }
}
