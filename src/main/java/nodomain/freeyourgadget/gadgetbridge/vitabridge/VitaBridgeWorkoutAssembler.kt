/*
 * Builds one workout list for a date window from two sources: activity summaries stored in the
 * local database and exercise sessions in Health Connect, together with their metric records.
 * loadUnifiedWorkouts runs the steps in order. It maps the local summaries first. Their time spans
 * then decide which heart-rate records are read from Health Connect. Both lists then pass through
 * assemble, where local items go first so they become the primary entry of any match. Items match
 * when they have the same category and overlap by at least half. mergeWorkoutInto fills missing
 * metrics and keeps the denser heart-rate side, and linkHeartRate fills what is still missing from
 * raw heart-rate points by time window. The weekly stats and category titles are pure helpers that
 * work on the finished list.
 *
 * HealthConnectWorkouts carries the raw workout items read from Health Connect, its heart-rate
 * points and whether exercise sessions can be read. MutableUnified is a per-workout record whose
 * metrics, notes, segments and heart-rate data stay mutable while the sources are merged.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummaryDao
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUnifiedWorkouts as loadAllSources
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * VitaBridgeWorkoutAssembler — merges workout data from local GadgetBridge DB
 * and Health Connect into a unified workout list for the Workouts module.
 *
 * 数据来源：
 *   A. GadgetBridge 本地 DB：BaseActivitySummary（设备直接记录，含心率）
 *   B. HC ExerciseSessionRecord：运动会话（标题、类型、时段）
 *   C. HC 关联数据：ActiveCaloriesBurnedRecord / TotalCaloriesBurnedRecord /
 *                    DistanceRecord / SpeedRecord / ElevationGainedRecord / HeartRateRecord
 */
object VitaBridgeWorkoutAssembler {
    /**
     * Both loaders log failures here and return empty results, so a failing local database or
     * Health Connect call never stops the other source from showing its workouts.
     */
    internal val LOG: Logger = LoggerFactory.getLogger(VitaBridgeWorkoutAssembler::class.java)

    // ---------------------------------------------------------------------------
    // Public entry point
    // ---------------------------------------------------------------------------

    /**
     * Load and merge workouts from local GadgetBridge DB + Health Connect.
     * Returns at most [limit] workouts sorted by start time descending.
     */
    suspend fun loadUnifiedWorkouts(
        context: Context,
        limit: Int = 30,
        zone: ZoneId = ZoneId.systemDefault(),
        day: LocalDate? = null,
        endDay: LocalDate? = null,
        logicalDayRange: ClosedRange<LocalDate>? = null,
        matchByEndTime: Boolean = false,
    ): List<UnifiedWorkout> = withContext(Dispatchers.IO) {

        // ── 1. GadgetBridge local DB workouts ────────────────────────────────
        val nowUtc = Instant.now()
        val (localStart, localEndExclusive) = workoutRangeUtc(day, endDay, zone)
        // Clamps the exclusive end to the current instant, so a window that covers today stops at
        // now. The same clamped pair bounds the local query and the Health Connect session query.
        val localEnd = if (localEndExclusive.isAfter(nowUtc)) nowUtc else localEndExclusive
        // The local items are loaded before Health Connect because the heart-rate read windows and
        // its early exit both depend on them. After merging, the list is filtered to
        // logicalDayRange by local start date before take(limit), so limit counts only workouts
        // that survive that filter.
        val localWorkouts = loadLocalWorkouts(context, localStart, localEnd, matchByEndTime)

        // ── 2. Health Connect session workouts ───────────────────────────────
        val hcResult = loadHealthConnectWorkouts(
            context = context,
            start = localStart,
            end = localEnd,
            localWorkouts = localWorkouts,
            limit = nowUtc,
            zone = zone,
            matchByEndTime = matchByEndTime,
        )

        // ── 3. Merge: local DB primary, align HC secondary ───────────────────
        assemble(localWorkouts, hcResult.workouts, hcResult.bandHrPoints)
            .filter { workout ->
                logicalDayRange == null ||
                    Instant.ofEpochMilli(workout.startTimeMs).atZone(zone).toLocalDate() in logicalDayRange
            }
            .take(limit)
    }

    /**
     * The fuller load of loadUnifiedWorkouts (imported files too) over [localDateWindow], by
     * default the [windowDays] days up to [endDate].
     */
    suspend fun loadUnifiedWorkouts(
        context: Context,
        zoneId: ZoneId,
        windowDays: Int = 1,
        endDate: LocalDate = LocalDate.now(zoneId),
        localDateWindow: ClosedRange<LocalDate> = endDate.minusDays(windowDays - 1L)..endDate,
    ): AssembledWorkoutsResult = coroutineScope {
        loadAllSources(null, dateRange = localDateWindow, context = context, zoneId = zoneId, includeOverlappingStart = true)
    }

    /**
     * The window of [day] to [endDay] (both included; [endDay] defaults to [day]) as instants from
     * the first midnight to the midnight after; without a day, the last 30 days up to tomorrow.
     */
    private fun workoutRangeUtc(day: LocalDate?, endDay: LocalDate?, zone: ZoneId): Pair<Instant, Instant> {
        val first = day ?: LocalDate.now(zone).minusDays(29L)
        val last = endDay ?: day ?: LocalDate.now(zone)
        return first.atStartOfDay(zone).toInstant() to last.plusDays(1L).atStartOfDay(zone).toInstant()
    }

    // ---------------------------------------------------------------------------
    // Local GadgetBridge DB
    // ---------------------------------------------------------------------------

    /**
     * The category of an activity kind, from substring checks on its enum name, tested top to
     * bottom with the first hit winning. A name containing both a strength word and "RUN"
     * therefore becomes STRENGTH.
     */
    fun categoryOf(kind: ActivityKind): WorkoutCategory {
        val activityKindName = kind.name
        return when {
            activityKindName.contains("STRENGTH") || activityKindName.contains("WEIGHT") ||
                activityKindName.contains("GYM") || activityKindName.contains("CORE") ||
                activityKindName.contains("CALISTHENICS") -> WorkoutCategory.STRENGTH
            activityKindName.contains("RUN") || activityKindName.contains("TREADMILL") ||
                activityKindName.contains("TRAIL") -> WorkoutCategory.RUNNING
            activityKindName.contains("CYCL") || activityKindName.contains("BIKE") ||
                activityKindName.contains("SPIN") -> WorkoutCategory.CYCLING
            activityKindName.contains("WALK") || activityKindName.contains("HIKE") -> WorkoutCategory.WALKING
            activityKindName.contains("SWIM") -> WorkoutCategory.SWIMMING
            else -> WorkoutCategory.OTHER
        }
    }

    internal fun loadLocalWorkouts(
        context: Context,
        start: Instant,
        end: Instant,
        matchByEndTime: Boolean,
    ): List<WorkoutRawItem> {
        // Any exception, from the device manager, the database handle or the query, is logged and
        // gives an empty list. The device map is keyed by lower-cased address, so the lookup in
        // mapLocalSummary ignores letter case.
        return try {
            // Build device address → GBDevice map for device alias lookup
            val devices: Map<String, GBDevice> = GBApplication.app().deviceManagerInstance.devices
                .associateBy { it.address.lowercase(Locale.ROOT) }

            // The read-only handle is closed by use when the block ends. mapLocalSummary receives
            // its daoSession to read heart-rate samples, so all mapping must finish inside this
            // block.
            GBApplication.acquireDbReadOnly().use { handler ->
                val summaryDao = handler.daoSession.baseActivitySummaryDao

                // With matchByEndTime, a summary qualifies when it ends after the window start, so
                // a workout from 23:30 to 00:20 counts for a window starting at 00:00. Otherwise
                // it must start at or after the window start. Both modes also require the start to
                // be before the window end.
                val timeCondition = if (matchByEndTime) {
                    BaseActivitySummaryDao.Properties.EndTime.gt(Date.from(start))
                } else {
                    BaseActivitySummaryDao.Properties.StartTime.ge(Date.from(start))
                }

                val queryBuilder = summaryDao.queryBuilder()
                queryBuilder.where(timeCondition, BaseActivitySummaryDao.Properties.StartTime.lt(Date.from(end)))
                // Descending start order sets the order in which local items enter assemble, where
                // the first item of an overlapping group becomes the primary entry. The final list
                // is re-sorted anyway.
                queryBuilder.orderDesc(BaseActivitySummaryDao.Properties.StartTime)

                val summaries = queryBuilder.list()
                summaries.mapNotNull { summary: BaseActivitySummary ->
                    mapLocalSummary(context, summary, devices, handler.daoSession)
                }
            }
        } catch (e: Exception) {
            LOG.warn("Failed loading local workouts", e)
            emptyList()
        }
    }

    /**
     * Turns one stored summary into a raw item, or null when either timestamp is missing or the
     * duration is not positive. Metrics come from the summaryData JSON first. Heart-rate samples
     * from the device then fill the series and any missing average or maximum.
     */
    private fun mapLocalSummary(
        context: Context,
        summary: BaseActivitySummary,
        devices: Map<String, GBDevice>,
        daoSession: DaoSession?,
    ): WorkoutRawItem? {
        val startMs = summary.startTime?.time ?: return null
        val endMs = summary.endTime?.time ?: return null
        // Rejecting zero or negative durations keeps every local item's duration positive for the
        // speed fallback below and the density comparison in mergeWorkoutInto.
        if (endMs <= startMs) return null

        val deviceAddress = summary.device?.identifier
        // gbDevice is null when the summary's device is not known to the device manager. That
        // turns off the sample lookup below and makes the label fall back to the stored device
        // name.
        val gbDevice = deviceAddress?.let { devices[it.lowercase(Locale.ROOT)] }
        // The label is the device alias or name, then the stored device name, then a fixed label.
        // Blank values are skipped at each step.
        val sourceLabel = gbDevice?.aliasOrName?.takeIf { it.isNotBlank() }
            ?: summary.device?.name?.takeIf { it.isNotBlank() }
            ?: "VitaBridge"

        // Infer category from activity kind
        val category = categoryOf(ActivityKind.fromCode(summary.activityKind))
        // A blank or missing summary name falls back to the localized title for the inferred
        // category.
        val title = summary.name?.takeIf { it.isNotBlank() }
            ?: categoryDisplayTitle(category, context)

        // Parse summaryData JSON for metrics
        var avgHr: Int? = null
        var maxHr: Int? = null
        var activeCalories: Int? = null
        var distanceMeters: Double? = null
        var avgSpeedMps: Double? = null
        var elevationGain: Double? = null
        var avgCadence: Int? = null

        // Each metric takes the first of its alternative keys that holds a number. Heart rates
        // outside 30..240 bpm and non-positive amounts are discarded. A malformed JSON string is
        // swallowed and leaves every metric null.
        val rawSummaryData = summary.summaryData
        if (!rawSummaryData.isNullOrBlank()) {
            try {
                val sd = JSONObject(rawSummaryData)
                avgHr = extractNumber(sd, "averageHR", "avgHr", "heartRateAvg")?.roundToInt()?.takeIf { it in 30..240 }
                maxHr = extractNumber(sd, "maxHR", "maxHr", "heartRateMax")?.roundToInt()?.takeIf { it in 30..240 }
                activeCalories = extractNumber(sd, "caloriesBurnt", "calories", "activeCalories")?.roundToInt()?.takeIf { it > 0 }
                distanceMeters = extractNumber(sd, "distanceMeters", "distance")?.takeIf { it > 0.0 }
                avgSpeedMps = extractNumber(sd, "averageSpeed", "avgSpeed")?.takeIf { it > 0.0 }
                elevationGain = extractNumber(sd, "ascentMeters", "elevationGain", "totalAscent")?.takeIf { it > 0.0 }
                avgCadence = extractNumber(sd, "averageCadence", "stepsPerMinute", "avgCadence")?.roundToInt()?.takeIf { it > 0 }
            } catch (_: Throwable) { }
        }

        // When no speed was stored, it is derived from distance and duration, with the duration
        // floored at one second. For example, 5000 m over 1500 s gives about 3.33 m/s.
        if (avgSpeedMps == null && distanceMeters != null && distanceMeters > 0.0) {
            val durSec = (endMs - startMs) / 1000.0
            avgSpeedMps = distanceMeters / durSec.coerceAtLeast(1.0)
        }

        // Load HR series + key stats from device time-series (same DB session)
        var hrSeriesForItem: List<Float> = emptyList()
        // hrSampleCountVal keeps the raw sample count before downsampling. mergeWorkoutInto
        // compares these counts per minute to decide which source's heart rate wins.
        var hrSampleCountVal = 0
        if (daoSession != null && gbDevice != null &&
            gbDevice.type.deviceCoordinator.supportsHeartRateMeasurement(gbDevice)
        ) {
            try {
                // runCatching turns a failing provider lookup into null, which skips sample
                // loading without dropping the workout. Any later failure is swallowed by the
                // outer catch.
                val sampleProvider = runCatching {
                    gbDevice.type.deviceCoordinator.getSampleProvider(gbDevice, daoSession)
                }.getOrNull()
                if (sampleProvider != null) {
                    // Sample providers take epoch seconds, so the millisecond bounds are truncated
                    // to whole seconds here.
                    val secStart = (startMs / 1000).toInt()
                    val secEnd = (endMs / 1000).toInt()
                    // High-resolution samples are used when the provider has them, which gives
                    // denser series for the same workout.
                    val activitySamples = if (sampleProvider.hasHighResData()) {
                        sampleProvider.getAllActivitySamplesHighRes(secStart, secEnd)
                    } else {
                        sampleProvider.getAllActivitySamples(secStart, secEnd)
                    }
                    // Samples are checked again against the exact millisecond span, inclusive at
                    // both ends, and heart rates outside 30..240 are dropped, so the range query's
                    // second rounding cannot add readings from outside the workout.
                    val hrValues = activitySamples.mapNotNull { sample ->
                        val tsMs = sample.timestamp * 1000L
                        if (tsMs in startMs..endMs) {
                            sample.heartRate.takeIf { it in 30..240 }
                        } else null
                    }
                    // Values parsed from the summary JSON keep priority. The samples only fill an
                    // average or maximum that is still null. The series is always reduced to at
                    // most 48 points.
                    if (hrValues.isNotEmpty()) {
                        hrSampleCountVal = hrValues.size
                        hrSeriesForItem = downsample(hrValues.map { it.toFloat() })
                        if (avgHr == null) avgHr = hrValues.average().roundToInt()
                        if (maxHr == null) maxHr = hrValues.max()
                    }
                }
            } catch (_: Throwable) { }
        }

        // The "local_" prefix keeps these ids apart from the "hc_" ids of sessions. sourcePackage
        // is this app's own package, which mergeWorkoutInto uses to count distinct sources.
        return WorkoutRawItem(
            id = "local_${summary.id}",
            title = title,
            category = category,
            startTimeMs = startMs,
            endTimeMs = endMs,
            sourcePackage = context.packageName,
            sourceLabel = sourceLabel,
            isLocalDb = true,
            localSummaryId = summary.id,
            localDeviceAddress = gbDevice?.address ?: summary.device?.identifier,
            avgHeartRate = avgHr,
            maxHeartRate = maxHr,
            hrSeries = hrSeriesForItem,
            activeCaloriesKcal = activeCalories,
            distanceMeters = distanceMeters,
            avgSpeedMps = avgSpeedMps,
            elevationGainMeters = elevationGain,
            avgCadenceSpm = avgCadence,
            hrSampleCount = hrSampleCountVal,
        )
    }

    // ---------------------------------------------------------------------------
    // Health Connect sessions
    // ---------------------------------------------------------------------------

    internal data class HealthConnectWorkouts(
        val workouts: List<WorkoutRawItem> = emptyList(),
        val bandHrPoints: List<WorkoutHrPoint> = emptyList(),
        val hasExercisePermission: Boolean = false,
    )

    /**
     * Reads the Health Connect sessions and metric records for the window and turns them into raw
     * items plus every heart-rate point read. The permission flags decide which record types are
     * requested at all. When the client is missing or the permission check fails, an empty result
     * is returned.
     */
    internal suspend fun loadHealthConnectWorkouts(
        context: Context,
        start: Instant,
        end: Instant,
        localWorkouts: List<WorkoutRawItem>,
        limit: Instant,
        zone: ZoneId,
        matchByEndTime: Boolean,
    ): HealthConnectWorkouts {
        val (client, granted) = try {
            val hcClient = healthConnectInit(context) ?: return HealthConnectWorkouts()
            hcClient to hcClient.permissionController.getGrantedPermissions()
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
            // here instead of being logged as a failed permission check.
            throw e
        } catch (e: Exception) {
            LOG.warn("Failed checking HC workout permissions", e)
            return HealthConnectWorkouts()
        }
        /**
         * Without exercise-session read permission no sessions are read. Heart rate can still be
         * read for the local workouts further down.
         */
        val hasExercisePermission = HealthPermission.getReadPermission(ExerciseSessionRecord::class) in granted

        val buildResult: Pair<List<WorkoutRawItem>, List<WorkoutHrPoint>> = try {
            val hcSessions = if (hasExercisePermission) {
                // After the range read, sessionMatchesWindow applies the same start or end rule as
                // the local query, so both sources select workouts alike under matchByEndTime.
                readAll(client, ExerciseSessionRecord::class, TimeRangeFilter.between(start, end)).filter { record ->
                    sessionMatchesWindow(record.startTime, record.endTime, start, end, matchByEndTime)
                }
            } else emptyList()
            // When there are neither sessions nor local workouts, nothing could receive metrics or
            // heart rate, so every metric read is skipped.
            if (hcSessions.isEmpty() && localWorkouts.isEmpty()) {
                return HealthConnectWorkouts(hasExercisePermission = hasExercisePermission)
            }

            // Metric records are read over the query window widened to cover all
            // matched sessions, capped at [limit].
            val readStart = minOf(start, hcSessions.minOfOrNull { it.startTime } ?: start)
            // Example: with matchByEndTime, a session from 23:40 the day before to 00:30 widens
            // readStart to 23:40. readEnd grows to the latest session end but never past limit,
            // the current instant.
            val readEnd = minOf(limit, maxOf(end, hcSessions.maxOfOrNull { it.endTime } ?: end))
            val filterRange = TimeRangeFilter.between(readStart, readEnd)
            // Each record type is read only when its own read permission was granted, so a partial
            // grant still yields the metrics that are allowed.
            val hasHeartPermission = HealthPermission.getReadPermission(HeartRateRecord::class) in granted
            val hasActiveCaloriesPermission = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) in granted
            val hasTotalCaloriesPermission = HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) in granted
            val hasDistancePermission = HealthPermission.getReadPermission(DistanceRecord::class) in granted
            val hasSpeedPermission = HealthPermission.getReadPermission(SpeedRecord::class) in granted
            val hasElevationPermission = HealthPermission.getReadPermission(ElevationGainedRecord::class) in granted

            // Calorie, distance, speed and elevation records are only attributed to sessions, so
            // they are read only when at least one session matched.
            val hcActiveRecords = if (hcSessions.isNotEmpty() && hasActiveCaloriesPermission) {
                readAll(client, ActiveCaloriesBurnedRecord::class, filterRange)
            } else emptyList()
            val hcTotalRecords = if (hcSessions.isNotEmpty() && hasTotalCaloriesPermission) {
                readAll(client, TotalCaloriesBurnedRecord::class, filterRange)
            } else emptyList()
            val hcDistanceRecords = if (hcSessions.isNotEmpty() && hasDistancePermission) {
                readAll(client, DistanceRecord::class, filterRange)
            } else emptyList()
            val hcSpeedRecords = if (hcSessions.isNotEmpty() && hasSpeedPermission) {
                readAll(client, SpeedRecord::class, filterRange)
            } else emptyList()
            val hcElevationRecords = if (hcSessions.isNotEmpty() && hasElevationPermission) {
                readAll(client, ElevationGainedRecord::class, filterRange)
            } else emptyList()

            // Heart rate is read even when there are only local workouts, because assemble links
            // these points to local entries by time window.
            val hcHeartRecords = if (hasHeartPermission) {
                val heartWindows = localWorkouts.map { LongRange(it.startTimeMs, it.endTimeMs) } +
                    hcSessions.map { LongRange(it.startTime.toEpochMilli(), it.endTime.toEpochMilli()) }
                // Every workout span is stretched back to its local midnight and overlapping spans
                // are merged, which gives a few day-aligned reads instead of one per workout.
                val bounded = heartRateRecordWindows(heartWindows, limit, zone)
                bounded.flatMap { window ->
                    val windowStart = Instant.ofEpochMilli(window.first)
                    // The windows are inclusive ranges while the filter end is exclusive, hence
                    // the +1 ms. A record that crosses two separate windows comes back from both
                    // reads and is de-duplicated by metadata id.
                    val endExclusive = Instant.ofEpochMilli(window.last + 1)
                    readAll(client, HeartRateRecord::class, TimeRangeFilter.between(windowStart, endExclusive))
                }.distinctBy { it.metadata.id }
            } else emptyList()

            // The built items and the complete heart-rate point list are returned together.
            // assemble needs the points again for time-window linking.
            buildHcWorkoutResults(
                context = context,
                sessions = hcSessions,
                activeRecords = hcActiveRecords,
                totalRecords = hcTotalRecords,
                distanceRecords = hcDistanceRecords,
                speedRecords = hcSpeedRecords,
                elevationRecords = hcElevationRecords,
                heartRecords = hcHeartRecords,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: SecurityException) {
            // A SecurityException from any read is logged on its own. Like other failures, it
            // yields empty lists while hasExercisePermission keeps the value checked above.
            LOG.warn("Missing HC read permission while loading workouts", e)
            Pair(emptyList(), emptyList())
        } catch (e: Exception) {
            LOG.warn("Failed loading HC workouts", e)
            Pair(emptyList(), emptyList())
        }
        return HealthConnectWorkouts(
            workouts = buildResult.first,
            bandHrPoints = buildResult.second,
            hasExercisePermission = hasExercisePermission,
        )
    }

    /** Reads all pages of [recordType] records within [filter]. */
    private suspend fun <T : Record> readAll(
        client: HealthConnectClient,
        recordType: KClass<T>,
        filter: TimeRangeFilter,
    ): List<T> {
        // Follows page tokens until the response has none. Every page is gathered into one list,
        // so a long range can mean many requests.
        val records = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(ReadRecordsRequest(recordType, filter, pageToken = pageToken))
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    internal fun sessionMatchesWindow(
        sessionStart: Instant,
        sessionEnd: Instant,
        windowStart: Instant,
        windowEnd: Instant,
        matchByEndTime: Boolean,
    ): Boolean {
        // With matchByEndTime, any overlap with the window counts: a session from 23:30 to 00:20
        // matches a window starting at 00:00. Otherwise only the start time counts, with an
        // inclusive lower bound and an exclusive upper bound.
        return if (matchByEndTime) {
            sessionEnd > windowStart && sessionStart < windowEnd
        } else {
            sessionStart >= windowStart && sessionStart < windowEnd
        }
    }

    /**
     * Extends each window back to the start of its day and merges the result,
     * dropping windows that begin after [limit].
     */
    internal fun heartRateRecordWindows(
        windows: List<LongRange>,
        limit: Instant,
        zone: ZoneId,
    ): List<LongRange> {
        // Windows that start after limit are dropped before aligning. For example, a workout from
        // 18:00 to 19:00 becomes a window from 00:00 to 19:00 on the same local day in [zone].
        val dayAligned = windows
            .filter { it.first <= limit.toEpochMilli() }
            .map { window ->
                val dayStartMs = Instant.ofEpochMilli(window.first).atZone(zone).toLocalDate()
                    .atStartOfDay(zone).toInstant().toEpochMilli()
                LongRange(dayStartMs, window.last)
            }
        // Merging after alignment means several workouts on one day usually collapse into one read
        // window.
        return mergeHeartRateWindows(limit.toEpochMilli(), dayAligned)
    }

    /** Merges overlapping windows, clipping each at [limitMs]. */
    internal fun mergeHeartRateWindows(limitMs: Long, windows: List<LongRange>): List<LongRange> {
        val merged = mutableListOf<LongRange>()
        // Sorting by start lets one pass merge everything. Example: [0,10], [5,20] and [30,40]
        // become [0,20] and [30,40]. A window that starts exactly on the previous end also merges.
        for (window in windows.sortedBy { it.first }) {
            val clippedEnd = minOf(limitMs, window.last)
            // A window that lies wholly after limitMs is skipped once clipping makes its end fall
            // before its start.
            if (window.first > clippedEnd) continue
            val previous = merged.lastOrNull()
            if (previous != null && window.first <= previous.last) {
                merged[merged.size - 1] = LongRange(previous.first, maxOf(previous.last, clippedEnd))
            } else {
                merged.add(LongRange(window.first, clippedEnd))
            }
        }
        return merged
    }

    // ---------------------------------------------------------------------------
    // Build results from HC raw data
    // ---------------------------------------------------------------------------

    private fun buildHcWorkoutResults(
        context: Context,
        sessions: List<ExerciseSessionRecord>,
        activeRecords: List<ActiveCaloriesBurnedRecord>,
        totalRecords: List<TotalCaloriesBurnedRecord>,
        distanceRecords: List<DistanceRecord>,
        speedRecords: List<SpeedRecord>,
        elevationRecords: List<ElevationGainedRecord>,
        heartRecords: List<HeartRateRecord>,
    ): Pair<List<WorkoutRawItem>, List<WorkoutHrPoint>> {
        // The label of the first known device that is not a scale names data this app wrote
        // itself. It is null when there are no such devices or the lookup throws.
        val deviceLabel = runCatching {
            GBApplication.app().deviceManagerInstance.devices
                .firstOrNull { device ->
                    runCatching { device.type.deviceCoordinator.getDeviceKind(device) }.getOrNull() !=
                        DeviceCoordinator.DeviceKind.SCALE
                }
                ?.aliasOrName?.takeIf { it.isNotBlank() }
        }.getOrNull()
        // A record counts as own-origin when its package is in this set or carries the shared
        // package prefix.
        val ownPackages = setOf(context.packageName, "nodomain.freeyourgadget.gadgetbridge", "nodomain.freeyourgadget.vitabridge")

        // Every heart-rate record is flattened into points, each tagged with its source label and
        // whether it is own-origin. These points feed both the per-session heart rate here and the
        // later time-window linking.
        val bandHrPoints = heartRecords.flatMap { record ->
            val pkg = record.metadata.dataOrigin.packageName
            val isOwn = pkg in ownPackages || pkg.startsWith("nodomain.freeyourgadget.")
            // Own-origin points are labelled with the device label when one exists. All others use
            // the origin app's label, so points can be grouped by source.
            val src = if (isOwn && deviceLabel != null) deviceLabel else resolveAppLabel(context, pkg)
            record.samples.map { sample ->
                WorkoutHrPoint(sample.time.toEpochMilli(), sample.beatsPerMinute.toInt(), src, isOwn)
            }
        }

        // Each session is turned into a raw item. Metric records count toward it when their span
        // overlaps the session at all. Overlapping records are added in full and not split by
        // time.
        val items = sessions.map { session ->
            val sessionStartMs = session.startTime.toEpochMilli()
            val sessionEndMs = session.endTime.toEpochMilli()
            val originPkg = session.metadata.dataOrigin.packageName
            val isOwn = originPkg in ownPackages || originPkg.startsWith("nodomain.freeyourgadget.")
            // The session's source label must be worked out exactly as for the heart-rate points,
            // because the heart-rate filter below matches points to the session by comparing these
            // labels.
            val srcLabel = if (isOwn && deviceLabel != null) deviceLabel
                           else resolveAppLabel(context, originPkg)

            // Map HC exercise type to WorkoutCategory
            val category = when (session.exerciseType) {
                // Exercise types not listed map to OTHER, which in assemble only merges with other
                // OTHER items.
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
                ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> WorkoutCategory.RUNNING
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING,
                ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> WorkoutCategory.CYCLING
                ExerciseSessionRecord.EXERCISE_TYPE_WALKING,
                ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> WorkoutCategory.WALKING
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
                ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> WorkoutCategory.SWIMMING
                ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
                ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> WorkoutCategory.STRENGTH
                ExerciseSessionRecord.EXERCISE_TYPE_CALISTHENICS,
                ExerciseSessionRecord.EXERCISE_TYPE_HIGH_INTENSITY_INTERVAL_TRAINING,
                ExerciseSessionRecord.EXERCISE_TYPE_BOOT_CAMP -> WorkoutCategory.STRENGTH
                else -> WorkoutCategory.OTHER
            }
            // A blank session title falls back to the category title. Calories below use active
            // energy when its overlapping sum rounds above zero, and total energy otherwise.
            val title = session.title?.takeIf { it.isNotBlank() }
                ?: categoryDisplayTitle(category, context)

            // Calories: prefer active calories, fall back to total
            val activeCal = activeRecords.filter { record ->
                record.startTime.toEpochMilli() < sessionEndMs && record.endTime.toEpochMilli() > sessionStartMs
            }.sumOf { it.energy.inKilocalories }.roundToInt().takeIf { it > 0 }
                ?: totalRecords.filter { record ->
                    record.startTime.toEpochMilli() < sessionEndMs && record.endTime.toEpochMilli() > sessionStartMs
                }.sumOf { it.energy.inKilocalories }.roundToInt().takeIf { it > 0 }

            // Distance
            val distCategoryRecords = distanceRecords.filter { record ->
                    record.startTime.toEpochMilli() < sessionEndMs &&
                        record.endTime.toEpochMilli() > sessionStartMs &&
                        (
                            category != WorkoutCategory.STRENGTH ||
                                record.metadata.dataOrigin.packageName == originPkg
                            )
                }
            // For strength sessions, only distance records from the session's own origin app
            // count, so distance from an unrelated app is not charged to a gym session. A sum of
            // zero becomes null.
            val distanceMeters = distCategoryRecords.sumOf { it.distance.inMeters }.takeIf { it > 0 }

            // Average speed: prefer SpeedRecord samples, fall back to computed from distance
            val speedCategoryRecords = speedRecords.filter { record ->
                    record.startTime.toEpochMilli() < sessionEndMs &&
                        record.endTime.toEpochMilli() > sessionStartMs &&
                        (
                            category != WorkoutCategory.STRENGTH ||
                                record.metadata.dataOrigin.packageName == originPkg
                            )
                }
            // Speed records follow the same overlap and strength-origin rule as distance, and all
            // their samples are pooled into one list.
            val speedSamples = speedCategoryRecords
                .flatMap { it.samples }.map { it.speed.inMetersPerSecond }
            // Non-positive samples are ignored. The plain mean of the rest wins, otherwise
            // distance over duration is used. For example, 3000 m in 20 minutes gives 2.5 m/s.
            val avgSpeed = speedSamples.filter { it > 0 }.let { valid ->
                if (valid.isNotEmpty()) valid.average()
                else if (distanceMeters != null && sessionEndMs > sessionStartMs) {
                    distanceMeters / ((sessionEndMs - sessionStartMs) / 1000.0)
                } else null
            }

            // Elevation gain
            val elevationGain = elevationRecords
                .filter { record ->
                    record.startTime.toEpochMilli() < sessionEndMs &&
                        record.endTime.toEpochMilli() > sessionStartMs
                }
                .sumOf { it.elevation.inMeters }.takeIf { it > 0 }

            // Heart rate: samples inside the session from the session's own source
            val bandHrSamples = bandHrPoints
                .filter { it.timeMs in sessionStartMs..sessionEndMs && it.sourceLabel == srcLabel }
                .map { it.bpm }
                .filter { it in 30..240 }

            // Segments
            val exerciseSegments: List<WorkoutSegmentSummary> = runCatching {
                // Segment titles put the numeric segment type into a localized string. Any failure
                // building segments gives an empty list instead of dropping the session.
                session.segments.map { seg ->
                    WorkoutSegmentSummary(
                        seg.repetitions,
                        seg.startTime.toEpochMilli(),
                        seg.endTime.toEpochMilli(),
                        context.getString(R.string.vb_r2_dtl_workout_segment, seg.segmentType),
                    )
                }
            }.getOrDefault(emptyList())

            // Heart rate comes only from points inside the session whose source label equals the
            // session's own label, restricted to 30..240 bpm. hrSampleCount keeps the count before
            // downsampling.
            WorkoutRawItem(
                id = "hc_${session.metadata.id}",
                title = title,
                category = category,
                startTimeMs = sessionStartMs,
                endTimeMs = sessionEndMs,
                sourcePackage = originPkg,
                sourceLabel = srcLabel,
                isLocalDb = false,
                avgHeartRate = if (bandHrSamples.isNotEmpty()) bandHrSamples.average().roundToInt() else null,
                maxHeartRate = bandHrSamples.maxOrNull(),
                hrSeries = downsample(bandHrSamples.map { it.toFloat() }),
                activeCaloriesKcal = activeCal,
                distanceMeters = distanceMeters,
                avgSpeedMps = avgSpeed,
                elevationGainMeters = elevationGain,
                segments = exerciseSegments,
                notes = session.notes?.takeIf { it.isNotBlank() },
                hcRecordId = session.metadata.id.takeIf { it.isNotBlank() },
                hrSampleCount = bandHrSamples.size,
            )
        }
        // The full point list is returned beside the items because assemble links it to entries
        // that still lack heart rate.
        return Pair(items, bandHrPoints)
    }

    // ---------------------------------------------------------------------------
    // Merge local DB workouts with HC session workouts
    // ---------------------------------------------------------------------------

    internal data class MutableUnified(
        val id: String,
        var title: String,
        val category: WorkoutCategory,
        var startTimeMs: Long,
        var endTimeMs: Long,
        var sourcePackage: String?,
        var sourceLabel: String,
        val isLocalDb: Boolean,
        val localSummaryId: Long?,
        val localDeviceAddress: String?,
        var avgHeartRate: Int? = null,
        var maxHeartRate: Int? = null,
        var hrSeries: List<Float> = emptyList(),
        var activeCaloriesKcal: Int? = null,
        var distanceMeters: Double? = null,
        var avgSpeedMps: Double? = null,
        var elevationGainMeters: Double? = null,
        var notes: String? = null,
        var notesSourcePackage: String? = null,
        var segments: List<WorkoutSegmentSummary> = emptyList(),
        var hcRecordId: String? = null,
        var importedTrackPath: String? = null,
        var avgCadenceSpm: Int? = null,
        var hrSourceLabel: String? = null,
        var hrLinkedByTimeWindow: Boolean = false,
        var hrSampleCount: Int = 0,
        /** Starts at 1, which counts the workout's own source. */
        var mergedSourceCount: Int = 1,
    )

    /**
     * Folds local and Health Connect items into unified workouts. Each item joins the first
     * existing entry of the same category that covers at least half of the shorter workout,
     * otherwise it starts a new entry. Time-window heart-rate linking then runs on every entry,
     * and the result is sorted newest first.
     */
    private fun assemble(
        localWorkouts: List<WorkoutRawItem>,
        hcWorkouts: List<WorkoutRawItem>,
        bandHrPoints: List<WorkoutHrPoint>,
    ): List<UnifiedWorkout> {
        /**
         * Matching scans only earlier entries, so the order of the combined list decides which
         * item becomes the primary entry and gives the id, title and timing.
         */
        val merged = mutableListOf<MutableUnified>()

        // Local DB workouts come first so they become the primary entry of a match
        (localWorkouts + hcWorkouts).map { withoutIncidentalStrengthDistance(it) }.forEach { item ->
            // Same category and overlapping at least half of the shorter workout
            val match = merged.firstOrNull { existing ->
                existing.category == item.category &&
                    overlapRatio(existing.startTimeMs, existing.endTimeMs, item.startTimeMs, item.endTimeMs) >= 0.5
            }
            if (match != null) {
                // Later matching items only add data. They never change the primary entry's id,
                // category or timing.
                mergeWorkoutInto(match, item, false)
            } else {
                val unified = MutableUnified(
                    id = item.id,
                    title = item.title,
                    category = item.category,
                    startTimeMs = item.startTimeMs,
                    endTimeMs = item.endTimeMs,
                    sourcePackage = item.sourcePackage,
                    sourceLabel = item.sourceLabel,
                    isLocalDb = item.isLocalDb,
                    localSummaryId = item.localSummaryId,
                    localDeviceAddress = item.localDeviceAddress,
                )
                // The item that starts a new entry is merged into it as primary, which copies its
                // metrics and heart rate without counting an extra source.
                mergeWorkoutInto(unified, item, true)
                merged += unified
            }
        }

        // Time-window HR linking
        merged.forEach { m ->
            if (m.hrSeries.isEmpty() || (m.avgHeartRate == null && bandHrPoints.isNotEmpty())) {
                // An entry goes through linking when it lacks a series, or lacks an average while
                // points exist. Source selection uses the largest-group rule only when the entry's
                // package equals that exact package string.
                linkHeartRate(m, bandHrPoints, m.sourcePackage == "nodomain.freeyourgadget.gadgetbridge")
            }
        }

        /**
         * Entries are copied into immutable results. The descending start sort also orders merged
         * entries whose primary came from either source.
         */
        return merged.map { m ->
            UnifiedWorkout(
                id = m.id,
                title = m.title,
                category = m.category,
                startTimeMs = m.startTimeMs,
                endTimeMs = m.endTimeMs,
                sourcePackage = m.sourcePackage,
                sourceLabel = m.sourceLabel,
                isLocalDb = m.isLocalDb,
                localSummaryId = m.localSummaryId,
                localDeviceAddress = m.localDeviceAddress,
                avgHeartRate = m.avgHeartRate,
                maxHeartRate = m.maxHeartRate,
                // The downsampled series is spread evenly over the workout's span.
                hrSeries = m.hrSeries.mapIndexed { index, bpm ->
                    (m.startTimeMs + index * (m.endTimeMs - m.startTimeMs) / maxOf(1, m.hrSeries.size - 1)) to bpm.roundToInt()
                },
                durationMinutes = ((m.endTimeMs - m.startTimeMs) / 60_000L).toInt(),
                activeCaloriesKcal = m.activeCaloriesKcal,
                distanceMeters = m.distanceMeters,
                avgSpeedMps = m.avgSpeedMps,
                elevationGainMeters = m.elevationGainMeters,
                notes = m.notes,
                notesSourcePackage = m.notesSourcePackage,
                segments = m.segments,
                hcRecordId = m.hcRecordId,
                importedTrackPath = m.importedTrackPath,
                avgCadenceSpm = m.avgCadenceSpm,
                hrSourceLabel = m.hrSourceLabel,
                hrLinkedByTimeWindow = m.hrLinkedByTimeWindow,
                hrSampleCount = m.hrSampleCount,
                mergedSourceCount = m.mergedSourceCount,
            )
        }.sortedByDescending { it.startTimeMs }
    }

    /**
     * Merges [item] into [target]. Missing metrics are filled in; an item with an
     * imported track overrides the route metrics of a target without one. Heart rate
     * is taken from whichever side has the denser sample coverage.
     *
     * @param isPrimary true when [item] is the workout [target] was created from
     */
    internal fun mergeWorkoutInto(target: MutableUnified, item: WorkoutRawItem, isPrimary: Boolean) {
        // Only matching items from a different package raise mergedSourceCount, so duplicates from
        // the same package add nothing to it.
        if (!isPrimary && item.sourcePackage != target.sourcePackage) {
            target.mergedSourceCount++
        }
        // An item with an imported track replaces the target's route metrics outright when the
        // target has none. Its non-null distance, speed and elevation override, and cadence is
        // only filled if missing.
        val itemHasTrack = !item.importedTrackPath.isNullOrBlank()
        val targetHasTrack = !target.importedTrackPath.isNullOrBlank()
        if (itemHasTrack && !targetHasTrack) {
            target.importedTrackPath = item.importedTrackPath
            item.distanceMeters?.let { target.distanceMeters = it }
            item.avgSpeedMps?.let { target.avgSpeedMps = it }
            item.elevationGainMeters?.let { target.elevationGainMeters = it }
            if (target.avgCadenceSpm == null && item.avgCadenceSpm != null) target.avgCadenceSpm = item.avgCadenceSpm
        } else {
            // Without that track case, each route metric is filled only where the target still has
            // null, so the first value to arrive wins.
            if (target.distanceMeters == null && item.distanceMeters != null) target.distanceMeters = item.distanceMeters
            if (target.avgSpeedMps == null && item.avgSpeedMps != null) target.avgSpeedMps = item.avgSpeedMps
            if (target.elevationGainMeters == null && item.elevationGainMeters != null) {
                target.elevationGainMeters = item.elevationGainMeters
            }
            if (target.importedTrackPath == null && item.importedTrackPath != null) {
                target.importedTrackPath = item.importedTrackPath
            }
            if (target.avgCadenceSpm == null && item.avgCadenceSpm != null) target.avgCadenceSpm = item.avgCadenceSpm
        }
        val targetCalories = target.activeCaloriesKcal
        // A zero calorie value counts as missing, so a later item with a real amount replaces it.
        if ((targetCalories == null || targetCalories == 0) && item.activeCaloriesKcal != null) {
            target.activeCaloriesKcal = item.activeCaloriesKcal
        }
        // The notes keep the package they came from, so the shown note can be attributed to its
        // source.
        if (target.notes.isNullOrBlank() && !item.notes.isNullOrBlank()) {
            target.notes = item.notes
            target.notesSourcePackage = item.sourcePackage
        }
        if (target.segments.isEmpty() && item.segments.isNotEmpty()) target.segments = item.segments
        if (target.hcRecordId == null && item.hcRecordId != null) target.hcRecordId = item.hcRecordId

        // A side's heart-rate amount is the larger of its raw sample count and its series length.
        // This still works for items whose count was never set but whose series is filled.
        val itemHrCount = maxOf(item.hrSampleCount, item.hrSeries.size)
        val targetHrCount = maxOf(target.hrSampleCount, target.hrSeries.size)
        val itemHasAvg = item.avgHeartRate != null
        val targetHasAvg = target.avgHeartRate != null
        val itemHasHr = itemHrCount != 0 || itemHasAvg
        val targetHasHr = targetHrCount != 0 || targetHasAvg

        if (itemHasHr) {
            // Any samples beat an average alone. When both sides have samples, or both have only
            // an average, the side with more samples per workout minute wins. Example: target 60
            // samples in 30 min (2/min), item 90 in 60 min (1.5/min), so the target keeps its
            // heart rate.
            val takeItemHr = when {
                !targetHasHr -> true
                itemHrCount > 0 && targetHrCount == 0 -> true
                targetHrCount > 0 && itemHrCount == 0 -> false
                else -> {
                    // Compare samples per minute of workout time
                    val targetMinutes = ((target.endTimeMs - target.startTimeMs) / 60000.0).coerceAtLeast(1.0)
                    val itemMinutes = ((item.endTimeMs - item.startTimeMs) / 60000.0).coerceAtLeast(1.0)
                    val targetDensity = targetHrCount / targetMinutes
                    val itemDensity = itemHrCount / itemMinutes
                    when {
                        // Densities within 1e-6 count as equal. Ties fall through to the raw
                        // count, then the series length, and finally to whichever side alone has
                        // an average.
                        abs(itemDensity - targetDensity) > 1e-6 -> itemDensity > targetDensity
                        itemHrCount != targetHrCount -> itemHrCount > targetHrCount
                        item.hrSeries.size != target.hrSeries.size -> item.hrSeries.size > target.hrSeries.size
                        else -> !targetHasAvg && itemHasAvg
                    }
                }
            }
            // Taking the item's heart rate keeps the target's average or maximum where the item
            // has none. The source label is recorded when it differs from the entry's own.
            if (takeItemHr) {
                target.avgHeartRate = item.avgHeartRate ?: target.avgHeartRate
                target.maxHeartRate = item.maxHeartRate ?: target.maxHeartRate
                if (item.hrSeries.isNotEmpty()) target.hrSeries = item.hrSeries
                target.hrSampleCount = itemHrCount
                if (item.sourceLabel.isNotBlank() && item.sourceLabel != target.sourceLabel) {
                    target.hrSourceLabel = item.sourceLabel
                }
                // Returning here skips the label step below, which only applies when the target
                // kept its own heart rate.
                return
            }
        }

        // When the target keeps its heart rate but a differently labelled item brings a track, the
        // target's own label is stored as the heart-rate source, so the display can attribute
        // heart rate and route separately.
        if (target.hrSourceLabel == null && (target.avgHeartRate != null || target.hrSeries.isNotEmpty()) &&
            itemHasTrack && item.sourceLabel.isNotBlank() && item.sourceLabel != target.sourceLabel
        ) {
            target.hrSourceLabel = target.sourceLabel
        }
    }

    /** Drops distance and speed from strength workouts when the distance is negligible. */
    internal fun withoutIncidentalStrengthDistance(item: WorkoutRawItem): WorkoutRawItem {
        val distance = item.distanceMeters
        // Example: a strength item carrying 12 m loses both distance and speed before matching,
        // while one with 30 m keeps them.
        if (item.category == WorkoutCategory.STRENGTH && distance != null && distance < 25.0) {
            return item.copy(distanceMeters = null, avgSpeedMps = null)
        }
        return item
    }

    // ---------------------------------------------------------------------------
    // Time-window heart rate linking
    // ---------------------------------------------------------------------------

    /**
     * Link HR data by time-window intersection.
     *
     * @param preferLargestSource if true, use the source with the most samples in the window;
     *                            otherwise use band-origin samples when there are at least three
     * @return false if no samples fall inside the workout
     */
    internal fun linkHeartRate(
        item: MutableUnified,
        bandHrPoints: List<WorkoutHrPoint>,
        preferLargestSource: Boolean,
    ): Boolean {
        // Points on either boundary count as inside the workout.
        val windowPoints = bandHrPoints.filter { it.timeMs in item.startTimeMs..item.endTimeMs }
        if (windowPoints.isEmpty()) return false

        // The largest-group rule takes the source label with the most points in the window. Ties
        // go to the first group found.
        val chosen = if (preferLargestSource) {
            windowPoints.groupBy { it.sourceLabel }
                .maxBy { it.value.size }.value
        } else {
            // The other rule keeps own-origin points when there are at least three. Otherwise it
            // pools every source in the window.
            val bandOnly = windowPoints.filter { it.isBandOrigin }
            if (bandOnly.size >= 3) bandOnly else windowPoints
        }

        val bpms = chosen.map { it.bpm }
        // Values already present are never overwritten. Linking only fills the average, maximum or
        // series where they are missing.
        item.avgHeartRate = item.avgHeartRate ?: bpms.average().roundToInt()
        item.maxHeartRate = item.maxHeartRate ?: bpms.maxOrNull()
        if (item.hrSeries.isEmpty()) item.hrSeries = downsample(bpms.map { it.toFloat() })
        // The label is taken from the first chosen point. Local entries never get a time-window
        // heart-rate source label.
        val sl = chosen.first().sourceLabel
        if (!item.isLocalDb && sl != item.sourceLabel) {
            item.hrSourceLabel = sl
            item.hrLinkedByTimeWindow = true
        }
        return true
    }


    /**
     * Heart rates that the local devices recorded inside [windows], each labelled with its
     * device's name, for the workouts that no source gave a heart rate.
     */
    internal fun readLocalHeartRates(windows: List<LongRange>): List<WorkoutHrPoint> = runCatching {
        val devices = GBApplication.app().deviceManagerInstance.devices
            .filter { it.type.deviceCoordinator.supportsHeartRateMeasurement(it) }
        GBApplication.acquireDbReadOnly().use { handler ->
            devices.flatMap { device ->
                val provider = device.type.deviceCoordinator.getSampleProvider(device, handler.daoSession)
                windows.flatMap { window ->
                    provider.getAllActivitySamples((window.first / 1000).toInt(), (window.last / 1000).toInt())
                        .filter { it.heartRate in 30..240 && it.timestamp * 1000L in window }
                        .map { WorkoutHrPoint(it.timestamp * 1000L, it.heartRate, device.aliasOrName, true) }
                }
            }
        }
    }.getOrDefault(emptyList())

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    /** Reduces a series to at most 48 evenly spaced points. */
    private fun downsample(values: List<Float>): List<Float> {
        // Example: for 100 values the step is 99/47, about 2.106. Indices are rounded from i*step,
        // so the first value (index 0) and the last (index 99) are always kept.
        if (values.size <= 48) return values
        val step = (values.size - 1) / 47.0
        return (0 until 48).map { i ->
            values[(i * step).roundToInt().coerceIn(0, values.size - 1)]
        }
    }

    internal fun overlapRatio(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long): Double {
        // Durations are floored at 1 ms so a zero-length workout cannot divide by zero.
        val aDur = (aEnd - aStart).coerceAtLeast(1L)
        val bDur = (bEnd - bStart).coerceAtLeast(1L)
        // Example: 10:00–11:00 against 10:30–10:50 gives 20 min of overlap over the shorter 20
        // min, a ratio of 1.0. Against 10:45–12:00 it gives 15 over 60, or 0.25, which is below
        // the 0.5 needed to match.
        val intersection = (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)
        val minDur = minOf(aDur, bDur).coerceAtLeast(1L)
        return intersection.toDouble() / minDur.toDouble()
    }

    /**
     * Keys are tried in the order given, so the first one that holds a usable value wins. Plain
     * numbers are accepted, and so are nested objects with a numeric "value" field. Strings and
     * other types are skipped.
     */
    private fun extractNumber(json: JSONObject, vararg keys: String): Double? {
        for (key in keys) {
            if (!json.has(key) || json.isNull(key)) continue
            val value = json.opt(key)
            when (value) {
                is Number -> return value.toDouble()
                is JSONObject -> {
                    val nested = value.optDouble("value", Double.NaN)
                    if (!nested.isNaN()) return nested
                }
                else -> { }
            }
        }
        return null
    }

    private fun resolveAppLabel(context: Context, pkg: String): String {
        return try {
            val pm = context.packageManager
            // When the package cannot be resolved, or its label is blank, the capitalized last
            // package segment is used instead.
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                .takeIf { it.isNotBlank() } ?: fallbackPackageName(pkg)
        } catch (e: Exception) {
            fallbackPackageName(pkg)
        }
    }

    private fun fallbackPackageName(pkg: String): String {
        // Example: "a.b.tracker" becomes "Tracker". A name without dots is kept whole, and only
        // its first character is upper-cased.
        val candidate = pkg.substringAfterLast('.', pkg).takeIf { it.isNotBlank() } ?: pkg
        return candidate.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }

    // ---------------------------------------------------------------------------
    // Weekly stats
    // ---------------------------------------------------------------------------

    fun computeWeeklyStats(
        day: LocalDate,
        zone: ZoneId,
        allWorkouts: List<UnifiedWorkout>,
    ): WeeklyWorkoutStats {
        // The week runs from Monday to Sunday, inclusive. A Wednesday maps to the Monday before
        // it, and a Monday maps to itself. Workouts are placed by the local date of their start in
        // [zone].
        val weekStart = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val weekEnd = weekStart.plusDays(6)
        val weekWorkouts = allWorkouts.filter {
            val ld = Instant.ofEpochMilli(it.startTimeMs).atZone(zone).toLocalDate()
            !ld.isBefore(weekStart) && !ld.isAfter(weekEnd)
        }
        // The previous week is the seven days before weekStart, with an exclusive upper bound so
        // its workouts cannot overlap this week's.
        val prevWeekStart = weekStart.minusDays(7)
        val prevWeekWorkouts = allWorkouts.filter {
            val ld = Instant.ofEpochMilli(it.startTimeMs).atZone(zone).toLocalDate()
            !ld.isBefore(prevWeekStart) && ld.isBefore(weekStart)
        }

        // There is always one bar per weekday, including days without workouts, which get zero
        // minutes and a null category.
        val dayBars = (0..6).map { offset ->
            val currentDay = weekStart.plusDays(offset.toLong())
            val dayWorkouts = weekWorkouts.filter {
                Instant.ofEpochMilli(it.startTimeMs).atZone(zone).toLocalDate() == currentDay
            }
            val totalMin = dayWorkouts.sumOf { it.durationMinutes }
            val catGroups = dayWorkouts.groupBy { it.category }
            // The dominant category has the most summed minutes for the day. Ties go to the
            // category that appears first.
            val dom = catGroups.maxByOrNull { it.value.sumOf { w -> w.durationMinutes } }?.key
            WeeklyDayBar(currentDay, currentDay.dayOfWeek, totalMin, dom)
        }

        // The weekly heart rate is a plain mean of per-workout averages, not weighted by duration.
        // Missing and non-positive values are left out, and no values gives null.
        val thisWeekAvgHr = weekWorkouts.mapNotNull { it.avgHeartRate?.takeIf { v -> v > 0 } }.let { list ->
            if (list.isEmpty()) null else list.average().roundToInt()
        }

        // Missing calories and distances count as zero in the sums. Distance is converted from
        // meters to kilometers per workout before summing.
        return WeeklyWorkoutStats(
            weekStart = weekStart, weekEnd = weekEnd,
            sessionCount = weekWorkouts.size,
            totalMinutes = weekWorkouts.sumOf { it.durationMinutes },
            totalCaloriesKcal = weekWorkouts.sumOf { it.activeCaloriesKcal ?: 0 },
            totalDistanceKm = weekWorkouts.sumOf { (it.distanceMeters ?: 0.0) / 1000.0 },
            dailyBars = ArrayList(dayBars),
            avgHeartRateBpm = thisWeekAvgHr,
            prevWeekWorkouts = prevWeekWorkouts.size,
            prevWeekMinutes = prevWeekWorkouts.sumOf { it.durationMinutes },
            prevWeekCalories = prevWeekWorkouts.sumOf { it.activeCaloriesKcal ?: 0 },
        )
    }

    // ---------------------------------------------------------------------------
    // Shared display helpers
    // ---------------------------------------------------------------------------

    fun categoryDisplayTitle(category: WorkoutCategory, context: Context? = null): String =
        when (category) {
            // Without a Context, no resources can be read, so each category returns its fixed
            // literal title instead.
            WorkoutCategory.RUNNING -> context?.getString(R.string.vb_r2_dtl_cat_running) ?: "户外跑步"
            WorkoutCategory.CYCLING -> context?.getString(R.string.vb_r2_dtl_cat_cycling) ?: "户外骑行"
            WorkoutCategory.SWIMMING -> context?.getString(R.string.vb_r2_dtl_cat_swimming) ?: "游泳"
            WorkoutCategory.STRENGTH -> context?.getString(R.string.vb_r2_dtl_cat_strength) ?: "力量训练"
            WorkoutCategory.WALKING -> context?.getString(R.string.vb_r2_dtl_cat_walking) ?: "健走"
            WorkoutCategory.OTHER -> context?.getString(R.string.vb_r2_dtl_cat_other) ?: "综合运动"
        }

}
