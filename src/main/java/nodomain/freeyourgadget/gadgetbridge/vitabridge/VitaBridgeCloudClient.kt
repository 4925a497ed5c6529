/*
 * Wraps the cloud server's JSON HTTP API for sign-up, sign-in, password reset, waitlist and data
 * upload. Each endpoint method builds a JSONObject body, passes it to executeJson, and maps the
 * reply into a result object, filling defaults for missing keys and clamping numbers to minimums.
 * executeJson is the only transport: it adds the bearer header and optional gzip, and turns every
 * non-2xx reply into ApiException. executeWithAutoRefresh sits on top of it: it reads the stored
 * session, runs an authenticated action with its access token, and on a 401 rotates tokens through
 * the refresh endpoint before a single retry.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.text.Regex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Request URLs are built by plain concatenation of the normalized server and a path that begins
 * with a slash.
 */
class VitaBridgeCloudClient(serverUrl: String) {
    /**
     * Because it extends IOException, callers that only catch IOException also catch it.
     * retryAfterSeconds is null for every error raised locally in this class.
     */
    class ApiException(val httpCode: Int, val errorCode: String, val detail: String, val retryAfterSeconds: Int?) : IOException("Cloud API HTTP $httpCode ($errorCode)")

    val server: String = normalizeServer(serverUrl)
    /**
     * Redirects are not followed, so a 3xx reply falls outside 200..299 in executeJson and
     * surfaces as ApiException instead of sending the body or bearer header to another location.
     */
    val httpClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build()

    fun getAuthCapabilities(): CloudAuthCapabilities {
        val response = executeJson("GET", "/v1/auth/capabilities")
        val maintenanceMode = response.optBoolean("maintenance_mode", false)
        val registrationFull = response.optBoolean("registration_full", false)
        /**
         * When the reply has no registration_open key, the value is derived from the other two
         * flags. With maintenance_mode and registration_full both false it defaults to true; if
         * either is true it defaults to false. Server numbers are clamped: code_length 20 becomes
         * 12, and password_min_length 5 becomes 8.
         */
        return CloudAuthCapabilities(emailEnabled = response.optBoolean("email_enabled", true), anonymousEnabled = response.optBoolean("anonymous_enabled", false), inviteCodeRequired = response.optBoolean("invite_code_required", false), passwordMinLength = response.optInt("password_min_length", 8).coerceAtLeast(8), codeLength = response.optInt("code_length", 6).coerceIn(4, 12), codeTtlSeconds = response.optInt("code_ttl_seconds", 600).coerceAtLeast(60), resendCooldownSeconds = response.optInt("resend_cooldown_seconds", 60).coerceAtLeast(1), registrationOpen = response.optBoolean("registration_open", !maintenanceMode && !registrationFull), registrationFull = registrationFull, waitlistEnabled = response.optBoolean("waitlist_enabled", true), maintenanceMode = maintenanceMode, maintenanceMessage = response.optString("maintenance_message", "").trim())
    }

    @Throws(ApiException::class, IOException::class)
    fun sendEmailCode(email: String, purpose: String, inviteCode: String?, locale: String): CloudSendCodeResult {
        // Every email endpoint trims and lowercases the address the same way. A blank locale falls
        // back to zh, and the locale is cut to 16 characters.
        val body = JSONObject().put("email", email.trim().lowercase()).put("purpose", purpose).put("locale", locale.trim().ifBlank { "zh" }.take(16))
        val code = inviteCode?.trim().orEmpty()
        // A null or blank invite code leaves the key out entirely rather than sending an empty
        // string.
        if (code.isNotEmpty()) body.put("invite_code", code)
        val response = executeJson("POST", "/v1/auth/email/send-code", body = body.toString())
        // Clamping keeps the values usable even if the server sends less: expires_in 30 becomes
        // 60, and cooldown_seconds 0 becomes 1.
        return CloudSendCodeResult(response.optInt("expires_in", 600).coerceAtLeast(60), response.optInt("cooldown_seconds", 60).coerceAtLeast(1))
    }

    @Throws(ApiException::class, IOException::class)
    fun joinWaitlist(email: String, locale: String): Boolean {
        val response = executeJson("POST", "/v1/auth/waitlist", body = JSONObject().put("email", email.trim().lowercase()).put("locale", locale.trim().ifBlank { "zh" }.take(16)).toString())
        // Returns true only when the server reports the address as already registered; a missing
        // key counts as false.
        return response.optBoolean("already_registered", false)
    }

    @Throws(ApiException::class, IOException::class)
    fun registerWithEmail(email: String, code: String, password: String, timezone: String, deviceLabel: String, inviteCode: String?): CloudV1Session {
        // A blank timezone becomes UTC, and the device label defaults to Android and is capped at
        // 120 characters.
        val body = JSONObject().put("email", email.trim().lowercase()).put("code", code.trim()).put("password", password).put("timezone", timezone.ifBlank { "UTC" }).put("device_label", deviceLabel.ifBlank { "Android" }.take(120))
        val invite = inviteCode?.trim().orEmpty()
        if (invite.isNotEmpty()) body.put("invite_code", invite)
        val response = executeJson("POST", "/v1/auth/email/register", body = body.toString())
        // recoveryCode is always null here. The stored email is the normalized address sent in the
        // request, not a value read from the reply.
        return CloudV1Session(server = server, accountId = requireNonBlank("account_id", response), accessToken = requireNonBlank("access_token", response), refreshToken = requireNonBlank("refresh_token", response), mcpToken = optNullableString("mcp_token", response), mcpTokenPrefix = optNullableString("mcp_token_prefix", response), recoveryCode = null, emailMasked = optNullableString("email_masked", response), retentionDays = response.optInt("retention_days", 30).coerceAtLeast(1), backfillRetentionDays = response.optInt("backfill_retention_days", 7).coerceAtLeast(1), encryptionEnabled = response.optBoolean("encryption_enabled", false), emailFull = email.trim().lowercase())
    }

    @Throws(ApiException::class, IOException::class)
    fun loginWithEmail(email: String, password: String, deviceLabel: String): CloudV1Session {
        val response = executeJson("POST", "/v1/auth/email/login", body = JSONObject().put("email", email.trim().lowercase()).put("password", password).put("device_label", deviceLabel.ifBlank { "Android" }.take(120)).toString())
        // Unlike registerWithEmail, mcpToken is always null here; only the token prefix is read
        // from the reply.
        return CloudV1Session(server = server, accountId = requireNonBlank("account_id", response), accessToken = requireNonBlank("access_token", response), refreshToken = requireNonBlank("refresh_token", response), mcpToken = null, mcpTokenPrefix = optNullableString("mcp_token_prefix", response), recoveryCode = null, emailMasked = optNullableString("email_masked", response), retentionDays = response.optInt("retention_days", 30).coerceAtLeast(1), backfillRetentionDays = response.optInt("backfill_retention_days", 7).coerceAtLeast(1), encryptionEnabled = response.optBoolean("encryption_enabled", false), emailFull = email.trim().lowercase())
    }

    @Throws(ApiException::class, IOException::class)
    fun resetPasswordWithEmail(email: String, code: String, newPassword: String) {
        // The reply is discarded, so success simply means executeJson returned without throwing.
        executeJson("POST", "/v1/auth/email/reset-password", body = JSONObject().put("email", email.trim().lowercase()).put("code", code.trim()).put("new_password", newPassword).toString())
    }

    @Throws(IOException::class)
    fun register(timezone: String, deviceLabel: String, inviteCode: String?): CloudV1Session {
        val body = JSONObject().put("timezone", timezone.ifBlank { "UTC" }).put("device_label", deviceLabel.ifBlank { "Android" }.take(120))
        val invite = inviteCode?.trim().orEmpty()
        if (invite.isNotEmpty()) body.put("invite_code", invite)
        // The request carries no email, so the session has no email fields, and its recovery code
        // comes from the reply.
        val response = executeJson("POST", "/v1/auth/register", body = body.toString())
        return CloudV1Session(
            server = server,
            accountId = requireNonBlank("account_id", response),
            accessToken = requireNonBlank("access_token", response),
            refreshToken = requireNonBlank("refresh_token", response),
            mcpToken = optNullableString("mcp_token", response),
            mcpTokenPrefix = optNullableString("mcp_token_prefix", response),
            recoveryCode = optNullableString("recovery_code", response),
            retentionDays = response.optInt("retention_days", 30).coerceAtLeast(1),
            backfillRetentionDays = response.optInt("backfill_retention_days", 7).coerceAtLeast(1),
            encryptionEnabled = response.optBoolean("encryption_enabled", false),
        )
    }

    @Throws(IOException::class)
    fun login(accountId: String, recoveryCode: String, deviceLabel: String): CloudV1Session {
        val response = executeJson(
            method = "POST",
            path = "/v1/auth/login",
            body = JSONObject()
                .put("account_id", accountId.trim())
                .put("recovery_code", recoveryCode.trim())
                .put("device_label", deviceLabel.ifBlank { "Android" }.take(120))
                .toString()
        )
        // accountId is taken from the reply, while recoveryCode is the caller's trimmed input
        // rather than a server value.
        return CloudV1Session(
            server = server,
            accountId = requireNonBlank("account_id", response),
            accessToken = requireNonBlank("access_token", response),
            refreshToken = requireNonBlank("refresh_token", response),
            mcpToken = null,
            mcpTokenPrefix = optNullableString("mcp_token_prefix", response),
            recoveryCode = recoveryCode.trim(),
            retentionDays = response.optInt("retention_days", 30).coerceAtLeast(1),
            backfillRetentionDays = response.optInt("backfill_retention_days", 7).coerceAtLeast(1),
            encryptionEnabled = response.optBoolean("encryption_enabled", false),
        )
    }

    /** Creates an MCP key named [label] (see VitaBridgeCloudRequest, variant 3). */
    @Throws(ApiException::class, IOException::class)
    fun createMcpToken(token: String, label: String): CloudCreateMcpTokenResult =
        VitaBridgeCloudRequest(this, label, 3).invoke(token) as CloudCreateMcpTokenResult

    @Throws(ApiException::class, IOException::class)
    fun revokeMcpToken(token: String, id: Int) {
        executeJson("DELETE", "/v1/mcp/tokens/$id", token)
    }

    @Throws(ApiException::class, IOException::class)
    fun ingest(token: String, payload: String): CloudIngestResult {
        val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)
        // The limit is 1_048_576 bytes (1024 × 1024) of uncompressed UTF-8, checked before gzip. A
        // payload whose compressed form would fit is still rejected, and no request is sent.
        if (payloadBytes.size > 1_048_576) {
            throw ApiException(413, "payload_too_large", "Payload exceeds 1 MiB limit", null)
        }
        // The token is used as the bearer, and gzipBody is true, so the payload is compressed on
        // the wire.
        val response = executeJson("POST", "/v1/ingest", token, payload, true)
        // Missing fields fall back to defaults, for example an empty delivery_id and a mode of
        // live.
        return CloudIngestResult(
            response.optString("delivery_id", ""),
            response.optString("mode", "live"),
            response.optBoolean("deduplicated", false),
            response.optInt("accepted_records", 0),
            response.optInt("deleted_records", 0),
            response.optInt("accepted_events", 0),
            response.optInt("ignored_events", 0),
            response.optInt("active_record_count", 0),
            response.optInt("max_records_per_account", 50_000),
            response.optInt("retention_days", 30),
        )
    }

    @Throws(IOException::class)
    fun executeJson(method: String, path: String, bearerToken: String? = null, body: String? = null, gzipBody: Boolean = false): JSONObject {
        val requestBuilder = Request.Builder().url("$server$path").header("Accept", "application/json")
        // A null or blank token sends no Authorization header at all.
        if (!bearerToken.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer ${bearerToken.trim()}")
        var requestBody: RequestBody? = null
        if (body != null) {
            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            if (gzipBody) {
                requestBuilder.header("Content-Encoding", "gzip")
                // The initial buffer capacity is capped at 64 KiB; the stream grows beyond that as
                // needed.
                val output = ByteArrayOutputStream(bytes.size.coerceAtMost(65_536))
                // use closes the gzip stream, which writes its trailer. The bytes are read only
                // after that, so the compressed body is complete.
                GZIPOutputStream(output).use { it.write(bytes) }
                requestBody = output.toByteArray().toRequestBody(JSON_MEDIA_TYPE)
            } else {
                requestBody = bytes.toRequestBody(JSON_MEDIA_TYPE)
            }
        }
        // OkHttp rejects a POST without a body, so an empty byte body is used. GET gets none,
        // DELETE gets RequestBody.EMPTY when no body exists, and other methods pass the possibly
        // null body through unchanged.
        when (method) {
            "GET" -> requestBuilder.method("GET", null)
            "POST" -> requestBuilder.method("POST", requestBody ?: ByteArray(0).toRequestBody(JSON_MEDIA_TYPE))
            "DELETE" -> requestBuilder.method("DELETE", requestBody ?: RequestBody.EMPTY)
            else -> requestBuilder.method(method, requestBody)
        }
        httpClient.newCall(requestBuilder.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (response.code !in 200..299) {
                // parseErrorBody receives the raw body and the HTTP status message and returns the
                // error code, detail and retry delay for the exception.
                val (errorCode, detail, retryAfterSeconds) = parseErrorBody(responseBody, response.message)
                LOG.warn("Cloud API {} {} failed: HTTP {} ({})", method, path, response.code, errorCode)
                throw ApiException(response.code, errorCode, detail, retryAfterSeconds)
            }
            // A blank 2xx body yields an empty JSONObject, so endpoints that return no content
            // still succeed. A non-JSON body raises IOException with the parse error as its cause.
            return if (responseBody.isBlank()) JSONObject() else try { JSONObject(responseBody) } catch (e: Exception) {
                throw IOException("Invalid JSON response from cloud server", e)
            }
        }
    }

    // On HTTP 401 the tokens are refreshed once, stored, and the action is retried.
    @Throws(IOException::class)
    fun <T> executeWithAutoRefresh(store: VitaBridgeSecretStore, expectedSession: CloudV1Session?, action: (String) -> T?): T? {
        // This runs outside the try, so a missing or switched session throws its 401 straight to
        // the caller without any refresh attempt.
        val session = currentSession(store, expectedSession)
        val oldRefreshToken = session.refreshToken
        try {
            // Only a 401 with a non-blank refresh token continues to the refresh step. Any other
            // error, or a 401 without a refresh token, is rethrown.
            return action(session.accessToken)
        } catch (error: ApiException) {
            if (error.httpCode != 401 || oldRefreshToken.isBlank()) throw error
        }
        // The refresh request sends no bearer header; the old refresh token travels in the body.
        val refreshed = executeJson(method = "POST", path = "/v1/auth/refresh", body = JSONObject().put("refresh_token", oldRefreshToken.trim()).toString())
        val accessToken = requireNonBlank("access_token", refreshed)
        val nextRefreshToken = requireNonBlank("refresh_token", refreshed)
        // After the refresh round trip, this checks again that the stored session still belongs to
        // the expected account and server. The return value is ignored; the call matters only for
        // its throw. Nothing is checked when expectedSession is null.
        if (expectedSession != null) currentSession(store, expectedSession)
        // commit writes synchronously and reports success. If it fails, error throws
        // IllegalStateException rather than IOException and the action is not retried. A second
        // 401 from the retried action propagates unchanged.
        return if (store.cloudPreferences.edit().putString("v1_access_token", accessToken).putString("v1_refresh_token", nextRefreshToken).commit()) action(accessToken) else {
            error("Could not update cloud v1 tokens")
        }
    }

    companion object {
        val LOG = LoggerFactory.getLogger(VitaBridgeCloudClient::class.java)
        /**
         * The declared charset matches the UTF-8 encoding executeJson uses for every body.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val EMAIL_REGEX = Regex("^[a-z0-9.!#\$%&'*+/=?^_`{|}~-]{1,64}@[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+$")
        @Throws(IOException::class)
        private fun currentSession(store: VitaBridgeSecretStore, expectedSession: CloudV1Session?): CloudV1Session {
            // A missing session is reported as HTTP 401 with its own error code, so callers can
            // handle it like a server-side auth failure.
            val session = store.cloudV1Session() ?: throw ApiException(401, "not_signed_in", "Not signed in to VitaBridge cloud server", null)
            if (expectedSession != null && (session.accountId != expectedSession.accountId || session.server != expectedSession.server)) {
                throw ApiException(401, "account_changed", "Cloud account changed during sync", null)
            }
            return session
        }

        /**
         * Control characters are checked before trimming, so a CR, LF or NUL anywhere rejects the address.
         */
        fun isValidEmail(email: String): Boolean {
            if ('\r' in email || '\n' in email || '\u0000' in email) return false
            val normalized = email.trim().lowercase(Locale.ROOT)
            // The whole address may be at most 254 characters and may not contain consecutive dots.
            if (normalized.length > 254 || ".." in normalized || !VitaBridgeCloudClient.EMAIL_REGEX.matches(normalized)) return false
            val at = normalized.indexOf('@')
            // indexOf finds the first '@'. A position of 0 means an empty local part, which is rejected.
            if (at <= 0) return false
            val domain = normalized.substring(at + 1)
            // The local part may not start or end with a dot, and the domain may be at most 253
            // characters.
            return !normalized.substring(0, at).let { it.startsWith('.') || it.endsWith('.') } && domain.length <= 253
          }

        /**
         * normalizeServer throws on every rejected input, so any thrown exception means the URL is
         * invalid.
         */
        fun isValidServerUrl(server: String): Boolean = runCatching { normalizeServer(server) }.isSuccess

        // Accepts only https origins with a valid port that do not point at a loopback host.
        fun normalizeServer(server: String): String {
            // Malformed syntax is caught and rethrown as IllegalArgumentException, so callers see only one
            // exception type.
            val input = server.trim()
            val uri = runCatching { URI(input) }.getOrNull() ?: throw IllegalArgumentException("Invalid HTTPS server URL")
            // A port of -1 means the URL has no explicit port and is allowed, while port 0 is rejected.
            // User info, a query or a fragment also reject the URL.
            if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
                uri.rawQuery != null || uri.rawFragment != null ||
                uri.port !in -1..65535 || uri.port == 0 || VitaBridgeWebhookQuickSetup.isLoopbackHost(uri.host)) {
              throw IllegalArgumentException("Server URL must be a reachable https:// origin without credentials or query")
            }
            // Returns the ASCII-encoded form with every trailing slash removed.
            return uri.toASCIIString().trimEnd('/')
        }

        /**
         * Returns null for a missing key, a JSON null, or a value that is blank after trimming. Otherwise
         * it returns the trimmed string.
         */
        fun optNullableString(name: String, json: JSONObject): String? {
            if (!json.has(name) || json.isNull(name)) return null
            return json.optString(name, "").trim().takeIf { it.isNotEmpty() }
          }

        /**
         * The branch order matters. The specific 429 and 503 error codes are checked before the general
         * 5xx and 408/429 rules, so a quota code is permanent while an unknown 429 is retryable. A null
         * context uses the English fallback text instead of a resource.
         */
        fun outcomeFromThrowable(context: Context?, throwable: Exception): DeliveryOutcome = when (throwable) {
                is VitaBridgeCloudClient.ApiException -> {
                    val status = throwable.httpCode
                    val code = throwable.errorCode
                    // 401 and 403 are treated as permanent authentication failures, so they are marked
                    // AUTH rather than SERVER.
                    if (status == 401 || status == 403) {
                        DeliveryOutcome.PermanentFailure(
                            context?.getString(R.string.vb_cloud_sync_err_auth, status) ?: "HTTP $status auth failed",
                            status,
                            errorKind = SinkErrorKind.AUTH,
                        )
                    } else if (status == 413) {
                        DeliveryOutcome.PermanentFailure(
                            context?.getString(R.string.vb_cloud_sync_err_too_large) ?: "HTTP 413 payload too large",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status == 429 && code == "account_quota_exceeded") {
                        DeliveryOutcome.PermanentFailure(
                            context?.getString(R.string.vb_cloud_sync_err_quota) ?: "HTTP 429 cloud cache record quota reached",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status == 429 && code == "account_storage_quota_exceeded") {
                        DeliveryOutcome.PermanentFailure(
                            context?.getString(R.string.vb_cloud_sync_err_storage_quota) ?: "HTTP 429 cloud storage quota reached",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status == 429 && code == "ingest_rate_limited") {
                        DeliveryOutcome.RetryableFailure(
                            context?.getString(R.string.vb_cloud_sync_err_rate_limited) ?: "HTTP 429 hourly sync limit reached",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status == 503 && code == "cloud_maintenance") {
                        DeliveryOutcome.RetryableFailure(
                            context?.getString(R.string.vb_cloud_sync_err_maintenance)
                                ?: "Cloud sync under maintenance; local app data unaffected",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status in 500..599) {
                        DeliveryOutcome.RetryableFailure(
                            context?.getString(R.string.vb_cloud_sync_err_server_down)
                                ?: "HTTP $status cloud server temporarily unavailable",
                            status,
                            errorKind = SinkErrorKind.SERVER,
                        )
                    } else if (status == 408 || status == 429) {
                        DeliveryOutcome.RetryableFailure("HTTP $status $code", status, errorKind = SinkErrorKind.SERVER)
                    } else {
                        // Every other status, including other 4xx codes, is permanent and reports the raw
                        // status with the error code.
                        DeliveryOutcome.PermanentFailure("HTTP $status $code", status, errorKind = SinkErrorKind.SERVER)
                    }
                }
                is IOException -> DeliveryOutcome.RetryableFailure(
                    context?.getString(R.string.vb_cloud_sync_err_network_down)
                        ?: "Cannot reach cloud server; local data unaffected",
                    errorKind = SinkErrorKind.NETWORK,
                )
                else -> DeliveryOutcome.PermanentFailure(
                    context?.getString(R.string.vb_r2_hc_webhook_unknown_error)
                        ?: "Sync failed; check configuration and retry",
                )
            }

        /**
         * Returns the code, the detail and a positive retry-after value. A body that is not JSON gives
         * http_error, the fallback and null. For example, code "" with retry_after 0 gives http_error and
         * null.
         */
        fun parseErrorBody(body: String, fallback: String): Triple<String, String, Int?> {
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return Triple("http_error", fallback, null)
            val code = json.optString("code", "").ifBlank { "http_error" }
            val detail = json.optString("detail", "").ifBlank { fallback }
            val retryAfter = json.takeIf { it.has("retry_after") && !it.isNull("retry_after") }
              ?.optInt("retry_after", -1)
              ?.takeIf { it > 0 }
            return Triple(code, detail, retryAfter)
          }

        /**
         * error() throws IllegalStateException when the field is missing, null or blank.
         */
        fun requireNonBlank(name: String, json: JSONObject): String = optNullableString(name, json)
              ?: error("Missing cloud API field: $name")
    }
}
