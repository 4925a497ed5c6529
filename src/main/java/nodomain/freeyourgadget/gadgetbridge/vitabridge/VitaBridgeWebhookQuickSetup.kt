/*
 * Turns pasted webhook setup text into a checked endpoint config, and maps push and URL errors to
 * user-facing strings. parseConfig tries strategies in a fixed order. It reads JSON objects from
 * the whole text, from fenced blocks or from balanced braces, then "label: value" lines, then a
 * lone http(s) URL. Every strategy goes through buildSuccessOrUrlFailure, which calls
 * validateEndpointUrl, formats the host and snaps the interval to SUPPORTED_INTERVAL_MINUTES. A
 * placeholder-host failure does not end the search, so a later usable config in the same paste can
 * still win. The object holds no mutable state.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import nodomain.freeyourgadget.vitabridge.R
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

object VitaBridgeWebhookQuickSetup {

    /**
     * This list must stay ascending, because buildSuccessOrUrlFailure uses first() and last() as
     * clamp bounds before picking the nearest entry.
     */
    val SUPPORTED_INTERVAL_MINUTES = listOf(15, 30, 60, 180, 360, 720)

    /**
     * Wrapper names are looked up in exact case only. The first one that holds a nested object
     * becomes the payload; if none does, the root object is used.
     */
    private val WRAPPER_KEYS = listOf("vitabridge_webhook", "vitabridge", "webhook", "config")
    /**
     * Key lists are searched in order, so when a payload has several aliases the earliest in the
     * list wins. For example, with both "url" and "endpoint" present, "url" is read.
     */
    private val URL_KEYS = listOf("url", "webhook_url", "webhookUrl", "endpoint", "endpoint_url", "endpointUrl")
    private val TOKEN_KEYS = listOf("token", "bearer_token", "bearerToken", "bearer", "auth_token", "authToken")
    private val HMAC_KEYS = listOf("hmac", "hmac_secret", "hmacSecret", "signing_secret", "signingSecret", "secret")
    private val INTERVAL_KEYS = listOf("interval", "interval_minutes", "intervalMinutes", "push_interval", "pushInterval")

    /**
     * Captures the body of a triple-backtick block and skips an optional language tag such as
     * json. The lazy body stops at the first closing fence.
     */
    private val FENCED_BLOCK_REGEX = Regex("```(?:[a-zA-Z0-9_-]+)?\\s*([\\s\\S]*?)```")
    /**
     * Has two alternatives. A bulleted or numbered line puts its label and value in groups 1 and
     * 2. A plain label of at most 40 non-colon characters puts them in groups 3 and 4. Both accept
     * an ASCII or full-width colon and allow an empty value.
     */
    private val LABELED_LINE_REGEX = Regex(
        "^\\s*(?:[-*•]+|\\d+[.)、])\\s*(.+?)\\s*[:：]\\s*(.*)$|^\\s*([^:：]{1,40})\\s*[:：]\\s*(.*)$",
    )
    private val NUMBER_REGEX = Regex("(\\d+)")
    /**
     * The second alternative lets the Chinese units match without a word boundary after them. The
     * check runs over the whole text, not only next to the number that was found.
     */
    private val HOUR_UNIT_REGEX = Regex(
        "\\d+\\s*(?:h|hr|hrs|hour|hours|小时|钟头)\\b|\\d+\\s*(?:小时|钟头)",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Exact names are tried first, in list order. Only then are the object's own keys compared
     * case-insensitively, so "URL" is found for "url" and the returned key is the spelling
     * actually present in the object.
     */
    private fun firstKeyPresent(obj: JSONObject, names: List<String>): String? {
        names.forEach { name ->
            if (obj.has(name)) return name
        }
        val lowerNames = names.map { it.lowercase() }.toSet()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key.lowercase() in lowerNames) return key
        }
        return null
    }

    /**
     * Numbers are read through toString, so a token stored as 12345 becomes "12345". Null,
     * booleans, nested objects and arrays all yield an empty string, which callers treat as
     * absent.
     */
    private fun readJsonString(obj: JSONObject, names: List<String>): String {
        val key = firstKeyPresent(obj, names) ?: return ""
        if (obj.isNull(key)) return ""
        val value = obj.opt(key) ?: return ""
        return when (value) {
            is String -> value.trim()
            is Boolean, is JSONObject, is JSONArray -> ""
            else -> value.toString().trim()
        }
    }

    /**
     * intervalMinutes is always one of SUPPORTED_INTERVAL_MINUTES, while rawIntervalMinutes keeps
     * the parsed source value, or null when none was given. hostDisplay is the host plus a port,
     * and the port appears only when it differs from the scheme default.
     */
    data class ParsedWebhookConfig(
        val url: String,
        val hostDisplay: String,
        val isCleartextHttp: Boolean,
        val bearerToken: String,
        val hmacSecret: String,
        val intervalMinutes: Int,
        val rawIntervalMinutes: Int?,
    )

    sealed class ParseResult {
        data class Success(val config: ParsedWebhookConfig) : ParseResult()
        data class Failure(val reason: FailureReason) : ParseResult()
    }

    /**
     * The URL-specific reasons mirror UrlValidationError one to one, through the mapping in
     * buildSuccessOrUrlFailure.
     */
    enum class FailureReason {
        EMPTY,
        NO_CONFIG_FOUND,
        MISSING_URL,
        INVALID_URL,
        LOOPBACK_URL,
        PLACEHOLDER_URL,
    }

    enum class UrlValidationError {
        INVALID_FORMAT,
        LOOPBACK_HOST,
        PLACEHOLDER_HOST,
    }

    /**
     * An internal category, chosen from an HTTP code and an error kind, that decides which string
     * resource is used.
     */
    enum class FriendlyFailureKind {
        AUTH,
        NOT_FOUND,
        METHOD_NOT_ALLOWED,
        SERVER_RETRYABLE,
        NETWORK,
        CONFIG,
        GENERIC,
    }

    /**
     * 将常见的推送失败映射为用户文案；其他错误返回 [genericMessage]。
     */
    fun formatFriendlyFailure(context: Context, health: SinkHealth, genericMessage: String?): String? {
        val code = health.httpCode
        val kind = health.errorKind
        // HTTP codes are checked before errorKind, so a 404 whose kind is NETWORK still maps to
        // NOT_FOUND. errorKind decides only when no listed code applies. For example, 503 gives
        // SERVER_RETRYABLE, and a null code with kind NETWORK gives NETWORK.
        val category = when {
            code == 401 || code == 403 || kind == SinkErrorKind.AUTH -> FriendlyFailureKind.AUTH
            code == 404 -> FriendlyFailureKind.NOT_FOUND
            code == 405 -> FriendlyFailureKind.METHOD_NOT_ALLOWED
            code == 408 || code == 429 -> FriendlyFailureKind.SERVER_RETRYABLE
            code != null && code in 500..599 -> FriendlyFailureKind.SERVER_RETRYABLE
            kind == SinkErrorKind.NETWORK -> FriendlyFailureKind.NETWORK
            kind == SinkErrorKind.CONFIG -> FriendlyFailureKind.CONFIG
            else -> FriendlyFailureKind.GENERIC
        }
        return when (category) {
            // When AUTH came from errorKind with no HTTP code, 401 is shown as the code.
            FriendlyFailureKind.AUTH -> context.getString(R.string.vb_webhook_err_auth, code ?: 401)
            FriendlyFailureKind.NOT_FOUND -> context.getString(R.string.vb_webhook_err_not_found)
            FriendlyFailureKind.METHOD_NOT_ALLOWED -> context.getString(R.string.vb_webhook_err_method_not_allowed)
            FriendlyFailureKind.SERVER_RETRYABLE -> context.getString(R.string.vb_webhook_err_server_retry, code ?: 500)
            FriendlyFailureKind.NETWORK -> context.getString(R.string.vb_webhook_err_network)
            FriendlyFailureKind.CONFIG -> context.getString(R.string.vb_webhook_err_invalid_url)
            // Only this branch can return null, which happens when the caller passes a null
            // genericMessage.
            FriendlyFailureKind.GENERIC -> genericMessage
        }
    }

    // Host segments that clearly indicate a copy-paste template rather than a real push endpoint.
    private val PLACEHOLDER_HOSTS = setOf(
        "your-host",
        "your-host.com",
        "your-domain",
        "your-domain.com",
        "your-server",
        "your-server.com",
        "your-webhook-host",
        "replace-me",
    )

    // Values that should be treated as empty when copied from settings pages / clipboard templates.
    private val EMPTY_TEXT_PLACEHOLDERS = setOf(
        "",
        "-",
        "--",
        "—",
        "none",
        "null",
        "nil",
        "n/a",
        "na",
        "empty",
        "blank",
        "leave blank",
        "not set",
        "disabled",
        "optional",
        "无",
        "空",
        "留空",
        "不填",
        "未启用",
        "未设置",
        "可选",
    )

    /** 一键识别：JSON 自动识别优先，结构化纯文本次之，宽松模式兜底。 */
    fun parseConfig(raw: String): ParseResult {
        // An all-whitespace paste fails as EMPTY before any strategy runs.
        val text = raw.trim()
        if (text.isEmpty()) return ParseResult.Failure(FailureReason.EMPTY)

        // A LinkedHashSet keeps discovery order (whole text, then fenced blocks, then
        // brace-balanced spans) while dropping duplicates, since the same object is often found by
        // more than one route.
        val candidates = LinkedHashSet<String>()
        if (text.startsWith("{") && text.endsWith("}")) {
            candidates.add(text)
        }
        FENCED_BLOCK_REGEX.findAll(text).forEach { m ->
            val inner = m.groupValues[1].trim()
            if (inner.startsWith("{") && inner.endsWith("}")) {
                candidates.add(inner)
            }
            extractBalancedJsonObjects(inner, candidates)
        }
        extractBalancedJsonObjects(text, candidates)

        var sawEmptyJsonUrl = false
        var sawPlaceholderDescription = false
        // Candidates that do not parse as JSON are skipped silently, so stray braces in prose
        // cause no failure.
        for (candidate in candidates.toList()) {
            val root = runCatching { JSONObject(candidate) }.getOrNull() ?: continue
            val payload = WRAPPER_KEYS
                .firstNotNullOfOrNull { root.optJSONObject(it) }
                ?: root

            // An object with none of the known keys is ignored entirely, so an unrelated JSON blob
            // in the paste does not produce a failure.
            val hasRecognizedUrl = firstKeyPresent(payload, URL_KEYS) != null
            val hasRecognizedOther = firstKeyPresent(payload, TOKEN_KEYS) != null ||
                    firstKeyPresent(payload, HMAC_KEYS) != null ||
                    firstKeyPresent(payload, INTERVAL_KEYS) != null
            if (!hasRecognizedUrl && !hasRecognizedOther) continue

            val rawUrl = readJsonString(payload, URL_KEYS)
            // A recognized object without a usable URL is remembered, so that the final failure
            // can be MISSING_URL rather than NO_CONFIG_FOUND.
            if (rawUrl.isEmpty()) {
                sawEmptyJsonUrl = true
                continue
            }

            // A numeric interval must be positive after toInt, so 0 or -5 count as not given.
            // String values go through parseIntervalMinutesText, so "2h" becomes 120.
            val sourceInterval = when (val key = firstKeyPresent(payload, INTERVAL_KEYS)) {
                null -> null
                else -> {
                    if (payload.isNull(key)) {
                        null
                    } else {
                        when (val value = payload.opt(key)) {
                            null -> null
                            is Number -> value.toInt().takeIf { it > 0 }
                            is String -> parseIntervalMinutesText(value)
                            else -> null
                        }
                    }
                }
            }

            val result = buildSuccessOrUrlFailure(
                sourceIntervalMinutes = sourceInterval,
                rawUrl = rawUrl,
                bearerToken = readJsonString(payload, TOKEN_KEYS),
                hmacSecret = readJsonString(payload, HMAC_KEYS),
            )
            // Any failure other than a placeholder host returns at once, so an invalid or loopback
            // URL in the first recognized object stops the search.
            when (result) {
                is ParseResult.Success -> return result
                is ParseResult.Failure -> {
                    // A placeholder URL: keep evaluating other blobs from the same paste,
                    // but remember the failure if nothing else validates.
                    if (result.reason == FailureReason.PLACEHOLDER_URL) {
                        sawPlaceholderDescription = true
                        continue
                    }
                    return result
                }
            }
        }

        // This is the labeled-text fallback. Each line matching LABELED_LINE_REGEX sets one field,
        // and a later line with the same kind of label overwrites an earlier one.
        val lines = text.lines()
        var urlValue: String? = null
        var tokenValue = ""
        var hmacValue = ""
        var sourceInterval: Int? = null
        var hadLabeledField = false

        var index = 0
        while (index < lines.size) {
            val line = lines[index].trim()
            index += 1
            if (line.isEmpty()) continue
            val match = LABELED_LINE_REGEX.matchEntire(line) ?: continue
            // Asterisks and backticks are removed from the label, so Markdown such as "**URL**:"
            // is still recognized.
            val label = (match.groupValues[1].ifEmpty { match.groupValues[3] })
                .replace("*", "")
                .replace("`", "")
                .trim()
            var inlineValue = if (match.groupValues[1].isNotEmpty()) {
                match.groupValues[2].trim()
            } else {
                match.groupValues[4].trim()
            }
            val labelLower = label.lowercase()

            // This applies to URL, token and HMAC labels with nothing after the colon. The next
            // line becomes the value only if it is one whitespace-free token, does not start with
            // #, - or *, and is not itself a labeled line unless it is an http(s) URL. When it is
            // used, the index moves past it.
            val expectsSecretOnNextLine = inlineValue.isEmpty() &&
                    (isUrlLabel(labelLower) || isHmacLabel(labelLower) || isTokenLabel(labelLower))
            if (expectsSecretOnNextLine && index < lines.size) {
                val nextLine = lines[index].trim()
                val nextCleaned = stripWrappingDelimiters(nextLine)
                if (nextCleaned.isNotEmpty() &&
                    !nextCleaned.any { it.isWhitespace() } &&
                    !nextLine.startsWith("#") &&
                    !nextLine.startsWith("-") &&
                    !nextLine.startsWith("*") &&
                    (LABELED_LINE_REGEX.matchEntire(nextLine) == null ||
                            nextCleaned.startsWith("http://", ignoreCase = true) ||
                            nextCleaned.startsWith("https://", ignoreCase = true))
                ) {
                    inlineValue = nextLine
                    index += 1
                }
            }

            val value = stripWrappingDelimiters(inlineValue)
            // Order matters here. A label is tested as URL first, then HMAC, then token, then
            // interval, so a label that fits several kinds is assigned to the first.
            when {
                isUrlLabel(labelLower) -> {
                    // A placeholder such as "(optional)" leaves any earlier URL in place, whereas
                    // for HMAC and token it clears the value to empty.
                    if (!isEmptyTextPlaceholder(value)) {
                        urlValue = value
                    }
                }
                isHmacLabel(labelLower) -> hmacValue = if (isEmptyTextPlaceholder(value)) "" else value
                isTokenLabel(labelLower) -> tokenValue = if (isEmptyTextPlaceholder(value)) "" else value
                labelLower.contains("interval") ||
                        labelLower.contains("推送频率") ||
                        labelLower.contains("推送周期") ||
                        labelLower == "频率" ||
                        labelLower == "周期" -> {
                    sourceInterval = parseIntervalMinutesText(value)
                }
                else -> continue
            }
            // Only lines whose label was recognized count, so an unrelated "Note: ..." line leaves
            // hadLabeledField false.
            hadLabeledField = true
        }

        // The labeled result is returned unless it failed after a JSON placeholder was already
        // seen. In that case the lone-URL step and the final PLACEHOLDER_URL failure take over.
        if (hadLabeledField) {
            val labeledResult = urlValue?.trim().orEmpty().let { raw ->
                if (raw.isEmpty()) {
                    ParseResult.Failure(FailureReason.MISSING_URL)
                } else {
                    buildSuccessOrUrlFailure(
                        sourceIntervalMinutes = sourceInterval,
                        rawUrl = raw,
                        bearerToken = tokenValue,
                        hmacSecret = hmacValue,
                    )
                }
            }
            if (labeledResult is ParseResult.Success) return labeledResult
            if (!sawPlaceholderDescription) return labeledResult
            // Labeled fields were present but still not usable — fall through to other strategies.
        }

        // 无 JSON、无标签字段时，把单行纯 URL 直接按推送接口处理，仍经过 loopback/占位校验。
        stripWrappingDelimiters(text).let { single ->
            if (single.any { it.isWhitespace() }) return@let
            val lower = single.lowercase()
            if (!lower.startsWith("https://") && !lower.startsWith("http://")) return@let
            return buildSuccessOrUrlFailure(
                sourceIntervalMinutes = null,
                rawUrl = single,
                bearerToken = "",
                hmacSecret = "",
            )
        }

        // Sets the precedence of the fallback failure: a placeholder URL seen anywhere beats an
        // empty JSON URL, which beats finding nothing.
        return ParseResult.Failure(
            when {
                sawPlaceholderDescription -> FailureReason.PLACEHOLDER_URL
                sawEmptyJsonUrl -> FailureReason.MISSING_URL
                else -> FailureReason.NO_CONFIG_FOUND
            },
        )
    }

    /**
     * Adds every outermost {...} span to sink. It tracks quoted strings and backslash escapes, so
     * braces inside JSON strings are not counted. Nested objects are not added on their own, and a
     * stray '}' at depth zero is ignored. For example, in 'a {"u":"x}"} b' the single span
     * '{"u":"x}"}' is added.
     */
    private fun extractBalancedJsonObjects(text: String, sink: MutableSet<String>) {
        var depth = 0
        var start = -1
        var inString = false
        var escaped = false
        for (i in text.indices) {
            val c = text[i]
            if (inString) {
                if (escaped) {
                    escaped = false
                } else if (c == '\\') {
                    escaped = true
                } else if (c == '"') {
                    inString = false
                }
                continue
            }
            when (c) {
                '"' -> inString = true
                '{' -> {
                    if (depth == 0) start = i
                    depth += 1
                }
                '}' -> {
                    if (depth > 0) {
                        depth -= 1
                        if (depth == 0 && start >= 0) {
                            sink.add(text.substring(start, i + 1))
                            start = -1
                        }
                    }
                }
            }
        }
    }

    /**
     * One layer of round, full-width or square brackets is removed before the case-insensitive
     * lookup, so "(Optional)" and "[none]" both count as empty.
     */
    private fun isEmptyTextPlaceholder(raw: String): Boolean {
        val normalized = raw.trim()
            .removePrefix("(").removeSuffix(")")
            .removePrefix("（").removeSuffix("）")
            .removePrefix("[").removeSuffix("]")
            .trim()
            .lowercase()
        return normalized in EMPTY_TEXT_PLACEHOLDERS
    }

    /**
     * "secret" and the two-character Chinese label match only as the whole label. The other terms
     * match anywhere in the label.
     */
    private fun isHmacLabel(label: String): Boolean =
        label.contains("hmac") ||
                label.contains("signing") ||
                label.contains("签名密钥") ||
                label == "secret" ||
                label == "密钥"

    /**
     * "token" must be the whole label. "bearer token" matches through "bearer", but a label like
     * "access token" does not match here.
     */
    private fun isTokenLabel(label: String): Boolean =
        label == "token" ||
                label.contains("bearer") ||
                label.contains("auth_token") ||
                label.contains("访问令牌") ||
                label.contains("鉴权令牌") ||
                label.contains("令牌")

    /**
     * Mixes exact and substring tests. "url" must be the whole label, while "endpoint" or "webhook
     * url" may appear anywhere, as in "Endpoint URL".
     */
    private fun isUrlLabel(label: String): Boolean =
        label.contains("接收地址") ||
                label.contains("接口地址") ||
                label.contains("推送地址") ||
                label == "地址" ||
                label == "url" ||
                label.contains("webhook url") ||
                label.contains("webhook_url") ||
                label.contains("(url)") ||
                label.contains("（url）") ||
                label.contains("endpoint")

    /**
     * Peels wrappers repeatedly until none match, so a URL wrapped in backticks and then double
     * quotes ends up bare. Angle brackets are removed only around an http or https URL, so "<b>"
     * is kept as it is.
     */
    private fun stripWrappingDelimiters(raw: String): String {
        var text = raw.trim()
        while (text.length >= 2) {
            // The length check of four means a lone "**" is not treated as an empty bold pair.
            if (text.length >= 4 && text.startsWith("**") && text.endsWith("**")) {
                text = text.substring(2, text.length - 2).trim()
                continue
            }
            val first = text.first()
            val last = text.last()
            val peeled = when {
                first == '`' && last == '`' -> true
                first == '"' && last == '"' -> true
                first == '\'' && last == '\'' -> true
                first == '「' && last == '」' -> true
                first == '<' && last == '>' &&
                        (text.startsWith("<http://", ignoreCase = true) ||
                                text.startsWith("<https://", ignoreCase = true)) -> true
                else -> false
            }
            if (!peeled) break
            text = text.substring(1, text.length - 1).trim()
        }
        return text
    }

    /**
     * Takes the first run of digits and multiplies it by 60 when an hour unit appears anywhere in
     * the text. For example, "6h" gives 360 and "every 30 min" gives 30. Zero, no digits, or a
     * number too large for Int gives null.
     */
    private fun parseIntervalMinutesText(raw: String): Int? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val minutes = NUMBER_REGEX.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: return null
        if (minutes <= 0) return null
        return if (HOUR_UNIT_REGEX.containsMatchIn(text)) minutes * 60 else minutes
    }

    /**
     * All three strategies share this method, so URL checks, host display and interval snapping
     * stay identical whatever the paste format.
     */
    private fun buildSuccessOrUrlFailure(
        sourceIntervalMinutes: Int?,
        rawUrl: String,
        bearerToken: String,
        hmacSecret: String,
    ): ParseResult {
        val url = rawUrl.trim()
        when (validateEndpointUrl(url)) {
            null -> Unit
            UrlValidationError.INVALID_FORMAT -> return ParseResult.Failure(FailureReason.INVALID_URL)
            UrlValidationError.LOOPBACK_HOST -> return ParseResult.Failure(FailureReason.LOOPBACK_URL)
            UrlValidationError.PLACEHOLDER_HOST -> return ParseResult.Failure(FailureReason.PLACEHOLDER_URL)
        }
        // validateEndpointUrl has already parsed the URL; this second parse supplies the HttpUrl
        // used for host and port.
        val parsed = url.toHttpUrlOrNull() ?: return ParseResult.Failure(FailureReason.INVALID_URL)

        val defaultPort = if (parsed.isHttps) 443 else 80
        val host = buildString {
            append(parsed.host)
            if (parsed.port != defaultPort) {
                append(":")
                append(parsed.port)
            }
        }
        val displayInterval = sourceIntervalMinutes
        // Clamps the value to 15..720, then picks the nearest supported value; on a tie
        // minByOrNull keeps the first. So 45 becomes 30, 90 becomes 60, 1000 becomes 720, and a
        // missing interval defaults to 60.
        val bridgedInterval = displayInterval?.coerceIn(
            SUPPORTED_INTERVAL_MINUTES.first(),
            SUPPORTED_INTERVAL_MINUTES.last(),
        )?.let { source ->
            SUPPORTED_INTERVAL_MINUTES.minByOrNull { abs(it - source) }
        } ?: 60

        return ParseResult.Success(
            ParsedWebhookConfig(
                url = url,
                hostDisplay = host,
                isCleartextHttp = !parsed.isHttps,
                bearerToken = bearerToken.trim(),
                hmacSecret = hmacSecret.trim(),
                intervalMinutes = bridgedInterval,
                rawIntervalMinutes = sourceIntervalMinutes,
            ),
        )
    }

    /**
     * Reveals at most the last four characters. "abcdef" gives "••••ef", "abcdefghij" gives
     * "••••ghij", and a value of four characters or fewer shows only the dots.
     */
    fun maskSecret(value: String): String {
        val text = value.trim()
        if (text.isEmpty()) return ""
        if (text.length <= 4) return "••••"
        if (text.length <= 8) return "••••" + text.takeLast(2)
        return "••••" + text.takeLast(4)
    }

    fun validateEndpointUrl(raw: String): UrlValidationError? {
        val input = raw.trim()
        if (input.isEmpty()) return UrlValidationError.INVALID_FORMAT

        val lower = input.lowercase()
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return UrlValidationError.INVALID_FORMAT
        }

        // Reject whitespace / template / authority-level mistakes before OkHttp guesses or strips them.
        val afterScheme = input.substringAfter("://")
        // The authority is everything between "://" and the first '/', '?' or '#', including any
        // user info and port.
        val authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.any { it == '<' || it == '>' || it == '{' || it == '}' || it == '"' || it == '\\' || it == '^' || it == '`' || it == '|' || it == ' ' || it.isWhitespace() }) {
            return UrlValidationError.INVALID_FORMAT
        }

        val parsed = input.toHttpUrlOrNull() ?: return UrlValidationError.INVALID_FORMAT
        val host = parsed.host
        if (host.isBlank()) return UrlValidationError.INVALID_FORMAT
        if (host.any { it == '<' || it == '>' || it == '{' || it == '}' }) {
            return UrlValidationError.INVALID_FORMAT
        }

        if (isLoopbackHost(host)) return UrlValidationError.LOOPBACK_HOST

        val normalizedHost = host.trim().lowercase()
        // The comparison is exact, so a subdomain such as "api.your-host.com" is not treated as a
        // placeholder.
        if (normalizedHost in PLACEHOLDER_HOSTS) return UrlValidationError.PLACEHOLDER_HOST

        return null
    }

    /** 将 [validateEndpointUrl] 的结果映射为用户文案。 */
    fun urlValidationMessage(context: Context, error: UrlValidationError): String = when (error) {
        UrlValidationError.INVALID_FORMAT -> context.getString(R.string.vb_webhook_err_invalid_url)
        UrlValidationError.LOOPBACK_HOST -> context.getString(R.string.vb_webhook_err_loopback_url)
        UrlValidationError.PLACEHOLDER_HOST -> context.getString(R.string.vb_webhook_err_placeholder_url)
    }

    fun isLoopbackHost(host: String): Boolean {
        val normalized = host.trim().trimStart('[').trimEnd(']').lowercase()
        if (normalized.isEmpty()) return false
        if (normalized == "localhost" || normalized.endsWith(".localhost")) return true
        if (normalized == "0.0.0.0" || normalized == "::1" || normalized == "0:0:0:0:0:0:0:1" || normalized == "::") {
            return true
        }
        return normalized.startsWith("127.") ||
            normalized.startsWith("::ffff:127.")
    }
}
