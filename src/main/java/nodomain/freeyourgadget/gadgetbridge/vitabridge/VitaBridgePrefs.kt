/*
 * Stores and reads the VitaBridge settings and sync state in the app's default shared preferences:
 * which sinks are on (cloud, webhook, SAF export) and how often they run, the cloud backfill
 * checkpoint and per-date upload ledger, pending morning-wakeup deliveries, the workout-inbox scan
 * state and the Today screen layout. Getters never cache; each one reads the current stored value
 * and repairs out-of-range or unparsable input on the way out. Setters mostly go through the `edit
 * {}` helper, which applies changes asynchronously. The exception is morning-wakeup state, which
 * is committed synchronously. Compound values are kept as JSON strings: an org.json ledger keyed
 * by server and account, and Gson-encoded wakeup and Today-plan records.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.preference.PreferenceManager

import com.google.gson.JsonParser

import java.time.Duration
import java.time.Instant

import java.io.StringReader

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader

import org.json.JSONObject

/**
 * Typed wrapper around the default [android.content.SharedPreferences] for
 * the VitaBridge sync sinks and UI. String-valued fields default to the empty
 * string; numeric fields validate on read.
 */
class VitaBridgePrefs(context: Context) {

    /**
     * Opens the file named by getDefaultSharedPreferencesName, so these keys share storage with
     * the ordinary preference screens that use the default preferences.
     */
    internal val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Used only by readTodayLayout to take the first default plan name in the localized language.
     */
    private val appContext = VitaBridgeTodaySnapshotLoader.localizedAppContext(context)

    val cloudEnabled: Boolean
        get() = prefs.getBoolean(KEY_CLOUD_ENABLED, false)

    /**
     * Only toggles the flag; the server URL and interval keep their stored values.
     */
    fun setCloudEnabled(value: Boolean) {
        prefs.edit { putBoolean(KEY_CLOUD_ENABLED, value) }
    }

    /**
     * True iff a cloud server URL other than [DEFAULT_CLOUD_SERVER] is stored,
     * regardless of whether [cloudEnabled] is on.
     */
    val isCloudServerCustomized: Boolean
        get() {
            // Any non-blank value that differs from the default counts, so a stored value equal to
            // the default reads as not customized.
            val raw = prefs.getString(KEY_CLOUD_SERVER, "").orEmpty().trim()
            return raw.isNotEmpty() && raw != DEFAULT_CLOUD_SERVER
        }

    /**
     * Cloud ingest server base URL. Returns [DEFAULT_CLOUD_SERVER] if unset.
     *
     * Blank / whitespace-only values fall back to the default.
     */
    val cloudServer: String
        get() = prefs.getString(KEY_CLOUD_SERVER, "").orEmpty()
            .trim().ifEmpty { DEFAULT_CLOUD_SERVER }

    /**
     * Together with the cloudServer getter, this means storing " " or the default URL both read
     * back as the default, and only a real override occupies the key.
     */
    fun setCloudServer(value: String) {
        // Remove the key when the user blanks the field or enters the default,
        // so cloudServer transparently falls back to the default.
        val trimmed = value.trim()
        prefs.edit {
            if (trimmed.isEmpty() || trimmed == DEFAULT_CLOUD_SERVER) {
                remove(KEY_CLOUD_SERVER)
            } else {
                putString(KEY_CLOUD_SERVER, trimmed)
            }
        }
    }

    /**
     * Stored as a string, so parsing happens here: "10" becomes 15 through the minimum, "45" stays
     * 45, and "abc" or a missing key gives 30.
     */
    var cloudIntervalMinutes: Int
        get() = prefs.getString(KEY_CLOUD_INTERVAL, "30")
            ?.toIntOrNull()
            ?.coerceAtLeast(MIN_INTERVAL_MINUTES)
            ?: 30
        set(value) = prefs.edit { putString(KEY_CLOUD_INTERVAL, value.toString()) }

    /**
     * Marks the webhook settings as having been set up for the cloud, which is what
     * clearCloudWebhook checks before wiping them.
     */
    internal val isCloudWebhook: Boolean
        get() = prefs.getBoolean(KEY_CLOUD_WEBHOOK, false)

    /** Drops the webhook configuration when it was set up as the cloud webhook. */
    internal fun clearCloudWebhook() {
        // When the webhook was not set up as the cloud webhook, nothing is touched, so a user's
        // own webhook survives.
        if (!isCloudWebhook) return
        prefs.edit {
            remove("vitabridge_cloud_webhook")
            remove("vitabridge_webhook_url")
            putBoolean("vitabridge_webhook_enabled", false)
            // Also drops the webhook's changes token, so a later webhook starts without a stored
            // token.
            remove(KEY_CHANGES_TOKEN_PREFIX + "webhook")
        }
    }

    /** Stores the changes token for [key], or clears it when [token] is null or blank. */
    fun setChangesToken(key: String, token: String?) {
        // Each key gets its own prefixed entry, e.g. key "webhook" maps to
        // "vitabridge_hc_token_webhook"; a blank token is removed rather than stored.
        prefs.edit {
            if (token.isNullOrBlank()) {
                remove(KEY_CHANGES_TOKEN_PREFIX + key)
            } else {
                putString(KEY_CHANGES_TOKEN_PREFIX + key, token)
            }
        }
    }

    val webhookEnabled: Boolean
        get() = prefs.getBoolean(KEY_WEBHOOK_ENABLED, false)

    /**
     * Same parsing as the cloud interval but with a default of 60: "5" becomes 15, and garbage
     * becomes 60.
     */
    var webhookIntervalMinutes: Int
        get() = prefs.getString(KEY_WEBHOOK_INTERVAL, "60")
            ?.toIntOrNull()
            ?.coerceAtLeast(MIN_INTERVAL_MINUTES)
            ?: 60
        set(value) = prefs.edit { putString(KEY_WEBHOOK_INTERVAL, value.toString()) }

    /**
     * Trimmed but not defaulted, so an unset URL reads as "" and hasAnyActiveSink treats the
     * webhook as inactive.
     */
    var webhookUrl: String
        get() = prefs.getString(KEY_WEBHOOK_URL, "").orEmpty().trim()
        set(value) = prefs.edit { putString(KEY_WEBHOOK_URL, value.trim()) }

    /**
     * Number of days the first sync reaches back.
     *
     * Clamped to `[1, 30]`; an unparsable value falls back to 7.
     */
    var initialLookbackDays: Int
        get() = prefs.getString(KEY_INITIAL_LOOKBACK, "7")
            ?.toIntOrNull()
            ?.coerceIn(MIN_LOOKBACK_DAYS, MAX_LOOKBACK_DAYS)
            ?: 7
        set(value) = prefs.edit { putString(KEY_INITIAL_LOOKBACK, value.toString()) }

    /** Start of the morning wakeup window, in minutes since midnight. */
    var morningWakeupStartMinute: Int
        get() = prefs.getInt(KEY_MORNING_WAKEUP_START_MIN, 360).coerceIn(0, 1439)
        set(value) = prefs.edit { putInt(KEY_MORNING_WAKEUP_START_MIN, value.coerceIn(0, 1439)) }

    /** End of the morning wakeup window, in minutes since midnight. */
    var morningWakeupEndMinute: Int
        get() = prefs.getInt(KEY_MORNING_WAKEUP_END_MIN, 690).coerceIn(0, 1439)
        set(value) = prefs.edit { putInt(KEY_MORNING_WAKEUP_END_MIN, value.coerceIn(0, 1439)) }

    // ── SAF export sink ───────────────────────────────────────────────

    val safEnabled: Boolean
        get() = prefs.getBoolean(KEY_SAF_ENABLED, false)

    /**
     * Empty when unset, so an enabled SAF sink with no chosen folder does not count as active.
     */
    val safTreeUri: String
        get() = prefs.getString(KEY_SAF_TREE_URI, "").orEmpty().trim()

    /**
     * Defaults to 180 minutes; values below MIN_INTERVAL_MINUTES are raised to it, and unparsable
     * text falls back to 180.
     */
    var safIntervalMinutes: Int
        get() = prefs.getString(KEY_SAF_INTERVAL, "180")
            ?.toIntOrNull()
            ?.coerceAtLeast(MIN_INTERVAL_MINUTES)
            ?: 180
        set(value) = prefs.edit { putString(KEY_SAF_INTERVAL, value.toString()) }

    // ── Workout-file inbox ───────────────────────────────────────────────
    //
    //  * `treeUri` is optional — null when unset or blank.
    //  * `seenFingerprints` is the set of already processed files.

    val workoutInboxTreeUri: String?
        get() = prefs.getString(KEY_WORKOUT_INBOX_TREE_URI, null)
            ?.trim()
            ?.ifEmpty { null }

    /**
     * Copies the stored set instead of handing out the instance the preferences returned.
     */
    val workoutInboxSeenFingerprints: Set<String>
        get() = prefs.getStringSet(KEY_WORKOUT_INBOX_SEEN_FPS, emptySet())
            ?.toSet()
            ?: emptySet()

    val workoutInboxLastScanMs: Long
        get() = prefs.getLong(KEY_WORKOUT_INBOX_LAST_SCAN_MS, 0L)

    /**
     * Negative timestamps are stored as 0.
     */
    fun setWorkoutInboxLastScanMs(value: Long) {
        prefs.edit { putLong(KEY_WORKOUT_INBOX_LAST_SCAN_MS, value.coerceAtLeast(0L)) }
    }

    /**
     * The cap is applied on write only. Callers pass the full new set, and it replaces the stored
     * one.
     */
    fun setWorkoutInboxSeenFingerprints(values: Set<String>) {
        // Sanity cap: keep only the last SAFETY_SEEN_CAP entries so the pref
        // can't grow unbounded.
        val safeSet = if (values.size > SAFETY_SEEN_CAP) {
            // "Last" follows the iteration order of the given set: with 1200 entries, the final
            // 1000 in that order are kept and the first 200 are dropped.
            values.toList().takeLast(SAFETY_SEEN_CAP).toSet()
        } else {
            values.toSet()
        }
        prefs.edit { putStringSet(KEY_WORKOUT_INBOX_SEEN_FPS, safeSet) }
    }

    /**
     * Because cloudServer falls back to the default URL and is never blank, the cloud term reduces
     * to cloudEnabled. Webhook and SAF also need a non-blank URL or tree URI.
     */
    fun hasAnyActiveSink(): Boolean =
        (cloudEnabled && cloudServer.isNotBlank()) ||
            (webhookEnabled && webhookUrl.isNotBlank()) ||
            (safEnabled && safTreeUri.isNotBlank())

    /**
     * Records only the cloud success time. It is cleared again by clearSyncStatus.
     */
    fun recordSyncSuccess(nowMs: Long) {
        prefs.edit { putLong(KEY_LAST_SUCCESS_CLOUD, nowMs) }
    }

    /**
     * Keys are built per sink name, e.g. sink "saf" writes "vitabridge_last_sync_ms_saf". A null
     * message makes putString remove the status key, while the time is still written.
     */
    fun recordSyncStatus(atMillis: Long, sink: String, message: String?) {
        prefs.edit {
            putLong(KEY_LAST_SYNC_MS_PREFIX + sink, atMillis)
            putString(KEY_LAST_SYNC_STATUS_PREFIX + sink, message)
        }
    }

    /**
     * Resets only the cloud entries; status kept for other sinks is left in place.
     */
    fun clearSyncStatus() {
        prefs.edit {
            remove(KEY_LAST_SYNC_MS_PREFIX + "cloud")
            remove(KEY_LAST_SUCCESS_CLOUD)
            remove(KEY_LAST_SYNC_STATUS_PREFIX + "cloud")
        }
    }

    /**
     * A blank date removes the cursor instead of storing an empty string.
     */
    var cloudBackfillResumeCursorDate: String
        get() = prefs.getString(KEY_CLOUD_BF_CURSOR_DATE, "").orEmpty()
        set(isoDate) {
        prefs.edit {
            if (isoDate.isBlank()) remove(KEY_CLOUD_BF_CURSOR_DATE)
            else putString(KEY_CLOUD_BF_CURSOR_DATE, isoDate)
        }
    }

    /** The backfill range ("90d", "1y", "all") the checkpoint belongs to. */
    var cloudBackfillRange: String
        get() = prefs.getString(KEY_CLOUD_BF_RANGE, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_CLOUD_BF_RANGE, value) }

    /** Records the checkpointed backfill expects to upload in all; 0 when absent. */
    var cloudBackfillTotal: Int
        get() = prefs.getInt(KEY_CLOUD_BF_TOTAL, 0)
        set(value) = prefs.edit { putInt(KEY_CLOUD_BF_TOTAL, value) }

    /** The oldest date the checkpointed backfill found, as an ISO date. */
    var cloudBackfillEarliestDate: String
        get() = prefs.getString(KEY_CLOUD_BF_EARLIEST, "").orEmpty()
        set(value) = prefs.edit { putString(KEY_CLOUD_BF_EARLIEST, value) }

    /**
     * Removes every checkpoint key in one edit, but leaves the per-date upload ledger under
     * KEY_CLOUD_BF_DATES untouched.
     */
    fun clearCloudBackfillCheckpoint() {
        prefs.edit {
            remove(KEY_CLOUD_BF_RANGE)
            remove(KEY_CLOUD_BF_CURSOR_DATE)
            remove(KEY_CLOUD_BF_UPLOADED)
            remove(KEY_CLOUD_BF_TOTAL)
            remove(KEY_CLOUD_BF_EARLIEST)
        }
    }

    /** Per-date backfill upload ledger, scoped to the session's server and account. */
    fun cloudBackfillUploads(session: CloudV1Session): JSONObject {
        // The ledger is a JSON object of the form {server, account, dates:{isoDate: epochMs}}.
        val raw = prefs.getString(KEY_CLOUD_BF_DATES, null)
        // A corrupt JSON string is treated like an absent ledger instead of throwing.
        val state = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        if (state == null ||
            state.optString("server") != session.server ||
            state.optString("account") != session.accountId) {
            // A ledger written for another server or account reads as empty, so switching either
            // one makes every date eligible for backfill again.
            return JSONObject()
        }
        // Returns the live "dates" object from the freshly parsed copy; changing it does not
        // persist until recordCloudBackfillDates writes it back.
        return state.optJSONObject("dates") ?: JSONObject()
    }

    /**
     * Stamps [dates] as uploaded at [now] and drops ledger entries older than
     * the session's backfill retention.
     */
    internal fun recordCloudBackfillDates(
        session: CloudV1Session,
        dates: HashSet<String>,
        now: Instant,
    ) {
        // With nothing to stamp, the ledger is not pruned or rewritten.
        if (dates.isEmpty()) return
        // E.g. a retention of 30 days puts the cutoff at now minus 30 × 86,400,000 ms; any entry
        // stamped earlier than that is pruned.
        val cutoff = now.minus(Duration.ofDays(session.backfillRetentionDays.toLong()))
            .toEpochMilli()
        // Starts from the ledger scoped to this session. If the stored one belongs to another
        // server or account, it is replaced rather than merged.
        val ledger = cloudBackfillUploads(session).apply {
            val keys = keys()
            while (keys.hasNext()) {
                // Removes through the iterator rather than calling remove(key), which keeps the
                // loop valid. A value that is not a number reads as 0 through optLong and is
                // always pruned.
                if (optLong(keys.next()) < cutoff) keys.remove()
            }
            // Re-uploading a date that is already in the ledger only refreshes its timestamp to
            // now.
            dates.forEach { put(it, now.toEpochMilli()) }
        }
        // Rewrites the whole ledger along with the current server and account, so the next
        // cloudBackfillUploads call for this session will match.
        prefs.edit {
            putString(
                KEY_CLOUD_BF_DATES,
                JSONObject()
                    .put("server", session.server)
                    .put("account", session.accountId)
                    .put("dates", ledger)
                    .toString(),
            )
        }
    }

    /**
     * Reads as 0 when absent; negative stored values are clamped to 0.
     */
    var cloudBackfillResumeUploaded: Int
        get() = prefs.getInt(KEY_CLOUD_BF_UPLOADED, 0).coerceAtLeast(0)
        set(value) = prefs.edit { putInt(KEY_CLOUD_BF_UPLOADED, value) }

    /**
     * Clears the pending body-calibration resync marker once cloud delivery
     * succeeded or was skipped, but only if it still holds [expected].
     */
    internal fun finishCloudBodyCalibrationResync(expected: String?, outcome: DeliveryOutcome) {
        // A null expected value, or a delivery outcome other than Success or Skipped, leaves the
        // marker for a later retry.
        if (expected == null ||
            (outcome !is DeliveryOutcome.Success && outcome !is DeliveryOutcome.Skipped)) {
            return
        }
        // The lock lives in the companion, so one lock is shared by every instance. The comparison
        // and the removal happen as one step with respect to other calls of this method.
        synchronized(calibrationLock) {
            // If the marker has meanwhile been replaced with a different value, it is kept, so a
            // newer resync request is not lost.
            if (prefs.getString(KEY_CLOUD_BODY_CALIBRATION_RESYNC, null) == expected) {
                prefs.edit { remove(KEY_CLOUD_BODY_CALIBRATION_RESYNC) }
            }
        }
    }

    /**
     * Decodes the JSON written by saveMorningWakeup: "date" and "envelope" are strings, and
     * "sinks" is an array of strings.
     */
    internal val pendingMorningWakeup: PendingMorningWakeup?
        get() {
            val raw = prefs.getString(KEY_PENDING_MORNING_WAKEUP, null) ?: return null
            val o = JsonParser.parseReader(StringReader(raw)).asJsonObject
            return PendingMorningWakeup(
                date = o["date"].asString,
                envelopeJson = o["envelope"].asString,
                sinks = o.getAsJsonArray("sinks").map { it.asString }.toSet(),
            )
        }

    /**
     * Each call replaces the whole pending record. Callers pass the sinks that are still pending,
     * not the ones that finished.
     */
    internal fun saveMorningWakeup(wakeup: PendingMorningWakeup) {
        // Uses a raw editor rather than `edit {}`, so the write can be committed synchronously and
        // checked.
        val editor = prefs.edit()
        // An empty sink set means the day has been delivered everywhere: the date is recorded as
        // done and the pending record is dropped.
        if (wakeup.sinks.isEmpty()) {
            // No sink left pending: persist only the completed day.
            editor.putString(KEY_LAST_MORNING_WAKEUP_DATE, wakeup.date)
            editor.remove(KEY_PENDING_MORNING_WAKEUP)
        } else {
            editor.putString(
                KEY_PENDING_MORNING_WAKEUP,
                VitaBridgeJson.gson.toJson(
                    mapOf(
                        "date" to wakeup.date,
                        "envelope" to wakeup.envelopeJson,
                        "sinks" to wakeup.sinks,
                    )
                ),
            )
        }
        // commit() writes synchronously and returns false on failure. check then throws
        // IllegalStateException, so the caller learns the delivery state was not saved.
        check(editor.commit()) { "Could not persist morning wakeup delivery state" }
    }

    /**
     * sinks holds the sink names still waiting for this date's envelope; envelopeJson is kept as
     * an already-encoded string.
     */
    data class PendingMorningWakeup(
        val date: String,
        val envelopeJson: String,
        val sinks: Set<String>,
    )

    companion object {
        /**
         * Guards the compare-and-remove in finishCloudBodyCalibrationResync.
         */
        internal val calibrationLock = Any()

        const val DEFAULT_CLOUD_SERVER = "https://api.sync.example"
        /**
         * Lower bound applied to the cloud, webhook and SAF intervals when they are read.
         */
        const val MIN_INTERVAL_MINUTES = 15

        private const val KEY_CLOUD_ENABLED = "vitabridge_cloud_enabled"
        private const val KEY_CLOUD_SERVER = "vb_cloud_server"
        private const val KEY_CLOUD_INTERVAL = "vitabridge_cloud_interval_minutes"
        private const val KEY_CLOUD_WEBHOOK = "vitabridge_cloud_webhook"
        private const val KEY_CLOUD_BODY_CALIBRATION_RESYNC = "vitabridge_cloud_body_calibration_resync"
        private const val KEY_CLOUD_BF_RANGE = "vitabridge_cloud_bf_range"
        private const val KEY_CLOUD_BF_CURSOR_DATE = "vitabridge_cloud_bf_cursor_date"
        private const val KEY_CLOUD_BF_DATES = "vitabridge_cloud_bf_dates"
        private const val KEY_CLOUD_BF_UPLOADED = "vitabridge_cloud_bf_uploaded"
        private const val KEY_CLOUD_BF_TOTAL = "vitabridge_cloud_bf_total"
        private const val KEY_CLOUD_BF_EARLIEST = "vitabridge_cloud_bf_earliest_date"

        private const val KEY_INITIAL_LOOKBACK = "vitabridge_initial_lookback_days"
        private const val MIN_LOOKBACK_DAYS = 1
        private const val MAX_LOOKBACK_DAYS = 30

        private const val KEY_MORNING_WAKEUP_START_MIN = "vitabridge_morning_wakeup_start_min"
        private const val KEY_MORNING_WAKEUP_END_MIN = "vitabridge_morning_wakeup_end_min"

        private const val KEY_WEBHOOK_ENABLED = "vitabridge_webhook_enabled"
        private const val KEY_WEBHOOK_URL = "vitabridge_webhook_url"
        private const val KEY_WEBHOOK_INTERVAL = "vitabridge_webhook_interval_minutes"

        private const val KEY_SAF_ENABLED = "vitabridge_saf_enabled"
        private const val KEY_SAF_TREE_URI = "vitabridge_saf_tree_uri"
        private const val KEY_SAF_INTERVAL = "vitabridge_saf_interval_minutes"
        private const val KEY_LAST_MORNING_WAKEUP_DATE =
            "vitabridge_last_morning_wakeup_date"
        private const val KEY_PENDING_MORNING_WAKEUP =
            "vitabridge_pending_morning_wakeup"

        // ── Workout-file inbox ──────────────────────────────────────────
        private const val KEY_WORKOUT_INBOX_TREE_URI = "vitabridge_workout_inbox_tree_uri"
        private const val KEY_WORKOUT_INBOX_LAST_SCAN_MS = "vitabridge_workout_inbox_last_scan_ms"
        private const val KEY_WORKOUT_INBOX_SEEN_FPS = "vitabridge_workout_inbox_seen_fps"
        /**
         * Upper size of the seen-fingerprint set kept by setWorkoutInboxSeenFingerprints.
         */
        private const val SAFETY_SEEN_CAP = 1000

        private const val KEY_LAST_SUCCESS_CLOUD = "vitabridge_last_success_ms_cloud"
        private const val KEY_LAST_SYNC_MS_PREFIX = "vitabridge_last_sync_ms_"
        private const val KEY_LAST_SYNC_STATUS_PREFIX = "vitabridge_last_sync_status_"

        /**
         * Prefix for the per-key changes tokens written by setChangesToken and clearCloudWebhook.
         */
        private const val KEY_CHANGES_TOKEN_PREFIX = "vitabridge_hc_token_"

        // Device addresses the user has hidden.
        private const val KEY_HIDDEN_DEVICE_ADDRESSES = "vitabridge_hidden_device_addresses"

        /**
         * The active preset string; readTodayLayout migrates the value "custom", and migrated
         * presets take the form "plan:" followed by an id.
         */
        private const val KEY_TODAY_PRESET = "vitabridge_today_preset"
        private const val KEY_TODAY_SAVED_PLANS = "vitabridge_today_saved_plans"
        /**
         * Legacy comma-separated card order. Saving with clearOrderGate removes it, and after that
         * it no longer triggers migration.
         */
        private const val KEY_TODAY_CARD_ORDER = "vitabridge_today_card_order"
    }

    /**
     * Reads the Today layout: the active preset and the stored plans. A
     * `custom` preset, or a legacy card order without stored plans, is
     * migrated into a new saved plan; a changed result is written back.
     */
    fun readTodayLayout(): Pair<String, List<VitaBridgeTodayLayoutEngine.SavedTodayPlan>> {
        // Missing or null preset reads as "".
        val rawPreset = prefs.getString(KEY_TODAY_PRESET, "") ?: ""
        // A missing plans string gives Gson null input and so an empty array. Malformed JSON, null
        // entries and entries that toPlan rejects are all dropped, and the result can be empty.
        val stored = runCatching {
            (VitaBridgeJson.gson.fromJson(
                prefs.getString(KEY_TODAY_SAVED_PLANS, null),
                Array<StoredTodayPlan?>::class.java,
            ) ?: emptyArray())
                .filterNotNull()
                .mapNotNull { it.toPlan() }
        }.getOrDefault(emptyList())
        // E.g. " A, ,B " splits into ["A", "B"] before it is handed to VitaBridgeTodayLayoutEngine.toCardIds;
        // a missing key gives an empty list.
        val legacyOrder = VitaBridgeTodayLayoutEngine.toCardIds(
            prefs.getString(KEY_TODAY_CARD_ORDER, null)
                ?.split(',')
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                .orEmpty()
        )
        // Migration runs when the preset is "custom", or when there are no stored plans but a
        // legacy order exists. Otherwise the stored preset and plans are returned as they are.
        val resolved =
            if (rawPreset == "custom" || (stored.isEmpty() && legacyOrder.isNotEmpty())) {
                // The legacy order becomes both the card order and the enabled set of a new plan
                // named after the first localized default plan name.
                val migrated = VitaBridgeTodayLayoutEngine.saveAsNewPlan(
                    name = VitaBridgeTodayLayoutEngine.defaultPlanNames(appContext).first(),
                    plans = stored,
                    order = legacyOrder,
                    enabled = legacyOrder.toSet(),
                )
                // The newly added plan is placed ahead of the existing ones. If saveAsNewPlan
                // returns null, the preset points at the first stored plan instead.
                migrated?.let { (id, plans) ->
                    id to (listOf(plans.last()) + stored)
                } ?: (("plan:" + stored.first().id) to stored)
            } else {
                rawPreset to stored
            }
        // Writes back only when migration changed something. That save also removes the legacy
        // order key, so the next read does not migrate again.
        if (resolved.first != rawPreset || resolved.second != stored) {
            saveTodayLayout(resolved.first, resolved.second, clearOrderGate = true)
        }
        return resolved
    }

    /**
     * Replaces both the preset and the full plan list in a single edit.
     */
    fun saveTodayLayout(
        preset: String,
        plans: List<VitaBridgeTodayLayoutEngine.SavedTodayPlan>,
        clearOrderGate: Boolean,
    ) {
        // Cards are saved by their name, which is the form StoredTodayPlan.toPlan reads back.
        val payload = plans.map {
            StoredTodayPlan(
                id = it.id,
                name = it.name,
                order = it.order.map { card -> card.name },
                enabled = it.enabled.map { card -> card.name },
            )
        }
        prefs.edit {
            putString(KEY_TODAY_PRESET, preset)
            putString(KEY_TODAY_SAVED_PLANS, VitaBridgeJson.gson.toJson(payload))
            // When false, the legacy order key is kept and can still cause migration in
            // readTodayLayout.
            if (clearOrderGate) {
                remove(KEY_TODAY_CARD_ORDER)
            }
        }
    }

    /**
     * Gson-facing mirror of a saved plan. Every field is nullable because stored JSON may lack any
     * of them.
     */
    private data class StoredTodayPlan(
        val id: String?,
        val name: String?,
        val order: List<String>?,
        val enabled: List<String>?,
    ) {
        /**
         * Returns null for an entry with a blank id or name; missing card lists become empty.
         */
        fun toPlan(): VitaBridgeTodayLayoutEngine.SavedTodayPlan? {
            // `takeIf` keeps only a non-blank id; a null or blank one makes the entry unusable,
            // and toPlan returns null.
            val planId = id.takeIf { !it.isNullOrBlank() } ?: return null
            val planName = name.takeIf { !it.isNullOrBlank() } ?: return null
            return VitaBridgeTodayLayoutEngine.SavedTodayPlan(
                id = planId,
                name = planName,
                order = VitaBridgeTodayLayoutEngine.toCardIds(order.orEmpty()),
                enabled = VitaBridgeTodayLayoutEngine.toCardIds(enabled.orEmpty()).toSet(),
            )
        }
    }

    /** True when [id] is currently in the user's hidden-device list.
     *  Null / blank ids always return false. */
    fun isDeviceHidden(id: String?): Boolean =
        !id.isNullOrBlank() &&
            id in (prefs.getStringSet(KEY_HIDDEN_DEVICE_ADDRESSES, emptySet())?.toSet() ?: emptySet())

}
