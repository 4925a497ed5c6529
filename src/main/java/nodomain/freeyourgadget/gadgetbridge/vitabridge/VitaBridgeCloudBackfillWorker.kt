/*
 * Uploads locally stored health history to the VitaBridge cloud server as a WorkManager job,
 * walking backwards from today (or a saved cursor) in slices of at most 30 days. It works in two
 * passes: the first collects every slice without queueing, only to count payloads and compute a
 * grand total for progress. The second re-collects each non-empty slice under the cloud delivery
 * lock, sends it as chunked ingest bodies, and moves a persisted cursor one slice older after each
 * success. Range, cursor, uploaded count, total and earliest date are kept in VitaBridgePrefs, so
 * a resumed run with the same range continues where a cancelled or failed run stopped.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlin.math.max
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Uploads local history to the VitaBridge cloud server in 30-day slices, newest first, keeping a resumable checkpoint. */
class VitaBridgeCloudBackfillWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Every exit returns progress data built by progressData with a state of completed, failed or
     * cancelled; the same data is also pushed through setProgress where the UI can observe it.
     */
    override suspend fun doWork(): Result {
        val appCtx = applicationContext
        val prefs = VitaBridgePrefs(appCtx)
        val secrets = VitaBridgeSecretStore(appCtx)
        // An exception while reading the session is treated the same as having no session, and the
        // job fails before touching any checkpoint.
        val session = runCatching { secrets.cloudV1Session() }.getOrNull()
        if (session == null) {
            val fail = workDataOf(
                "state" to "failed",
                "error_message" to "Not signed in to VitaBridge cloud server"
            )
            return Result.failure(fail)
        }
        // Only "1y" and "all" are special; "90d", a blank value or any unknown key all take the
        // 90-day branch below.
        val rangeKey = inputData.getString("range")?.takeIf { it.isNotBlank() } ?: "90d"
        val resume = inputData.getBoolean("resume", false)

        val zoneId = ZoneId.systemDefault()
        val today = LocalDate.now(zoneId)
        val context = VitaBridgeCloudCollector.loadUserContext(appCtx, prefs)
        // Bounds are inclusive of today, so minusDays(364) covers 365 days and minusDays(89)
        // covers 90 days.
        val earliest = when (rangeKey) {
            "1y" -> today.minusDays(364)
            "all" -> earliestLocalDate(today, zoneId)
            else -> today.minusDays(89)
        }

        // A stored cursor is only reused when it was written for the same range.
        var resumeFrom = today
        // A run that does not resume, or resumes with a different range or no cursor, wipes the
        // old checkpoint and starts again from today.
        if (resume && prefs.cloudBackfillRange == rangeKey && prefs.cloudBackfillResumeCursorDate.isNotBlank()) {
            // A cursor that cannot be parsed falls back to today, and a cursor later than today is
            // ignored.
            val cursor = runCatching { LocalDate.parse(prefs.cloudBackfillResumeCursorDate) }.getOrDefault(today)
            if (!cursor.isAfter(today)) {
                resumeFrom = cursor
            }
        } else {
            prefs.clearCloudBackfillCheckpoint()
        }

        // For example, a 90-day range from today gives three slices, today-29..today,
        // today-59..today-30 and today-89..today-60; a 365-day range gives twelve 30-day slices
        // and a thirteenth of 5 days clamped at earliest.
        val dayRanges = if (earliest.isAfter(resumeFrom)) {
            emptyList()
        } else {
            buildList {
                var rangeEnd = resumeFrom
                while (!rangeEnd.isBefore(earliest)) {
                    val rangeStart = rangeEnd.minusDays(29L)
                        .let { rs -> if (rs.isBefore(earliest)) earliest else rs }
                    add(rangeStart to rangeEnd)
                    rangeEnd = rangeStart.minusDays(1)
                }
            }
        }

        // This happens when the saved cursor is already older than earliest, meaning a previous
        // run for this range covered every slice; the stored counts are reported as completed.
        if (dayRanges.isEmpty()) {
            prefs.clearCloudBackfillCheckpoint()
            val done = VitaBridgeUiHelpers.progressData(
                "completed",
                rangeKey,
                prefs.cloudBackfillResumeUploaded,
                prefs.cloudBackfillTotal.coerceAtLeast(0),
                MONTH_FMT.format(earliest),
                earliest.toString(),
                ""
            )
            setProgress(done)
            return Result.success(done)
        }

        // The counting pass can take a while, so progress is published first; totals carried over
        // from a checkpoint are shown only when resuming.
        val counting = VitaBridgeUiHelpers.progressData(
            "counting",
            rangeKey,
            if (resume) prefs.cloudBackfillResumeUploaded else 0,
            if (resume) prefs.cloudBackfillTotal.coerceAtLeast(0) else 0,
            MONTH_FMT.format(resumeFrom),
            earliest.toString(),
            ""
        )
        setProgress(counting)

        // Per-slice counts let the upload pass skip empty slices without taking the delivery lock
        // or collecting them again.
        val sliceCounts = IntArray(dayRanges.size)
        var sliceTotalPayloads = 0
        var earliestEnqueued: LocalDate? = null
        for (i in dayRanges.indices) {
            if (isStopped) {
                return Result.failure(cancelledData(rangeKey, prefs))
            }
            val (start, end) = dayRanges[i]
            val payloads = VitaBridgeCloudCollector.collectSlice(
                appCtx,
                start,
                end,
                zoneId,
                context,
                loadWorkoutTracks = false,
                isCancelled = { isStopped }
            )
            sliceCounts[i] = payloads.size
            sliceTotalPayloads += payloads.size
            // Payload dates that cannot be parsed are ignored when looking for the oldest date
            // across all slices.
            payloads.mapNotNull { runCatching { LocalDate.parse(it.localDate) }.getOrNull() }
                .minOfOrNull { it }?.let { d ->
                    if (earliestEnqueued == null || d.isBefore(earliestEnqueued)) earliestEnqueued = d
                }
        }

        val baseUploaded = if (resume) prefs.cloudBackfillResumeUploaded else 0
        // On resume the total adds the newly counted payloads to what earlier runs already
        // uploaded; for example, 120 already uploaded plus 300 counted gives 420, with the upload
        // starting from 120.
        val grandTotal = max(baseUploaded + sliceTotalPayloads, baseUploaded)
        // This falls back to the earliest date stored by an earlier run, and then to the range
        // start.
        val earliestStr = earliestEnqueued?.toString()
            ?: prefs.cloudBackfillEarliestDate.ifBlank { earliest.toString() }

        if (sliceTotalPayloads == 0) {
            prefs.clearCloudBackfillCheckpoint()
            val nothing = VitaBridgeUiHelpers.progressData(
                "completed",
                rangeKey,
                baseUploaded,
                grandTotal,
                MONTH_FMT.format(earliest),
                earliestStr,
                ""
            )
            setProgress(nothing)
            return Result.success(nothing)
        }

        // The checkpoint is written before any upload, so a cancel or failure from here on leaves
        // a cursor that a later resume can pick up.
        prefs.cloudBackfillRange = rangeKey
        prefs.cloudBackfillResumeCursorDate = resumeFrom.toString()
        prefs.cloudBackfillResumeUploaded = baseUploaded
        prefs.cloudBackfillTotal = grandTotal
        prefs.cloudBackfillEarliestDate = earliestStr

        val client = VitaBridgeCloudClient(session.server)
        var uploaded = baseUploaded

        setProgress(
            VitaBridgeUiHelpers.progressData(
                "uploading",
                rangeKey,
                baseUploaded,
                grandTotal,
                MONTH_FMT.format(resumeFrom),
                earliestStr,
                ""
            )
        )

        // After each finished slice the cursor moves to the day before that slice's start, so a
        // resumed run begins with the next older slice.
        for (i in dayRanges.indices) {
            if (isStopped) {
                return Result.failure(cancelledData(rangeKey, prefs))
            }
            if (sliceCounts[i] == 0) {
                prefs.cloudBackfillResumeCursorDate = dayRanges[i].first.minusDays(1).toString()
                continue
            }
            val (sStart, sEnd) = dayRanges[i]

            // Returns a terminal result when the slice was cancelled or failed, null when it was uploaded.
            val failure: Result? = VitaBridgeUiHelpers.withCloudDeliveryLock {
                val cursorMonth = MONTH_FMT.format(sEnd)
                val userContext = VitaBridgeCloudCollector.loadUserContext(appCtx, prefs)
                val payloads = VitaBridgeCloudCollector.collectSlice(
                    appCtx,
                    sStart,
                    sEnd,
                    zoneId,
                    userContext,
                    loadWorkoutTracks = true,
                    isCancelled = { isStopped }
                )
                if (payloads.isEmpty()) {
                    prefs.cloudBackfillResumeCursorDate = sStart.minusDays(1).toString()
                    return@withCloudDeliveryLock null
                }

                val generatedAt = VitaBridgeJson.formatTimestamp(Instant.now(), zoneId, null)
                // The prefix is built only from the account, range and slice bounds, so sending
                // the same slice again produces the same prefix.
                val batchPrefix = "bf:${session.accountId}:$rangeKey:$sStart:$sEnd"
                val bodies = VitaBridgeCloudPayloadBuilder.buildChunkedIngestBodies(
                    batchPrefix,
                    "backfill",
                    zoneId.id,
                    generatedAt,
                    payloads
                )
                // The offset follows the chunk boundaries, so subList(offset, offset + count)
                // selects exactly the payloads inside the current body.
                var offset = 0
                for ((body, count) in bodies) {
                    if (isStopped) {
                        return@withCloudDeliveryLock Result.failure(cancelledData(rangeKey, prefs))
                    }
                    try {
                        val ingest = client.executeWithAutoRefresh(secrets, session) { accessToken ->
                            client.ingest(accessToken, body)
                        }
                        // Dates are recorded only when the server does not report the ingest as
                        // deduplicated, and only for the records that replacementRecords keeps
                        // from this chunk.
                        if (!ingest!!.deduplicated) {
                            val dates = VitaBridgeBodyCalibrationResync
                                .replacementRecords(payloads.subList(offset, offset + count))
                                .mapTo(HashSet()) { it.localDate }
                            prefs.recordCloudBackfillDates(session, dates, Instant.now())
                        }
                        offset += count
                        // The persisted uploaded count advances per chunk, not per slice, so a
                        // cancel reports partial progress within a slice.
                        uploaded = (uploaded + count).coerceAtMost(grandTotal)
                        prefs.cloudBackfillResumeUploaded = uploaded
                        setProgress(
                            VitaBridgeUiHelpers.progressData(
                                "uploading",
                                rangeKey,
                                uploaded,
                                grandTotal,
                                cursorMonth,
                                earliestStr,
                                ""
                            )
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that it stops the coroutine instead of being
                        // turned into a recorded delivery failure.
                        throw e
                    } catch (e: Exception) {
                        // Any other error is mapped to a DeliveryOutcome, logged and recorded in
                        // the health store, and the job fails with that reason; the cursor is not
                        // advanced, so a resume restarts at this slice.
                        val outcome = VitaBridgeCloudClient.outcomeFromThrowable(appCtx, e)
                        val reason = when (outcome) {
                            is DeliveryOutcome.PermanentFailure -> outcome.reason
                            is DeliveryOutcome.RetryableFailure -> outcome.reason
                            is DeliveryOutcome.Skipped -> outcome.reason
                            is DeliveryOutcome.Success -> outcome.details
                        }
                        LOG.warn("Cloud backfill failed on slice {}..{}: {}", sStart, sEnd, reason)
                        VitaBridgeHealthStore(appCtx).recordDelivery(
                            "cloud",
                            System.currentTimeMillis(),
                            "backfill",
                            rangeKey,
                            uploaded,
                            outcome
                        )
                        return@withCloudDeliveryLock Result.failure(
                            VitaBridgeUiHelpers.progressData(
                                "failed",
                                rangeKey,
                                uploaded,
                                grandTotal,
                                cursorMonth,
                                earliestStr,
                                reason
                            )
                        )
                    }
                }
                // The cursor moves past this slice only after all of its chunks were sent without
                // error.
                prefs.cloudBackfillResumeCursorDate = sStart.minusDays(1).toString()
                null
            }
            if (failure != null) {
                return failure
            }
        }

        // The checkpoint is cleared only after every slice succeeded, so a later resume request
        // starts again from today.
        prefs.clearCloudBackfillCheckpoint()
        VitaBridgeHealthStore(appCtx).recordDelivery(
            "cloud",
            System.currentTimeMillis(),
            "backfill",
            rangeKey,
            uploaded,
            DeliveryOutcome.Success("Backfill $rangeKey ($uploaded)", 200)
        )
        // The month label uses the oldest payload date that was found, or the range start when no
        // payload date could be parsed.
        val completedData = VitaBridgeUiHelpers.progressData(
            "completed",
            rangeKey,
            uploaded,
            max(grandTotal, uploaded),
            MONTH_FMT.format(earliestEnqueued ?: earliest),
            earliestStr,
            ""
        )
        setProgress(completedData)
        return Result.success(completedData)
    }

    /**
     * MONTH_FMT formats the year-month labels that progress data carries as the current cursor
     * month.
     */
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(VitaBridgeCloudBackfillWorker::class.java)
        val MONTH_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")

        /**
         * Builds the cancelled state only from the persisted checkpoint, so it reflects the last
         * chunk and slice that were saved and not the in-memory counters.
         */
        fun cancelledData(rangeKey: String, prefs: VitaBridgePrefs): Data {
            val resumeChunk = prefs.cloudBackfillResumeUploaded
            val totalBf = prefs.cloudBackfillTotal.coerceAtLeast(0)
            // The cursor is stored as an ISO date, so its first seven characters are the
            // year-month; a blank cursor gives a blank month.
            val cursorMonth = prefs.cloudBackfillResumeCursorDate.take(7)
            return VitaBridgeUiHelpers.progressData(
                "cancelled",
                rangeKey,
                resumeChunk,
                totalBf,
                cursorMonth,
                prefs.cloudBackfillEarliestDate,
                ""
            )
        }

        /**
         * Earliest day with local data (activity summaries, scale weights, activity samples) within the last
         * ten years; falls back to one year when nothing is found.
         */
        private fun earliestLocalDate(today: LocalDate, zoneId: ZoneId): LocalDate {
            // The window runs from the start of the day ten years ago to the start of tomorrow,
            // and every bound check below is inclusive.
            val floor = today.minusYears(10)
            val fromMs = floor.atStartOfDay(zoneId).toInstant().toEpochMilli()
            val toMs = today.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
            var earliestMs = Long.MAX_VALUE
            // An exception anywhere in the scan ends it early, but keeps the earliest timestamp
            // found so far.
            runCatching {
                GBApplication.acquireDbReadOnly().use { db ->
                    val summaries = runCatching { db.daoSession.baseActivitySummaryDao.loadAll() }
                        .getOrDefault(emptyList())
                    for (summary in summaries) {
                        // Summaries without a start time are skipped.
                        val startMs = summary.startTime?.time ?: continue
                        if (startMs in fromMs..toMs && startMs < earliestMs) {
                            earliestMs = startMs
                        }
                    }
                    for (device in GBApplication.app().deviceManagerInstance.devices) {
                        val kind = runCatching { device.deviceCoordinator.getDeviceKind(device) }.getOrNull()
                        // Weight samples are read only from devices whose coordinator reports the
                        // scale kind; activity samples are read from every device.
                        if (kind == DeviceCoordinator.DeviceKind.SCALE) {
                            val weights = runCatching {
                                device.deviceCoordinator.getWeightSampleProvider(device, db.daoSession)
                                    ?.getAllSamples(fromMs, toMs)
                            }.getOrNull() ?: emptyList()
                            for (weight in weights) {
                                // Weight timestamps are passed through normalizeEpochMs before
                                // being compared with the millisecond bounds.
                                val ms = VitaBridgeCloudCollector.normalizeEpochMs(weight.timestamp)
                                if (ms in fromMs..toMs && ms < earliestMs) {
                                    earliestMs = ms
                                }
                            }
                        }
                        val firstSec = runCatching {
                            device.deviceCoordinator.getSampleProvider(device, db.daoSession)
                                ?.getAllActivitySamples((fromMs / 1000L).toInt(), (toMs / 1000L).toInt())
                                ?.firstOrNull()?.timestamp?.toLong()
                        }.getOrNull()
                        // Only the first returned sample is used, and a zero or negative timestamp
                        // is ignored.
                        if (firstSec != null && firstSec > 0L) {
                            val ms = firstSec * 1000L
                            if (ms in fromMs..toMs && ms < earliestMs) {
                                earliestMs = ms
                            }
                        }
                    }
                }
            }.exceptionOrNull()?.let {
                VitaBridgeCloudCollector.LOG.debug("Earliest local date scan fell back to default", it)
            }
            // When nothing is found, the result is the same 365-day start that the "1y" range
            // uses.
            if (earliestMs == Long.MAX_VALUE) {
                return today.minusDays(364)
            }
            val found = Instant.ofEpochMilli(earliestMs).atZone(zoneId).toLocalDate()
            // The result is clamped into the range from the ten-year floor to today.
            return when {
                found.isBefore(floor) -> floor
                found.isAfter(today) -> today
                else -> found
            }
        }
    }
}
