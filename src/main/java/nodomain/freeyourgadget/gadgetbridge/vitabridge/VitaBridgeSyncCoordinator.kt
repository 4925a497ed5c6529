/*
 * Sends health data and single events to up to three outlets (cloud ingest, HTTP webhook and SAF
 * export) and records every attempt. Single events go through emitEvent and deliverEvent. Periodic
 * syncs go through runSync and runSyncInternal, which runs syncCloudSink and then syncSingleSink
 * once for each of the webhook and SAF outlets. Both paths take the shared deliveryMutex, so event
 * deliveries and syncs never overlap, and every outcome is written to healthStore. Each sink keeps
 * its own Health Connect changes token in prefs under vitabridge_hc_token_<sink>, and a
 * RetryableFailure from any outlet sets shouldRetryLater in the returned summary.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectSyncGuard.vitaBridgeSyncActive
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers.buildEventEnvelope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers.describeOutcome
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUiHelpers.hashAddress
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The clock, zone and cloud-client factory are constructor parameters. Every timestamp in this
 * class comes from nowProvider and every local date from zoneId. cloudClientFactory is used only
 * by sync uploads in syncCloudSink. The prefs, secret, webhook and health stores default to
 * instances built from context.
 */
class VitaBridgeSyncCoordinator(
    private val context: Context,
    private val prefs: VitaBridgePrefs = VitaBridgePrefs(context),
    private val secretStore: VitaBridgeSecretStore = VitaBridgeSecretStore(context),
    private val webhookClient: VitaBridgeWebhookClient = VitaBridgeWebhookClient(),
    private val healthStore: VitaBridgeHealthStore = VitaBridgeHealthStore(context),
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val nowProvider: () -> Instant = { Instant.now() },
    private val cloudClientFactory: (String) -> VitaBridgeCloudClient = ::VitaBridgeCloudClient,
) {

    // Wraps one event in an envelope, serializes it once and hands both to deliverEvent. The
    // webhook and SAF defaults are read from prefs at call time. Cloud delivery has no parameter
    // and follows isCloudSinkConfigured alone. A device's address is hashed and passed on as the
    // cloud device label; with no device or no address the label is null.
    suspend fun emitEvent(
        eventType: String,
        occurredAt: Instant,
        device: GBDevice?,
        payload: Map<String, Any?>,
        sendToWebhook: Boolean = prefs.webhookEnabled && prefs.webhookUrl.isNotBlank(),
        sendToSaf: Boolean = prefs.safEnabled && prefs.safTreeUri.isNotBlank(),
    ): SyncRunSummary {
        val hasCloud = isCloudSinkConfigured()
        // The zone and the current time are passed in, so the envelope's timestamps use this
        // coordinator's zone and clock.
        val envelope = buildEventEnvelope(eventType, occurredAt, device, payload, zoneId, nowProvider())
        // The same JSON string serves as the webhook body, the input to its HMAC signature and the
        // SAF export line, so every outlet gets identical bytes.
        val bodyJson = VitaBridgeJson.gson.toJson(envelope)
        val deviceHash = device?.address?.let(::hashAddress)

        return deliverEvent(
            envelope = envelope,
            bodyJson = bodyJson,
            sendToWebhook = sendToWebhook,
            sendToSaf = sendToSaf,
            sendToCloud = hasCloud,
            deviceHash = deviceHash,
        )
    }

    // Runs a full sync across the selected outlets. With no outlet and no manual retry it returns
    // at once with a "no active outlet" message and never touches Health Connect. A manual retry
    // with no outlets still enters runSyncInternal, which then only counts records for display.
    suspend fun runSync(
        sendToWebhook: Boolean = prefs.webhookEnabled && prefs.webhookUrl.isNotBlank(),
        sendToSaf: Boolean = prefs.safEnabled && prefs.safTreeUri.isNotBlank(),
        isManualRetry: Boolean = false,
        sendToCloud: Boolean = isCloudSinkConfigured(),
    ): SyncRunSummary {
        // A manual retry bypasses this guard even when every outlet is off.
        if (!sendToCloud && !sendToWebhook && !sendToSaf && !isManualRetry) {
            return SyncRunSummary(
                externalRecordCount = null,
                messages = listOf(context.getString(R.string.vb_r2_hc_sync_no_active_outlet)),
                anyEnabled = false,
                shouldRetry = false,
            )
        }

        // deliveryMutex is shared by every instance and a coroutine Mutex is not reentrant. Code
        // running inside runSyncInternal must not call deliverEvent or runSync, or it would wait
        // on itself.
        return deliveryMutex.withLock {
            // The active flag is set only while the lock is held. It is cleared in finally, so an
            // exception or a cancellation inside the sync still resets it.
            vitaBridgeSyncActive.set(true)
            try {
                runSyncInternal(sendToCloud = sendToCloud, sendToWebhook = sendToWebhook, sendToSaf = sendToSaf)
            } finally {
                vitaBridgeSyncActive.set(false)
            }
        }
    }

    // Sends one event to each selected outlet under the shared lock, in a fixed order: cloud, then
    // webhook, then SAF. A failure in one outlet doesn't stop the next. Each outcome is recorded
    // in healthStore with recordCount 1 and adds one status line to the summary.
    internal suspend fun deliverEvent(
        envelope: VitaBridgeEnvelope,
        bodyJson: String,
        sendToWebhook: Boolean,
        sendToSaf: Boolean,
        sendToCloud: Boolean,
        deviceHash: String?,
    ): SyncRunSummary = deliveryMutex.withLock {
        // This return is a non-local return out of the inline withLock block, so the lock is still
        // released.
        if (!sendToCloud && !sendToWebhook && !sendToSaf) {
            return SyncRunSummary(externalRecordCount = null, messages = emptyList(), anyEnabled = false, shouldRetry = false)
        }

        // requireNotNull throws when the envelope has no event, so only event envelopes may be
        // passed here; sync envelopes go through syncSingleSink.
        val eventType = requireNotNull(envelope.event).type
        val messages = mutableListOf<String>()
        // Set when any outlet returns RetryableFailure. Permanent failures and skips leave it
        // false.
        var retrySignal = false

        if (sendToCloud) {
            // The hashed device address, when present, becomes the device label inside the cloud
            // event id.
            val outcome = sendCloudEvent(envelope = envelope, deviceName = deviceHash)
            healthStore.recordDelivery(
                sink = "cloud",
                atMillis = nowProvider().toEpochMilli(),
                kind = "event",
                eventType = eventType,
                recordCount = 1,
                outcome = outcome,
            )
            if (outcome is DeliveryOutcome.RetryableFailure) {
                retrySignal = true
            }
            messages += context.getString(R.string.vb_cloud_sync_prefix, describeOutcome(outcome))
        }

        if (sendToWebhook) {
            val outcome = sendWebhook(
                envelope = envelope,
                bodyJson = bodyJson,
            )
            healthStore.recordDelivery(
                sink = "webhook",
                atMillis = nowProvider().toEpochMilli(),
                kind = "event",
                eventType = eventType,
                recordCount = 1,
                outcome = outcome,
            )
            if (outcome is DeliveryOutcome.RetryableFailure) {
                retrySignal = true
            }
            // Test pings get their own message prefix so their status line can be told apart from
            // real events.
            val webhookMessage = if (eventType == "test_ping") {
                context.getString(R.string.vb_r2_hc_sync_webhook_test_prefix, describeOutcome(outcome))
            } else {
                context.getString(R.string.vb_r2_hc_sync_webhook_prefix, describeOutcome(outcome))
            }
            messages += webhookMessage
        }

        // Test pings are never written to the SAF export; only the cloud and webhook outlets
        // receive them.
        if (sendToSaf && eventType != "test_ping") {
            // Negative limits are clamped to 0; missing or unparsable values fall back to 2000
            val safMaxLines = prefs.prefs.getString("vitabridge_saf_max_lines", "2000")
                ?.toIntOrNull()
                ?.coerceAtLeast(0)
                ?: 2000
            // The exporter and store are built for each call from the current tree URI and line
            // limit, so a pref change takes effect on the next event.
            val safExporter = VitaBridgeSafExporter(
                VitaBridgeSafStore(safMaxLines, context, prefs.safTreeUri),
                zoneId = zoneId,
                nowProvider = nowProvider,
                context = context,
            )
            val outcome = safExporter.export(envelope, bodyJson)
            healthStore.recordDelivery(
                sink = "saf",
                atMillis = nowProvider().toEpochMilli(),
                kind = "event",
                eventType = eventType,
                recordCount = 1,
                outcome = outcome,
            )
            if (outcome is DeliveryOutcome.RetryableFailure) {
                retrySignal = true
            }
            messages += context.getString(R.string.vb_r2_hc_sync_saf_prefix, describeOutcome(outcome))
        }

        // recordCount is null for events, and shouldRetryLater reflects any retryable outlet
        // failure above.
        SyncRunSummary(
            externalRecordCount = null,
            messages = messages,
            anyEnabled = true,
            shouldRetry = retrySignal,
        )
    }

    // The cloud outlet counts as configured only when it is enabled, a server is set and a session
    // can be read. Any exception while reading the session is treated as "not configured" rather
    // than passed up.
    private fun isCloudSinkConfigured(): Boolean {
        if (!prefs.cloudEnabled || prefs.cloudServer.isBlank()) return false

        return runCatching { secretStore.cloudV1Session() }.getOrNull() != null
    }

    // Takes device snapshots, runs the cloud sync, then reads Health Connect separately for the
    // webhook and SAF outlets. The cloud step runs before the Health Connect availability check
    // and gets a client that may be null, so the cloud upload still runs when Health Connect is
    // missing. Outcomes are folded into messages and shouldRetryLater in the same order.
    private suspend fun runSyncInternal(
        sendToCloud: Boolean,
        sendToWebhook: Boolean,
        sendToSaf: Boolean,
    ): SyncRunSummary {
        // A null client is handled after the cloud step, where it produces the "unavailable"
        // message.
        val healthClient = healthConnectInit(context)
        // The snapshots go into every envelope and the cloud live batch of this run. Any failure
        // while listing devices falls back to an empty list, so the sync itself continues.
        val devices = try {
            GBApplication.app().deviceManagerInstance.devices
                .map { device ->
                    val battery = device.batteryLevel.takeIf { it in 0..100 }
                    // Battery values outside 0..100, such as -1, became null just above. A
                    // coordinator that throws while reporting its kind yields "unknown" for that
                    // one device only.
                    val kind = try {
                        device.type.deviceCoordinator.getDeviceKind(device).name.lowercase()
                    } catch (_: Throwable) {
                        "unknown"
                    }
                    // The snapshot holds the hashed address, not the raw one.
                    DeviceStatusSnapshot(
                        name = device.aliasOrName,
                        type = kind,
                        addressHash = hashAddress(device.address),
                        batteryPercent = battery,
                        state = device.state.name.lowercase(),
                    )
                }
        } catch (exception: Exception) {
            LOG.debug("Unable to collect device snapshots", exception)
            emptyList()
        }

        val messages = mutableListOf<String>()
        var shouldRetryLater = false

        // The cloud outlet runs first and gets the possibly null client, so the cloud outcome is
        // always the first message.
        if (sendToCloud) {
            val cloudOutcome = syncCloudSink(
                client = healthClient,
                devices = devices,
            )
            if (cloudOutcome is DeliveryOutcome.RetryableFailure) {
                shouldRetryLater = true
            }
            messages += context.getString(R.string.vb_cloud_sync_prefix, describeOutcome(cloudOutcome))
        }

        // Without a client the run ends here. The unavailable message is added when webhook or SAF
        // was requested or when cloud wasn't, so a cloud-only run reports only its cloud outcome.
        if (healthClient == null) {
            if (sendToWebhook || sendToSaf || !sendToCloud) {
                val unavailable = context.getString(R.string.vb_r2_hc_unavailable)
                LOG.warn(unavailable)
                messages += unavailable
            }
            return SyncRunSummary(
                externalRecordCount = null,
                messages = messages,
                anyEnabled = true,
                shouldRetry = shouldRetryLater,
            )
        }

        val reader = VitaBridgeHealthReader(
            client = healthClient,
            zoneId = zoneId,
            nowProvider = nowProvider,
        )

        // Reached only by a manual retry with no outlets. It counts recent external records over
        // initialLookbackDays, passing this app's package name, and returns that count without
        // delivering anything.
        if (!sendToCloud && !sendToWebhook && !sendToSaf) {
            val probeCount = reader.countRecentExternalRecords(
                packageName = context.packageName,
                days = prefs.initialLookbackDays,
            )

            return SyncRunSummary(
                externalRecordCount = probeCount,
                messages = emptyList(),
                anyEnabled = false,
                shouldRetry = false,
            )
        }

        // Webhook and SAF each call syncSingleSink with their own sink name, so each reads its own
        // delta from its own changes token and advances independently.
        if (sendToWebhook) {
            val webhookOutcome = syncSingleSink(
                sink = "webhook",
                reader = reader,
                devices = devices,
            ) { envelope, bodyJson ->
                sendWebhook(
                    envelope = envelope,
                    bodyJson = bodyJson,
                )
            }
            if (webhookOutcome is DeliveryOutcome.RetryableFailure) {
                shouldRetryLater = true
            }
            messages += context.getString(R.string.vb_r2_hc_sync_webhook_prefix, describeOutcome(webhookOutcome))
        }

        if (sendToSaf) {
            // Negative limits are clamped to 0; missing or unparsable values fall back to 2000
            val safMaxLines = prefs.prefs.getString("vitabridge_saf_max_lines", "2000")
                ?.toIntOrNull()
                ?.coerceAtLeast(0)
                ?: 2000
            val safExporter = VitaBridgeSafExporter(
                VitaBridgeSafStore(safMaxLines, context, prefs.safTreeUri),
                zoneId = zoneId,
                nowProvider = nowProvider,
                context = context,
            )
            // SAF runs even if the webhook step failed. Its token is separate, so a webhook
            // failure doesn't hold SAF back.
            val safOutcome = syncSingleSink(
                sink = "saf",
                reader = reader,
                devices = devices,
            ) { envelope, bodyJson ->
                safExporter.export(
                    envelope = envelope,
                    serializedJson = bodyJson,
                )
            }
            if (safOutcome is DeliveryOutcome.RetryableFailure) {
                shouldRetryLater = true
            }
            messages += context.getString(R.string.vb_r2_hc_sync_saf_prefix, describeOutcome(safOutcome))
        }

        // Reaching this return means Health Connect was read for at least one outlet.
        return SyncRunSummary(
            externalRecordCount = null,
            messages = messages,
            anyEnabled = true,
            shouldRetry = shouldRetryLater,
        )
    }

    // Turns one event envelope into a cloud ingest batch and uploads it. The event payload is
    // filtered key by key, wrapped in a CloudEvent with a derived id and split into chunks, and
    // each chunk is sent through executeWithAutoRefresh. A missing session is a permanent AUTH
    // failure, and an envelope without an event is skipped.
    private fun sendCloudEvent(
        envelope: VitaBridgeEnvelope,
        deviceName: String?,
    ): DeliveryOutcome {
        val session = runCatching { secretStore.cloudV1Session() }.getOrNull()
            ?: return DeliveryOutcome.PermanentFailure(
                reason = context.getString(R.string.vb_r2_hc_sync_cloud_token_unavailable),
                errorKind = SinkErrorKind.AUTH,
            )
        val event = envelope.event ?: return DeliveryOutcome.Skipped("Empty event payload")
        // Both values come from the same ISO string: the epoch millis feed the event id, and the
        // local date is resolved in zoneId.
        val occurredAtMillis = VitaBridgeCloudPayloadBuilder.epochMsFromIso(event.occurredAt)
        val localDate = VitaBridgeCloudPayloadBuilder.localDateFromIso(event.occurredAt, zoneId)
        val deviceJson = event.device?.let {
            JSONObject()
                .put("name", it.name)
                .put("type", it.type)
        }

        // Keys are matched case-insensitively against the cloud exclusion lists
        fun isAllowedKey(key: String): Boolean {
            val normalized = key.lowercase(Locale.ROOT)
            // route_points is excluded in addition to the two shared exclusion lists.
            return normalized !in VitaBridgeCloudPayloadBuilder.BLACKLISTED_KEYS &&
                normalized !in VitaBridgeCloudPayloadBuilder.DISALLOWED_UNSTRUCTURED_SENSOR_KEYS &&
                normalized != "route_points"
        }

        val payloadJson = JSONObject()
        // Null values and disallowed top-level keys are dropped. Map values are rebuilt with the
        // same key filter and without null entries. Iterable values keep every non-null element
        // without filtering, and any other value is put as it is.
        for ((key, value) in event.payload) {
            if (!isAllowedKey(key) || value == null) continue
            when (value) {
                is Map<*, *> -> {
                    val nested = JSONObject()
                    for ((nestedKey, nestedValue) in value) {
                        // A null nested key skips only that entry.
                        val nestedName = nestedKey?.toString() ?: continue
                        if (isAllowedKey(nestedName) && nestedValue != null) {
                            nested.put(nestedName, nestedValue)
                        }
                    }
                    payloadJson.put(key, nested)
                }
                is Iterable<*> -> {
                    val array = JSONArray()
                    value.filterNotNull().forEach { array.put(it) }
                    payloadJson.put(key, array)
                }
                else -> payloadJson.put(key, value)
            }
        }

        // The label prefers the passed name (the hashed address from deliverEvent), then the
        // event's device name. It falls back to "app" when both are null or blank after trimming.
        val deviceLabel = (deviceName ?: event.device?.name)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "app"
        // The id has the form type:label:epochMillis. For example, type "steps", label "app" and
        // 1000 ms give "steps:app:1000", so the same event from the same device at the same
        // instant always gets the same id.
        val cloudEvent = VitaBridgeCloudPayloadBuilder.CloudEvent(
            "${event.type}:$deviceLabel:$occurredAtMillis",
            event.type,
            localDate,
            event.occurredAt,
            deviceJson,
            payloadJson,
        )
        // The batch id reuses the envelope's deliveryId, so one event maps to one batch. The batch
        // carries this single event and no records.
        val chunks = VitaBridgeCloudPayloadBuilder.buildChunkedIngestBodies(
            deliveryId = "evt:${envelope.deliveryId}",
            mode = "live",
            timezone = envelope.timezone,
            sentAt = envelope.sentAt,
            records = emptyList(),
            events = listOf(cloudEvent),
        )

        return try {
            val client = VitaBridgeCloudClient(session.server)
            // Chunks are sent in order. The first one that throws stops the rest, and that
            // exception is mapped by outcomeFromThrowable. Success is reported with code 200 once
            // every chunk has returned.
            chunks.forEach { chunk ->
                client.executeWithAutoRefresh(secretStore, null) { accessToken ->
                    client.ingest(accessToken, chunk.first)
                }
            }
            DeliveryOutcome.Success(
                context.getString(R.string.vb_r2_hc_webhook_success_http, 200),
                200,
            )
        } catch (exception: Exception) {
            VitaBridgeCloudClient.outcomeFromThrowable(context, exception)
        }
    }

    // Uploads recent health data to the cloud. It first works out which local dates changed, from
    // a sliding window, the Health Connect delta and sleep that runs into the next day. It then
    // collects cloud records and deletions for those dates, sends them as a live batch, and sends
    // any calibration backfill in groups of 30 dates. The cloud changes token is saved only on
    // success or when there is nothing to send. Every exit except the missing-session one records
    // a status line and a healthStore entry.
    private suspend fun syncCloudSink(
        client: HealthConnectClient?,
        devices: List<DeviceStatusSnapshot>,
    ): DeliveryOutcome {
        val store = prefs.prefs
        val sink = "cloud"
        val syncStartedAt = nowProvider()
        val nowMs = syncStartedAt.toEpochMilli()
        val session = runCatching { secretStore.cloudV1Session() }.getOrNull()
        if (session == null) {
            val reason = context.getString(R.string.vb_r2_hc_sync_cloud_token_unavailable)
            return DeliveryOutcome.PermanentFailure(
                reason = reason,
                errorKind = SinkErrorKind.AUTH,
            )
        }
        val userContext = VitaBridgeCloudCollector.loadUserContext(context, prefs)
        // A blank stored token is treated as no token.
        var currentToken = store.getString("vitabridge_hc_token_$sink", null)
        if (currentToken.isNullOrBlank()) currentToken = null
        val pendingDeletions = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudDeletion>()
        // True only on the very first run, when there is no token and no recorded success. Such a
        // run collects the whole window.
        val isInitialSlidingWindow =
            currentToken == null && store.getLong("vitabridge_last_success_ms_$sink", 0L) <= 0L
        val todayLocal = syncStartedAt.atZone(zoneId).toLocalDate()
        val calibrationResyncReason = store.getString("vitabridge_cloud_body_calibration_resync", null)
        // Normally the window is today plus 29 days back, 30 dates in all. During a calibration
        // resync it spans the session's retention, with a minimum of 30 days: a retention of 90
        // gives today minus 89, which is 90 dates.
        val windowStart = if (calibrationResyncReason == null) {
            todayLocal.minusDays(29L)
        } else {
            todayLocal.minusDays((session.retentionDays.coerceAtLeast(30) - 1).toLong())
        }
        // An insertion-ordered set, so a date added from several sources is collected only once.
        val changedDates = linkedSetOf<LocalDate>()
        // Incremental runs only re-collect the last two days; first runs and resyncs cover the whole window
        val fullWindowDays = if (isInitialSlidingWindow || calibrationResyncReason != null) {
            // between excludes its end date, so +1 counts today: a 29-day gap gives 30 dates.
            ChronoUnit.DAYS.between(windowStart, todayLocal) + 1L
        } else {
            2L
        }
        // Filled only during a resync. It holds dates recorded as uploaded within
        // backfillRetentionDays that fall before the live window, oldest first; these get
        // replacement data after the live batch.
        val pendingBackfillDates = if (calibrationResyncReason == null) {
            emptyList()
        } else {
            val uploadedAt = prefs.cloudBackfillUploads(session)
            val retentionCutoffMs = syncStartedAt
                .minus(Duration.ofDays(session.backfillRetentionDays.toLong()))
                .toEpochMilli()
            // Keys are parsed as ISO local dates, and their values are compared as epoch millis. A
            // missing value reads as 0 and is filtered out.
            uploadedAt.keys().asSequence()
                .filter { key -> uploadedAt.optLong(key, 0L) >= retentionCutoffMs }
                .map { key -> LocalDate.parse(key) }
                .toSet()
                .filter { it < windowStart }
                .sorted()
        }
        // Adds today and the previous fullWindowDays - 1 dates; a value of 2 gives today and
        // yesterday.
        for (offset in 0 until fullWindowDays) {
            changedDates += todayLocal.minusDays(offset)
        }

        // Starts as the stored token and is replaced by a new or advanced Health Connect token
        // when a read succeeds. It is persisted only on the success and nothing-to-send paths.
        var effectiveCurrentToken = currentToken
        // Without a Health Connect client only the window dates are collected, and the token stays
        // as stored.
        client?.let { hcClient ->
            val reader = VitaBridgeHealthReader(hcClient, zoneId, nowProvider)
            // With no token yet, a new one is acquired. On success the last 30 days are marked
            // changed, because there is no delta to show what changed. On failure the token stays
            // null and the next run tries again.
            if (currentToken.isNullOrBlank()) {
                val newToken = runCatching { reader.acquireChangesToken() }
                    .onFailure { error -> LOG.warn("Cloud HC ChangesToken acquisition skipped", error) }
                    .getOrNull()
                if (!newToken.isNullOrBlank()) {
                    for (offset in 0 until 30) {
                        changedDates += todayLocal.minusDays(offset.toLong())
                    }
                    effectiveCurrentToken = newToken
                }
            } else {
                // The delta lookback is clamped to 7..30 days, so a setting of 3 becomes 7 and a
                // setting of 60 becomes 30.
                val lookback = prefs.initialLookbackDays.coerceIn(7, 30)
                val delta = runCatching {
                    reader.readDelta(
                        changesToken = currentToken,
                        backfillDays = lookback,
                    )
                }.onFailure { error -> LOG.warn("Cloud HC delta read skipped", error) }
                    .getOrNull()
                // When the delta read fails, payload is null. The token and dates stay as they
                // are, and the window dates are still sent.
                val payload = delta?.syncPayload
                if (payload != null) {
                    effectiveCurrentToken = payload.hcTokenAfter
                    // A backfill-mode delta marks the whole lookback span as changed instead of
                    // mapping individual records.
                    if (payload.mode == "backfill") {
                        for (offset in 0 until lookback) {
                            changedDates += todayLocal.minusDays(offset.toLong())
                        }
                    } else {
                        // Each changed record's local date is added only if it lies inside the
                        // window and isn't after today; unparsable dates are ignored.
                        VitaBridgeCloudPayloadBuilder.fromSyncRecords(
                            payload.records,
                            zoneId,
                            userContext,
                            false,
                        ).forEach { record ->
                            runCatching { LocalDate.parse(record.localDate) }
                                .getOrNull()
                                ?.takeIf { !it.isBefore(windowStart) && !it.isAfter(todayLocal) }
                                ?.let(changedDates::add)
                        }
                        // Sleep ending in the afternoon or later also touches the following day
                        payload.records.sleepSessions.forEach { sleep ->
                            val endMs = VitaBridgeCloudPayloadBuilder.epochMsFromIso(sleep.endTime)
                            // Sleep sessions whose end time doesn't give a positive epoch value
                            // are skipped.
                            if (endMs > 0L) {
                                val endLocal = java.time.Instant.ofEpochMilli(endMs).atZone(zoneId)
                                val endDate = endLocal.toLocalDate()
                                if (!endDate.isBefore(windowStart) && !endDate.isAfter(todayLocal)) {
                                    changedDates += endDate
                                }
                                // A session ending at 14:00 adds its end date and the next day,
                                // while one ending at 07:00 adds only its end date. Both dates
                                // must still lie inside the window and not after today.
                                if (endLocal.hour >= 12) {
                                    val nextDate = endDate.plusDays(1)
                                    if (!nextDate.isBefore(windowStart) && !nextDate.isAfter(todayLocal)) {
                                        changedDates += nextDate
                                    }
                                }
                            }
                        }
                    }
                    // Health Connect deletions become cloud deletions keyed by "hc:" plus the
                    // Health Connect id. They are queued before the collection's deletions, so
                    // they are the ones kept by de-duplication below.
                    payload.deletions.forEach { deletion ->
                        pendingDeletions += VitaBridgeCloudPayloadBuilder.CloudDeletion("hc:${deletion.hcId}", null)
                    }
                }
            }
        }

        // A pending calibration resync switches the collector to CALIBRATION_LIVE for the live
        // window.
        val collectionMode = if (calibrationResyncReason == null) {
            VitaBridgeCloudCollector.CollectionMode.STANDARD
        } else {
            VitaBridgeCloudCollector.CollectionMode.CALIBRATION_LIVE
        }
        // healthReadAuthorized is true only when a Health Connect client exists.
        val collection = try {
            VitaBridgeCloudCollector.collectForDatesWithDeletions(
                context = context,
                dates = changedDates,
                zoneId = zoneId,
                userContext = userContext,
                enableHealthConnectRead = client != null,
                collectionMode = collectionMode,
            )
        } catch (error: Exception) {
            // Cancellation is rethrown, so the coroutine stops instead of the cancellation being
            // recorded as a retryable failure.
            if (error is CancellationException) throw error
            // Any other collection error returns a retryable failure before the token is saved, so
            // the same changes are read again on the next run.
            LOG.warn("Cloud slice collection failed; holding ChangesToken for retry", error)
            val reason = error.message ?: "slice collection failed"
            val outcome = DeliveryOutcome.RetryableFailure(reason = reason)
            val statusMessage = context.getString(R.string.vb_r2_hc_sync_status_retry, reason)
            prefs.recordSyncStatus(nowMs, sink, statusMessage)
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = outcome,
            )
            return outcome
        }
        val records = collection.records
        // Deletions are de-duplicated by (recordType, recordKey), and the first one queued is
        // kept.
        val seenDeletions = pendingDeletions.mapTo(mutableSetOf()) { it.recordType to it.recordKey }
        collection.deletions.forEach { deletion ->
            if (seenDeletions.add(deletion.recordType to deletion.recordKey)) pendingDeletions += deletion
        }
        // During a resync, deletions for the records that the calibration replaces are added as
        // well.
        if (calibrationResyncReason != null) {
            val calibrationRecords = VitaBridgeBodyCalibrationResync.replacementRecords(records)
            VitaBridgeBodyCalibrationResync.replacementDeletions(calibrationRecords).forEach { deletion ->
                if (seenDeletions.add(deletion.recordType to deletion.recordKey)) pendingDeletions += deletion
            }
        }
        // The run counts as up to date only when there are no records, deletions, devices or
        // backfill dates. Any device in the snapshot list forces an upload, so device status is
        // sent on every such run.
        if (records.isEmpty() && pendingDeletions.isEmpty() && devices.isEmpty() && pendingBackfillDates.isEmpty()) {
            // Saving the token here marks the read changes as handled. The resync is then finished
            // with the skipped outcome.
            if (!effectiveCurrentToken.isNullOrBlank()) {
                prefs.setChangesToken(sink, effectiveCurrentToken)
            }
            val message = context.getString(R.string.vb_r2_hc_sync_up_to_date)
            prefs.recordSyncStatus(nowMs, sink, message)
            prefs.recordSyncSuccess(nowMs)
            val skipped = DeliveryOutcome.Skipped(message)
            prefs.finishCloudBodyCalibrationResync(calibrationResyncReason, skipped)
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = skipped,
            )
            return skipped
        }

        // Counts the live batch's records plus deletions, and backfill groups add theirs below.
        // Deletions are included in the "synced records" message.
        var recordCount = records.size + pendingDeletions.size
        val outcome = try {
            // All chunks of this run share one client for session.server and one sentAt value.
            val cloudClient = cloudClientFactory(session.server)
            val sentAt = VitaBridgeJson.formatTimestamp(syncStartedAt, zoneId)
            // Splits one batch into chunks under a fresh id of the form mode:uuid and sends them
            // in order. ensureActive between chunks lets a cancellation stop the upload before the
            // next chunk, and any exception aborts the whole attempt.
            suspend fun send(
                serverMode: String,
                ingestRecords: List<VitaBridgeCloudPayloadBuilder.CloudRecord>,
                ingestDeletions: List<VitaBridgeCloudPayloadBuilder.CloudDeletion>,
                ingestDevices: List<DeviceStatusSnapshot>,
            ) {
                VitaBridgeCloudPayloadBuilder.buildChunkedIngestBodies(
                    deliveryId = "$serverMode:${UUID.randomUUID()}",
                    mode = serverMode,
                    timezone = zoneId.id,
                    sentAt = sentAt,
                    records = ingestRecords,
                    deletions = ingestDeletions,
                    devices = ingestDevices,
                ).forEach { chunk ->
                    coroutineContext.ensureActive()
                    cloudClient.executeWithAutoRefresh(secretStore, session) { accessToken ->
                        cloudClient.ingest(accessToken, chunk.first)
                    }
                }
            }
            // The live batch always goes first and carries the device snapshots; backfill batches
            // carry none.
            send("live", records, pendingDeletions, devices)
            // Backfill dates are sent in groups of 30. For example, 45 dates give one group of 30
            // and one of 15, and each group is collected, sent and recorded before the next.
            for (backfillDates in pendingBackfillDates.chunked(30)) {
                val backfillCollection = try {
                    VitaBridgeCloudCollector.collectForDatesWithDeletions(
                        context = context,
                        dates = backfillDates.toSet(),
                        zoneId = zoneId,
                        userContext = userContext,
                        enableHealthConnectRead = client != null,
                        collectionMode = VitaBridgeCloudCollector.CollectionMode.CALIBRATION_BACKFILL,
                    )
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    LOG.warn("Cloud calibration backfill collection failed", error)
                    // The error is wrapped in IOException so the outer catch maps it through
                    // outcomeFromThrowable, like an upload error. Later groups are not sent.
                    throw IOException("Cloud calibration backfill collection failed", error)
                }
                val replacementRecords = VitaBridgeBodyCalibrationResync.replacementRecords(backfillCollection.records)
                // distinct() drops deletions that appear in both lists, comparing them by
                // equality.
                val replacementDeletions = buildList {
                    addAll(backfillCollection.deletions)
                    addAll(VitaBridgeBodyCalibrationResync.replacementDeletions(replacementRecords))
                }.distinct()
                send("backfill", replacementRecords, replacementDeletions, emptyList())
                // Dates are recorded right after each group is sent, so groups already uploaded
                // stay recorded even if a later group fails.
                prefs.recordCloudBackfillDates(session, replacementRecords.mapTo(HashSet(), VitaBridgeCloudPayloadBuilder.CloudRecord::localDate), nowProvider())
                recordCount += replacementRecords.size + replacementDeletions.size
            }
            DeliveryOutcome.Success(
                context.getString(R.string.vb_r2_hc_webhook_success_http, 200),
                200,
            )
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            VitaBridgeCloudClient.outcomeFromThrowable(context, exception)
        }
        // The resync is finished with whatever the outcome was, success or failure. The reason
        // passed in is null when no resync was pending.
        prefs.finishCloudBodyCalibrationResync(calibrationResyncReason, outcome)

        // Only success advances the token. Success and skip also record a sync success, while
        // failures only update the status line and keep the old token for the next run.
        when (outcome) {
            is DeliveryOutcome.Success -> {
                if (!effectiveCurrentToken.isNullOrBlank()) {
                    prefs.setChangesToken(sink, effectiveCurrentToken)
                }
                // The plural form is chosen by recordCount (for example 1 versus 5), and
                // outcome.details fills the second format argument.
                val message = context.resources.getQuantityString(
                    R.plurals.vb_r2_hc_sync_synced_records,
                    recordCount,
                    recordCount,
                    outcome.details,
                )
                prefs.recordSyncStatus(nowMs, sink, message)
                prefs.recordSyncSuccess(nowMs)
            }
            is DeliveryOutcome.RetryableFailure -> {
                prefs.recordSyncStatus(
                    nowMs,
                    sink,
                    context.getString(R.string.vb_r2_hc_sync_status_retry, outcome.reason),
                )
            }
            is DeliveryOutcome.PermanentFailure -> {
                prefs.recordSyncStatus(
                    nowMs,
                    sink,
                    context.getString(R.string.vb_r2_hc_sync_status_failed, outcome.reason),
                )
            }
            is DeliveryOutcome.Skipped -> {
                prefs.recordSyncStatus(nowMs, sink, outcome.reason)
                prefs.recordSyncSuccess(nowMs)
            }
        }
        healthStore.recordDelivery(
            sink = sink,
            atMillis = nowMs,
            kind = "sync",
            eventType = null,
            recordCount = recordCount,
            outcome = outcome,
        )
        return outcome
    }

    // Posts an already-serialized envelope to the configured webhook and classifies the HTTP
    // result. Cloud outlets authorize with the stored cloud push token; other outlets use the
    // stored bearer token and are also HMAC-signed when a secret is set. Results map as follows:
    // 2xx is success, 408, 429, 5xx and network errors are retryable, and everything else is
    // permanent.
    private fun sendWebhook(
        envelope: VitaBridgeEnvelope,
        bodyJson: String,
    ): DeliveryOutcome {
        val webhookUrl = prefs.webhookUrl
        val isCloudOutlet = prefs.isCloudWebhook
        val token = if (isCloudOutlet) {
            runCatching {
                val allPrefs = secretStore.cloudPreferences.all
                // The stored push token is used only when its URL equals the current webhook URL
                // exactly. Otherwise, or when reading the prefs throws, the call fails with a
                // permanent AUTH error before any request is made.
                if (allPrefs["cloud_push_url"] == webhookUrl) {
                    allPrefs["cloud_push_token"] as? String
                } else {
                    null
                }
            }.getOrNull()
                ?: return DeliveryOutcome.PermanentFailure(
                    reason = context.getString(R.string.vb_r2_hc_sync_cloud_token_unavailable),
                    errorKind = SinkErrorKind.AUTH,
                )
        } else {
            secretStore.bearerToken
        }
        // Cloud outlets are never signed: their secret is left blank, so the signature block below
        // is skipped.
        val hmacSecret = if (isCloudOutlet) "" else secretStore.hmacSecret

        val endpointUrl = webhookUrl.trim()
        val normalizedUrl = endpointUrl.trim().lowercase(Locale.ROOT)
        if (!normalizedUrl.startsWith("https://") && !normalizedUrl.startsWith("http://")) {
            return DeliveryOutcome.PermanentFailure(
                reason = context.getString(R.string.vb_r2_hc_webhook_invalid_url),
                errorKind = SinkErrorKind.CONFIG,
            )
        }

        // The same timestamp goes into the header and into the signed string, so a receiver can
        // recompute the signature from that header and the body.
        val timestampSeconds = webhookClient.nowSecondsProvider()
        val requestBuilder = Request.Builder()
            .url(endpointUrl)
            .post(bodyJson.toRequestBody(VitaBridgeWebhookClient.JSON_MEDIA_TYPE))
            .header("X-VitaBridge-Schema", envelope.schemaVersion.toString())
            .header("X-VitaBridge-Kind", envelope.kind)
            .header("X-VitaBridge-Delivery", envelope.deliveryId)
            .header("X-VitaBridge-Timestamp", timestampSeconds.toString())
        // The event header is set only for event envelopes with a non-blank type; sync envelopes
        // have no event.
        val eventType = envelope.event?.type
        if (!eventType.isNullOrBlank()) {
            requestBuilder.header("X-VitaBridge-Event", eventType)
        }
        if (token.isNotBlank()) {
            requestBuilder.header("Authorization", "Bearer ${token.trim()}")
        }
        if (hmacSecret.isNotBlank()) {
            // HMAC-SHA256 over "<timestamp>.<body>", hex encoded
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(hmacSecret.trim().toByteArray(StandardCharsets.UTF_8), "HmacSHA256"))
            // For example, timestamp 1000 and body {} give the signed text 1000.{}, and each byte
            // of the result becomes two lowercase hex digits.
            val signature = mac.doFinal("$timestampSeconds.$bodyJson".toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            requestBuilder.header("X-VitaBridge-Signature", "sha256=$signature")
        }

        var httpClient = webhookClient.httpClient
        // Cloud outlets have redirects turned off, so the request reaches only the configured URL.
        // A 3xx response then falls into the permanent-failure branch below.
        if (isCloudOutlet) {
            httpClient = httpClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
        }

        return try {
            // use closes the response once the status has been read; the body is never read.
            httpClient.newCall(requestBuilder.build()).execute().use { response ->
                val code = response.code
                val details = "HTTP $code ${response.message}"
                when {
                    code in 200..299 -> DeliveryOutcome.Success(
                        context.getString(R.string.vb_r2_hc_webhook_success_http, code),
                        code,
                    )
                    // Timeouts, rate limits and server errors are retryable. 401 and 403 are
                    // permanent AUTH failures, and any other code, such as 3xx or other 4xx, is a
                    // permanent SERVER failure.
                    code == 408 || code == 429 || code in 500..599 ->
                        DeliveryOutcome.RetryableFailure(details, code, SinkErrorKind.SERVER)
                    code == 401 || code == 403 ->
                        DeliveryOutcome.PermanentFailure(details, code, SinkErrorKind.AUTH)
                    else -> DeliveryOutcome.PermanentFailure(details, code, SinkErrorKind.SERVER)
                }
            }
        } catch (exception: IOException) {
            // Network I/O errors are retryable with a fixed message, and only the exception
            // message is logged.
            VitaBridgeWebhookClient.LOG.warn("Webhook request failed due to network error: {}", exception.message)
            DeliveryOutcome.RetryableFailure(
                reason = context.getString(R.string.vb_r2_hc_webhook_network_error),
                errorKind = SinkErrorKind.NETWORK,
            )
        } catch (exception: Exception) {
            // Any other exception from the call is a permanent failure with a generic message.
            VitaBridgeWebhookClient.LOG.error("Unexpected Webhook request error", exception)
            DeliveryOutcome.PermanentFailure(
                reason = context.getString(R.string.vb_r2_hc_webhook_unknown_error),
            )
        }
    }

    // Reads the Health Connect delta for one sink from that sink's stored token, wraps it in a
    // sync envelope and hands it to deliver. The token is advanced only after an empty incremental
    // read or a successful delivery. Every exit writes a status line to prefs and an entry to
    // healthStore.
    private suspend fun syncSingleSink(
        sink: String,
        reader: VitaBridgeHealthReader,
        devices: List<DeviceStatusSnapshot>,
        deliver: (VitaBridgeEnvelope, String) -> DeliveryOutcome,
    ): DeliveryOutcome {
        val changesToken = prefs.prefs.getString("vitabridge_hc_token_$sink", null)
            ?.takeIf { it.isNotBlank() }

        // SecurityException is caught first, so a missing read or background permission becomes a
        // permanent HC_PERMISSION failure. Any other read error is retryable.
        val readResult = try {
            reader.readDelta(
                changesToken = changesToken,
                backfillDays = prefs.initialLookbackDays,
            )
        } catch (securityException: SecurityException) {
            val reason = context.getString(R.string.vb_r2_hc_sync_missing_read_or_bg_perm)
            LOG.warn("Health Connect read denied for sink={}: {}", sink, securityException.message)
            val nowMs = nowProvider().toEpochMilli()
            prefs.recordSyncStatus(
                atMillis = nowMs,
                sink = sink,
                message = reason,
            )
            val outcome = DeliveryOutcome.PermanentFailure(
                reason = reason,
                errorKind = SinkErrorKind.HC_PERMISSION,
            )
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = outcome,
            )
            return outcome
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            val reason = context.getString(R.string.vb_r2_hc_sync_read_failed)
            LOG.error("Failed reading Health Connect delta for sink={}", sink, exception)
            val nowMs = nowProvider().toEpochMilli()
            prefs.recordSyncStatus(
                atMillis = nowMs,
                sink = sink,
                message = reason,
            )
            val outcome = DeliveryOutcome.RetryableFailure(
                reason = reason,
            )
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = outcome,
            )
            return outcome
        }

        // Missing permissions or a null payload are reported as skipped rather than failed, and
        // the token is left unchanged.
        if (readResult.missingReadPermissions || readResult.syncPayload == null) {
            val message = context.getString(R.string.vb_r2_hc_sync_missing_read_perm)
            val nowMs = nowProvider().toEpochMilli()
            prefs.recordSyncStatus(
                atMillis = nowMs,
                sink = sink,
                message = message,
            )
            val skipped = DeliveryOutcome.Skipped(message)
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = skipped,
            )
            return skipped
        }

        val syncPayload = readResult.syncPayload
        // An incremental read with no changes saves the new token and sends nothing. A backfill
        // read is always delivered, even when it is empty.
        if (syncPayload.mode == "incremental" && syncPayload.totalRecordCount() == 0) {
            if (!syncPayload.hcTokenAfter.isNullOrBlank()) {
                prefs.setChangesToken(sink, syncPayload.hcTokenAfter)
            }
            val message = context.getString(R.string.vb_r2_hc_sync_up_to_date)
            val nowMs = nowProvider().toEpochMilli()
            prefs.recordSyncStatus(
                atMillis = nowMs,
                sink = sink,
                message = message,
            )
            val outcome = DeliveryOutcome.Skipped(message)
            healthStore.recordDelivery(
                sink = sink,
                atMillis = nowMs,
                kind = "sync",
                eventType = null,
                recordCount = 0,
                outcome = outcome,
            )
            return outcome
        }

        val sentAt = nowProvider()
        // Each delivery gets a new random deliveryId, so a retried run sends the same data under a
        // new id.
        val envelope = VitaBridgeEnvelope(
            schemaVersion = 1,
            deliveryId = UUID.randomUUID().toString(),
            sentAt = VitaBridgeJson.formatTimestamp(sentAt, zoneId),
            timezone = zoneId.id,
            kind = "sync",
            app = AppInfo("vitabridge", "0.1.0-beta.2", 260),
            sync = syncPayload,
            event = null,
            devices = devices,
        )

        val bodyJson = VitaBridgeJson.gson.toJson(envelope)
        // deliver runs while the lock taken by runSync is still held.
        val outcome = deliver(envelope, bodyJson)
        val nowMs = nowProvider().toEpochMilli()
        val recordCount = syncPayload.totalRecordCount()

        // Only success saves hcTokenAfter. On a retryable, permanent or skipped outcome the old
        // token stays, so the same changes are read and sent again on the next run.
        when (outcome) {
            is DeliveryOutcome.Success -> {
                prefs.setChangesToken(sink, syncPayload.hcTokenAfter)
                val message = context.resources.getQuantityString(
                    R.plurals.vb_r2_hc_sync_synced_records,
                    recordCount,
                    recordCount,
                    outcome.details,
                )
                prefs.recordSyncStatus(
                    atMillis = nowMs,
                    sink = sink,
                    message = message,
                )
            }
            is DeliveryOutcome.RetryableFailure -> {
                prefs.recordSyncStatus(
                    atMillis = nowMs,
                    sink = sink,
                    message = context.getString(R.string.vb_r2_hc_sync_status_retry, outcome.reason),
                )
            }
            is DeliveryOutcome.PermanentFailure -> {
                prefs.recordSyncStatus(
                    atMillis = nowMs,
                    sink = sink,
                    message = context.getString(R.string.vb_r2_hc_sync_status_failed, outcome.reason),
                )
            }
            is DeliveryOutcome.Skipped -> {
                prefs.recordSyncStatus(
                    atMillis = nowMs,
                    sink = sink,
                    message = outcome.reason,
                )
            }
        }

        healthStore.recordDelivery(
            sink = sink,
            atMillis = nowMs,
            kind = "sync",
            eventType = null,
            recordCount = recordCount,
            outcome = outcome,
        )
        return outcome
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(VitaBridgeSyncCoordinator::class.java)
        /**
         * Kept in the companion, so one lock serializes deliveries and syncs across every
         * coordinator instance in the process.
         */
        internal val deliveryMutex = Mutex()

        /**
         * Takes the same delivery mutex as VitaBridgeUiHelpers.withCloudDeliveryLock, so a configuration change and a
         * delivery never run their blocks at the same time.
         */
        internal suspend fun <T> updateWebhookConfiguration(block: () -> T): T {
            return deliveryMutex.withLock {
                block()
            }
        }

        /**
         * The outlets screen's webhook test: a test ping, then a sync of the webhook alone. Blocks
         * until both are done, so it runs off the main thread.
         */
        fun testWebhookAndSync(context: Context): SyncRunSummary = runBlocking {
            val coordinator = VitaBridgeSyncCoordinator(context)
            val ping = coordinator.emitEvent("test_ping", Instant.now(), null, mapOf("message" to "Hello from VitaBridge"), sendToWebhook = true, sendToSaf = false)
            val sync = coordinator.runSync(sendToWebhook = true, sendToSaf = false, sendToCloud = false)
            SyncRunSummary(anyEnabled = true, shouldRetry = ping.shouldRetry || sync.shouldRetry, messages = ping.messages + sync.messages, externalRecordCount = null)
        }
    }

    /** One sync run's outcome, which the worker reads for messages and retry. */
    data class SyncRunSummary(
        val anyEnabled: Boolean,
        val shouldRetry: Boolean,
        val messages: List<String>,
        val externalRecordCount: Int?,
        /** Records the cloud outlet uploaded in the run. */
        val totalUploaded: Int = 0,
    )
}
