/*
 * Keeps a per-sink delivery health record and a shared delivery log for the "cloud", "webhook" and
 * "saf" sinks, all stored as JSON strings in the default SharedPreferences. recordDelivery is the
 * only writer. It reads the current SinkHealth through getSinkHealth, turns the DeliveryOutcome
 * into an error kind and HTTP code, and writes the merged record back. Unless the outcome is a
 * skip with no error, it also prepends an entry to the log, which is capped at 50, and then sends
 * a local broadcast. Readers such as countActionNeededSinks and getDeliveryLog parse the same JSON
 * keys the writer emits, with defaults for anything missing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory

import kotlin.math.roundToInt

/**
 * Per-sink health store, kept as JSON in the default SharedPreferences.
 */
class VitaBridgeHealthStore(context: Context) {
    companion object {
        private val LOG = LoggerFactory.getLogger(VitaBridgeHealthStore::class.java)
        /**
         * Matches "HTTP", whitespace, then exactly three digits as whole words, with the digits in
         * group 1; for "HTTP 503 Service Unavailable" group 1 is "503", while "HTTP 5031" does not
         * match.
         */
        val HTTP_CODE_REGEX = Regex("""\bHTTP\s+(\d{3})\b""")

        /** The HTTP status named in an outcome's text, e.g. 503 in "HTTP 503 Service Unavailable". */
        fun extractHttpCode(text: String?): Int? =
            text?.let { HTTP_CODE_REGEX.find(it)?.groupValues?.get(1)?.toIntOrNull() }

        /**
         * The kind of a failure from its HTTP status or its text: 401/403 are sign-in problems,
         * 5xx the server's, a storage-folder text the file outlet's, a network text the network's.
         */
        fun inferErrorKind(httpCode: Int?, reason: String?, sinkId: String): SinkErrorKind {
            val text = reason.orEmpty().lowercase()
            return when {
                httpCode == 401 || httpCode == 403 -> SinkErrorKind.AUTH
                httpCode != null && httpCode >= 500 -> SinkErrorKind.SERVER
                sinkId == "saf" && ("uri" in text || "folder" in text || "permission" in text) -> SinkErrorKind.SAF_URI
                "timeout" in text || "timed out" in text || "unreachable" in text || "unknownhost" in text ||
                    "connect" in text || "network" in text -> SinkErrorKind.NETWORK
                httpCode != null && httpCode in 400..499 -> SinkErrorKind.CONFIG
                else -> SinkErrorKind.UNKNOWN
            }
        }

        @JvmStatic
        fun parseScale(text: String?): ScaleWeighInSnapshot? {
            // Null or blank text gives null without parsing, and malformed JSON also gives null
            // through the catch below; missing fields fall back to defaults, with a fields bitmask
            // of 1 and a weight of 0.0.
            if (text.isNullOrBlank()) return null
            return try {
                val obj = JSONObject(text)
                ScaleWeighInSnapshot(
                    obj.optString("addr", ""),
                    obj.optString("name", ""),
                    obj.optLong("ts", 0L),
                    obj.optDouble("kg", 0.0).toFloat(),
                    obj.optInt("fields", 1)
                )
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Copies the latest scale weigh-in into the profile weight unless the weight was edited by
         * hand after that weigh-in. Returns the scale weight, or null without a weigh-in of 20 to
         * 300 kg.
         */
        fun syncLatestScaleWeightToProfile(context: Context): Float? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val snapshot = parseScale(prefs.getString("vitabridge_scale_weighin_latest", null)) ?: return null
            if (snapshot.weightKg !in 20f..300f) return null
            if (snapshot.timestampMs > prefs.getLong("vitabridge_last_manual_weight_edit_ts", 0L)) {
                prefs.edit()
                    .putString("activity_user_weight_kg", snapshot.weightKg.roundToInt().toString())
                    .putFloat("vitabridge_last_synced_scale_weight_kg", snapshot.weightKg)
                    .putLong("vitabridge_last_synced_scale_weight_ts", snapshot.timestampMs)
                    .apply()
            }
            return snapshot.weightKg
        }

        /** Tells the screens that show the outlets that their settings changed. */
        fun notifyOutletsChanged(context: Context) = VitaBridgeHealthStore(context).notifyUpdated()

        /** Whether the profile weight last came from the scale rather than from a manual edit. */
        fun isWeightSyncedFromScale(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            return prefs.getLong("vitabridge_last_synced_scale_weight_ts", 0L) >
                prefs.getLong("vitabridge_last_manual_weight_edit_ts", 0L)
        }
    }

    /**
     * Number of sinks that are enabled, have a target configured, and currently
     * need attention.
     */
    fun countActionNeededSinks(prefs: VitaBridgePrefs): Int {
        var n = 0
        // A sink counts only when its switch is on, its target string is non-blank and its stored
        // health needs attention, so the result is always between 0 and 3.
        if (prefs.cloudEnabled && prefs.cloudServer.isNotBlank() &&
            getSinkHealth("cloud").needsAttention) n++
        if (prefs.webhookEnabled && prefs.webhookUrl.isNotBlank() &&
            getSinkHealth("webhook").needsAttention) n++
        if (prefs.safEnabled && prefs.safTreeUri.isNotBlank() &&
            getSinkHealth("saf").needsAttention) n++
        return n
    }

    /**
     * Recent delivery log entries, newest first, capped by the writer.
     */
    fun getDeliveryLog(): List<DeliveryLogEntry> {
        // When the key is absent, no parse is attempted and the result is an empty list.
        val raw = prefs.getString("vitabridge_delivery_log_v1", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            // Entries keep their stored order, and because recordDelivery prepends, index 0 is the
            // newest.
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                DeliveryLogEntry(
                    timestampMs = obj.optLong("ts", 0L),
                    sinkId = obj.optString("sink", ""),
                    kind = obj.optString("kind", "sync"),
                    eventType = obj.optString("event", "").ifBlank { null },
                    success = obj.optBoolean("ok", false),
                    recordCount = obj.optInt("count", 0),
                    httpCode = if (obj.has("code") && !obj.isNull("code")) obj.optInt("code") else null,
                    errorKind = runCatching { SinkErrorKind.valueOf(obj.optString("err", "NONE")) }
                        .getOrDefault(SinkErrorKind.NONE),
                    message = obj.optString("msg", "")
                )
            }
        } catch (e: Exception) {
            // A single malformed entry discards the whole log, and the next recordDelivery then
            // rewrites the log with only its new entry.
            LOG.warn("Failed reading delivery log", e)
            emptyList()
        }
    }

    fun getSinkHealth(sinkId: String): SinkHealth {
        val key = "vitabridge_sink_health_" + sinkId
        val raw = prefs.getString(key, null)
        // Legacy seeding is read-only: nothing is written under the new key until recordDelivery
        // stores a record.
        if (raw.isNullOrBlank()) {
            // No stored health yet: seed from the legacy last-sync keys, treating
            // a Synced/Up-to-date status as a success at that time.
            val legacyTimeMs = prefs.getLong("vitabridge_last_sync_ms_" + sinkId, 0L)
            val legacyStatus = prefs.getString("vitabridge_last_sync_status_" + sinkId, "") ?: ""
            // For example, a legacy status "Synced 12 records" at time T gives lastAttemptMs = T
            // and lastSuccessMs = T, while "Failed" at T gives lastSuccessMs = 0.
            val isFosterExportStatus =
                legacyStatus.startsWith("Synced") || legacyStatus.startsWith("Up to date")
            return SinkHealth(
                sinkId = sinkId,
                lastAttemptMs = legacyTimeMs,
                lastSuccessMs = if (isFosterExportStatus) legacyTimeMs else 0L,
                lastMessage = legacyStatus
            )
        }
        return try {
            val obj = JSONObject(raw)
            SinkHealth(
                sinkId = sinkId,
                lastAttemptMs = obj.optLong("lastAttemptMs", 0L),
                lastSuccessMs = obj.optLong("lastSuccessMs", 0L),
                lastRecordCount = obj.optInt("lastRecordCount", 0),
                consecutiveFailures = obj.optInt("consecutiveFailures", 0),
                pendingCount = obj.optInt("pendingCount", 0),
                errorKind = runCatching {
                    // An unknown stored name becomes NONE instead of throwing.
                    SinkErrorKind.valueOf(obj.optString("errorKind", SinkErrorKind.NONE.name))
                }.getOrDefault(SinkErrorKind.NONE),
                httpCode = if (obj.has("httpCode") && !obj.isNull("httpCode")) obj.optInt("httpCode") else null,
                lastMessage = obj.optString("lastMessage", "")
            )
        } catch (e: Exception) {
            // Corrupt JSON yields an all-default SinkHealth, and the legacy keys are not consulted
            // on this path.
            LOG.warn("Failed parsing SinkHealth for {}", sinkId, e)
            SinkHealth(sinkId = sinkId)
        }
    }

    /**
     * The application context is used so that the store does not keep a shorter-lived context
     * alive.
     */
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    private val appContext = context.applicationContext

    internal fun notifyUpdated() {
        val ctx = appContext ?: return
        // The broadcast goes only to in-process receivers, and any failure is swallowed so that it
        // never aborts recording a delivery.
        runCatching {
            LocalBroadcastManager.getInstance(ctx)
                .sendBroadcast(Intent("nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_HEALTH_UPDATED"))
        }
    }

    /**
     * Records the outcome of a delivery attempt (success or failure) and appends
     * to the capped delivery log.
     */
    fun recordDelivery(
        sink: String,
        atMillis: Long,
        kind: String?,
        eventType: String?,
        recordCount: Int,
        outcome: DeliveryOutcome
    ) {
        val current = getSinkHealth(sink)
        val success = outcome is DeliveryOutcome.Success

        // Each outcome is reduced to an (errorKind, httpCode) pair; when the outcome carries no
        // code, one is pulled from its text.
        val (errorKind, httpCode) = when (outcome) {
            is DeliveryOutcome.Success -> SinkErrorKind.NONE to
                (outcome.httpCode ?: extractHttpCode(outcome.details))
            is DeliveryOutcome.Skipped -> {
                // Lowercasing lets "Missing Permission" match, and "read_*" is matched as a
                // literal substring.
                val reason = outcome.reason.lowercase()
                val kind = if (reason.contains("permission") || reason.contains("read_*")) {
                    SinkErrorKind.HC_PERMISSION
                } else {
                    SinkErrorKind.NONE
                }
                kind to null
            }
            is DeliveryOutcome.RetryableFailure -> {
                val httpCode = outcome.httpCode ?: extractHttpCode(outcome.reason)
                // An explicit error kind wins unless it is UNKNOWN, in which case inferErrorKind
                // decides from the code, the reason and the sink.
                val kind = outcome.errorKind.takeIf { it != SinkErrorKind.UNKNOWN }
                    ?: inferErrorKind(httpCode, outcome.reason, sink)
                kind to httpCode
            }
            is DeliveryOutcome.PermanentFailure -> {
                val httpCode = outcome.httpCode ?: extractHttpCode(outcome.reason)
                val kind = outcome.errorKind.takeIf { it != SinkErrorKind.UNKNOWN }
                    ?: inferErrorKind(httpCode, outcome.reason, sink)
                kind to httpCode
            }
        }

        val skipped = outcome is DeliveryOutcome.Skipped
        // A skip without an error updates the health record but is not logged.
        val skippedNoError = skipped && errorKind == SinkErrorKind.NONE

        // A skip that carries an error, such as HC_PERMISSION, falls through to the failure branch
        // and so increments consecutiveFailures.
        val updated = when {
            success -> // errorKind is always NONE on this branch
                current.copy(
                lastAttemptMs = atMillis,
                lastSuccessMs = atMillis,
                lastRecordCount = if (recordCount > 0) recordCount else current.lastRecordCount,
                consecutiveFailures = 0,
                pendingCount = 0,
                errorKind = SinkErrorKind.NONE,
                httpCode = httpCode,
                lastMessage = (outcome as DeliveryOutcome.Success).details
            )
            skippedNoError -> current.copy(
                lastAttemptMs = atMillis,
                lastSuccessMs = if (current.lastSuccessMs == 0L) {
                    atMillis
                } else {
                    current.lastSuccessMs
                },
                consecutiveFailures = 0,
                pendingCount = 0,
                errorKind = SinkErrorKind.NONE,
                httpCode = null,
                lastMessage = (outcome as DeliveryOutcome.Skipped).reason
            )
            else -> current.copy(
                // Failure: keep the last success and record count, count the failure.
                lastAttemptMs = atMillis,
                consecutiveFailures = current.consecutiveFailures + 1,
                pendingCount = if (recordCount > 0) recordCount else current.pendingCount,
                errorKind = errorKind,
                httpCode = httpCode,
                lastMessage = when (outcome) {
                    is DeliveryOutcome.RetryableFailure -> outcome.reason
                    is DeliveryOutcome.PermanentFailure -> outcome.reason
                    is DeliveryOutcome.Skipped -> outcome.reason
                    is DeliveryOutcome.Success -> outcome.details
                }
            )
        }

        // The keys written here must match the ones getSinkHealth reads, and the KTX edit applies
        // the change asynchronously.
        prefs.edit {
            val json = JSONObject()
            json.put("lastAttemptMs", updated.lastAttemptMs)
            json.put("lastSuccessMs", updated.lastSuccessMs)
            json.put("lastRecordCount", updated.lastRecordCount)
            json.put("consecutiveFailures", updated.consecutiveFailures)
            json.put("pendingCount", updated.pendingCount)
            json.put("errorKind", updated.errorKind.name)
            // An explicit JSON null makes isNull true on read, so a missing code round-trips as
            // null.
            if (updated.httpCode != null) json.put("httpCode", updated.httpCode) else json.put("httpCode", JSONObject.NULL)
            json.put("lastMessage", updated.lastMessage)
            putString("vitabridge_sink_health_" + updated.sinkId, json.toString())
        }

        if (!skippedNoError) {
            val entry = DeliveryLogEntry(
                timestampMs = atMillis,
                sinkId = sink,
                kind = kind.orEmpty(),
                eventType = eventType,
                success = success,
                recordCount = recordCount,
                httpCode = httpCode,
                errorKind = errorKind,
                message = updated.lastMessage
            )
            // The log is read, the new entry is put at index 0 and the list is cut to 50, so with
            // 50 stored entries the oldest one is dropped.
            val newest = getDeliveryLog().toMutableList()
            newest.add(0, entry)
            val capped = newest.take(50)
            val chain = JSONArray()
            capped.forEach { item ->
                val obj = JSONObject()
                obj.put("ts", item.timestampMs)
                obj.put("sink", item.sinkId)
                // org.json removes the key when the value is null, so a null kind reads back as
                // the default "sync".
                obj.put("kind", item.kind)
                item.eventType?.let { obj.put("event", it) }
                obj.put("ok", item.success)
                obj.put("count", item.recordCount)
                // A null code is left out, and the reader's has check turns it back into null.
                item.httpCode?.let { obj.put("code", it) }
                obj.put("err", item.errorKind.name)
                obj.put("msg", item.message)
                chain.put(obj)
            }
            prefs.edit { putString("vitabridge_delivery_log_v1", chain.toString()) }
        }

        // The broadcast is sent on every call, including clean skips that wrote no log entry.
        notifyUpdated()
    }

}
