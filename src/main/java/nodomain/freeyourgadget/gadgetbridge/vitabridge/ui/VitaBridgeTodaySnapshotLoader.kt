/*
 * Turns device databases into the home screen's "today" data and feeds it through a process-wide,
 * fingerprint-keyed single-flight cache. `load`, `peekCached` and `prefetch` each read the current
 * device list and build a key from the device addresses, the cleaned goal and body preferences and
 * the active language tag. They then ask the shared cache for that date and key, running
 * `getTodaySnapshot` on the IO scope only when a fresh load is needed. Each `compute*` method
 * takes the devices, a `LockHandler` whose `daoSession` it queries after `ensureNotClosed`, and a
 * time window, and returns null when no device supports the metric or no valid value remains.
 * `invalidateCache` clears both the profile state and every cache entry, so the next `load` starts
 * over.
 *
 * The object also holds the data classes with the per-metric results read from the database, and
 * a variant of `load` that switches to the IO dispatcher and hands the day, application context,
 * devices and fingerprint to loadOnIo. Registering this device with the cloud service lives in
 * VitaBridgeAccountActivity.kt.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.res.Configuration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricSleepNap
import nodomain.freeyourgadget.gadgetbridge.vitabridge.UnifiedWorkout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssembledWorkoutsResult
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUnifiedWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfileForDate
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.HeartRateUtils
import nodomain.freeyourgadget.gadgetbridge.activities.charts.StressFragment.StressType
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator.DeviceKind
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.HrvSummarySample
import nodomain.freeyourgadget.gadgetbridge.model.SleepScoreSample
import nodomain.freeyourgadget.gadgetbridge.model.SleepSession
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CalorieUserProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository.GoalProgress
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeRestingHrEstimator
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.StressData
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 主页「今日」快照加载器（单飞缓存输入侧）。
 *
 * 把各数据源的读取包成 `load(date)`，经 [VitaBridgeTodaySnapshotCache] 单飞并按指纹缓存。
 *
 * 错误策略：数据源读取多以 `runCatching` 包裹，单一来源异常不污染整体快照。
 */
object VitaBridgeTodaySnapshotLoader {


    /**
     * Pairs a snapshot with a flag saying whether it is still fresh.
     */
    data class CachedSnapshot(
        val snapshot: TodaySnapshot,
        val isFresh: Boolean,
    )

    data class CoreHr(
        val latest: Int,
        val deviceResting: Int?,
        val samples: ArrayList<Int>,
    )

    data class CoreStress(
        val data: StressData,
        val min: Int,
        val max: Int,
    )

    /**
     * Every field except hourlyBand is nullable, so one metric can be missing while the others are
     * still carried.
     */
    data class CoreDbBundle(
        val hourlyBand: FloatArray,
        val hr: CoreHr?,
        val sleep: TodaySnapshot.SleepData?,
        val hrv: TodaySnapshot.HrvData?,
        val steps: TodaySnapshot.StepsData?,
        val distance: TodaySnapshot.DistanceData?,
        val activeTime: TodaySnapshot.ActiveTimeData?,
        val stress: StressData?,
        val stressMin: Int?,
        val stressMax: Int?,
        val spo2: TodaySnapshot.Spo2Data?,
        val weight: TodaySnapshot.WeightData?,
        val goals: TodaySnapshot.GoalsData?,
    )

    suspend fun load(
        context: Context,
        day: LocalDate,
        devices: List<GBDevice>,
        fp: String,
    ): TodaySnapshot {
        /**
         * Only the application context goes into the IO block, so the background work keeps no
         * hold on a short-lived context such as an Activity.
         */
        val appCtx = context.applicationContext
        // Database reads run off the main thread.
        return withContext(Dispatchers.IO) {
            loadOnIo(day, appCtx, devices, fp)
        }
    }

    /**
     * The sleep sessions that the devices reported for a day, each as a period with its source
     * device, collected while the sleep figures are computed.
     */
    class LocalSleep {
        val sessions = ArrayList<MetricSleepNap>()
        /** The sessions that are naps (shorter than [SleepSession.NAP_LIMIT_MS]). */
        val naps = ArrayList<MetricSleepNap>()

        @Synchronized
        fun addDeviceSessions(source: String, deviceSessions: List<SleepSession>) {
            for (session in deviceSessions) {
                val period = MetricSleepNap(session.startTime, session.endTime, (session.totalSleepDuration / 60L).toInt(), source)
                sessions.add(period)
                if (session.nap) naps.add(period)
            }
        }
    }

    /** Builds the snapshot of [day] from the database and the other sources, on the caller's dispatcher. */
    internal suspend fun loadOnIo(day: LocalDate, context: Context, devices: List<GBDevice>, fp: String): TodaySnapshot =
        coroutineScope {
            val zone = ZoneId.systemDefault()
            val dayStart = day.atStartOfDay(zone).toEpochSecond()
            val dayEnd = day.plusDays(1L).atStartOfDay(zone).toEpochSecond()
            // Sleep belongs to the day it ends on: sessions ending from 18:00 of the day before
            // to 18:00 of this day, so an afternoon nap counts for this day and the evening
            // sleep for the next.
            val sleepRange = intArrayOf((dayStart - 6 * 3600L).toInt(), (dayEnd - 6 * 3600L).toInt())
            loadFreshSnapshot(
                context, day, day == LocalDate.now(zone), zone,
                dayStart * 1000L, dayEnd * 1000L, dayStart, dayEnd - 1L,
                devices, sleepRange, LocalSleep(), fp,
            )
        }

    /** The snapshot of [date] for [devices], keyed by the current preferences and language. */
    internal suspend fun getTodaySnapshot(
        context: Context,
        date: LocalDate = LocalDate.now(),
        devices: List<GBDevice> = GBApplication.app().deviceManagerInstance.devices,
    ): TodaySnapshot = loadOnIo(date, context, devices, buildFingerprint(effectiveLocaleTag(context), devices))

    /** The workouts of [day] and the day before, so a workout that started before midnight counts. */
    internal suspend fun loadRecentWorkouts(context: Context, zone: ZoneId, day: LocalDate): List<UnifiedWorkout> =
        runCatching {
            coroutineScope {
                loadUnifiedWorkouts(null, dateRange = day.minusDays(1L)..day, context = context, zoneId = zone,
                    includeOverlappingStart = false)
            }.workouts
        }.getOrDefault(emptyList())

    /** The workouts of [monday]'s week and the week before it, with that week's stats. */
    internal suspend fun assembleWorkouts(context: Context, monday: LocalDate): AssembledWorkoutsResult =
        withContext(Dispatchers.IO) {
            loadUnifiedWorkouts(monday, 7, context = context, zoneId = ZoneId.systemDefault(), includeOverlappingStart = false)
        }

    /**
     * The calorie profile for [day]: today's comes from the current profile and is kept while the
     * fingerprint stays the same; a past day's is the profile as of that day.
     */
    internal fun loadFingerprintedCalorieProfile(
        context: Context,
        isToday: Boolean,
        day: LocalDate,
        fingerprint: String,
        zone: ZoneId,
    ): CalorieUserProfile? = runCatching {
        if (!isToday) return@runCatching loadUserProfileForDate(context, day, zone)
        val generation = synchronized(profileLock) {
            if (cachedProfileFingerprint == fingerprint) cachedProfile?.let { return@runCatching it }
            profileGeneration
        }
        val profile = loadUserProfile(context)
        // A profile loaded before an invalidation is returned but not kept.
        synchronized(profileLock) {
            if (profileGeneration == generation) {
                cachedProfileFingerprint = fingerprint
                cachedProfile = profile
            }
        }
        profile
    }.getOrNull()

    /** The figures read from the database for one day, in one read-only session. */
    internal suspend fun loadCoreDbBundle(
        context: Context,
        devices: List<GBDevice>,
        day: LocalDate,
        isToday: Boolean,
        zone: ZoneId,
        dayStartSec: Long,
        dayEndSec: Long,
        dayStartMs: Long,
        dayEndMs: Long,
        sleepRange: IntArray,
        localSleep: LocalSleep,
    ): CoreDbBundle = CoreDeferredTask(
        context, devices, day, isToday, zone, dayStartSec, dayEndSec, dayStartMs, dayEndMs, sleepRange, localSleep,
    )()
    internal val LOG: Logger = LoggerFactory.getLogger(VitaBridgeTodaySnapshotLoader::class.java)

    /** 进程级单飞缓存单例 + scope（生命周期绑定主进程）。 */
    private val loaderScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = VitaBridgeTodaySnapshotCache()

    /** profile 缓存以 prefs 指纹为 key；两个字段由 synchronized(profileLock) 一并守护，
     *  避免双字段不一致。[profileGeneration] 在 [invalidateCache] 时一并 ++。 */
    private val profileLock = Any()
    private var cachedProfileFingerprint: String? = null
    private var cachedProfile: CalorieUserProfile? = null
    /**
     * Counter bumped in the same `profileLock` block that clears the two fields above, so a reader
     * holding the lock always sees the three values change together.
     */
    private var profileGeneration: Long = 0L

    /** 缓存指纹：设备地址 + 用户目标/身体参数 + 语言标签。 */
    internal fun buildFingerprint(localeTag: String, devices: List<GBDevice>): String {
        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        val miGender = prefs.getInt("activity_user_gender", 0)
        val miHeightRaw = prefs.getInt("activity_user_height_cm", 175)
        val miWeightRaw = prefs.getInt("activity_user_weight_kg", 70)
        val miDob = prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        val miSleepRaw = prefs.getInt("activity_user_sleep_duration_minutes", 420)
        val miSteps = prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        val miDistance = prefs.getInt("activity_user_distance_meters", 5000)
        val miActive = prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        val miStepLenManual = prefs.getInt("activity_user_step_length_cm", 0)
        val aliases = devices.map { it.mAddress }
        return buildString {
            append(aliases.joinToString(","))
            // Example: `fitness_goal` stored as 0 is written as 8000, the same as leaving the
            // default.
            append("|").append(miSteps.let { if (it < 1) 8000 else it })
            append("|").append(miDistance.let { if (it < 1) 5000 else it })
            append("|").append(miActive.let { if (it < 1) 60 else it })
            // Sleep goals outside 1..1440 minutes, a full day, fall back to 420; 1500 becomes 420
            // while 480 is kept.
            append("|").append(miSleepRaw.let { if (it < 1 || it > 1440) 420 else it })
            // A manual step length of at least 1 cm wins; otherwise it is height × 0.43 truncated,
            // e.g. 175 cm gives 75.25, written as 75, and a height of 0 uses 175 first.
            append("|").append(miStepLenManual.takeIf { it >= 1 } ?: (miHeightRaw.let { if (it < 1) 175 else it } * 0.43).toInt())
            append("|").append(miHeightRaw.let { if (it < 1) 175 else it })
            append("|").append(miWeightRaw).append("|").append(miGender).append("|").append(miDob)
            append("|").append(localeTag)
        }
    }

    /** 目标完成度行（步数 / 距离 / 活动时长 / 睡眠）；全部达标时才计算连续达标天数。 */
    fun computeGoals(
        context: Context,
        devices: List<GBDevice>,
        handler: LockHandler,
        user: ActivityUser,
        steps: TodaySnapshot.StepsData?,
        distance: TodaySnapshot.DistanceData?,
        activeTime: TodaySnapshot.ActiveTimeData?,
        sleep: TodaySnapshot.SleepData?,
        date: LocalDate,
        zone: ZoneId,
    ): TodaySnapshot.GoalsData? {
        // Steps, distance and active time rows need a step-counting device, the sleep row needs a
        // sleep-capable device, and every row also needs a positive goal from `ActivityUser`.
        val hasSteps = devices.any { it.deviceCoordinator.supportsStepCounter(it) }
        val hasSleep = devices.any { it.deviceCoordinator.supportsSleepMeasurement(it) }
        val stepsGoal = user.stepsGoal
        val distanceGoal = user.distanceGoalMeters
        val activeGoal = user.activeTimeGoalMinutes
        val sleepGoal = user.sleepDurationGoal
        // Kept as a lambda so the streak query only runs when every shown goal is met.
        val goalStreak = { VitaBridgeGoalStreak.count(devices, date, handler, zone, user) }
        // Returns null when no device can report any of these metrics, or when none of the four
        // inputs was loaded.
        if (!hasSteps && !hasSleep) return null
        if (steps == null && distance == null && activeTime == null && sleep == null) return null

        val achieved = ArrayList<Boolean>()
        val rows = buildList {
            // A missing metric counts as 0, so the row still appears with an empty bar. The
            // fraction is capped at 1.5; e.g. 12,500 steps against 8,000 gives 1.56, drawn as 1.5.
            if (hasSteps && stepsGoal > 0) {
                val total = steps?.total ?: 0
                add(TodaySnapshot.GoalRowItem(
                    context.getString(R.string.vb_r2_tdy_goal_steps) ?: "步数",
                    VitaBridgeTodayLayoutEngine.formatCount(total),
                    "/" + VitaBridgeTodayLayoutEngine.formatCount(stepsGoal),
                    (total.toFloat() / stepsGoal).coerceIn(0f, 1.5f),
                    R.color.vb_leaf,
                ))
                // `achieved` grows in step with `rows`, one entry per added row, so it is
                // non-empty whenever rows exist.
                achieved.add(total >= stepsGoal)
            }
            if (hasSteps && distanceGoal > 0) {
                // Distance is kept in metres; values and goal are divided by 1000 only for the km
                // text.
                val meters = distance?.meters ?: 0f
                val goalMeters = distanceGoal.toFloat()
                add(TodaySnapshot.GoalRowItem(
                    context.getString(R.string.vb_r2_tdy_goal_distance) ?: "距离",
                    VitaBridgeTodayLayoutEngine.formatDecimal(meters / 1000f),
                    "/" + VitaBridgeTodayLayoutEngine.formatDecimal(goalMeters / 1000f) + " km",
                    (meters / goalMeters).coerceIn(0f, 1.5f),
                    R.color.vb_distance,
                ))
                achieved.add(meters >= goalMeters)
            }
            if (hasSteps && activeGoal > 0) {
                val minutes = activeTime?.minutes ?: 0
                add(TodaySnapshot.GoalRowItem(
                    context.getString(R.string.vb_r2_tdy_goal_active) ?: "活动",
                    minutes.toString(),
                    context.getString(R.string.vb_r2_tdy_goal_active_target, activeGoal) ?: "/$activeGoal 分",
                    (minutes.toFloat() / activeGoal).coerceIn(0f, 1.5f),
                    R.color.vb_violet,
                ))
                achieved.add(minutes >= activeGoal)
            }
            // Sleep is shown as h:mm with `Locale.US`, so digits stay ASCII; e.g. 450 minutes
            // gives "7:30" and a 420 goal gives "/7:00".
            if (hasSleep && sleepGoal > 0) {
                val totalMinutes = sleep?.totalMinutes ?: 0
                add(TodaySnapshot.GoalRowItem(
                    context.getString(R.string.vb_r2_tdy_goal_sleep) ?: "睡眠",
                    String.format(Locale.US, "%d:%02d", totalMinutes / 60, totalMinutes % 60),
                    String.format(Locale.US, "/%d:%02d", sleepGoal / 60, sleepGoal % 60),
                    (totalMinutes.toFloat() / sleepGoal).coerceIn(0f, 1.5f),
                    R.color.vb_sky,
                ))
                achieved.add(totalMinutes >= sleepGoal)
            }
        }
        // All goals were zero or the needed capabilities were absent, so there is nothing to draw.
        if (rows.isEmpty()) return null

        // The streak is counted only when every shown goal is met today; otherwise it is 0.
        val streakDays = if (achieved.isNotEmpty() && achieved.all { it }) goalStreak() else 0
        // `fraction >= 1` holds exactly when the raw value reached its goal, since capping only
        // changes values above 1.5. So this count agrees with `achieved`.
        val metCount = rows.count { it.fraction >= 1f }
        return TodaySnapshot.GoalsData(rows, arrayListOf(GoalProgress(rows.map { it.fraction })), metCount, rows.size, streakDays)
    }

    /** 由已加载的活动样本取最新心率，并从静息心率表取最新静息值。 */
    fun computeHrFromSamples(
        devices: List<GBDevice>,
        samplesByDevice: HashMap<GBDevice, List<ActivitySample>>,
        handler: LockHandler,
        fromMs: Long,
        toMs: Long,
    ): CoreHr? {
        // Only devices that can measure heart rate are read, using samples the caller already
        // loaded per device, so no activity query happens here.
        val hrDevices = devices.filter { it.deviceCoordinator.supportsHeartRateMeasurement(it) }
        if (hrDevices.isEmpty()) return null
        val hrUtils = HeartRateUtils.getInstance()
        val values = ArrayList<Int>()
        var latestHr = 0
        var latestTs = 0
        for (device in hrDevices) {
            for (sample in samplesByDevice[device] ?: emptyList()) {
                // A sample must pass both the app-wide heart-rate check and the resting
                // estimator's range check. Values failing either are ignored for both the latest
                // value and the list.
                if (!hrUtils.isValidHeartRateValue(sample.heartRate)) continue
                if (!VitaBridgeRestingHrEstimator.isValid(sample.heartRate)) continue
                // A strictly newer timestamp is needed to replace the latest value, so on a tie
                // the first sample seen, in device-list order, is kept.
                if (sample.timestamp > latestTs) {
                    latestTs = sample.timestamp
                    latestHr = sample.heartRate
                }
                values.add(sample.heartRate)
            }
        }
        // With no valid sample at all, the section is dropped even if resting values exist.
        if (latestHr <= 0) return null

        // Resting values come from their own table over the same millisecond window. A failing
        // device contributes an empty list instead of aborting the rest.
        val restingSamples = hrDevices
            .filter { it.deviceCoordinator.supportsHeartRateRestingMeasurement(it) }
            .flatMap { device ->
                runCatching {
                    val coordinator = device.deviceCoordinator
                    handler.ensureNotClosed()
                    coordinator.getHeartRateRestingSampleProvider(device, handler.daoSession)
                        ?.getAllSamples(fromMs, toMs) ?: emptyList()
                }.getOrDefault(emptyList())
            }
        // The newest valid resting sample across all devices is used; `restingHr` stays null when
        // there is none.
        val restingHr = restingSamples
            .filter { VitaBridgeRestingHrEstimator.isValid(it.heartRate) }
            .maxByOrNull { it.timestamp }
            ?.heartRate
        return CoreHr(latestHr, restingHr, values)
    }

    /** HRV：优先取最新有效的 HRV 汇总；夜间均值缺失时以同设备（或最近设备）的 HRV 原始值均值补足。 */
    fun computeHrv(devices: List<GBDevice>, handler: LockHandler, fromMs: Long, toMs: Long): TodaySnapshot.HrvData? {
        // Runs in two passes: the loop gathers the best summary and each device's valid raw
        // values, then the tail picks the figures to show.
        val session = handler.daoSession
        val valuesByDevice = LinkedHashMap<GBDevice, Pair<Long, List<Double>>>()
        var bestSummary: HrvSummarySample? = null
        var summaryDevice: GBDevice? = null
        for (device in devices) {
            val coordinator = device.deviceCoordinator
            if (coordinator.supportsHrvMeasurement(device)) {
                val summaryProvider = runCatching {
                    handler.ensureNotClosed()
                    coordinator.getHrvSummarySampleProvider(device, session)
                }.getOrNull()
                val summaries = summaryProvider?.let { provider ->
                    runCatching { provider.getAllSamples(fromMs, toMs) }.getOrNull()
                } ?: emptyList()
                for (summary in summaries) {
                    val weekly = summary.weeklyAverage ?: 0
                    val lastNight = summary.lastNightAverage ?: 0
                    // A summary is usable when either average lies in 1..200. With `>=`, a later
                    // device in the list wins a timestamp tie.
                    if ((weekly in 1..200 || lastNight in 1..200) &&
                        (bestSummary == null || summary.timestamp >= bestSummary.timestamp)
                    ) {
                        summaryDevice = device
                        bestSummary = summary
                    }
                }
            }
            // Raw HRV values are requested from every device, not only from those reporting HRV
            // support. Lookup or query failures give an empty list.
            val valueProvider = runCatching {
                handler.ensureNotClosed()
                coordinator.getHrvValueSampleProvider(device, session)
            }.getOrNull()
            val hrvSamples = valueProvider?.let { provider ->
                runCatching { provider.getAllSamples(fromMs, toMs) }.getOrNull()
            } ?: emptyList()
            val valid = ArrayList<Double>()
            var latestTs = Long.MIN_VALUE
            for (sample in hrvSamples) {
                val value = sample.value.toDouble()
                // Non-finite values and values outside 1..200 are dropped before averaging.
                if (value.isFinite() && value in 1.0..200.0) {
                    valid.add(value)
                    if (sample.timestamp > latestTs) latestTs = sample.timestamp
                }
            }
            // A device is recorded only with at least one valid value, together with its newest
            // valid timestamp, which is used to pick a device below.
            if (valid.isNotEmpty()) valuesByDevice[device] = Pair(latestTs, valid)
        }

        // Each summary average is re-checked on its own, since the summary may have qualified
        // through the other field; an out-of-range value becomes 0.
        val weekly = bestSummary?.weeklyAverage?.takeIf { it in 1..200 } ?: 0
        var lastNight = bestSummary?.lastNightAverage?.takeIf { it in 1..200 } ?: 0
        // Raw values come from the summary's device first. Without them, they come from the device
        // whose newest valid value is latest.
        val values = summaryDevice?.let { valuesByDevice[it]?.second }
            ?: valuesByDevice.values.maxByOrNull { it.first }?.second
            ?: emptyList()
        if (lastNight <= 0) {
            // Example: raw values 40, 45 and 52 average 45.67, which rounds to a last-night value
            // of 46.
            lastNight = if (values.isNotEmpty()) values.average().roundToInt() else 0
        }
        // The section is returned only when at least one of the two figures is positive.
        if (weekly <= 0 && lastNight <= 0) return null
        return TodaySnapshot.HrvData(weekly, lastNight)
    }

    /**
     * 睡眠汇总：各设备分期时长取平均；主会话（最长的非小睡会话）给出起止时间与分期段。
     * [range] 为会话结束时间窗口 [起始秒, 结束秒)。
     */
    internal fun computeSleep(
        devices: List<GBDevice>,
        handler: LockHandler,
        range: IntArray,
        collector: LocalSleep?,
        fromMs: Long,
        toMs: Long,
    ): TodaySnapshot.SleepData? {
        // Stage totals are averaged over devices that reported sleep. Start, end, segments and
        // main-session figures come from the device with the most total sleep.
        val session = handler.daoSession
        val sleepDevices = devices.filter { it.deviceCoordinator.supportsSleepMeasurement(it) }
        if (sleepDevices.isEmpty()) return null

        // 每台设备一组 [浅睡, 深睡, REM, 清醒] 分钟
        val perDevice = ArrayList<LongArray>()
        // Holds the sessions of the device with the largest total sleep, in seconds, seen so far.
        var mainSessions: List<SleepSession> = emptyList()
        var totalSum = 0L
        var longestTotal = 0L
        // Durations from `SleepSession` are divided by 60 below, so they are handled as seconds
        // and truncated to whole minutes.
        for (device in sleepDevices) {
            val sessions = runCatching {
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                coordinator.getSleepSessionProvider(device, session).getSleepSessionsEndingIn(range[0], range[1])
            }.getOrDefault(emptyList())
            if (sessions.isEmpty()) continue
            // Every device with sessions is passed to the collector, including one whose total
            // later rounds down to zero minutes.
            collector?.addDeviceSessions(device.aliasOrName, sessions)
            var light = 0L
            var deep = 0L
            var rem = 0L
            var awake = 0L
            var total = 0L
            for (s in sessions) {
                light += s.getDuration(ActivityKind.LIGHT_SLEEP)
                deep += s.getDuration(ActivityKind.DEEP_SLEEP)
                rem += s.getDuration(ActivityKind.REM_SLEEP)
                awake += s.getDuration(ActivityKind.AWAKE_SLEEP)
                total += s.totalSleepDuration
            }
            val lightMin = light / 60L
            val deepMin = deep / 60L
            val remMin = rem / 60L
            val awakeMin = awake / 60L
            val totalMin = total / 60L
            if (totalMin > 0L) {
                perDevice.add(longArrayOf(lightMin, deepMin, remMin, awakeMin))
                // A device's total is the larger of its stage sum and its reported total; e.g.
                // stages summing to 300 with a reported 320 add 320.
                totalSum += maxOf(lightMin + deepMin + remMin, totalMin)
            }
            // A strictly larger total is needed to replace the main device, so on a tie the
            // earlier device keeps it.
            if (total > longestTotal) {
                mainSessions = sessions
                longestTotal = total
            }
        }
        if (perDevice.isEmpty()) return null

        // Per-stage averages are rounded half up; e.g. deep minutes 80 and 95 give 87.5, then 88.
        // Index order is [light, deep, rem, awake].
        val avg = LongArray(4) { index -> perDevice.map { it[index] }.average().roundToInt().toLong() }
        // Example: totals 420 and 445 from two devices give 432.5, rounded to 433.
        val totalMinutes = (totalSum.toDouble() / perDevice.size).roundToInt()

        // For each device, the latest score at or before `toMs` is taken and accepted only if it
        // is not before `fromMs`. The newest score across devices wins, and the result is -1 when
        // none qualifies.
        var bestScore: SleepScoreSample? = null
        for (device in sleepDevices) {
            if (!device.deviceCoordinator.supportsSleepScore(device)) continue
            val score = runCatching {
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                coordinator.getSleepScoreProvider(device, session)?.getLatestSample(toMs)
            }.getOrNull()?.takeIf { it.timestamp >= fromMs }
            if (score != null && (bestScore == null || score.timestamp > bestScore.timestamp)) {
                bestScore = score
            }
        }
        val sleepScore = bestScore?.sleepScore ?: -1

        // True only when the chosen device had sessions and every one of them is a nap.
        val napOnly = mainSessions.isNotEmpty() && mainSessions.all { it.nap }
        // The longest non-nap session is preferred; if all are naps, the longest nap is used.
        val main = mainSessions.filter { !it.nap }.maxByOrNull { it.totalSleepDuration }
            ?: mainSessions.maxByOrNull { it.totalSleepDuration }

        var startMs: Long? = null
        var endMs: Long? = null
        var wakeCount = 0
        var segments: List<TodaySnapshot.SleepStageSegment> = emptyList()
        var mainTotal: Int? = null
        var mainDeep: Int? = null
        var mainLight: Int? = null
        var mainRem: Int? = null
        var mainAwake: Int? = null
        var mainWakeCount: Int? = null
        if (main != null) {
            val stages = main.stages
            startMs = main.startTime
            endMs = main.endTime
            // The overall wake count covers every session of the main device. `mainWakeCount`
            // below counts only the main session.
            wakeCount = mainSessions.sumOf { s ->
                s.stages.count { it.kind == ActivityKind.AWAKE_SLEEP && it.duration > 0L }
            }
            val deep = (main.getDuration(ActivityKind.DEEP_SLEEP) / 60L).toInt()
            val light = (main.getDuration(ActivityKind.LIGHT_SLEEP) / 60L).toInt()
            val rem = (main.getDuration(ActivityKind.REM_SLEEP) / 60L).toInt()
            val awake = (main.getDuration(ActivityKind.AWAKE_SLEEP) / 60L).toInt()
            // As with the device totals, the larger of the stage sum and the reported total is
            // used, in minutes.
            val total = maxOf(deep + light + rem, (main.totalSleepDuration / 60L).toInt())
            // The main-session breakdown stays null when the main session rounds to zero minutes,
            // while start, end and segments are still set.
            if (total > 0) {
                mainTotal = total
                mainDeep = deep
                mainLight = light
                mainRem = rem
                mainAwake = awake
                mainWakeCount = stages.count { it.kind == ActivityKind.AWAKE_SLEEP && it.duration > 0L }
            }
            // Stage kinds outside the five sleep kinds, and stages with an end not after their
            // start, are dropped from the timeline.
            segments = stages.mapNotNull { stage ->
                val type = when (stage.kind) {
                    ActivityKind.LIGHT_SLEEP -> "light"
                    ActivityKind.DEEP_SLEEP -> "deep"
                    ActivityKind.REM_SLEEP -> "rem"
                    ActivityKind.SLEEP_ANY -> "sleeping"
                    ActivityKind.AWAKE_SLEEP -> "awake"
                    else -> null
                }
                if (type == null || stage.endTime <= stage.startTime) {
                    null
                } else {
                    TodaySnapshot.SleepStageSegment(type, stage.startTime, stage.endTime)
                }
            }
        }

        // 会话缺少起止时间时，从活动样本的睡眠分类回推；失败时保持现有值
        if (startMs == null || endMs == null) {
            // Runs only when the sessions gave no start or end, and rebuilds them from per-minute
            // activity samples. Any exception leaves every value as it was.
            try {
                val fromSec = range[0]
                // One second is taken off the exclusive end of the window so samples at the
                // window's end second are left out.
                val toSec = range[1] - 1
                // 泳道：0 清醒，1 REM，2 浅睡，3 深睡
                val laneSamplesByDevice = sleepDevices.map { device ->
                    val coordinator = device.deviceCoordinator
                    // This lookup is inside the `try`, so a closed handler just abandons the
                    // fallback.
                    handler.ensureNotClosed()
                    val provider = coordinator.getSampleProvider(device, session)
                    (provider?.getAllActivitySamples(fromSec, toSec) ?: emptyList()).mapNotNull { sample ->
                        val lane = when (sample.kind) {
                            ActivityKind.LIGHT_SLEEP -> 2
                            ActivityKind.DEEP_SLEEP -> 3
                            ActivityKind.REM_SLEEP -> 1
                            // Generic sleep shares lane 2 with light sleep.
                            ActivityKind.SLEEP_ANY -> 2
                            ActivityKind.AWAKE_SLEEP -> 0
                            else -> null
                        }
                        lane?.let { Pair(sample.timestamp.toLong(), it) }
                    }
                }
                // Only the device with the most sleep-lane samples is used, with no merging across
                // devices.
                val laneSamples = laneSamplesByDevice.maxByOrNull { it.size } ?: emptyList()
                val asleep = laneSamples.filter { it.second != 0 }
                if (asleep.isNotEmpty()) {
                    val firstAsleep = asleep.minOf { it.first }
                    val lastAsleep = asleep.maxOf { it.first }
                    // Samples are trimmed to the span from the first to the last non-awake sample,
                    // so awake time before falling asleep or after waking is not counted. Stretch
                    // bounds are in seconds, hence the ×1000 below.
                    val stretches = WidgetHistory.laneStretches(laneSamples.filter { it.first in firstAsleep..lastAsleep })
                    if (stretches.isNotEmpty()) {
                        startMs = stretches.first().start * 1000L
                        endMs = stretches.last().end * 1000L
                        // The count of awake stretches is only used when the sessions gave no wake
                        // count.
                        if (wakeCount == 0) {
                            wakeCount = stretches.count { it.lane == 0 }
                        }
                        // Stretch-based segments are used only when the session gave no timeline.
                        if (segments.isEmpty()) {
                            segments = stretches.mapNotNull { stretch ->
                                val stretchStartMs = stretch.start * 1000L
                                val stretchEndMs = stretch.end * 1000L
                                if (stretchEndMs <= stretchStartMs) return@mapNotNull null
                                val type = when (stretch.lane) {
                                    0 -> "awake"
                                    1 -> "rem"
                                    2 -> "light"
                                    3 -> "deep"
                                    else -> null
                                } ?: return@mapNotNull null
                                TodaySnapshot.SleepStageSegment(type, stretchStartMs, stretchEndMs)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
            }
        }

        // `avg` is stored as [light, deep, rem, awake], so deep (index 1) is passed before light
        // (index 0) here.
        return TodaySnapshot.SleepData(
            totalMinutes, sleepScore, avg[1].toInt(), avg[0].toInt(), avg[2].toInt(), avg[3].toInt(),
            startMs, endMs, wakeCount, segments,
            mainTotal, mainDeep, mainLight, mainRem, mainAwake, mainWakeCount, napOnly,
        )
    }

    /** 血氧：最新有效值与区间内最低值。 */
    fun computeSpo2(devices: List<GBDevice>, handler: LockHandler, fromMs: Long, toMs: Long): TodaySnapshot.Spo2Data? {
        // Returns the newest positive reading and the lowest positive reading across all
        // supporting devices.
        val spo2Devices = devices.filter { it.deviceCoordinator.supportsSpo2(it) }
        if (spo2Devices.isEmpty()) return null
        var latestTs = 0L
        var minSpo2 = Int.MAX_VALUE
        var latestSpo2 = 0
        for (device in spo2Devices) {
            val coordinator = device.deviceCoordinator
            // The provider lookup is outside `runCatching`, so an exception there leaves this
            // method; only the sample query is guarded.
            handler.ensureNotClosed()
            val provider = coordinator.getSpo2SampleProvider(device, handler.daoSession) ?: continue
            val samples = runCatching { provider.getAllSamples(fromMs, toMs) }.getOrNull() ?: emptyList()
            for (sample in samples) {
                val spo2 = sample.spo2
                // Readings of zero or below are skipped for both the newest and the lowest value.
                if (spo2 > 0) {
                    if (spo2 < minSpo2) minSpo2 = spo2
                    // With `>=`, a later device in the list wins a timestamp tie.
                    if (sample.timestamp >= latestTs) {
                        latestTs = sample.timestamp
                        latestSpo2 = spo2
                    }
                }
            }
        }
        if (latestSpo2 <= 0) return null
        // If a newest value exists, a lowest value also exists, so the 0 branch is not reached
        // after the check above.
        return TodaySnapshot.Spo2Data(latestSpo2, if (minSpo2 == Int.MAX_VALUE) 0 else minSpo2)
    }

    /** 压力：各区间累计时长（所有设备）与最后一台有效设备的均值 / 最小 / 最大值。 */
    fun computeStressInDb(
        devices: List<GBDevice>,
        handler: LockHandler,
        fromMs: Long,
        toMs: Long,
        timestamp: Int,
    ): CoreStress? {
        // Time per stress band adds up across all devices, while the average, minimum, maximum and
        // band ranges come from one device.
        val stressDevices = devices.filter { it.deviceCoordinator.supportsStressMeasurement(it) }
        if (stressDevices.isEmpty()) return null
        val secondsByType = IntArray(StressType.entries.size)
        var average = -1.0
        var sourceDevice: GBDevice? = null
        var minStress = Int.MAX_VALUE
        var maxStress = 0
        for (device in stressDevices) {
            val samples = runCatching {
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                coordinator.getStressSampleProvider(device, handler.daoSession)?.getAllSamples(fromMs, toMs)
            }.getOrNull()
            // Devices with no samples, or only non-positive values, are skipped and do not change
            // the source device.
            if (samples.isNullOrEmpty()) continue
            val valid = samples.filter { it.stress > 0 }
            if (valid.isEmpty()) continue
            val ranges = device.deviceCoordinator.stressRanges
            // Every sample, not only the positive ones, is classified, so band time counts each
            // sample returned.
            for (sample in samples) {
                val type = StressType.fromStress(ranges, sample.stress)
                // 每个样本按 60 秒计入对应区间（UNKNOWN 占 ordinal 0）
                if (type != StressType.UNKNOWN) {
                    secondsByType[type.ordinal - 1] += 60
                }
            }
            // These fields are overwritten on each qualifying device, so the last such device in
            // list order supplies them. Example: values 20, 40 and 60 give 40.0, min 20, max 60.
            average = valid.sumOf { it.stress }.toDouble() / valid.size
            minStress = valid.minOf { it.stress }
            maxStress = valid.maxOf { it.stress }
            sourceDevice = device
        }
        // Null when no device had a positive sample, even though the band seconds may be non-zero.
        val device = sourceDevice ?: return null
        val averageRounded = average.roundToInt()
        val data = StressData(
            averageRounded, device.deviceCoordinator.stressRanges, secondsByType, null, timestamp, null, null,
        )
        // The fallbacks to the rounded average apply only when min or max were never set from
        // valid samples.
        return CoreStress(
            data,
            if (minStress == Int.MAX_VALUE) averageRounded else minStress,
            if (maxStress <= 0) averageRounded else maxStress,
        )
    }

    /** 体重：最近 90 天内最新一次称重，附 30 天趋势、7 天变化与体脂 / 肌肉量。 */
    fun computeWeight(
        context: Context,
        devices: List<GBDevice>,
        handler: LockHandler,
        date: LocalDate,
        zone: ZoneId,
        nowSec: Long,
        toMs: Long,
    ): TodaySnapshot.WeightData? {
        // Newest weighing within 90 days, plus a 30-day trend, a 7-day change and body fat or
        // muscle from the 14 days before that weighing.
        val session = handler.daoSession
        // A device counts if it reports weight support or is a scale. A capability check that
        // throws just excludes that device.
        val weightDevices = devices.filter { device ->
            runCatching {
                device.deviceCoordinator.supportsWeightMeasurement(device) ||
                    device.deviceCoordinator.getDeviceKind(device) == DeviceKind.SCALE
            }.getOrDefault(false)
        }
        if (weightDevices.isEmpty()) return null

        // 104 days covers a latest weighing as old as 90 days plus the 14-day body-fat window
        // before it.
        val queryFromMs = date.minusDays(104L).atStartOfDay(zone).toEpochSecond() * 1000L
        val latestFromMs = date.minusDays(90L).atStartOfDay(zone).toEpochSecond() * 1000L
        // 29 days before the date's midnight, so the trend spans 30 calendar days including today.
        val trendFromMs = date.minusDays(29L).atStartOfDay(zone).toEpochSecond() * 1000L
        // 604,800 seconds is seven days, counted back from the current time, not from midnight.
        val weekFromMs = (nowSec - 604800L) * 1000L

        val samples = ArrayList<WeightSample>()
        for (device in weightDevices) {
            val coordinator = device.deviceCoordinator
            // The provider lookup is outside `runCatching`, so an exception there leaves this
            // method.
            handler.ensureNotClosed()
            val provider = coordinator.getWeightSampleProvider(device, session) ?: continue
            val all = runCatching { provider.getAllSamples(queryFromMs, toMs) }.getOrNull() ?: emptyList()
            for (sample in all) {
                // Non-positive weights and weighings the user deleted are dropped before any
                // selection.
                if (sample.weightKg > 0f &&
                    !VitaBridgeBodyFatFallback.isDeleted(context, sample.timestamp, sample.weightKg)
                ) {
                    samples.add(sample)
                }
            }
        }
        if (samples.isEmpty()) return null
        // Sorting by timestamp lets `lastOrNull` below pick the newest weighing and keeps the
        // trend in time order.
        samples.sortBy { it.timestamp }

        // Older weighings are still used as body-fat context, but the latest must be within 90
        // days.
        val latest = samples.lastOrNull { it.timestamp >= latestFromMs } ?: return null
        // A latest weight outside 30..250 kg drops the whole section, rather than falling back to
        // an earlier weighing.
        val weightKg = latest.weightKg.takeIf { it in 30f..250f } ?: return null
        val recent = samples.filter { it.timestamp >= trendFromMs }
        val trend = recent.map { it.weightKg }
        val week = recent.filter { it.timestamp >= weekFromMs }.map { it.weightKg }
        // First-to-last change within the week; e.g. 72.4 then 71.8 gives -0.6. It is null with
        // fewer than two weighings.
        val weekDelta = if (week.size >= 2) week.last() - week.first() else null

        var bodyFat: Float? = null
        var muscle: Float? = null
        runCatching {
            handler.ensureNotClosed()
            // 以最新称重之前 14 天的样本做体脂稳定化
            val windowStartMs = latest.timestamp - 1209600000L
            val window = samples.filter { it.timestamp in windowStartMs..latest.timestamp }
            val stabilized = VitaBridgeBodyFatStabilizer.stabilizeSamples(session, window)
            // The stabilized entry must have exactly the latest weighing's timestamp.
            val effective = stabilized.lastOrNull { it.timestampMs == latest.timestamp }?.effectiveComposition
            // Body fat must be within 4..60 % and muscle must be positive; otherwise they are
            // treated as absent.
            bodyFat = effective?.bodyFatPercent?.takeIf { it in 4f..60f }
            muscle = effective?.muscleMassKg?.takeIf { it > 0f }
            // When stabilization gives no usable body fat, composition is read from the latest
            // weighing instead. Its result replaces muscle too, even if stabilization gave one.
            if (bodyFat == null) {
                runCatching {
                    val composition = BcdUtil.composition(session, latest)
                    bodyFat = composition?.bodyFatPercent?.takeIf { it in 4f..60f }
                    muscle = composition?.muscleMassKg?.takeIf { it > 0f }
                }
            }
        }
        return TodaySnapshot.WeightData(weightKg, bodyFat, muscle, latest.timestamp, weekDelta, ArrayList(trend))
    }

    /** 当前生效 Locale（应用内语言切换后变化，用作缓存指纹区分语言）。 */
    internal fun effectiveLocale(context: Context?): Locale =
        runCatching {
            // The first locale of the context's current configuration. An empty locale list, a
            // null context or any exception falls back to the process default.
            context?.resources?.configuration?.locales?.takeIf { !it.isEmpty }?.get(0)
        }.getOrNull() ?: Locale.getDefault()

    /**
     * This language tag is what the cache key records, so switching the app language gives a
     * different key.
     */
    internal fun effectiveLocaleTag(context: Context?): String = effectiveLocale(context).toLanguageTag()

    /**
     * 返回与 Activity 用户选定语言一致的本地化 Application Context，用于 IO 后台线程
     * 中读取本地化字符串 R.string.vb_*。
     *
     * `createConfigurationContext` 基于临时 Configuration 副本，按 [effectiveLocale] 加载字符串。
     */
    internal fun localizedAppContext(context: Context): Context {
        // Falls back to the given context when there is no application context or when building
        // the configuration context fails.
        val appCtx = context.applicationContext ?: context
        val locale = effectiveLocale(context)
        return runCatching {
            // The application's configuration is copied before the locale is set, so the shared
            // configuration is left untouched.
            val newConfig = Configuration(appCtx.resources.configuration)
            newConfig.setLocale(locale)
            appCtx.createConfigurationContext(newConfig) ?: appCtx
        }.getOrDefault(appCtx)
    }

    /** 读取+单飞快照；缓存命中直接返回。实际 IO 在 [Dispatchers.IO]。 */
    suspend fun load(context: Context, date: LocalDate, forceRefresh: Boolean = false): TodaySnapshot? {
        // IO 协程内用用户 locale 翻译字符串，不能用进程默认 Locale
        val ctx = localizedAppContext(context)
        // The device list is read once, so the key and the loader see the same devices.
        val devices = GBApplication.app().deviceManagerInstance.devices
        val fp = buildFingerprint(effectiveLocaleTag(context), devices)
        // The cache decides on a hit or a shared in-flight load. With `forceRefresh`, a reload is
        // requested even when an entry exists.
        return cache.getOrLoad(date, fp, loaderScope, forceRefresh) {
            getTodaySnapshot(ctx,
                date = date,
                devices = devices,
            )
        }
    }

    /** 缓存命中读取（不发起 IO）。 */
    fun peekCached(date: LocalDate, context: Context): CachedSnapshot? {
        val devices = GBApplication.app().deviceManagerInstance.devices
        val fp = buildFingerprint(effectiveLocaleTag(context), devices)
        // Only a read of the cache; no IO starts. Null when there is no entry for this key and
        // date.
        val entry = cache.peek(fp, date) ?: return null
        return CachedSnapshot(entry.value ?: return null, entry.isFresh)
    }

    /** 预取：缓存已新鲜时直接返回，否则经单飞缓存加载一次。
     *
     *  预取只补热缓存、不影响 UI 显示，所有异常静默吞掉即可。 */
    suspend fun prefetch(context: Context, date: LocalDate) {
        val ctx = localizedAppContext(context)
        val deviceList = GBApplication.app().deviceManagerInstance.devices
        val fp = buildFingerprint(effectiveLocaleTag(context), deviceList)
        // A fresh entry skips the load. A stale or missing one goes through the cache, so a load
        // already in flight is shared.
        if (cache.peek(fp, date)?.isFresh == true) return
        // Any failure of the load is discarded here.
        runCatching {
            cache.getOrLoad(date, fp, loaderScope, refresh = false) {
                getTodaySnapshot(ctx, date = date, devices = deviceList)
            }
        }
    }

    /** 失效全部缓存；profile 缓存一并逐出并 ++ [profileGeneration]。 */
    fun invalidateCache() {
        // Profile state is reset under its own lock first. The cache lock is taken only after that
        // lock is released, so the two are never held together.
        synchronized(profileLock) {
            cachedProfileFingerprint = null
            cachedProfile = null
            profileGeneration++
        }
        // The generation is bumped while entries and in-flight loads are cleared under the cache's
        // lock.
        synchronized(cache.lock) {
            cache.generation++
            cache.entries.clear()
            cache.inFlight.clear()
        }
    }
}
