/*
 * Stand-in for the user's own webhook receiver (the server the webhook outlet posts to): a small
 * HTTPS server on this machine (see StandInTls) at path /hook. It checks each POST as a receiver
 * does: the bearer token when one is set, and the X-VitaBridge-Signature header, "sha256=" and the
 * hex HMAC-SHA256 of "<X-VitaBridge-Timestamp>.<body>" with the shared secret when one is set. A
 * delivery that fails a check is answered 401; one that passes is kept in received and answered
 * 200. While down is set it answers 503, as a receiver that is being restarted.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object WebhookReceiverStandIn {
    /** One accepted POST: its headers (names in lower case) and its JSON body. */
    class Delivery(val headers: Map<String, String>, val body: JSONObject)

    private var server: HttpsServer? = null

    /** The secret and token the receiver's operator set up; null checks nothing. */
    @Volatile var secret: String? = null
    @Volatile var bearerToken: String? = null
    @Volatile var down = false
    val received: MutableList<Delivery> = Collections.synchronizedList(ArrayList())
    /** Deliveries refused for a wrong or missing signature or token. */
    @Volatile var rejected = 0

    val url: String get() = "https://${StandInTls.host}:${start().address.port}/hook"

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(StandInTls.address, 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/hook") { exchange -> handle(exchange) }
        it.start()
        server = it
    }

    /** Forgets what was received and the receiver's settings, for the next test. */
    fun reset() {
        received.clear()
        rejected = 0
        secret = null
        bearerToken = null
        down = false
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val body = it.requestBody.readBytes()
            val status = when {
                it.requestMethod != "POST" -> 405
                down -> 503
                !authorized(it, body) -> { rejected++; 401 }
                else -> {
                    val headers = it.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
                    received.add(Delivery(headers, JSONObject(String(body, Charsets.UTF_8))))
                    200
                }
            }
            val reply = "{\"status\":$status}".toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(status, reply.size.toLong())
            it.responseBody.write(reply)
        }
    }

    private fun authorized(exchange: HttpExchange, body: ByteArray): Boolean {
        val headers = exchange.requestHeaders
        bearerToken?.let { token ->
            if (headers.getFirst("Authorization") != "Bearer $token") return false
        }
        val key = secret ?: return true
        val timestamp = headers.getFirst("X-VitaBridge-Timestamp") ?: return false
        val signature = headers.getFirst("X-VitaBridge-Signature")?.removePrefix("sha256=") ?: return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        mac.update("$timestamp.".toByteArray())
        val expected = mac.doFinal(body).joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray())
    }
}
