/*
 * Stand-in for the VitaBridge cloud API server: a small HTTPS server on this machine (see
 * StandInTls) that does the work of each endpoint the app's VitaBridgeCloudClient calls, on
 * in-memory state: auth capabilities, e-mailed codes, e-mail register/login/password reset,
 * anonymous accounts with recovery codes, token refresh and logout, ingest (gzip bodies; records
 * stored by type and key, deletions applied, repeated delivery ids deduplicated), MCP API keys
 * (create, list, rotate, revoke), clearing the account's data and deleting the account.
 * A code "e-mailed" to an address lands in mailbox(address), which stands in for the user's inbox.
 */
package standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

object CloudServerStandIn {
    private const val CODE_TTL_SECONDS = 600
    private const val CODE_COOLDOWN_SECONDS = 60
    private const val PASSWORD_MIN_LENGTH = 8
    private const val MAX_RECORDS = 50_000
    private const val MAX_KEYS = 5
    private const val RETENTION_DAYS = 30
    private const val BACKFILL_RETENTION_DAYS = 365

    class Account(val id: String, var email: String?, var password: String?, val recoveryCode: String?) {
        val records = LinkedHashMap<String, JSONObject>()
        val events = LinkedHashMap<String, JSONObject>()
        val devices = LinkedHashMap<String, JSONObject>()
        val deliveries = HashMap<String, JSONObject>()
        val keys = ArrayList<ApiKey>()
    }

    class ApiKey(val id: Int, val label: String, val token: String, val createdAt: String) {
        val prefix get() = token.take(12)
    }

    private class Code(val code: String, val sentAtMs: Long)
    private class ApiError(val status: Int, val code: String, val detail: String, val retryAfter: Int? = null) : Exception(detail)

    private val random = SecureRandom()
    private var server: HttpsServer? = null
    private val accounts = LinkedHashMap<String, Account>()
    private val accessTokens = HashMap<String, String>()
    private val refreshTokens = HashMap<String, Pair<String, String>>()
    private val codes = HashMap<Pair<String, String>, Code>()
    private val inbox = HashMap<String, String>()
    private val waitlist = LinkedHashSet<String>()
    private var nextKeyId = 1

    /** Settings the operator of the server would change; tests set them for their cases. */
    @Volatile var anonymousEnabled = true
    @Volatile var inviteCodeRequired = false
    val inviteCodes: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    val url: String get() = "https://${StandInTls.host}:${start().address.port}"

    @Synchronized
    fun start(): HttpsServer = server ?: HttpsServer.create(InetSocketAddress(StandInTls.address, 0), 0).also {
        it.httpsConfigurator = HttpsConfigurator(StandInTls.serverContext)
        it.createContext("/") { exchange -> handle(exchange) }
        it.start()
        server = it
    }

    /** The last code e-mailed to this address, as the user would read it in the inbox. */
    @Synchronized fun mailbox(email: String): String? = inbox[email.trim().lowercase()]

    @Synchronized fun account(idOrEmail: String): Account? =
        accounts[idOrEmail] ?: accounts.values.firstOrNull { it.email == idOrEmail.trim().lowercase() }

    /** Drops every access token, as the server does when they expire; refresh tokens stay valid. */
    @Synchronized fun expireAccessTokens() = accessTokens.clear()

    @Synchronized fun reset() {
        accounts.clear(); accessTokens.clear(); refreshTokens.clear(); codes.clear(); inbox.clear(); waitlist.clear()
        anonymousEnabled = true; inviteCodeRequired = false; inviteCodes.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            200 to synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path, exchange) }
        } catch (e: ApiError) {
            e.status to JSONObject().put("code", e.code).put("detail", e.detail).apply { e.retryAfter?.let { put("retry_after", it) } }
        } catch (e: Exception) {
            400 to JSONObject().put("code", "bad_request").put("detail", e.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, exchange: HttpExchange): JSONObject {
        val body by lazy { readBody(exchange) }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return when ("$method $path") {
            "GET /v1/auth/capabilities" -> capabilities()
            "POST /v1/auth/email/send-code" -> sendCode(body)
            "POST /v1/auth/waitlist" -> JSONObject().put("already_registered", emailAccount(email(body)) != null)
                .also { waitlist += email(body) }
            "POST /v1/auth/email/register" -> registerWithEmail(body)
            "POST /v1/auth/email/login" -> {
                val account = emailAccount(email(body))
                if (account == null || account.password != body.optString("password")) throw ApiError(401, "invalid_credentials", "Wrong e-mail or password")
                session(account)
            }
            "POST /v1/auth/email/reset-password" -> {
                val email = email(body)
                takeCode(email, "reset_password", body.optString("code"))
                val account = emailAccount(email) ?: throw ApiError(400, "invalid_code", "Wrong or expired code")
                account.password = password(body.optString("new_password"))
                signOutEverywhere(account)
                JSONObject()
            }
            "POST /v1/auth/register" -> {
                if (!anonymousEnabled) throw ApiError(403, "anonymous_disabled", "Anonymous accounts are not offered")
                checkInvite(body.optString("invite_code"))
                val account = newAccount(null, null, randomCode(4, 4))
                session(account).put("recovery_code", account.recoveryCode)
            }
            "POST /v1/auth/login" -> {
                val account = accounts[body.optString("account_id").trim()]
                if (account?.recoveryCode == null || account.recoveryCode != body.optString("recovery_code").trim().uppercase()) {
                    throw ApiError(401, "invalid_credentials", "Wrong account id or recovery code")
                }
                session(account)
            }
            "POST /v1/auth/refresh" -> {
                val (accountId, oldAccess) = refreshTokens.remove(body.optString("refresh_token"))
                    ?: throw ApiError(401, "invalid_refresh_token", "Session expired, sign in again")
                accessTokens.remove(oldAccess)
                val pair = issueTokens(accountId)
                JSONObject().put("access_token", pair.first).put("refresh_token", pair.second)
            }
            "POST /v1/auth/logout" -> {
                bearer?.let { accessTokens.remove(it) }
                refreshTokens.remove(body.optString("refresh_token"))?.let { accessTokens.remove(it.second) }
                JSONObject()
            }
            "POST /v1/ingest" -> ingest(authorized(bearer), body)
            "POST /v1/mcp/tokens" -> {
                val account = authorized(bearer)
                if (account.keys.size >= MAX_KEYS) throw ApiError(409, "mcp_token_limit", "At most $MAX_KEYS keys")
                keyJson(newKey(account, body.optString("label").trim().ifEmpty { "Agent" }.take(80)))
            }
            "GET /v1/mcp/tokens" -> {
                val account = authorized(bearer)
                val tokens = JSONArray()
                account.keys.forEach {
                    tokens.put(JSONObject().put("id", it.id).put("label", it.label).put("token_prefix", it.prefix).put("created_at", it.createdAt).put("last_used_at", JSONObject.NULL))
                }
                urls(JSONObject().put("tokens", tokens).put("active_count", account.keys.size).put("max_tokens", MAX_KEYS))
            }
            "POST /v1/mcp/credentials/rotate" -> {
                val account = authorized(bearer)
                val old = account.keys.firstOrNull()
                val key = newKey(account, old?.label ?: "Default")
                if (old != null) account.keys.remove(old)
                urls(JSONObject().put("mcp_token", key.token).put("mcp_token_prefix", key.prefix))
            }
            "DELETE /v1/account/data" -> {
                val account = authorized(bearer)
                val reply = JSONObject().put("deleted_records", account.records.size).put("deleted_events", account.events.size)
                    .put("deleted_devices", account.devices.size)
                account.records.clear(); account.events.clear(); account.devices.clear(); account.deliveries.clear()
                reply
            }
            "DELETE /v1/account" -> {
                val account = authorized(bearer)
                signOutEverywhere(account)
                accounts.remove(account.id)
                JSONObject().put("deleted", true)
            }
            else -> {
                val id = Regex("DELETE /v1/mcp/tokens/(\\d+)").matchEntire("$method $path")?.groupValues?.get(1)?.toInt()
                    ?: throw ApiError(404, "not_found", "No endpoint $method $path")
                val account = authorized(bearer)
                if (!account.keys.removeIf { it.id == id }) throw ApiError(404, "token_not_found", "No key $id")
                JSONObject().put("revoked", true)
            }
        }
    }

    private fun capabilities() = JSONObject()
        .put("email_enabled", true).put("anonymous_enabled", anonymousEnabled).put("invite_code_required", inviteCodeRequired)
        .put("password_min_length", PASSWORD_MIN_LENGTH).put("code_length", 6).put("code_ttl_seconds", CODE_TTL_SECONDS)
        .put("resend_cooldown_seconds", CODE_COOLDOWN_SECONDS).put("registration_open", true).put("registration_full", false)
        .put("waitlist_enabled", true).put("maintenance_mode", false).put("maintenance_message", "")

    private fun sendCode(body: JSONObject): JSONObject {
        val email = email(body)
        val purpose = body.optString("purpose")
        when (purpose) {
            "register" -> {
                if (emailAccount(email) != null) throw ApiError(409, "email_already_registered", "This e-mail already has an account")
                checkInvite(body.optString("invite_code"))
            }
            "reset_password" -> Unit
            else -> throw ApiError(400, "invalid_purpose", "Unknown purpose $purpose")
        }
        val now = System.currentTimeMillis()
        codes[email to purpose]?.let {
            val wait = CODE_COOLDOWN_SECONDS - ((now - it.sentAtMs) / 1000).toInt()
            if (wait > 0) throw ApiError(429, "code_cooldown", "Wait before asking for another code", wait)
        }
        // A reset code is only mailed to an address that has an account; the reply is the same.
        if (purpose == "register" || emailAccount(email) != null) {
            val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
            codes[email to purpose] = Code(code, now)
            inbox[email] = code
        }
        return JSONObject().put("expires_in", CODE_TTL_SECONDS).put("cooldown_seconds", CODE_COOLDOWN_SECONDS)
    }

    private fun registerWithEmail(body: JSONObject): JSONObject {
        val email = email(body)
        if (emailAccount(email) != null) throw ApiError(409, "email_already_registered", "This e-mail already has an account")
        checkInvite(body.optString("invite_code"))
        val password = password(body.optString("password"))
        takeCode(email, "register", body.optString("code"))
        return session(newAccount(email, password, null))
    }

    private fun ingest(account: Account, body: JSONObject): JSONObject {
        val deliveryId = body.optString("delivery_id").ifBlank { throw ApiError(400, "invalid_payload", "delivery_id missing") }
        account.deliveries[deliveryId]?.let { return JSONObject(it.toString()).put("deduplicated", true) }
        var deleted = 0
        val deletions = body.optJSONArray("deletions") ?: JSONArray()
        for (i in 0 until deletions.length()) {
            val deletion = deletions.getJSONObject(i)
            val key = deletion.getString("record_key")
            val type = deletion.optString("record_type")
            if (account.records.keys.removeAll { it.endsWith("\u0000$key") && (type.isEmpty() || it.startsWith("$type\u0000")) }) deleted++
        }
        val records = body.optJSONArray("records") ?: JSONArray()
        for (i in 0 until records.length()) {
            val record = records.getJSONObject(i)
            val key = record.getString("record_type") + "\u0000" + record.getString("record_key")
            if (key !in account.records && account.records.size >= MAX_RECORDS) {
                throw ApiError(429, "account_quota_exceeded", "Record quota reached")
            }
            account.records[key] = record
        }
        var acceptedEvents = 0
        val events = body.optJSONArray("events") ?: JSONArray()
        for (i in 0 until events.length()) {
            val event = events.getJSONObject(i)
            if (account.events.putIfAbsent(event.getString("client_event_id"), event) == null) acceptedEvents++
        }
        val devices = body.optJSONArray("devices") ?: JSONArray()
        for (i in 0 until devices.length()) devices.getJSONObject(i).let { account.devices[it.getString("device_key")] = it }
        val reply = JSONObject().put("delivery_id", deliveryId).put("mode", body.optString("mode", "live")).put("deduplicated", false)
            .put("accepted_records", records.length()).put("deleted_records", deleted)
            .put("accepted_events", acceptedEvents).put("ignored_events", events.length() - acceptedEvents)
            .put("active_record_count", account.records.size).put("max_records_per_account", MAX_RECORDS)
            .put("retention_days", RETENTION_DAYS)
        account.deliveries[deliveryId] = reply
        return reply
    }

    private fun readBody(exchange: HttpExchange): JSONObject {
        val raw = exchange.requestBody.use { input ->
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(input).readBytes() else input.readBytes()
        }
        return if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))
    }

    private fun email(body: JSONObject): String {
        val email = body.optString("email").trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw ApiError(400, "invalid_email", "Not an e-mail address")
        return email
    }

    private fun password(value: String): String {
        if (value.length < PASSWORD_MIN_LENGTH) throw ApiError(400, "weak_password", "Password needs $PASSWORD_MIN_LENGTH characters")
        return value
    }

    private fun takeCode(email: String, purpose: String, code: String) {
        val sent = codes[email to purpose]
        if (sent == null || sent.code != code.trim() || System.currentTimeMillis() - sent.sentAtMs > CODE_TTL_SECONDS * 1000L) {
            throw ApiError(400, "invalid_code", "Wrong or expired code")
        }
        codes.remove(email to purpose)
    }

    private fun checkInvite(code: String) {
        if (inviteCodeRequired && code.trim() !in inviteCodes) throw ApiError(403, "invalid_invite_code", "Invite code required")
    }

    private fun emailAccount(email: String) = accounts.values.firstOrNull { it.email == email }

    private fun authorized(bearer: String?): Account =
        bearer?.let { accessTokens[it] }?.let { accounts[it] } ?: throw ApiError(401, "unauthorized", "Access token invalid or expired")

    private fun newAccount(email: String?, password: String?, recoveryCode: String?): Account {
        val account = Account("acc_" + randomHex(10), email, password, recoveryCode)
        accounts[account.id] = account
        newKey(account, "Default")
        return account
    }

    private fun newKey(account: Account, label: String) =
        ApiKey(nextKeyId++, label, "vbk_" + randomHex(32), Instant.now().toString()).also { account.keys += it }

    private fun keyJson(key: ApiKey) = urls(
        JSONObject().put("id", key.id).put("label", key.label).put("mcp_token", key.token)
            .put("mcp_token_prefix", key.prefix).put("created_at", key.createdAt),
    )

    private fun urls(json: JSONObject) = json.put("mcp_url", "$url/mcp").put("rest_base_url", "$url/v1/health")
        .put("rest_guide_url", "$url/v1/health/guide")

    private fun session(account: Account): JSONObject {
        val (access, refresh) = issueTokens(account.id)
        val json = JSONObject().put("account_id", account.id).put("access_token", access).put("refresh_token", refresh)
            .put("retention_days", RETENTION_DAYS).put("backfill_retention_days", BACKFILL_RETENTION_DAYS)
            .put("encryption_enabled", false)
        account.email?.let { json.put("email_masked", it.first() + "***" + it.substring(it.indexOf('@'))) }
        account.keys.lastOrNull()?.let { json.put("mcp_token", it.token).put("mcp_token_prefix", it.prefix) }
        return json
    }

    private fun issueTokens(accountId: String): Pair<String, String> {
        val access = "at_" + randomHex(24)
        val refresh = "rt_" + randomHex(24)
        accessTokens[access] = accountId
        refreshTokens[refresh] = accountId to access
        return access to refresh
    }

    private fun signOutEverywhere(account: Account) {
        accessTokens.values.removeAll { it == account.id }
        refreshTokens.values.removeAll { it.first == account.id }
    }

    private fun randomHex(length: Int) = (0 until length).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    private fun randomCode(groups: Int, size: Int) =
        (0 until groups).joinToString("-") { (0 until size).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("") }
}
