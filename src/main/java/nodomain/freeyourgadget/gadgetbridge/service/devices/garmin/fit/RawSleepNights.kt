/*
 * Buffers incoming raw sleep minutes in the database and re-estimates sleep sessions from them.
 * importMinutes stores the minutes, then reads back everything stored within a day on either side,
 * and pads that set towards the nearest neighbouring data. It hands the padded set to
 * SleepStageEstimator to find breaks and sleep blocks, and keeps only the stretch between the
 * first and last usable break. Older estimated events and stage samples overlapping that stretch
 * are deleted before new ones are written. Events tagged with data -2 through removeEstimates are
 * how later imports find and replace earlier estimates.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit

import android.content.Context

import de.greenrobot.dao.query.QueryBuilder

import java.time.Instant

import kotlin.math.max
import kotlin.math.min

import nodomain.freeyourgadget.gadgetbridge.database.DBHelper
import nodomain.freeyourgadget.gadgetbridge.devices.GarminEstimatedSleepStageSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.GarminRawSleepSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminEventSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.Device
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEstimatedSleepStageSample
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEstimatedSleepStageSampleDao
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEventSample
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEventSampleDao
import nodomain.freeyourgadget.gadgetbridge.entities.GarminRawSleepSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.EventType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.SleepLevel
import nodomain.freeyourgadget.gadgetbridge.util.sleep.EstimatedSleepSession
import nodomain.freeyourgadget.gadgetbridge.util.sleep.LabelSpan
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SettledEstimate
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepEstimatorConfig
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinute
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepMinuteKind
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepStage
import nodomain.freeyourgadget.gadgetbridge.util.sleep.SleepStageEstimator

import org.slf4j.LoggerFactory

/**
 * Stores raw sleep minutes and estimates sleep sessions for the stretches of them that are
 * already settled.
 */
abstract class RawSleepNights

/**
 * Buffer [minutes] and settle the stretch around them that is already complete, storing
 * estimated stage samples and start/stop events for every sleep session found there.
 */
fun importMinutes(device: GBDevice, session: DaoSession, context: Context, minutes: List<SleepMinute>) {
    val eventDao: GarminEventSampleDao = session.garminEventSampleDao
    // An empty list returns before anything is persisted, so the minOf and maxOf calls further
    // down always have at least one new minute.
    if (minutes.isEmpty()) return

    // Buffer the raw minutes first, then read back the stored minutes from a day before
    // the earliest to a day after the latest of them
    val rawProvider = GarminRawSleepSampleProvider(device, session)
    rawProvider.persistSamples(
        context,
        minutes.map { m ->
            GarminRawSleepSample().apply {
                timestamp = m.time.toEpochMilli()
                kind = m.kind.code
                // Only RAW minutes carry heart rate and movement; other kinds are stored with
                // those fields left unset.
                if (m.kind == SleepMinuteKind.RAW) {
                    heartRate = m.heartRate
                    movement = m.movement
                }
            }
        },
    )
    // A margin of one day on each side pulls in minutes stored by earlier imports, so a night that
    // spans several imports is estimated as a whole.
    val minCover = minutes.minOf { it.time }.minusSeconds(86400)
    val maxCover = minutes.maxOf { it.time }.plusSeconds(86400)
    val working = ArrayList<SleepMinute>()
    for (s in rawProvider.getAllSamples(minCover.toEpochMilli(), maxCover.toEpochMilli())) {
        // Samples with an unknown kind are skipped
        val kind = SleepMinuteKind.entries.find { it.code == s.kind } ?: continue
        // A stored minute without movement becomes 0f, while a missing heart rate stays null.
        working.add(SleepMinute(Instant.ofEpochMilli(s.timestamp), kind, s.movement ?: 0f, s.heartRate))
    }

    val minStart = working.minOf { it.time }.toEpochMilli()
    val maxEnd = working.maxOf { it.time }.toEpochMilli()

    // Gaps in minutes to the nearest stored minute within 45 minutes before and after the
    // working set, or null when there is none
    val leftMinutes = rawProvider.getAllSamples(minStart - 1000L*60*45, minStart - 1)
    val prefixMinutes: Int? = if (leftMinutes.isEmpty()) null else {
        val last = leftMinutes.maxOf { it.timestamp }
        // The gap is counted in whole minutes, not including either endpoint. For example, with
        // the earliest working minute at minute 1000 and the last earlier sample at minute 990,
        // the gap is 1000 - 990 - 1 = 9. The value is clamped at 0 when both fall in the same
        // minute.
        max(0L, (minStart / 60000 - last / 60000 - 1)).toInt()
    }
    val rightMinutes = rawProvider.getAllSamples(maxEnd + 1, maxEnd + 1000L*60*45)
    val suffixMinutes: Int? = if (rightMinutes.isEmpty()) null else {
        val first = rightMinutes.minOf { it.timestamp }
        max(0L, (first / 60000 - maxEnd / 60000 - 1)).toInt()
    }

    // Pad the working set with unmeasurable minutes towards the neighbouring data (at most
    // 45 minutes), score it and keep the sleep blocks between the first and the last break
    // that are long enough
    val cfg = SleepEstimatorConfig()
    var settled: SettledEstimate? = null
    if (working.isNotEmpty()) {
        // A null gap means no data within 45 minutes, so the full 45 is used. With a 9-minute gap,
        // one UNMEASURABLE minute is placed 9 minutes before the earliest working minute.
        val preMargin = minOf(prefixMinutes ?: 45, 45)
        val postMargin = minOf(suffixMinutes ?: 45, 45)
        val timed = ArrayList(working)

        if (preMargin > 0) {
            timed.add(SleepMinute(timed.minOf { it.time }.minusSeconds(preMargin.toLong() * 60), SleepMinuteKind.UNMEASURABLE, 0f, null))
        }
        if (postMargin > 0) {
            timed.add(SleepMinute(timed.maxOf { it.time }.plusSeconds(postMargin.toLong() * 60), SleepMinuteKind.UNMEASURABLE, 0f, null))
        }

        // SleepStageEstimator.of may return null, in which case nothing is settled and the
        // function returns after logging.
        val segment = SleepStageEstimator.of(timed)
        if (segment != null) {
            val classes = segment.classes
            val night = SleepStageEstimator.scoreSleepWake(segment, cfg)

            // Where the neighbouring data directly adjoins, the first or last 150 minutes
            // of the segment are not counted
            val leading = if (prefixMinutes != null && prefixMinutes == 0) 150 else 0
            // With no gap to the neighbouring data on a side, that side's 150 positions are
            // excluded, so only the interior can settle.
            val trailing = if (suffixMinutes != null && suffixMinutes == 0) classes.size - 150 else classes.size
            val breaks = SleepStageEstimator.findBreaks(night, cfg)
            val candidates = ArrayList<LabelSpan>()
            for (node in breaks) {
                // A break counts only if at least 45 positions of it remain inside the allowed
                // range. For example, a break spanning 10 to 60 with leading 0 passes, because 10
                // + 45 <= 60. With leading 150 it needs an end of at least 195.
                if (max(node.start, leading) + 45 <= min(node.end, trailing)) {
                    candidates.add(node)
                }
            }
            if (candidates.isNotEmpty()) {
                val firstBreak = candidates.first()
                val lastBreak = candidates.last()
                // Blocks are searched over all breaks, not just the candidates.
                val blocks = SleepStageEstimator.findBlocks(night, breaks, cfg)
                // Only blocks lying entirely after the first candidate break and before the last
                // one are kept; the others are left for a later import with more surrounding data.
                val included = ArrayList(blocks.filter { it.onset >= firstBreak.end && it.end <= lastBreak.start })
                val sessions = ArrayList<EstimatedSleepSession>(included.size)
                for (block in included) {
                    sessions.add(SleepStageEstimator.sessionOf(segment, night, block, cfg))
                }
                settled = SettledEstimate(
                    segment.timeAt(max(firstBreak.start, leading)),
                    segment.timeAt(min(lastBreak.end, trailing)),
                    sessions,
                )
            }
        }
    }
    // Copying the var into a val lets Kotlin smart-cast it to non-null after the check below.
    val estimate = settled

    if (estimate == null) {
        LOG.debug("No settled stretch around {} raw minutes from {}", minutes.size, minutes.first().time)
        return
    }
    val zoneStart = estimate.zoneStart
    val zoneEnd = estimate.zoneEnd
    val nights = estimate.sessions

    // Clear the estimated events inside the settled stretch, plus a START right before or
    // a STOP right after it whose partner lies inside, together with their stage samples
    val dbDevice = DBHelper.findDevice(device, session)
    if (dbDevice != null) {
        // Estimated events strictly inside the zone, in time order, so the first and last can be
        // checked for type.
        val enclosed = removeEstimates(eventDao, dbDevice)
            .where(GarminEventSampleDao.Properties.Timestamp.gt(zoneStart.toEpochMilli()))
            .where(GarminEventSampleDao.Properties.Timestamp.lt(zoneEnd.toEpochMilli()))
            .orderAsc(GarminEventSampleDao.Properties.Timestamp)
            .list()
        // The nearest estimated event at or before zoneStart; it is removable only when it is a
        // START.
        val leadingTail = removeEstimates(eventDao, dbDevice)
            .where(GarminEventSampleDao.Properties.Timestamp.le(zoneStart.toEpochMilli()))
            .orderDesc(GarminEventSampleDao.Properties.Timestamp)
            .limit(1)
            .list().firstOrNull()
        val trailingHead = removeEstimates(eventDao, dbDevice)
            .where(GarminEventSampleDao.Properties.Timestamp.ge(zoneEnd.toEpochMilli()))
            .orderAsc(GarminEventSampleDao.Properties.Timestamp)
            .limit(1)
            .list().firstOrNull()
        val clearableStart = if (leadingTail != null && isType(leadingTail, EventType.START)) leadingTail else null
        val clearableEnd = if (trailingHead != null && isType(trailingHead, EventType.STOP)) trailingHead else null
        val clearable = ArrayList(enclosed)
        // With nothing inside the zone, a lone START before it or STOP after it belongs to a
        // session outside the zone and stays.
        if (enclosed.isEmpty()) {
            // Only a complete pair enclosing the stretch is cleared
            if (clearableStart != null && clearableEnd != null) {
                clearable.add(clearableStart)
                clearable.add(clearableEnd)
            }
        } else {
            // A STOP opening the enclosed events has its START before the zone, so that START is
            // removed as well; the next check mirrors this for a trailing STOP.
            if (clearableStart != null && isType(enclosed.first(), EventType.STOP)) {
                clearable.add(clearableStart)
            }
            if (clearableEnd != null && isType(enclosed.last(), EventType.START)) {
                clearable.add(clearableEnd)
            }
        }

        if (clearable.isNotEmpty()) {
            // The deletion range spans from the earliest to the latest event being cleared.
            val clearableStart = clearable.minOf { it.timestamp }
            val clearableEnd = clearable.maxOf { it.timestamp }
            // Stage samples are stamped with their span's end, so a session's samples fall after
            // its onset and at or before its end. That is why this range is open at the start and
            // closed at the end.
            session.garminEstimatedSleepStageSampleDao.queryBuilder()
                .where(GarminEstimatedSleepStageSampleDao.Properties.DeviceId.eq(dbDevice.id),
                    GarminEstimatedSleepStageSampleDao.Properties.Timestamp.gt(clearableStart),
                    GarminEstimatedSleepStageSampleDao.Properties.Timestamp.le(clearableEnd))
                .buildDelete().executeDeleteWithoutDetachingEntities()
            // The event delete uses between, which includes both bounds, so the START and STOP at
            // the range ends are removed too.
            removeEstimates(eventDao, dbDevice)
                .where(GarminEventSampleDao.Properties.Timestamp.between(clearableStart, clearableEnd))
                .buildDelete().executeDeleteWithoutDetachingEntities()
        }
    }

    val eventProvider = GarminEventSampleProvider(device, session)
    val estimateProvider = GarminEstimatedSleepStageSampleProvider(device, session)
    // Remove events with data -1 in the whole covered range
    val coverDevice = DBHelper.findDevice(device, session)
    if (coverDevice != null) {
        // The data -1 events are removed over the whole day-padded cover range, not just the
        // settled zone.
        eventDao.queryBuilder()
            .where(GarminEventSampleDao.Properties.DeviceId.eq(coverDevice.id),
                GarminEventSampleDao.Properties.Timestamp.between(minCover.toEpochMilli(), maxCover.toEpochMilli()),
                GarminEventSampleDao.Properties.Event.eq(74),
                GarminEventSampleDao.Properties.Data.eq(-1L))
            .buildDelete().executeDeleteWithoutDetachingEntities()
    }

    LOG.debug("Settled {} to {} from {} raw minutes: {} sleep episodes",
        zoneStart, zoneEnd, working.size, nights.size)

    // Every included block produces one stage-sample list and one event pair, so an empty sessions
    // list only clears old estimates.
    for (estimatedSession in nights) {
        LOG.debug("Estimated sleep {} to {}, {} min asleep",
            estimatedSession.onset, estimatedSession.end, estimatedSession.sleepMinutes)
        estimateProvider.persistSamples(context, estimatedSession.stages.map { span ->
            GarminEstimatedSleepStageSample().apply {
                // Each stored stage sample is stamped with the end of its span.
                timestamp = span.end.toEpochMilli()
                // Each SleepStage is mapped one-to-one onto SleepLevel, and its num is what is
                // stored.
                stage = when (span.stage) {
                    SleepStage.AWAKE -> SleepLevel.AWAKE
                    SleepStage.LIGHT -> SleepLevel.LIGHT
                    SleepStage.DEEP -> SleepLevel.DEEP
                    SleepStage.REM -> SleepLevel.REM
                    SleepStage.UNMEASURABLE -> SleepLevel.UNMEASURABLE
                }.num
            }
        })

        // Start and stop event of the estimated session, marked with data -2
        eventProvider.persistSamples(context, listOf(
            GarminEventSample().apply {
                timestamp = estimatedSession.onset.toEpochMilli()
                event = 74
                eventType = 0
                data = -2L
            },
            GarminEventSample().apply {
                timestamp = estimatedSession.end.toEpochMilli()
                event = 74
                eventType = 1
                data = -2L
            },
        ))
    }
}

/**
 * Builds a query for this device's estimated events only. Callers add time conditions and then
 * either list the matches or turn the query into a delete.
 */
internal fun removeEstimates(dao: GarminEventSampleDao, device: Device): QueryBuilder<GarminEventSample> =
    dao.queryBuilder()
        .where(GarminEventSampleDao.Properties.DeviceId.eq(device.id))
        .where(GarminEventSampleDao.Properties.Event.eq(74))
        .where(GarminEventSampleDao.Properties.Data.eq(-2L)) // estimated events

/**
 * An event with a null eventType never matches any type.
 */
fun isType(sample: GarminEventSample, type: EventType) =
    sample.eventType != null && sample.eventType == type.num.toInt()

/**
 * Logger used for the settlement and per-session debug messages.
 */
private val LOG = LoggerFactory.getLogger(RawSleepNights::class.java)
