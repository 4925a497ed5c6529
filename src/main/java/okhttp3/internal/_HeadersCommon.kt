/*
 * Collects standalone helpers used around HTTP and cloud sync. Headers are stored as one flat list
 * that alternates names and values, and this storage is copied, built, indexed and checked for
 * legal characters here. Other helpers check server URLs and email addresses, read JSON fields and
 * error bodies, and turn API or network exceptions into retryable or permanent delivery outcomes.
 * The rest build assistant prompt text, smooth a body-fat series, lay out a privacy card and pack
 * ints as little-endian bytes.
 */
package okhttp3.internal

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.DeliveryOutcome
import nodomain.freeyourgadget.gadgetbridge.vitabridge.SinkErrorKind
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWebhookQuickSetup
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.BodyFatPoint
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.BodyFatSeries
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.Point
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.vitabridge.R
import okhttp3.Headers
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt

/**
 * Only measured points are smoothed, and system points pass through unchanged. For example, with 4
 * measured points smooth uses window max(2, round(4/3)=1) = 2 and sigma 1.0.
 */
fun bodyFat(points: List<BodyFatPoint>): BodyFatSeries {
    val measured = points.filter { it.isMeasured }
    val system = points.filterNot { it.isMeasured }
    val measuredPoints = measured.mapTo(ArrayList<Point>()) { it.point }
    val systemPoints = system.map { it.point }
    return BodyFatSeries(measuredPoints, systemPoints, smooth(measuredPoints, 2, 3))
  }

/**
 * trimEnd('/') removes any trailing slashes, so a server typed with a final slash still gives
 * base/mcp with a single slash. The UNIVERSAL and REST_ONLY templates fill their string resources
 * in the argument order shown.
 */
fun buildAssistantPrompt(context: Context, template: AssistantPromptTemplate, server: String, token: String, recordLimit: Int): String {
    val base = server.trim().trimEnd('/')
    val mcp = "$base/mcp"
    val rest = "$base/v1/health"
    val guide = "$base/v1/health/guide"
    return when (template) {
        AssistantPromptTemplate.UNIVERSAL ->
            context.getString(R.string.vb_cloud_prompt_universal, mcp, guide, rest, token, recordLimit)
        // Builds a JSON config with one http server entry that sends the token as a Bearer
        // Authorization header, printed with an indent of 2.
        AssistantPromptTemplate.MCP_CONFIG ->
            JSONObject().put("mcpServers", JSONObject().put("vitabridge", JSONObject()
                .put("type", "http")
                .put("url", mcp)
                .put("headers", JSONObject().put("Authorization", "Bearer $token")))).toString(2)
        AssistantPromptTemplate.REST_ONLY ->
            context.getString(R.string.vb_cloud_prompt_rest_only, rest, guide, token)
    }
  }

/**
 * Lenient means the name is not checked. Only the value is trimmed before the name and value are
 * added as two consecutive list entries.
 */
fun commonAddLenient(builder: Headers.Builder, name: String, value: String) {
    builder.namesAndValues += name
    builder.namesAndValues += value.trim()
  }

/**
 * toTypedArray copies the list, so later edits to the builder do not change the built Headers.
 */
fun commonBuild(builder: Headers.Builder): Headers = Headers(builder.namesAndValues.toTypedArray())

/**
 * Pair n is stored at flat positions 2n and 2n+1. For index 1 the name is at 2, and an index past
 * the end throws IndexOutOfBoundsException rather than returning null.
 */
fun commonName(headers: Headers, index: Int) = headers.namesAndValues.getOrNull(index * 2)
    ?: throw IndexOutOfBoundsException("name[$index]")

/**
 * addAll copies the entries into a new list, so editing the returned builder leaves the source
 * headers unchanged.
 */
fun commonNewBuilder(headers: Headers): Headers.Builder {
    val result = Headers.Builder()
    result.namesAndValues.addAll(headers.namesAndValues)
    return result
  }

/**
 * Reads the odd slot of pair index. For index 0 that is flat position 1.
 */
fun commonValue(headers: Headers, index: Int) = headers.namesAndValues.getOrNull(index * 2 + 1)
    ?: throw IndexOutOfBoundsException("value[$index]")

/**
 * Returns an outer column holding a single card. The card has a heading, a summary label and two
 * action pills whose layout depends on the font scale.
 */
fun create(context: Context): LinearLayout {
    val content = VitaBridgeDialogs.column(context).apply {
      setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(14))
      addView(VitaBridgeDialogs.heading(context, context.getText(R.string.vb_permissions_privacy_title)))
      addView(VitaBridgeDialogs.label(
          context,
          context.getText(R.string.vb_permissions_privacy_summary),
          13f,
          R.color.vb_ink2,
          false,
      ).apply {
        setPadding(0, context.dp(6), 0, context.dp(10))
        setLineSpacing(context.dp(2).toFloat(), 1f)
      })
      // Large font scales stack the two actions vertically instead of side by side.
      val stacked = context.resources.configuration.fontScale >= 1.5f
      addView(createActionGroup(context, stacked = stacked, spacing = 16).apply {
        addView(
            VitaBridgeDialogs.actionPill(
                context,
                context.getText(R.string.vb_permissions_privacy_github),
                actionClickListener(context, ACTION_GITHUB),
            ),
            if (stacked) {
              // When stacked, each pill takes the full width, and only the first pill gets an 8dp
              // gap below it.
              LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = context.dp(8)
              }
            } else {
              // Side by side, both pills have width 0 and weight 1 so they split the row evenly,
              // with an 8dp gap after the first.
              LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = context.dp(8)
              }
            },
        )
        addView(
            VitaBridgeDialogs.actionPill(
                context,
                context.getText(R.string.vb_permissions_privacy_policy),
                actionClickListener(context, ACTION_POLICY),
            ),
            if (stacked) {
              LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            } else {
              LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            },
        )
      })
    }
    return VitaBridgeDialogs.column(context).apply {
      addView(VitaBridgeDialogs.card(context, content))
    }
  }

/**
 * Only visible ASCII from 0x21 to 0x7e is allowed, so a space, tab, control character or non-ASCII
 * character in a name throws IllegalArgumentException that reports its hex code and position.
 */
fun headersCheckName(name: String) {
    if (name.isEmpty()) throw IllegalArgumentException("name is empty")
    for (index in name.indices) {
      val ch = name[index]
      require(ch.code in 0x21..0x7e) { "Unexpected char ${"0x%02x".format(ch.code)} at $index in header name: $name" }
    }
  }

/**
 * An empty value passes. Space and tab are allowed here, unlike in names.
 */
fun headersCheckValue(value: String, name: String) {
    for (index in value.indices) {
      val ch = value[index]
      require(ch == '\t' || ch.code in 0x20..0x7e) {
        // For a sensitive header the error message leaves out the value so it does not appear in
        // the exception text.
        val representation = if (isSensitiveHeader(name)) "" else ": $value"
        "Unexpected char ${"0x%02x".format(ch.code)} at $index in $name value$representation"
      }
    }
  }

/**
 * Writes the low byte first. For example, 0x01020304 is stored as 04, 03, 02, 01 starting at
 * offset. The caller must provide four bytes from offset.
 */
fun intToLittleEndian(bytes: ByteArray, i: Int, offset: Int) {
    bytes[offset] = i.toByte()
    bytes[offset + 1] = i.ushr(8).toByte()
    bytes[offset + 2] = i.ushr(16).toByte()
    bytes[offset + 3] = i.ushr(24).toByte()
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

fun littleEndianToInt(offset: Int, bytes: ByteArray): Int =
    bytes[offset].toInt() and 0xff or
    ((bytes[offset + 1].toInt() and 0xff) shl 8) or
    ((bytes[offset + 2].toInt() and 0xff) shl 16) or
    ((bytes[offset + 3].toInt() and 0xff) shl 24)

// Accepts only https origins with a valid port that do not point at a loopback host.
fun normalizeServer(server: String): String? {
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
                    kind = SinkErrorKind.AUTH,
                )
            } else if (status == 413) {
                DeliveryOutcome.PermanentFailure(
                    context?.getString(R.string.vb_cloud_sync_err_too_large) ?: "HTTP 413 payload too large",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status == 429 && code == "account_quota_exceeded") {
                DeliveryOutcome.PermanentFailure(
                    context?.getString(R.string.vb_cloud_sync_err_quota) ?: "HTTP 429 cloud cache record quota reached",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status == 429 && code == "account_storage_quota_exceeded") {
                DeliveryOutcome.PermanentFailure(
                    context?.getString(R.string.vb_cloud_sync_err_storage_quota) ?: "HTTP 429 cloud storage quota reached",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status == 429 && code == "ingest_rate_limited") {
                DeliveryOutcome.RetryableFailure(
                    context?.getString(R.string.vb_cloud_sync_err_rate_limited) ?: "HTTP 429 hourly sync limit reached",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status == 503 && code == "cloud_maintenance") {
                DeliveryOutcome.RetryableFailure(
                    context?.getString(R.string.vb_cloud_sync_err_maintenance)
                        ?: "Cloud sync under maintenance; local app data unaffected",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status in 500..599) {
                DeliveryOutcome.RetryableFailure(
                    context?.getString(R.string.vb_cloud_sync_err_server_down)
                        ?: "HTTP $status cloud server temporarily unavailable",
                    status,
                    kind = SinkErrorKind.SERVER,
                )
            } else if (status == 408 || status == 429) {
                DeliveryOutcome.RetryableFailure("HTTP $status $code", status, kind = SinkErrorKind.SERVER)
            } else {
                // Every other status, including other 4xx codes, is permanent and reports the raw
                // status with the error code.
                DeliveryOutcome.PermanentFailure("HTTP $status $code", status, kind = SinkErrorKind.SERVER)
            }
        }
        is IOException -> DeliveryOutcome.RetryableFailure(
            context?.getString(R.string.vb_cloud_sync_err_network_down)
                ?: "Cannot reach cloud server; local data unaffected",
            kind = SinkErrorKind.NETWORK,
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

// Exponentially weighted smoothing over a window of neighbours; the first and last points stay unchanged.
fun smooth(points: ArrayList<Point>, minWindow: Int, divisor: Int): List<Point> {
    if (points.size <= 2) return points
    val window = maxOf(minWindow, (points.size.toDouble() / divisor).roundToInt())
    val sigma = maxOf(1.0, window / 2.0)
    return points.mapIndexed { index, point ->
      if (index == 0 || index == points.lastIndex) return@mapIndexed point
      // Near either end the window is clipped to the list bounds, so fewer neighbours contribute
      // there.
      val start = maxOf(0, index - window); val end = minOf(points.lastIndex, index + window)
      var total = 0.0; var weightTotal = 0.0
      for (neighbor in start..end) {
        val weight = exp(-abs(neighbor - index) / sigma); total += points[neighbor].value * weight; weightTotal += weight
      }
      // Dividing by the sum of the weights keeps the result a weighted average, so the values stay
      // on the same scale.
      Point(point.timestampMs, (total / weightTotal).toFloat())
    }
  }

/**
 * Supplies default text for a disconnected state: an action label and a subtitle from resources,
 * and a status value of "0". Subclasses may override any of the three.
 */
abstract class _HeadersCommon {
    open fun actionLabel(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_disconnected_action)

    open fun statusValue(context: Context): String = "0"

    open fun subtitle(context: Context): String =
        context.getString(R.string.vb_r2_dev_wf_state_disconnected_subtitle)
}
