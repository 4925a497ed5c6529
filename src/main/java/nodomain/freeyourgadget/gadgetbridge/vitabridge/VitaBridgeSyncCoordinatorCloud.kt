/*
 * The cloud outlet's part of VitaBridgeSyncCoordinator (VitaBridgeSyncCoordinator.kt), kept out of
 * the build until VitaBridgeCloudCollector and VitaBridgeCloudPayloadBuilder build. The first block
 * goes back into deliverEvent and the second into runSyncInternal, where the coordinator marks
 * them; sendCloudEvent and syncCloudSink go back into the class.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

class VitaBridgeSyncCoordinator {
    fun deliverEventCloudStep() {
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
    }

    fun runSyncInternalCloudStep() {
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
            batchId = "evt:${envelope.deliveryId}",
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
                    client.sendIngest(accessToken, chunk.first)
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
                .minus(Duration.ofDays(session.backfillRetentionDays))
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
                        previousChangesToken = currentToken,
                        initialLookbackDays = lookback,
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
                healthReadAuthorized = client != null,
                mode = collectionMode,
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
                    batchId = "$serverMode:${UUID.randomUUID()}",
                    mode = serverMode,
                    timezone = zoneId.id,
                    sentAt = sentAt,
                    records = ingestRecords,
                    deletions = ingestDeletions,
                    devices = ingestDevices,
                ).forEach { chunk ->
                    coroutineContext.ensureActive()
                    cloudClient.executeWithAutoRefresh(secretStore, session) { accessToken ->
                        cloudClient.sendIngest(accessToken, chunk.first)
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
                        healthReadAuthorized = client != null,
                        mode = VitaBridgeCloudCollector.CollectionMode.CALIBRATION_BACKFILL,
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
                prefs.recordCloudBackfillDates(session, replacementRecords.map(VitaBridgeCloudPayloadBuilder.CloudRecord::localDate).toSet(), nowProvider())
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
}
