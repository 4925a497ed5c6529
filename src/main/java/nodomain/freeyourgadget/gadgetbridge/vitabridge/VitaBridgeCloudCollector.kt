/*
 * Gathers the records and deletion tombstones that a cloud sync sends for a range of calendar
 * days. It reads Health Connect data and the local Gadgetbridge database and turns them into
 * CloudRecord rows. collectSliceWithDeletions does the work for one run of consecutive days:
 * optional Health Connect read, per-day snapshots (summary, main sleep, naps), scale body
 * composition, wearable vital points, workouts with optional series, and optional intraday series.
 * All of these go through the payload builder's merge and dedupe step.
 * collectForDatesWithDeletions splits an arbitrary date set into consecutive runs, and its last
 * step drops any deletion whose key is still being sent.
 * It also declares the collection modes and a holder that pairs collected cloud records with
 * deletion records.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer.Companion.stabilizeSamples
import nodomain.freeyourgadget.gadgetbridge.devices.GlucoseSampleProvider
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackLoadResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSummary
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader
import org.json.JSONObject
import org.slf4j.LoggerFactory
import java.util.TreeMap
import kotlin.math.roundToInt

/**
 * Collects VitaBridge cloud-sync records from Health Connect (hc:*) and Gadgetbridge
 * local DB (local:*).
 */
object VitaBridgeCloudCollector {
    internal val LOG = LoggerFactory.getLogger(VitaBridgeCloudCollector::class.java)

    /**
     * STANDARD skips data it cannot read. Any other mode sets historicalBackfill, so snapshot,
     * scale-provider and scale-sample failures are rethrown instead of skipped.
     * CALIBRATION_BACKFILL also keeps only daily_summary and body_composition output: it drops
     * sleep, naps, vitals, workouts and intraday series.
     */
    enum class CollectionMode {
        STANDARD,
        CALIBRATION_LIVE,
        CALIBRATION_BACKFILL,
    }

    /**
     * Collects all cloud records (HC + local) for a date range.
     */
    suspend fun collectSlice(
        context: Context,
        startDate: LocalDate,
        endDate: LocalDate,
        zoneId: ZoneId,
        userContext: VitaBridgeCloudPayloadBuilder.UserContext,
        enableHealthConnectRead: Boolean = true,
        loadWorkoutTracks: Boolean,
        isCancelled: () -> Boolean,
    ): List<VitaBridgeCloudPayloadBuilder.CloudRecord> {
        // Always runs in STANDARD mode with includeSeries set to false. It returns only the
        // records, so any deletions found for the slice are dropped here.
        return collectSliceWithDeletions(
            context = context,
            startDate = startDate,
            endDate = endDate,
            zoneId = zoneId,
            userContext = userContext,
            enableHealthConnectRead = enableHealthConnectRead,
            includeSeries = false,
            loadWorkoutTracks = loadWorkoutTracks,
            isCancelled = isCancelled,
        ).records
    }

    /**
     * Records of a slice together with the deletion tombstones to send for it.
     * Both lists default to empty, so an empty slice needs no arguments.
     */
    data class SliceCollection(
        val records: List<VitaBridgeCloudPayloadBuilder.CloudRecord> = emptyList(),
        val deletions: List<VitaBridgeCloudPayloadBuilder.CloudDeletion> = emptyList(),
    )

    /**
     * Works through the steps in a fixed order. Health Connect first, then per-day snapshots
     * newest day first, body composition, vitals, workouts and intraday series. The Health Connect
     * and local lists are kept apart until the final merge. Cancellation checked inside the
     * snapshot and workout loops returns an empty SliceCollection and discards everything gathered
     * so far. The checks between steps only skip the later steps.
     */
    internal suspend fun collectSliceWithDeletions(
        context: Context,
        startDate: LocalDate,
        endDate: LocalDate,
        zoneId: ZoneId,
        userContext: VitaBridgeCloudPayloadBuilder.UserContext,
        enableHealthConnectRead: Boolean,
        includeSeries: Boolean,
        loadWorkoutTracks: Boolean = true,
        isCancelled: () -> Boolean,
        collectionMode: CollectionMode = CollectionMode.STANDARD,
    ): SliceCollection {
        /**
         * A reversed range such as a start after the end yields an empty result, not an exception.
         */
        if (startDate.isAfter(endDate) || isCancelled()) {
            return SliceCollection()
        }

        // Any non-standard mode fails hard instead of skipping unreadable data.
        val historicalBackfill = collectionMode != CollectionMode.STANDARD
        /**
         * Calibration is a stricter subset of the historical backfill, so both flags are true in
         * that mode.
         */
        val calibrationBackfill = collectionMode == CollectionMode.CALIBRATION_BACKFILL
        /**
         * Health Connect rows and locally built rows are collected in separate lists because the
         * merge treats them as two inputs.
         */
        val hcRecords = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudRecord>()
        val normalizedRecords = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudRecord>()
        /**
         * Keyed by (recordType, recordKey), so a repeated deletion for the same key collapses to
         * the one added last. Despite the name, it also collects local vital-point deletions, not
         * only hc: keys.
         */
        val retiredHcDeletions = mutableMapOf<Pair<String?, String?>, VitaBridgeCloudPayloadBuilder.CloudDeletion>()
        /**
         * The window spans from the start of startDate to the start of the day after endDate in
         * zoneId, end exclusive. Using atStartOfDay keeps day boundaries right on days where the
         * clock shifts.
         */
        val startInstant = startDate.atStartOfDay(zoneId).toInstant()
        val exclusiveEndInstant = endDate.plusDays(1).atStartOfDay(zoneId).toInstant()

        /**
         * Runs only when Health Connect reading is enabled. Its result is also filtered by mode
         * before it joins hcRecords.
         */
        if (enableHealthConnectRead && !isCancelled()) {
            // A failing Health Connect read must not block the local-DB reads below.
            val health = runCatching {
                // When no client is available the block yields null. No Health Connect records are
                // added and nothing is logged.
                val healthConnectClient = healthConnectInit(context) ?: return@runCatching null
                val healthConnectReader = VitaBridgeHealthReader(healthConnectClient, zoneId) { Instant.now() }
                healthConnectReader.readWindow(
                    startTime = startInstant,
                    endTime = exclusiveEndInstant,
                )
            }
            // The failure is logged at debug level only, and collection carries on with local
            // data.
            health.exceptionOrNull()?.let {
                LOG.debug("HC slice read skipped for {}..{}", startDate, endDate, it)
            }
            // In calibration mode only daily_summary and body_composition rows from Health Connect
            // are kept. In the other modes every converted row is kept.
            health.getOrNull()?.let { syncRecords ->
                hcRecords += VitaBridgeCloudPayloadBuilder.fromSyncRecords(
                    syncRecords,
                    zoneId,
                    userContext,
                    includeSeries,
                ).filter { !calibrationBackfill || it.recordType == "daily_summary" || it.recordType == "body_composition" }
            }
        }

        // Daily summary, main sleep and local naps from the per-day snapshot, newest day first.
        var reference = endDate
        /**
         * Walks from endDate back to startDate inclusive, one snapshot per day. For a 3-day range
         * the order is end, end-1, end-2.
         */
        while (!reference.isBefore(startDate)) {
            // A cancellation mid-loop throws away records already built for newer days and returns
            // an empty result.
            if (isCancelled()) return SliceCollection()
            // todayOnly is false so that past days can be loaded as well as the current day.
            val snapshotResult = runCatching {
                VitaBridgeTodaySnapshotLoader.load(context = context, date = reference)
            }
            // In backfill modes a failed load is rethrown and a snapshot without kcal throws from
            // checkNotNull. A historical slice therefore fails as a whole instead of sending
            // partial summaries. In STANDARD a failed day yields null and is skipped.
            val snapshot = if (historicalBackfill) {
                checkNotNull(snapshotResult.getOrThrow()).also { checkNotNull(it.kcal) }
            } else {
                snapshotResult.getOrNull()
            }
            // A null snapshot only happens in STANDARD after a failed load. That day then
            // contributes no summary, sleep or nap records.
            if (snapshot != null) {
                val naps = snapshot.naps
                val summaryDate = snapshot.day
                val summary = snapshot.activeTime
                val movement = snapshot.distance
                // Fields are added only when their source value exists. Heart rate, HRV, SpO2 and
                // stress values also have to be positive, so a reading of 0 is left out rather
                // than sent as zero.
                val summaryPayload = JSONObject().apply {
                    snapshot.steps?.let { put("steps", it.total) }
                    movement?.let { put("distance_m", VitaBridgeCloudPayloadBuilder.round1(it.meters.toDouble())) }
                    snapshot.kcal?.let {
                        put("active_kcal", it.active)
                        put("total_kcal", it.total)
                        put("resting_kcal", it.resting)
                    }
                    summary?.let { put("active_minutes", it.minutes) }
                    snapshot.hr?.let {
                        if (it.resting > 0) put("resting_hr", it.resting)
                        if (it.avg > 0) put("avg_hr", it.avg)
                        if (it.min > 0) put("min_hr", it.min)
                        if (it.max > 0) put("max_hr", it.max)
                    }
                    snapshot.hrv?.let {
                        if (it.lastNight > 0) put("hrv_rmssd_ms", it.lastNight)
                        if (it.weeklyAverage > 0) put("hrv_weekly_avg_ms", it.weeklyAverage)
                    }
                    snapshot.spo2?.let {
                        if (it.latest > 0) put("spo2_avg", it.latest)
                        if (it.lowest > 0) put("spo2_min", it.lowest)
                    }
                    snapshot.stress?.takeIf { it.value > 0 }?.let { put("stress_avg", it.value) }
                    snapshot.stressMin?.takeIf { it > 0 }?.let { put("stress_min", it) }
                    snapshot.stressMax?.takeIf { it > 0 }?.let { put("stress_max", it) }
                    // Goals become a nested object, added only if at least one goal is positive.
                    val goals = JSONObject().apply {
                        snapshot.steps?.let { if (it.goal > 0) put("steps_goal", it.goal) }
                        movement?.let { if (it.goalMeters > 0) put("distance_goal_m", it.goalMeters) }
                        summary?.let { if (it.goalMinutes > 0) put("active_minutes_goal", it.goalMinutes) }
                    }
                    if (goals.length() > 0) put("goals", goals)
                    val napCount = snapshot.napCount
                    // Both nap fields are omitted when there were no naps, so a zero nap count
                    // never appears in the payload.
                    if (napCount > 0) {
                        put("nap_count", napCount)
                        put("nap_minutes", snapshot.napMinutes)
                    }
                }
                // A day with no usable values makes no daily_summary record at all. The record key
                // and source date are both the snapshot's own day, which can differ from the
                // loop's reference date.
                if (summaryPayload.length() > 0) {
                    // timestampSeen is fixed at 23:59 local time of the summary day, so each day's
                    // summary always carries the same timestamp on every sync.
                    normalizedRecords += VitaBridgeCloudPayloadBuilder.CloudRecord(
                        recordType = "daily_summary",
                        recordKey = summaryDate.toString(),
                        localDate = summaryDate.toString(),
                        recordedAt = VitaBridgeJson.formatTimestamp(
                            summaryDate.atTime(23, 59, 0).atZone(zoneId).toInstant(),
                            zoneId,
                        ),
                        payload = summaryPayload,
                    )
                }

                val sleep = snapshot.sleep
                // Nap-only sleep is skipped here because naps are emitted separately below.
                // Calibration mode emits no sleep at all.
                if (!calibrationBackfill && sleep != null && !sleep.isNapOnly) {
                    // The main-sleep figures are preferred and the overall figures are the
                    // fallback. The same applies to every stage field below.
                    val totalMinutes = sleep.mainTotalMinutes ?: sleep.totalMinutes
                    if (totalMinutes > 0) {
                        val startEpochMs = sleep.startEpochMs
                        // Without a known end, the session is assumed to end at 07:00 of the reference day.
                        val endEpochMs = sleep.endEpochMs
                            ?: reference.atTime(7, 0).atZone(zoneId).toInstant().toEpochMilli()
                        // The formatted end time also serves as timestampSeen for the record.
                        val endTime = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(endEpochMs), zoneId)
                        val payload = JSONObject()
                            .put("is_nap", false)
                            .put("total_sleep_minutes", totalMinutes)
                            .put("deep_minutes", sleep.mainDeepMinutes ?: sleep.deepMinutes)
                            .put("light_minutes", sleep.mainLightMinutes ?: sleep.lightMinutes)
                            .put("rem_minutes", sleep.mainRemMinutes ?: sleep.remMinutes)
                            .put("awake_minutes", sleep.mainAwakeMinutes ?: sleep.awakeMinutes)
                            .put("awake_count", sleep.mainAwakeCount ?: sleep.awakeCount)
                            .put("end_time", endTime)
                            .put("source", "local_db")
                        // A missing or non-positive start is left out of the payload, not sent as
                        // epoch zero.
                        if (startEpochMs != null && startEpochMs > 0L) {
                            payload.put(
                                "start_time",
                                VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(startEpochMs), zoneId),
                            )
                        }
                        // A score of 0 is treated as absent and left out.
                        val score = sleep.score
                        if (score > 0) payload.put("score", score)
                        // Stages are attached only when the builder returns a value for the
                        // segments.
                        VitaBridgeCloudPayloadBuilder.buildSleepStagesFromSegments(sleep.stages, zoneId)?.let {
                            payload.put("stages", it)
                        }
                        // The key uses the start in epoch milliseconds when it is known. Otherwise
                        // it uses the reference date's ISO string, so each day has at most one
                        // fallback key and re-syncs overwrite the same row.
                        val recordKey = if (startEpochMs != null && startEpochMs > 0L) {
                            "local:sleep:$startEpochMs"
                        } else {
                            "local:sleep:$reference"
                        }
                        // sourceDate is the reference day the snapshot was loaded for, not the
                        // date the sleep started.
                        normalizedRecords += VitaBridgeCloudPayloadBuilder.CloudRecord(
                            recordType = "sleep_session",
                            recordKey = recordKey,
                            localDate = reference.toString(),
                            recordedAt = endTime,
                            payload = payload,
                        )
                    }
                }

                // Only naps the snapshot marks as local are sent from here.
                if (!calibrationBackfill && naps.isNotEmpty()) {
                    for (napSession in naps) {
                        // Naps with no duration or with an end not after their start are skipped.
                        // For example, start 1000 and end 1000 is dropped.
                        if (!napSession.isLocal || napSession.durationMinutes <= 0 ||
                            napSession.endEpochMs <= napSession.startEpochMs
                        ) continue
                        val napStart = Instant.ofEpochMilli(napSession.startEpochMs)
                        val napEnd = Instant.ofEpochMilli(napSession.endEpochMs)
                        val endTime = VitaBridgeJson.formatTimestamp(napEnd, zoneId)
                        // Naps carry no stage breakdown, so every stage and awake field is sent as
                        // 0. The total is the nap duration.
                        val payload = JSONObject()
                            .put("is_nap", true)
                            .put("start_time", VitaBridgeJson.formatTimestamp(napStart, zoneId))
                            .put("end_time", endTime)
                            .put("total_sleep_minutes", napSession.durationMinutes)
                            .put("deep_minutes", 0)
                            .put("light_minutes", 0)
                            .put("rem_minutes", 0)
                            .put("awake_minutes", 0)
                            .put("awake_count", 0)
                            .put("source", napSession.source.orEmpty().ifBlank { "local_db" })
                        // The nap is dated by the local date of its end. A nap that runs past
                        // midnight is attributed to the following day.
                        val sourceDate = napEnd.atZone(zoneId).toLocalDate().toString().ifBlank { reference.toString() }
                        // Keyed by the nap start in milliseconds, so the same nap seen from two
                        // adjacent reference days collapses to one key in the merge.
                        normalizedRecords += VitaBridgeCloudPayloadBuilder.CloudRecord(
                            recordType = "sleep_session",
                            recordKey = "local:nap:${napSession.startEpochMs}",
                            localDate = sourceDate,
                            recordedAt = endTime,
                            payload = payload,
                        )
                    }
                }
            }
            reference = reference.minusDays(1)
        }

        /**
         * Runs in every mode, including calibration. Failures only propagate in the backfill
         * modes.
         */
        if (!isCancelled()) {
            normalizedRecords += collectLocalBodyComposition(
                windowStartEpochMs = startInstant.toEpochMilli(),
                windowEndEpochMs = exclusiveEndInstant.toEpochMilli(),
                zoneId = zoneId,
                userContext = userContext,
                strict = historicalBackfill,
            )
        }

        // Realtime/instantaneous vitals from the known GB devices.
        if (!calibrationBackfill && !isCancelled()) {
            // Returns records plus deletions for points that downsampling merged away. The
            // deletions go into the same map as the retired hc: keys.
            val localVitals = collectLocalVitalPointsWithDeletions(
                windowStartEpochMs = startInstant.toEpochMilli(),
                windowEndEpochMs = exclusiveEndInstant.toEpochMilli(),
                zoneId = zoneId,
            )
            normalizedRecords += localVitals.first
            // Each deletion is keyed by its (type, key) pair, so a later identical deletion
            // replaces an earlier one.
            localVitals.second.forEach { deletion ->
                retiredHcDeletions[deletion.recordType to deletion.recordKey] = deletion
            }
        }

        // Local workout sessions, optionally with their track summary and sample series.
        if (!calibrationBackfill && !isCancelled()) {
            // A failed workout load is logged and treated as an empty list, so the slice still
            // completes.
            val localWorkouts = runCatching {
                coroutineScope { loadUnifiedWorkouts(null,
                    context = context,
                    zoneId = zoneId,
                    dateRange = startDate..endDate, includeOverlappingStart = false,
                ) }.workouts
            }
            localWorkouts.exceptionOrNull()?.let {
                LOG.debug("Unified workout slice read failed for {}..{}", startDate, endDate, it)
            }
            for (workout in localWorkouts.getOrNull().orEmpty()) {
                // Cancelling mid-loop returns an empty result, discarding all records gathered so
                // far.
                if (isCancelled()) return SliceCollection()
                // A track is loaded only when tracks are wanted and one of three sources exists:
                // an imported track path, a local DB summary id, or a Health Connect record id
                // while Health Connect reading is on.
                val loadTrack = loadWorkoutTracks && (
                    !workout.importedTrackPath.isNullOrBlank() ||
                        (workout.isLocalDb && workout.localSummaryId != null) ||
                        (!workout.hcRecordId.isNullOrBlank() && enableHealthConnectRead)
                    )
                val trackSummary = if (loadTrack) {
                    // The load runs on the IO dispatcher. Any exception or a result other than
                    // Loaded leaves trackSummary null, and the workout is still exported without
                    // it.
                    val trackResult = runCatching {
                        withContext(Dispatchers.IO) {
                            VitaBridgeWorkoutTrackLoader.loadTrack(context, workout)
                        }
                    }.getOrNull()
                    (trackResult as? TrackLoadResult.Loaded)?.summary
                } else {
                    null
                }
                // The workout record is always added, whether or not a track summary was found.
                normalizedRecords += VitaBridgeCloudPayloadBuilder.exerciseFromUnifiedWorkout(
                    workout = workout,
                    zone = zoneId,
                    context = userContext,
                    trackSummary = trackSummary,
                )
                // A local workout replaces its Health Connect copy, so the hc: row is retired.
                val hcRecordId = workout.hcRecordId
                // The retire applies only when the workout has both a local summary id and a
                // Health Connect id. The deletion has a null type, so removeConflictingDeletions
                // matches it against the key alone.
                if (workout.localSummaryId != null && !hcRecordId.isNullOrBlank()) {
                    val hcKey = "hc:$hcRecordId"
                    retiredHcDeletions[null to hcKey] =
                        VitaBridgeCloudPayloadBuilder.CloudDeletion(recordKey = hcKey, recordType = null)
                }
                // The series is built only when series are requested and the workout has a
                // positive duration with a known start.
                if (includeSeries) {
                    val startTimeMs = workout.startTimeMs
                    if (startTimeMs > 0L && workout.endTimeMs > startTimeMs) {
                        // The series record is added only when the series builder returns a value.
                        collectLocalWorkoutSeries(context, workout, trackSummary, zoneId)?.let {
                            normalizedRecords += it
                        }
                    }
                }
            }
        }

        /**
         * Intraday series are built only when series are requested, and never in calibration mode.
         */
        if (!calibrationBackfill && includeSeries && !isCancelled()) {
            normalizedRecords += collectLocalIntradaySeries(
                startDate = startDate,
                endDate = endDate,
                zoneId = zoneId,
                isCancelled = isCancelled,
            )
        }

        /**
         * Health Connect and local rows are merged and deduplicated here. Rows that lose to a
         * duplicate come back in supersededDeletions.
         */
        val outcome = VitaBridgeCloudPayloadBuilder.mergeAndDeduplicateWithSuperseded(
            selfDataOrigin = context.packageName,
            localRecords = hcRecords,
            uspRecords = normalizedRecords,
            mergeActiveCaloriesIntoDailySummary = historicalBackfill,
        )
        // Superseded hc:... rows are sent as deletions so they do not stay next to the surviving row.
        outcome.supersededDeletions.forEach { deletion ->
            if (deletion.recordKey.startsWith("hc:")) {
                // Only superseded hc: keys become deletions. A superseded local row is not deleted
                // from the cloud.
                retiredHcDeletions[deletion.recordType to deletion.recordKey] = deletion
            }
        }
        val finalRecords = outcome.records
        /**
         * The last step drops any deletion whose key survived in finalRecords. A row that is still
         * being sent is never removed in the same batch.
         */
        val resurrectionSafeDeletions = removeConflictingDeletions(finalRecords, retiredHcDeletions.values)
        return SliceCollection(finalRecords, resurrectionSafeDeletions)
    }

    /**
     * Collects each run of consecutive dates as one slice and merges their records and deletions.
     */
    internal suspend fun collectForDatesWithDeletions(
        context: Context,
        dates: Set<LocalDate>,
        zoneId: ZoneId,
        userContext: VitaBridgeCloudPayloadBuilder.UserContext,
        enableHealthConnectRead: Boolean,
        includeSeries: Boolean = false,
        isCancelled: () -> Boolean = { false },
        collectionMode: CollectionMode = CollectionMode.STANDARD,
    ): SliceCollection {
        // An empty date set or an early cancellation returns an empty result without touching any
        // data source.
        if (dates.isEmpty() || isCancelled()) return SliceCollection()
        // Sorting is needed so that runs of consecutive days can be found in one pass.
        val sorted = dates.sorted()
        // Records from all slices are keyed by (type, key). When two slices produce the same key,
        // the slice collected later wins.
        val allRecords = mutableMapOf<Pair<String?, String?>, VitaBridgeCloudPayloadBuilder.CloudRecord>()
        val allDeletions = mutableMapOf<Pair<String?, String?>, VitaBridgeCloudPayloadBuilder.CloudDeletion>()
        // Merges one slice into the combined maps.
        fun addSlice(slice: SliceCollection) {
            for (record in slice.records) allRecords[record.recordType to record.recordKey] = record
            for (deletion in slice.deletions) allDeletions[deletion.recordType to deletion.recordKey] = deletion
        }
        var rangeStart = sorted.first()
        var rangeEnd = rangeStart
        // Groups dates into runs. For example, days 3, 4, 5 and 9 of a month give a slice for 3..5
        // and one for 9..9. Each slice is collected when a gap is found.
        for (index in 1 until sorted.size) {
            val current = sorted[index]
            // The date extends the current run, so nothing is collected yet.
            if (current == rangeEnd.plusDays(1)) {
                rangeEnd = current
                continue
            }
            // Workout tracks always load here because loadWorkoutTracks keeps its default of true.
            addSlice(
                collectSliceWithDeletions(
                    context = context,
                    startDate = rangeStart,
                    endDate = rangeEnd,
                    zoneId = zoneId,
                    userContext = userContext,
                    enableHealthConnectRead = enableHealthConnectRead,
                    includeSeries = includeSeries,
                    isCancelled = isCancelled,
                    collectionMode = collectionMode,
                ),
            )
            rangeStart = current
            rangeEnd = current
        }
        // The last run never meets a gap inside the loop, so it is collected after the loop ends.
        addSlice(
            collectSliceWithDeletions(
                context = context,
                startDate = rangeStart,
                endDate = rangeEnd,
                zoneId = zoneId,
                userContext = userContext,
                enableHealthConnectRead = enableHealthConnectRead,
                includeSeries = includeSeries,
                isCancelled = isCancelled,
                collectionMode = collectionMode,
            ),
        )
        val records = allRecords.values.toList()
        // Conflicting deletions are filtered again over the combined records, because a key
        // deleted in one slice may be sent by another slice.
        val deletions = removeConflictingDeletions(records, allDeletions.values)
        return SliceCollection(records, deletions)
    }

    /** Drops deletions that would remove a record that is still being sent. */
    private fun removeConflictingDeletions(
        records: List<VitaBridgeCloudPayloadBuilder.CloudRecord>,
        deletions: Collection<VitaBridgeCloudPayloadBuilder.CloudDeletion>,
    ): List<VitaBridgeCloudPayloadBuilder.CloudDeletion> {
        // Two sets are built: keys alone for type-less deletions, and (type, key) pairs for typed
        // ones.
        val activeRecordKeys = records.mapTo(HashSet()) { it.recordKey }
        val activeRecordPairs = records.mapTo(HashSet()) { it.recordType to it.recordKey }
        // A deletion with a null type is dropped if any record has its key, whatever that record's
        // type. A typed deletion is dropped only when both type and key match. For example, (null,
        // "hc:x") is dropped if any record uses "hc:x".
        return deletions.filter {
            if (it.recordType == null) it.recordKey !in activeRecordKeys
            else (it.recordType to it.recordKey) !in activeRecordPairs
        }
    }

    /**
     * Builds one series record per workout. It tries three sources in order: the valid points of a
     * preloaded track, the raw local activity series for local DB workouts with at least two
     * samples, and finally the heart rates of the local band over the workout span. All three use
     * the same workout record key.
     */
    private suspend fun collectLocalWorkoutSeries(
        context: Context,
        workout: UnifiedWorkout,
        preloadedSummary: TrackSummary?,
        zoneId: ZoneId,
    ): VitaBridgeCloudPayloadBuilder.CloudRecord? {
        // A missing summary or an empty point list goes on to the fallbacks.
        val trackPoints = preloadedSummary?.validPoints.orEmpty()
        if (trackPoints.isNotEmpty()) {
            return VitaBridgeCloudPayloadBuilder.buildWorkoutSeriesRecord(
                workoutRecordKey = VitaBridgeCloudPayloadBuilder.workoutRecordKey(workout),
                startMs = workout.startTimeMs,
                endMs = workout.endTimeMs,
                points = VitaBridgeCloudPayloadBuilder.extractWorkoutSeriesPointsFromTrack(trackPoints),
                zone = zoneId,
            )
        }

        // Local DB workouts use the raw activity series; everything else falls back to
        // the local band heart rates.
        if (workout.isLocalDb && workout.localSummaryId != null) {
            val rawSeries = withContext(Dispatchers.IO) {
                VitaBridgeWorkoutTrackLoader.loadRawActivitySeries(context, workout)
            }
            // A raw series with fewer than two samples is not used, and control falls through to
            // the heart-rate-only fallback.
            if (rawSeries.size >= 2) {
                // Pace is 1000 divided by speed in m/s. For example, 2.5 m/s gives 400 s/km.
                // Speeds below 0.28 m/s are skipped, and a pace outside 60..3600 s/km is sent as
                // null.
                val points = rawSeries.map { sample ->
                    VitaBridgeCloudPayloadBuilder.WorkoutSeriesPoint(
                        timeMs = sample.timestampMs,
                        hrBpm = sample.heartRateBpm,
                        paceSecPerKm = sample.speedMps
                            ?.takeIf { mps -> mps.toFloat() >= 0.28f }
                            ?.let { mps -> (1000.0 / mps.toFloat()).roundToInt().takeIf { it in 60..3600 } },
                        altitudeM = sample.elevationMeters?.toDouble(),
                        cadenceSpm = sample.cadenceSpm,
                    )
                }
                return VitaBridgeCloudPayloadBuilder.buildWorkoutSeriesRecord(
                    workoutRecordKey = VitaBridgeCloudPayloadBuilder.workoutRecordKey(workout),
                    startMs = workout.startTimeMs,
                    endMs = workout.endTimeMs,
                    points = points,
                    zone = zoneId,
                )
            }
            // Fall through to old HR-only if new series is too small
        }

        // The range is inclusive at both ends. Each sample becomes a heart-rate-only point.
        val points = VitaBridgeWorkoutTrackLoader.readLocalBandHeartRates(workout.startTimeMs..workout.endTimeMs).map { (epochMs, bpm) ->
            VitaBridgeCloudPayloadBuilder.WorkoutSeriesPoint(
                timeMs = epochMs,
                hrBpm = bpm,
            )
        }
        // Built even when no heart rates were found; whether an empty list yields a record is left
        // to the builder.
        return VitaBridgeCloudPayloadBuilder.buildWorkoutSeriesRecord(
            workoutRecordKey = VitaBridgeCloudPayloadBuilder.workoutRecordKey(workout),
            startMs = workout.startTimeMs,
            endMs = workout.endTimeMs,
            points = points,
            zone = zoneId,
        )
    }

    /** Values that look like epoch seconds are converted to milliseconds. */
    internal fun normalizeEpochMs(value: Long): Long =
        if (value in 1L..9_999_999_999L) value * 1000L else value

    /**
     * Reads weight samples from every known device, passes them through the body-fat stabilizer
     * with a two-week lookback, and keeps only outputs inside the window. Without strict, a
     * failing device is skipped. With strict, provider and sample failures reach the outer
     * handler, which rethrows them.
     */
    private fun collectLocalBodyComposition(
        windowStartEpochMs: Long,
        windowEndEpochMs: Long,
        zoneId: ZoneId,
        userContext: VitaBridgeCloudPayloadBuilder.UserContext,
        strict: Boolean,
    ): List<VitaBridgeCloudPayloadBuilder.CloudRecord> {
        val records = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudRecord>()
        // This outer runCatching only logs. In strict mode it rethrows, so the failure aborts the
        // whole slice.
        runCatching {
            // Two weeks of earlier samples give the stabilizer its context.
            val lookbackStartEpochMs = (windowStartEpochMs - 14L * 24L * 60L * 60L * 1000L).coerceAtLeast(0L)
            // The read-only database handle is closed by use when the block ends, even on an
            // exception.
            GBApplication.acquireDbReadOnly().use { handler ->
                GBApplication.app().deviceManagerInstance.deviceList.forEach { device ->
                    val providerResult = runCatching {
                        device.getDeviceCoordinator().getWeightSampleProvider(device, handler.session)
                    }
                    // A device with no weight provider is skipped in both modes. Only an exception
                    // while getting the provider is rethrown in strict mode.
                    val provider = (if (strict) providerResult.getOrThrow() else providerResult.getOrNull())
                        ?: return@forEach
                    val samplesResult = runCatching {
                        provider.getAllSamples(lookbackStartEpochMs, windowEndEpochMs)
                    }
                    val samples = if (strict) samplesResult.getOrThrow() else samplesResult.getOrNull().orEmpty()
                    // A device with no samples is skipped before the stabilizer runs.
                    if (samples.isEmpty()) return@forEach
                    // Stabilize BIA samples before building cloud records
                    val session = handler.session
                    val stabilizedOutputs = stabilizeSamples(session, samples)
                    // A null or blank device alias or name becomes local_scale.
                    val aliasOrName = device.aliasOrName?.takeIf { it.isNotBlank() } ?: "local_scale"
                    stabilizedOutputs.forEach { stabilized ->
                        val ts = normalizeEpochMs(stabilized.timestampMs)
                        // Lookback samples were only context for the stabilizer. Outputs outside
                        // the half-open window are dropped after their timestamps are normalized.
                        if (ts < windowStartEpochMs || ts >= windowEndEpochMs) return@forEach
                        // Same output with the normalized timestamp
                        val stabilizedEval = VitaBridgeBodyFatStabilizer.Output(
                            timestampMs = ts,
                            weightKg = stabilized.weightKg,
                            impedanceOhm = stabilized.impedanceOhm,
                            rawComposition = stabilized.rawComposition,
                            effectiveComposition = stabilized.effectiveComposition,
                            wasStabilized = stabilized.wasStabilized,
                            baselineBodyFatPercent = stabilized.baselineBodyFatPercent,
                        )
                        records += VitaBridgeCloudPayloadBuilder.bodyCompositionFromStabilized(
                            output = stabilizedEval,
                            zone = zoneId,
                            context = userContext,
                            source = aliasOrName,
                        )
                    }
                }
            }
        }.onFailure {
            LOG.debug("Local scale body composition read failed", it)
            if (strict) throw it
        }
        return records
    }

    /**
     * Collects per-day heart rate, step, stress and SpO2 points from every device and emits up to
     * four intraday series records per day, in date order. Each device and each metric is read in
     * its own runCatching, so one failing provider leaves the others untouched.
     */
    private fun collectLocalIntradaySeries(
        startDate: LocalDate,
        endDate: LocalDate,
        zoneId: ZoneId,
        isCancelled: () -> Boolean,
    ): List<VitaBridgeCloudPayloadBuilder.CloudRecord> {
        val records = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudRecord>()
        val startMs = startDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
        val exclusiveEndMs = endDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
        // Activity samples are queried in whole seconds. endSec is the last second before the
        // exclusive end; an exclusive end of 86_400_000 ms gives 86_399.
        val startSec = (startMs / 1000L).toInt()
        val endSec = ((exclusiveEndMs - 1L) / 1000L).toInt()
        val hrByDate = HashMap<LocalDate, ArrayList<Pair<Long, Int>>>()
        val stressByDate = HashMap<LocalDate, ArrayList<Pair<Long, Int>>>()
        val spo2ByDate = HashMap<LocalDate, ArrayList<Pair<Long, Int>>>()
        // Steps are keyed by minute index (ms / 60_000) so that counts in the same minute can be
        // combined.
        val stepsMinuteByDate = HashMap<LocalDate, HashMap<Long, Int>>()

        runCatching {
            GBApplication.acquireDbReadOnly().use { handler ->
                val session = handler.session
                GBApplication.app().deviceManagerInstance.deviceList.forEach { device ->
                    if (isCancelled()) return emptyList()
                    val coordinator = device.getDeviceCoordinator()
                    // A capability query that throws counts as unsupported.
                    val supportsHr = runCatching { coordinator.supportsHeartRateMeasurement(device) }.getOrDefault(false)
                    val supportsSteps = runCatching { coordinator.supportsStepCounter(device) }.getOrDefault(false)
                    if (supportsHr || supportsSteps) {
                        runCatching {
                            val provider = coordinator.getSampleProvider(device, session)
                            val samples = provider?.getAllActivitySamples(startSec, endSec).orEmpty()
                            // The per-device step map exists only when the device counts steps. A
                            // null map turns off step aggregation in the sample loop.
                            val deviceStepsByDate = if (supportsSteps) HashMap<LocalDate, HashMap<Long, Int>>() else null
                            samples.forEach { sample ->
                                val tsMs = sample.timestamp * 1000L
                                // Activity timestamps are in seconds and are converted to
                                // milliseconds before the half-open window check.
                                if (tsMs !in startMs..<exclusiveEndMs) return@forEach
                                val date = Instant.ofEpochMilli(tsMs).atZone(zoneId).toLocalDate()
                                // Heart rates outside 30..240 bpm are dropped.
                                if (supportsHr && sample.heartRate in 30..240) {
                                    hrByDate.getOrPut(date) { arrayListOf() }.add(tsMs to sample.heartRate)
                                }
                                if (deviceStepsByDate != null && sample.steps > 0) {
                                    // Minute index of the sample. Samples in the same minute from
                                    // this device are summed; for example 40 + 30 gives 70.
                                    val minute = tsMs / 60_000L
                                    val minutes = deviceStepsByDate.getOrPut(date) { hashMapOf() }
                                    minutes[minute] = (minutes[minute] ?: 0) + sample.steps
                                }
                            }
                            // Several devices may count the same steps; keep the highest count per minute.
                            deviceStepsByDate?.forEach { (date, minutes) ->
                                val merged = stepsMinuteByDate.getOrPut(date) { hashMapOf() }
                                // Across devices the larger per-minute count wins. If one device
                                // has 70 and another 60 for a minute, 70 is kept.
                                minutes.forEach { (minute, steps) ->
                                    merged[minute] = maxOf(merged[minute] ?: 0, steps)
                                }
                            }
                        }.onFailure {
                            LOG.debug("Intraday activity read failed", it)
                        }
                    }

                    // Stress samples pass through normalizeEpochMs because their timestamps may be
                    // seconds or milliseconds.
                    val supportsStress = runCatching { coordinator.supportsStressMeasurement(device) }.getOrDefault(false)
                    if (supportsStress) {
                        runCatching {
                            coordinator.getStressSampleProvider(device, session)
                                ?.getAllSamples(startMs, exclusiveEndMs)
                                .orEmpty()
                                .forEach { sample ->
                                    val tsMs = normalizeEpochMs(sample.timestamp)
                                    // Only stress values 1..100 inside the window are kept.
                                    if (tsMs !in startMs..<exclusiveEndMs || sample.stress !in 1..100) return@forEach
                                    val date = Instant.ofEpochMilli(tsMs).atZone(zoneId).toLocalDate()
                                    stressByDate.getOrPut(date) { arrayListOf() }.add(tsMs to sample.stress)
                                }
                        }.onFailure {
                            LOG.debug("Intraday stress read failed", it)
                        }
                    }

                    // The SpO2 path follows the stress path, with its own range filter.
                    val supportsSpo2 = runCatching { coordinator.supportsSpo2(device) }.getOrDefault(false)
                    if (supportsSpo2) {
                        runCatching {
                            coordinator.getSpo2SampleProvider(device, session)
                                ?.getAllSamples(startMs, exclusiveEndMs)
                                .orEmpty()
                                .forEach { sample ->
                                    val tsMs = normalizeEpochMs(sample.timestamp)
                                    // SpO2 readings outside 70..100 are dropped.
                                    if (tsMs !in startMs..<exclusiveEndMs || sample.spo2 !in 70..100) return@forEach
                                    val date = Instant.ofEpochMilli(tsMs).atZone(zoneId).toLocalDate()
                                    spo2ByDate.getOrPut(date) { arrayListOf() }.add(tsMs to sample.spo2)
                                }
                        }.onFailure {
                            LOG.debug("Intraday SpO2 read failed", it)
                        }
                    }
                }
            }
        }.onFailure {
            LOG.debug("Local intraday series read failed", it)
        }

        // Emits series in ascending date order over the requested range. Days without data are
        // skipped.
        var cursor = startDate
        while (!cursor.isAfter(endDate)) {
            // As above, cancellation discards everything and returns an empty list.
            if (isCancelled()) return emptyList()
            hrByDate[cursor]?.let { points ->
                VitaBridgeCloudPayloadBuilder.buildIntradaySeriesRecord(cursor, "hr", points, zoneId)?.let(records::add)
            }
            stepsMinuteByDate[cursor]?.let { minutes ->
                val points = minutes.entries.map { (minute, steps) -> minute * 60_000L to steps }
                VitaBridgeCloudPayloadBuilder.buildIntradaySeriesRecord(cursor, "steps", points, zoneId)?.let(records::add)
            }
            stressByDate[cursor]?.let { points ->
                VitaBridgeCloudPayloadBuilder.buildIntradaySeriesRecord(cursor, "stress", points, zoneId)?.let(records::add)
            }
            spo2ByDate[cursor]?.let { points ->
                VitaBridgeCloudPayloadBuilder.buildIntradaySeriesRecord(cursor, "spo2", points, zoneId)?.let(records::add)
            }
            cursor = cursor.plusDays(1)
        }
        return records
    }

    /**
     * Reads point-in-time vitals from every known device within the half-open window: temperature,
     * respiratory rate, blood pressure, glucose and VO2 max. Dense days are thinned to hourly
     * averages, and points removed that way are returned as deletions. Each metric has its own
     * runCatching, so one failing provider does not stop the others for that device.
     */
    private fun collectLocalVitalPointsWithDeletions(
        windowStartEpochMs: Long,
        windowEndEpochMs: Long,
        zoneId: ZoneId,
    ): Pair<List<VitaBridgeCloudPayloadBuilder.CloudRecord>, List<VitaBridgeCloudPayloadBuilder.CloudDeletion>> {
        val records = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudRecord>()
        val deletions = mutableListOf<VitaBridgeCloudPayloadBuilder.CloudDeletion>()

        // Points merged away by downsampling are deleted from the cloud.
        fun emitReplaced(recordType: String, replacedTimestampsMs: List<Long>) {
            // Deletion keys take the form local:vital:<type>:<timestamp> and always carry the
            // vital_point type.
            replacedTimestampsMs.forEach { replacedTimestamp ->
                deletions += VitaBridgeCloudPayloadBuilder.CloudDeletion(
                    recordType = "vital_point",
                    recordKey = "local:vital:$recordType:$replacedTimestamp",
                )
            }
        }

        // A failure opening the database or listing devices is logged, and whatever was gathered
        // so far is returned.
        runCatching {
            GBApplication.acquireDbReadOnly().use { handler ->
                val session = handler.session
                GBApplication.app().deviceManagerInstance.deviceList.forEach { device ->
                    val coordinator = device.getDeviceCoordinator()
                    // A null or blank alias or name becomes local_db. The label is used both as
                    // the record source and in log messages.
                    val source = device.aliasOrName?.takeIf { it.isNotBlank() } ?: "local_db"

                    // Body temperature (type 1) and skin/baseline temperature (type 2) samples.
                    runCatching {
                        // A device without a temperature provider contributes no samples.
                        val provider = coordinator.getTemperatureSampleProvider(device, session)
                        val samples = provider?.getAllSamples(windowStartEpochMs, windowEndEpochMs).orEmpty()
                        val body = ArrayList<Pair<Long, Double>>()
                        val skin = ArrayList<Pair<Long, Double>>()
                        samples.forEach { sample ->
                            val ts = normalizeEpochMs(sample.timestamp)
                            // Timestamps are normalized first, then checked against the half-open
                            // window.
                            if (ts !in windowStartEpochMs..<windowEndEpochMs) return@forEach
                            val temp = sample.temperature.toDouble()
                            // Type 1 keeps values in 25..45 °C and type 2 keeps values in 15..45
                            // °C. Other types and non-finite values are ignored.
                            when (sample.temperatureType) {
                                1 ->
                                    if (temp.isFinite() && temp in 25.0..45.0) body += ts to temp
                                2 ->
                                    if (temp.isFinite() && temp in 15.0..45.0) skin += ts to temp
                            }
                        }
                        // A limit of 48 points per day applies before thinning. Thinning leaves
                        // one averaged point per hour.
                        val (downsampledBody, replacedBody) = downsampleDenseDailyPointsWithReplaced(body, zoneId, 48)
                        downsampledBody.forEach { (ts, celsius) ->
                            if (ts > 0L && celsius.isFinite() && celsius in 25.0..45.0) {
                                val rounded = VitaBridgeCloudPayloadBuilder.round2(celsius)
                                VitaBridgeCloudPayloadBuilder.buildLocalVitalRecord(
                                    "body_temperature", ts, zoneId, source,
                                    JSONObject().put("temperature_celsius", rounded).put("value", rounded),
                                )?.let(records::add)
                            }
                        }
                        // Deletions are emitted even for days that kept their points; in that case
                        // the replaced list is simply empty.
                        emitReplaced("body_temperature", replacedBody)
                        val (downsampledSkin, replacedSkin) = downsampleDenseDailyPointsWithReplaced(skin, zoneId, 48)
                        downsampledSkin.forEach { (ts, celsius) ->
                            if (ts > 0L && celsius.isFinite() && celsius in 15.0..45.0) {
                                val rounded = VitaBridgeCloudPayloadBuilder.round2(celsius)
                                VitaBridgeCloudPayloadBuilder.buildLocalVitalRecord(
                                    "skin_temperature", ts, zoneId, source,
                                    JSONObject().put("baseline_celsius", rounded).put("value", rounded),
                                )?.let(records::add)
                            }
                        }
                        emitReplaced("skin_temperature", replacedSkin)
                    }.onFailure { LOG.debug("Local temperature vital read failed for {}", source, it) }

                    runCatching {
                        val provider = coordinator.getRespiratoryRateSampleProvider(device, session)
                        val rrSamples = provider?.getAllSamples(windowStartEpochMs, windowEndEpochMs).orEmpty()
                        val rrPoints = ArrayList<Pair<Long, Double>>()
                        rrSamples.forEach { sample ->
                            val ts = normalizeEpochMs(sample.timestamp)
                            val value = sample.respiratoryRate.toDouble()
                            if (ts !in windowStartEpochMs..<windowEndEpochMs) return@forEach
                            // Rates must be finite and in the range (0, 120] breaths per minute to
                            // be kept.
                            if (value.isFinite() && value > 0.0 && value <= 120.0) rrPoints += ts to value
                        }
                        // Respiratory rate is thinned with the same 48-per-day limit as
                        // temperature.
                        val (downsampledRr, replacedRr) = downsampleDenseDailyPointsWithReplaced(rrPoints, zoneId, 48)
                        downsampledRr.forEach { (ts, breathsPerMinute) ->
                            if (ts > 0L && breathsPerMinute.isFinite() && breathsPerMinute > 0.0 && breathsPerMinute <= 120.0) {
                                VitaBridgeCloudPayloadBuilder.buildLocalVitalRecord(
                                    "respiratory_rate", ts, zoneId, source,
                                    JSONObject().put("value", VitaBridgeCloudPayloadBuilder.round1(breathsPerMinute)),
                                )?.let(records::add)
                            }
                        }
                        emitReplaced("respiratory_rate", replacedRr)
                    }.onFailure { LOG.debug("Local respiratory rate vital read failed for {}", source, it) }

                    // Blood pressure is not downsampled. Every valid reading in the window becomes
                    // its own record.
                    runCatching {
                        val provider = coordinator.getBloodPressureSampleProvider(device, session)
                        provider?.getAllSamples(windowStartEpochMs, windowEndEpochMs).orEmpty().forEach { sample ->
                            val ts = normalizeEpochMs(sample.timestamp)
                            if (ts !in windowStartEpochMs..<windowEndEpochMs) return@forEach
                            val systolic = sample.bpSystolic.toDouble()
                            val diastolic = sample.bpDiastolic.toDouble()
                            if (ts <= 0L || !systolic.isFinite() || !diastolic.isFinite()) return@forEach
                            // Readings are kept only when systolic is in 20..300 and diastolic in
                            // 10..200.
                            if (systolic !in 20.0..300.0 || diastolic !in 10.0..200.0) return@forEach
                            VitaBridgeCloudPayloadBuilder.buildLocalVitalRecord(
                                "blood_pressure",
                                ts,
                                zoneId,
                                source,
                                JSONObject()
                                    .put("systolic_mmhg", VitaBridgeCloudPayloadBuilder.round1(systolic))
                                    .put("diastolic_mmhg", VitaBridgeCloudPayloadBuilder.round1(diastolic)),
                            )?.let(records::add)
                        }
                    }.onFailure { LOG.debug("Local blood pressure vital read failed for {}", source, it) }

                    runCatching {
                        val points = ArrayList<Pair<Long, Double>>()
                        // The glucose provider is constructed directly for every device, not
                        // requested from the coordinator.
                        GlucoseSampleProvider(device, session)
                            .getAllSamples(windowStartEpochMs, windowEndEpochMs)
                            .forEach { sample ->
                                val ts = normalizeEpochMs(sample.timestamp)
                                val value = sample.valueMgDl
                                if (ts !in windowStartEpochMs..<windowEndEpochMs) return@forEach
                                // Only finite positive values up to the fixed upper bound are
                                // kept.
                                if (value.isFinite() && value > 0.0 && value <= 900.91) points += ts to value
                            }
                        // Glucose allows 96 points per day before it falls back to hourly
                        // averages.
                        val (downsampled, replaced) = downsampleDenseDailyPointsWithReplaced(points, zoneId, 96)
                        downsampled.forEach { (ts, valueMgDl) ->
                            VitaBridgeCloudPayloadBuilder.localBloodGlucoseVital(ts, valueMgDl, zoneId, source)
                                ?.let(records::add)
                        }
                        emitReplaced("blood_glucose", replaced)
                    }.onFailure { LOG.debug("Local blood glucose vital read failed for {}", source, it) }

                    runCatching {
                        // VO2 max is not downsampled. Each valid sample becomes its own record.
                        val provider = coordinator.getVo2MaxSampleProvider(device, session)
                        provider.getAllSamples(windowStartEpochMs, windowEndEpochMs).orEmpty().forEach { sample ->
                            val ts = normalizeEpochMs(sample.timestamp)
                            if (ts !in windowStartEpochMs..<windowEndEpochMs) return@forEach
                            val value = sample.value.toDouble()
                            // Values must be finite and in the range (0, 100], with a positive
                            // timestamp.
                            if (ts <= 0L || !value.isFinite() || value <= 0.0 || value > 100.0) return@forEach
                            VitaBridgeCloudPayloadBuilder.buildLocalVitalRecord(
                                "vo2_max", ts, zoneId, source,
                                JSONObject().put("value", VitaBridgeCloudPayloadBuilder.round1(value)),
                            )?.let(records::add)
                        }
                    }.onFailure { LOG.debug("Local VO2 max vital read failed for {}", source, it) }
                }
            }
        }.onFailure {
            LOG.debug("Local wearable vital points read failed", it)
        }

        // The records and the deletions are returned together as a Pair.
        return records to deletions
    }

    /**
     * Local cloud-export downsampling: days with more than [targetPerDay] points are
     * reduced to one averaged point per hour. Also returns the timestamps among a reduced
     * day's first [targetPerDay] points that are no longer present, so they can be deleted.
     */
    internal fun downsampleDenseDailyPointsWithReplaced(
        points: ArrayList<Pair<Long, Double>>,
        zoneId: ZoneId,
        targetPerDay: Int,
    ): Pair<List<Pair<Long, Double>>, List<Long>> {
        // The check uses the total point count across all days. For example, 30 points spread over
        // two days with a limit of 48 come back unchanged and nothing is deleted.
        if (points.size <= targetPerDay) return points to emptyList()
        // Points are grouped by local date. Copying into a TreeMap below emits the days in date
        // order.
        val byDate = LinkedHashMap<LocalDate, MutableList<Pair<Long, Double>>>()
        points.forEach { point ->
            val date = Instant.ofEpochMilli(point.first).atZone(zoneId).toLocalDate()
            byDate.getOrPut(date) { arrayListOf() }.add(point)
        }
        // Capacity is only a sizing hint: at most the input size, or the day count times the
        // limit.
        val out = ArrayList<Pair<Long, Double>>(minOf(points.size, byDate.size * targetPerDay))
        val replaced = ArrayList<Long>()
        // A day within the limit keeps its points as they are, in their original order.
        TreeMap(byDate).forEach { (_, dayPoints) ->
            if (dayPoints.size <= targetPerDay) {
                out += dayPoints
            } else {
                // Sorting by time is needed because the first points in time are the ones checked
                // for deletion.
                val sorted = dayPoints.sortedBy { it.first }
                val byHour = LinkedHashMap<Long, MutableList<Pair<Long, Double>>>()
                sorted.forEach { point ->
                    val hourStart = Instant.ofEpochMilli(point.first).atZone(zoneId)
                        .truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli()
                    // The hour bucket is the local start of the hour. For example, points at 10:05
                    // and 10:40 both fall in 10:00.
                    byHour.getOrPut(hourStart) { arrayListOf() }.add(point)
                }
                val representativeTs = HashSet<Long>(byHour.size)
                TreeMap(byHour).forEach { (hourStart, hourPoints) ->
                    representativeTs += hourStart
                    // Each hour becomes one point at the exact hour start, with the mean of its
                    // values. For example, 36.4 and 36.6 become 36.5 at 10:00.
                    out += hourStart to hourPoints.map { it.second.toDouble() }.average()
                }
                // Only the day's first targetPerDay points are checked. A point whose timestamp is
                // not an hour start is reported as replaced, while one falling exactly on an hour
                // start is not.
                sorted.take(targetPerDay).forEach { (ts, _) ->
                    if (ts !in representativeTs) replaced += ts
                }
            }
        }
        return out to replaced
    }

    /**
     * Builds the user context for payloads from the stored profile, body calibration and
     * cloud-sync preferences. Failures while loading the profile or calibration are swallowed and
     * fall back to defaults.
     */
    fun loadUserContext(context: Context, prefs: VitaBridgePrefs): VitaBridgeCloudPayloadBuilder.UserContext {
        val p = prefs.prefs
        val profile = runCatching { loadUserProfile(context) }.getOrNull()
        // The calibration is used only when it reports a valid waist. Otherwise the waist
        // circumference is null.
        val calibration = runCatching { VitaBridgeUiHelpers.load(context) }.getOrNull()
            ?.takeIf { it.hasValidWaist }
        // Without a profile, height is 0 and age defaults to 28. Height is rounded to whole
        // centimetres. The heart-rate notes and route series options default to off, and hiding
        // route endpoints defaults to on.
        return VitaBridgeCloudPayloadBuilder.UserContext(
            heightCm = profile?.heightCm?.roundToInt() ?: 0,
            ageYears = profile?.ageYears ?: 28,
            calibrationWaistCm = calibration?.waistCm,
            includeWorkoutNotes = p.getBoolean("vitabridge_cloud_sync_workout_notes", false),
            includeWorkoutRoutes = p.getBoolean("vitabridge_cloud_sync_workout_routes", false),
            hideRouteEndpoints = p.getBoolean("vitabridge_cloud_hide_route_endpoints", true),
        )
    }
}
