/*
 * Stand-in for an Endurain fitness server (the online service workouts are uploaded to): a small
 * HTTPS server on this machine (see StandInTls) with user accounts, the OAuth login the app uses
 * (authorization page, authorization code with PKCE S256, token exchange and refresh, expiring
 * access tokens) and the activity API: a TCX file uploaded is parsed and kept as the user's
 * activity, listed, looked up and replaced. The endurain_server setting points at it.
 * browserSignIn plays the browser in which the user signs in on the authorization page; the
 * user's own actions on the service (an hour passing, revoking the app's access, deleting an
 * activity) are expireAccessTokens, revokeAccess and deleteActivity.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

object EndurainServerStandIn {
    class Activity(val id: Int, val owner: String, var name: String, var sport: String, var start: Instant, var seconds: Double,
                   var distanceMeters: Double, var points: Int, var file: ByteArray)

    private class Grant(val user: String, val redirectUri: String, val challenge: String)
    private class Token(val user: String, val expiresAtMs: Long)

    /** The account the user has on the service (StandIns adds it). */
    const val USER = "runner"
    const val PASSWORD = "trail-mix-42"

    private const val ACCESS_TOKEN_SECONDS = 3600L
    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private val users = HashMap<String, String>()
    private val grants = HashMap<String, Grant>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, String>()
    private val activities = LinkedHashMap<Int, Activity>()
    private var nextId = 1

    val url: String get() = "https://${StandInTls.host}:${start().address.port}"

    @Synchronized
    fun addUser(name: String, password: String) {
        users[name] = password
    }

    /** The activities [user] holds on the service, oldest first. */
    @Synchronized
    fun activities(user: String): List<Activity> = activities.values.filter { it.owner == user }

    /** An hour passes: every access token issued so far has expired. */
    @Synchronized
    fun expireAccessTokens() {
        accessTokens.replaceAll { _, token -> Token(token.user, 0L) }
    }

    /** The user revokes the app's access: its access and refresh tokens stop working. */
    @Synchronized
    fun revokeAccess(user: String) {
        accessTokens.values.removeIf { it.user == user }
        refreshTokens.values.removeIf { it == user }
    }

    /** The user deletes an activity on the service's site. */
    @Synchronized
    fun deleteActivity(id: Int) {
        activities.remove(id)
    }

    /**
     * The browser opening the app's [authorizeUri] and the user signing in there as [user] with
     * [password]: returns the address the page redirects the browser to (the app's callback).
     */
    fun browserSignIn(authorizeUri: String, user: String, password: String): String {
        val connection = URL(authorizeUri).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
        try {
            check(connection.responseCode == 302) { "sign-in answered ${connection.responseCode}" }
            return connection.getHeaderField("Location")
        } finally {
            connection.disconnect()
        }
    }

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(StandInTls.address, 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/api/v1/oauth/authorize") { x -> x.use { synchronized(this) { authorize(x) } } }
        it.createContext("/api/v1/oauth/token") { x -> x.use { synchronized(this) { token(x) } } }
        it.createContext("/api/v1/activities") { x -> x.use { synchronized(this) { activity(x) } } }
        it.start()
        server = it
    }

    private fun authorize(x: HttpExchange) {
        val query = form(x.requestURI.rawQuery.orEmpty())
        val redirectUri = query["redirect_uri"].orEmpty()
        if (query["response_type"] != "code" || query["client_id"].isNullOrEmpty() || !redirectUri.startsWith("vitabridge://") ||
            query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrEmpty()) {
            return reply(x, 400, JSONObject().put("error", "invalid_request"))
        }
        val credentials = x.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)).split(":", limit = 2) }
        if (credentials == null || credentials.size != 2 || users[credentials[0]] != credentials[1]) {
            x.responseHeaders.add("WWW-Authenticate", "Basic realm=\"Endurain\"")
            return reply(x, 401, JSONObject().put("error", "sign_in_required"))
        }
        val code = randomToken()
        grants[code] = Grant(credentials[0], redirectUri, query["code_challenge"]!!)
        val state = query["state"]?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
        x.responseHeaders.add("Location", "$redirectUri?code=$code$state")
        x.sendResponseHeaders(302, -1)
    }

    private fun token(x: HttpExchange) {
        if (x.requestMethod != "POST") return reply(x, 405, JSONObject().put("error", "method_not_allowed"))
        val body = form(String(x.requestBody.readBytes(), Charsets.UTF_8))
        val user = when (body["grant_type"]) {
            "authorization_code" -> {
                val grant = grants.remove(body["code"].orEmpty())
                val verifier = body["code_verifier"].orEmpty()
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                grant?.takeIf { it.redirectUri == body["redirect_uri"] && it.challenge == challenge }?.user
            }
            "refresh_token" -> refreshTokens.remove(body["refresh_token"].orEmpty())
            else -> null
        } ?: return reply(x, 400, JSONObject().put("error", "invalid_grant"))
        val access = randomToken()
        val refresh = randomToken()
        accessTokens[access] = Token(user, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000)
        refreshTokens[refresh] = user
        reply(x, 200, JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "Bearer").put("expires_in", ACCESS_TOKEN_SECONDS))
    }

    private fun activity(x: HttpExchange) {
        val token = accessTokens[x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()]
        if (token == null || token.expiresAtMs < System.currentTimeMillis()) {
            return reply(x, 401, JSONObject().put("detail", "Could not validate credentials"))
        }
        val path = x.requestURI.path.removePrefix("/api/v1/activities").trim('/').split('/').filter { it.isNotEmpty() }
        val owned = path.firstOrNull()?.toIntOrNull()?.let { activities[it] }?.takeIf { it.owner == token.user }
        when {
            x.requestMethod == "GET" && path.isEmpty() ->
                reply(x, 200, JSONObject().put("activities", JSONArray(activities(token.user).map(::json))))
            x.requestMethod == "POST" && path == listOf("create", "upload") -> {
                val parsed = uploadedFile(x)?.let { parseTcx(it) } ?: return reply(x, 422, JSONObject().put("detail", "Not a TCX activity file"))
                val stored = Activity(nextId++, token.user, parsed.name, parsed.sport, parsed.start, parsed.seconds, parsed.distanceMeters, parsed.points, parsed.file)
                activities[stored.id] = stored
                reply(x, 201, json(stored))
            }
            owned == null -> reply(x, 404, JSONObject().put("detail", "Activity not found"))
            x.requestMethod == "GET" && path.size == 1 -> reply(x, 200, json(owned))
            x.requestMethod == "PUT" && path.size == 2 && path[1] == "file" -> {
                val parsed = uploadedFile(x)?.let { parseTcx(it) } ?: return reply(x, 422, JSONObject().put("detail", "Not a TCX activity file"))
                owned.name = parsed.name; owned.sport = parsed.sport; owned.start = parsed.start; owned.seconds = parsed.seconds
                owned.distanceMeters = parsed.distanceMeters; owned.points = parsed.points; owned.file = parsed.file
                reply(x, 200, json(owned))
            }
            else -> reply(x, 405, JSONObject().put("detail", "Method not allowed"))
        }
    }

    /** The bytes of the multipart part named file. */
    private fun uploadedFile(x: HttpExchange): ByteArray? {
        val boundary = x.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val body = String(x.requestBody.readBytes(), Charsets.ISO_8859_1)
        for (part in body.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            if (!part.substring(0, headerEnd).contains("name=\"file\"")) continue
            return part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun parseTcx(file: ByteArray): Activity? = runCatching {
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(file.inputStream())
        val activity = document.getElementsByTagNameNS("*", "Activity").item(0) as Element
        fun text(parent: Element, tag: String): String? = parent.getElementsByTagNameNS("*", tag).item(0)?.textContent
        val laps = activity.getElementsByTagNameNS("*", "Lap")
        var seconds = 0.0
        var distance = 0.0
        for (i in 0 until laps.length) {
            val lap = laps.item(i) as Element
            seconds += text(lap, "TotalTimeSeconds")?.toDouble() ?: 0.0
            distance += text(lap, "DistanceMeters")?.toDouble() ?: 0.0
        }
        Activity(0, "", text(activity, "Notes").orEmpty(), activity.getAttribute("Sport"), Instant.parse(text(activity, "Id")),
            seconds, distance, activity.getElementsByTagNameNS("*", "Trackpoint").length, file)
    }.getOrNull()

    private fun json(activity: Activity) = JSONObject().put("id", activity.id).put("name", activity.name).put("activity_type", activity.sport)
        .put("start_time", activity.start.toString()).put("total_elapsed_time", activity.seconds)
        .put("distance", activity.distanceMeters).put("points", activity.points)

    private fun form(encoded: String): Map<String, String> = encoded.split('&').filter { it.contains('=') }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun reply(x: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, bytes.size.toLong())
        x.responseBody.write(bytes)
    }

    private fun randomToken(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
}
