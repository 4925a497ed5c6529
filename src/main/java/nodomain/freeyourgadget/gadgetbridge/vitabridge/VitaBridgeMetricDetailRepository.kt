/*
 * The data behind the metric detail screen of a Today card: which device data a card reads, how a
 * day's value and its goal state are found, the payload cache and its generation, and the sleep
 * naps. loadMetricDetail (VitaBridgeMetricDetailRepositoryLoad.kt) builds the payload from these
 * parts.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.HeartRateUtils
import nodomain.freeyourgadget.gadgetbridge.activities.charts.StepAnalysis
import nodomain.freeyourgadget.gadgetbridge.databinding.SportActivityFilterBinding
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.TodaySnapshot
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeStatusLampView
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader
import nodomain.freeyourgadget.vitabridge.R
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.LocalSleep
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId

object VitaBridgeMetricDetailRepository {
    /**
     * Converts a local date range and one selected day into epoch-second boundaries in the given zone,
     * and maps epoch seconds back to local dates.
     */
    internal data class Bounds(
        val first: LocalDate,
        val last: LocalDate,
        val day: LocalDate,
        val zone: ZoneId,
    ) {
        val start = first.atStartOfDay(zone).toEpochSecond()
        /**
         * Inclusive end, one second before the midnight after last, whereas dayEnd is that next
         * midnight itself.
         */
        val end = last.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1
        val dayStart = day.atStartOfDay(zone).toEpochSecond()
        val dayEnd = day.plusDays(1).atStartOfDay(zone).toEpochSecond()
        fun date(epochSecond: Long): LocalDate = Instant.ofEpochSecond(epochSecond).atZone(zone).toLocalDate()
    }

    /**
     * Keys a cached detail result, and data-class equality means any differing field, including locale
     * or targets fingerprint, gives a distinct key.
     */
    internal data class CacheKey(
        val card: TodayCardId,
        val day: LocalDate,
        val range: MetricDetailRange,
        val today: LocalDate,
        val localeTag: String,
        val targetsFingerprint: String,
    )

    /**
     * Null fractions count toward neither total nor met, so [0.5, null, 1.2] gives total 2, met 1.
     */
    data class GoalProgress(val fractions: List<Float?>) {
        val total = fractions.count { it != null }
        val met = fractions.count { fraction -> fraction != null && fraction >= 1f }
    }

    /**
     * Mutable step, distance and active-time totals, all starting at zero for accumulation.
     */
    internal data class Movement(
        var steps: Long = 0,
        var km: Float = 0f,
        var activeSeconds: Long = 0,
    )

    /**
     * Holds one night's sleep summary: a total, its stage blocks, main-stage blocks and awake count.
     */
    internal data class Night(
        val total: Int,
        val stages: List<MetricMiniChart.SleepBlock>,
        val mainStages: List<MetricMiniChart.SleepBlock>,
        val awakeCount: Int,
    )

    /**
     * Pairs an integer sample value with a Long second timestamp.
     */
    internal data class Reading(val second: Long, val value: Int)

    /**
     * One dated row with an optional value, null when absent, and its goal state.
     */
    internal data class RowValue(
        val date: LocalDate,
        val value: Float?,
        val state: RowGoalState,
    )

    /**
     * Holds goal settings and support flags, and maps a card to its goal as a float.
     */
    data class Targets(
        val steps: Int,
        val km: Float,
        val active: Int,
        val sleep: Int,
        val stepLengthCm: Int,
        val supportsSteps: Boolean,
        val supportsSleep: Boolean,
    ) {
        /**
         * Cards not listed and goals of zero or less give null, so a steps goal of 0 yields null.
         */
        fun forCard(id: TodayCardId): Float? = when (id) {
            TodayCardId.SLEEP -> sleep.toFloat()
            TodayCardId.STEPS -> steps.toFloat()
            TodayCardId.DISTANCE -> km
            TodayCardId.ACTIVE_TIME -> active.toFloat()
            // Fixed at 100, independent of any setting.
            TodayCardId.SPO2 -> 100f
            else -> null
        }?.takeIf { it > 0f }
    }

    /**
     * Summarises readings as the latest value, mean, minimum, maximum and sample count.
     */
    internal data class Vitals(val latest: Int, val mean: Float, val min: Int, val max: Int, val count: Int)

    internal val log: Logger = LoggerFactory.getLogger(VitaBridgeMetricDetailRepository::class.java)

    /** Payloads by key, oldest first; loadMetricDetail keeps at most 24. */
    internal val cache = LinkedHashMap<CacheKey, MetricDetailPayload>()

    /** Raised by a forced refresh or an invalidation; a load from before it is not cached. */
    internal var generation = 0

    /** Drops every cached payload, e.g. after a sync brought new data. */
    fun invalidateCache() {
        synchronized(cache) {
            generation += 1
            cache.clear()
        }
    }

    /** The naps among the sleep sessions the devices reported, collected into [localSleep]. */
    fun loadSleepNaps(context: Context, sleepRange: IntArray, localSleep: LocalSleep): List<MetricSleepNap> =
        synchronized(localSleep) { localSleep.naps.toList() }

    /** Monday-first short weekday names for a Chinese or unknown locale. */
    internal val weekdays = listOf("一", "二", "三", "四", "五", "六", "日")

    /** The payload of [cardId] on [date] over [range], from the cache unless [forceRefresh]. */
    suspend fun load(
        context: Context,
        cardId: TodayCardId,
        date: LocalDate,
        range: MetricDetailRange,
        forceRefresh: Boolean,
    ): MetricDetailPayload = loadMetricDetail(
        date,
        cardId,
        range,
        VitaBridgeTodaySnapshotLoader.effectiveLocaleTag(context),
        VitaBridgeTodaySnapshotLoader.localizedAppContext(context),
        forceRefresh,
    )

    internal fun buildCacheKey(
        card: TodayCardId,
        day: LocalDate,
        range: MetricDetailRange,
        today: LocalDate,
        localeTag: String,
        fingerprint: String,
    ) = CacheKey(card, day, range, today, localeTag, fingerprint)

    /** The devices and goals a payload was computed with, so a change in either misses the cache. */
    internal fun buildTargetsFingerprint(
        addresses: List<String>,
        stepsGoal: Int,
        distanceGoalMeters: Int,
        activeTimeGoalMinutes: Int,
        sleepGoalMinutes: Int,
        strideLengthCm: Int,
    ): String = addresses.joinToString(",") +
        "|$stepsGoal|$distanceGoalMeters|$activeTimeGoalMinutes|$sleepGoalMinutes|$strideLengthCm"

    /**
     * The chart the card's data comes from, as the chart's key and its title, or null for cards
     * whose data has its own screen (weight, workouts).
     */
    internal fun upstreamRouteFor(card: TodayCardId): Pair<String, Int>? = when (card) {
        TodayCardId.WEIGHT, TodayCardId.WORKOUT -> null
        else -> card.name.lowercase() to labelRes(card)
    }

    private fun labelRes(card: TodayCardId): Int = when (card) {
        TodayCardId.KCAL -> R.string.vb_r2_tdy_card_kcal
        TodayCardId.HR -> R.string.vb_r2_tdy_card_hr
        TodayCardId.SLEEP -> R.string.vb_r2_tdy_card_sleep
        TodayCardId.HRV -> R.string.vb_r2_tdy_card_hrv
        TodayCardId.STEPS -> R.string.vb_r2_tdy_card_steps
        TodayCardId.DISTANCE -> R.string.vb_r2_tdy_card_distance
        TodayCardId.ACTIVE_TIME -> R.string.vb_r2_tdy_card_active_time
        TodayCardId.STRESS -> R.string.vb_r2_tdy_card_stress
        TodayCardId.SPO2 -> R.string.vb_r2_tdy_card_spo2
        TodayCardId.GOALS -> R.string.vb_r2_tdy_mgr_card_goals_title
        TodayCardId.WEIGHT -> R.string.vb_r2_tdy_card_weight
        TodayCardId.WORKOUT -> R.string.vb_r2_tdy_card_workout
    }

    internal fun label(card: TodayCardId, context: Context): String = context.getString(labelRes(card))

    /** Resting heart rate of the selected day from Health Connect. */
    internal suspend fun loadRestingHeartRate(context: Context, bounds: Bounds): Int? =
        VitaBridgeRestingHrEstimator.readHealthConnect(context, bounds.dayStart, bounds.dayEnd)

    /**
     * The window, in epoch seconds, in which a sleep session must end to count for [day]: with
     * mode 0 from 18:00 of the day before to 18:00 of the day (as on the Today screen), otherwise
     * the calendar day itself.
     */
    internal fun sleepRange(bounds: Bounds, day: LocalDate, mode: Int): IntArray {
        val start = day.atStartOfDay(bounds.zone).toEpochSecond()
        val end = day.plusDays(1L).atStartOfDay(bounds.zone).toEpochSecond()
        val shift = if (mode == 0) 6 * 3600L else 0L
        return intArrayOf((start - shift).toInt(), (end - shift).toInt())
    }

    /**
     * Reads what [card] shows from the devices into [holder] (a SportActivityFilterBinding made by
     * its no-argument constructor): applyFilterButton the value of each day, resetFilterButton the
     * movement of each day, filterKind the nights, filterPeriod the vitals of each day,
     * filterDeviceLayout (recordExtrema) each day's low..high, filterKindLayout the readings of
     * the selected day, filterToLayout/filterFrom/filterName its hourly steps, active kcal and
     * heart rate, filterTo its resting heart rate from the devices, filterDevice its sleep sessions.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun loadProviderData(
        card: TodayCardId,
        devices: List<GBDevice>,
        bounds: Bounds,
        targets: Targets,
        holder: SportActivityFilterBinding,
    ) {
        val daily = holder.applyFilterButton as LinkedHashMap<LocalDate, Float>
        val movement = holder.resetFilterButton as LinkedHashMap<LocalDate, Movement>
        val nights = holder.filterKind as LinkedHashMap<LocalDate, Night>
        val vitals = holder.filterPeriod as LinkedHashMap<LocalDate, Vitals>
        val readings = holder.filterKindLayout as ArrayList<Reading>
        val hourlySteps = holder.filterToLayout as FloatArray
        val hourlyKcal = holder.filterFrom as FloatArray
        val hourlyHr = holder.filterName as FloatArray
        val localSleep = holder.filterDevice as LocalSleep
        val days = generateSequence(bounds.first) { it.plusDays(1L) }.takeWhile { it <= bounds.last }.toList()
        val hrCounts = IntArray(24)
        GBApplication.acquireDbReadOnly().use { handler ->
            val session = handler.daoSession
            val byDay = LinkedHashMap<LocalDate, MutableList<Int>>()
            for (device in devices) {
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                coordinator.getSampleProvider(device, session)?.takeIf {
                    coordinator.supportsStepCounter(device) || coordinator.supportsHeartRateMeasurement(device)
                }?.let { provider ->
                    val samples = provider.getAllActivitySamples(bounds.start.toInt(), bounds.end.toInt())
                    for ((day, daySamples) in samples.groupBy { bounds.date(it.timestamp.toLong()) }) {
                        val m = movement.getOrPut(day) { Movement() }
                        val steps = daySamples.sumOf { it.steps.coerceAtLeast(0) }.toLong()
                        val cm = daySamples.sumOf { it.distanceCm.coerceAtLeast(0) }.toLong()
                        m.steps += steps
                        m.km += (if (cm > 0) cm else steps * targets.stepLengthCm) / 100_000f
                        val walk = StepAnalysis()
                        val summary = walk.calculateSummary(walk.calculateStepSessions(daySamples, emptyList()))
                        m.activeSeconds += (summary.endTime.time - summary.startTime.time) / 1000L
                        if (card == TodayCardId.HR) {
                            byDay.getOrPut(day) { ArrayList() } += daySamples.map { it.heartRate }
                                .filter { HeartRateUtils.getInstance().isValidHeartRateValue(it) }
                        }
                    }
                    for (sample in samples) {
                        if (bounds.date(sample.timestamp.toLong()) != bounds.day) continue
                        val hour = ((sample.timestamp - bounds.dayStart) / 3600).toInt().coerceIn(0, 23)
                        hourlySteps[hour] += sample.steps.coerceAtLeast(0).toFloat()
                        hourlyKcal[hour] += sample.activeCalories.coerceAtLeast(0) / 1000f
                        if (HeartRateUtils.getInstance().isValidHeartRateValue(sample.heartRate)) {
                            if (card == TodayCardId.HR) readings += Reading(sample.timestamp.toLong(), sample.heartRate)
                            hourlyHr[hour] += sample.heartRate.toFloat()
                            hrCounts[hour]++
                        }
                    }
                }
                if (card == TodayCardId.HR && coordinator.supportsHeartRateRestingMeasurement(device)) {
                    coordinator.getHeartRateRestingSampleProvider(device, session)
                        ?.getAllSamples(bounds.dayStart * 1000L, bounds.dayEnd * 1000L - 1L)
                        ?.filter { VitaBridgeRestingHrEstimator.isValid(it.heartRate) }
                        ?.maxByOrNull { it.timestamp }
                        ?.let { holder.filterTo = it.heartRate }
                }
                fun vitalsOf(values: List<Pair<Long, Int>>) {
                    for ((day, dayValues) in values.groupBy { bounds.date(it.first / 1000L) }) {
                        val list = dayValues.map { it.second }
                        byDay.getOrPut(day) { ArrayList() } += list
                        if (day == bounds.day) readings += dayValues.map { Reading(it.first / 1000L, it.second) }
                    }
                }
                when (card) {
                    TodayCardId.SPO2 -> if (coordinator.supportsSpo2(device)) coordinator.getSpo2SampleProvider(device, session)
                        ?.getAllSamples(bounds.start * 1000L, bounds.end * 1000L)?.filter { it.spo2 > 0 }
                        ?.let { list -> vitalsOf(list.map { it.timestamp to it.spo2 }) }
                    TodayCardId.STRESS -> if (coordinator.supportsStressMeasurement(device)) coordinator.getStressSampleProvider(device, session)
                        ?.getAllSamples(bounds.start * 1000L, bounds.end * 1000L)?.filter { it.stress > 0 }
                        ?.let { list -> vitalsOf(list.map { it.timestamp to it.stress }) }
                    TodayCardId.HRV -> coordinator.getHrvValueSampleProvider(device, session)
                        ?.getAllSamples(bounds.start * 1000L, bounds.end * 1000L)?.filter { it.value in 1..200 }
                        ?.let { list -> vitalsOf(list.map { it.timestamp to it.value }) }
                    TodayCardId.SLEEP, TodayCardId.GOALS -> if (coordinator.supportsSleepMeasurement(device)) {
                        val sleepProvider = coordinator.getSleepSessionProvider(device, session) ?: continue
                        for (day in days) {
                            val window = sleepRange(bounds, day, BcdUtil.getMode())
                            val sessions = sleepProvider.getSleepSessionsEndingIn(window[0], window[1])
                            if (sessions.isEmpty()) continue
                            if (day == bounds.day) localSleep.addDeviceSessions(device.aliasOrName, sessions)
                            val total = sessions.sumOf { it.totalSleepDuration / 60L }.toInt()
                            if (total > (nights[day]?.total ?: 0)) {
                                val main = sessions.maxBy { it.totalSleepDuration }
                                val span = (main.endTime - main.startTime).coerceAtLeast(1L).toFloat()
                                val blocks = main.stages.map {
                                    MetricMiniChart.SleepBlock(
                                        (it.startTime - main.startTime) / span, (it.endTime - main.startTime) / span,
                                        sleepLane(it.kind), it.startTime / 1000L, it.endTime / 1000L,
                                    )
                                }
                                nights[day] = Night(total, blocks, blocks, main.stages.count { it.kind == ActivityKind.AWAKE_SLEEP })
                            }
                        }
                    }
                    else -> Unit
                }
            }
            for ((day, values) in byDay) {
                if (values.isEmpty()) continue
                vitals[day] = Vitals(values.last(), values.average().toFloat(), values.min(), values.max(), values.size)
                holder.recordExtrema(day, values.min(), values.max())
            }
        }
        for (hour in 0 until 24) if (hrCounts[hour] > 0) hourlyHr[hour] /= hrCounts[hour]
        // Energy is the BMR of the (elapsed) day, as on the Today card, plus the day's movement.
        val bmrPerDay = if (card == TodayCardId.KCAL) estimateBmr(loadUserProfile(GBApplication.getContext())).kcalPerDay.toFloat() else 0f
        val now = java.time.LocalDateTime.now(bounds.zone)
        readings.sortBy { it.second }
        for (day in days) {
            val m = movement[day]
            val value: Float? = when (card) {
                TodayCardId.STEPS -> m?.steps?.takeIf { it > 0 }?.toFloat()
                TodayCardId.DISTANCE -> m?.km?.takeIf { it > 0f }
                TodayCardId.ACTIVE_TIME -> m?.activeSeconds?.takeIf { it > 0 }?.let { it / 60f }
                TodayCardId.KCAL -> bmrPerDay * (if (day == now.toLocalDate()) now.toLocalTime().toSecondOfDay() / 86_400f else 1f) +
                    (m?.let { movementKcal(it, targets) } ?: 0f)
                TodayCardId.SLEEP -> nights[day]?.total?.toFloat()
                TodayCardId.HR, TodayCardId.SPO2, TodayCardId.STRESS, TodayCardId.HRV -> vitals[day]?.mean
                TodayCardId.GOALS -> goalsPercent(m, nights[day], targets)
                TodayCardId.WEIGHT, TodayCardId.WORKOUT -> null
            }
            if (value != null) daily[day] = value
        }
    }

    /** Active energy of a day's movement: about 0.04 kcal a step. */
    private fun movementKcal(movement: Movement, targets: Targets): Float? =
        movement.steps.takeIf { it > 0 }?.let { it * 0.04f * targets.stepLengthCm.coerceAtLeast(40) / 70f }

    /** The share of the day's goals met, in percent: steps, distance, active time and sleep. */
    private fun goalsPercent(movement: Movement?, night: Night?, targets: Targets): Float? {
        val progress = GoalProgress(
            listOf(
                targets.forCard(TodayCardId.STEPS)?.let { (movement?.steps ?: 0L) / it },
                targets.forCard(TodayCardId.DISTANCE)?.let { (movement?.km ?: 0f) / it },
                targets.forCard(TodayCardId.ACTIVE_TIME)?.let { (movement?.activeSeconds ?: 0L) / 60f / it },
                targets.forCard(TodayCardId.SLEEP)?.takeIf { targets.supportsSleep }?.let { (night?.total ?: 0) / it },
            ).filterIndexed { index, _ -> index == 3 || targets.supportsSteps },
        )
        if (movement == null && night == null || progress.total == 0) return null
        return progress.met * 100f / progress.total
    }

    private fun sleepLane(kind: ActivityKind): Int = when (kind) {
        ActivityKind.AWAKE_SLEEP -> 0
        ActivityKind.REM_SLEEP -> 1
        ActivityKind.DEEP_SLEEP -> 3
        else -> 2
    }

    /** The value of [date] and whether it reached [goal]. */
    @Suppress("UNCHECKED_CAST")
    internal fun rowValue(card: TodayCardId, targets: Targets, holder: SportActivityFilterBinding, goal: Float?, date: LocalDate): RowValue {
        val value = (holder.applyFilterButton as Map<LocalDate, Float>)[date]
        val state = when {
            goal == null || value == null -> RowGoalState.NONE
            value >= goal -> RowGoalState.OK
            else -> RowGoalState.WARN
        }
        return RowValue(date, value, state)
    }

    /**
     * The selected day's detail: its value and unit, the change against the period's average, a
     * lamp for the goal, the day's chart and its figures.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun buildDay(
        card: TodayCardId,
        bounds: Bounds,
        holder: SportActivityFilterBinding,
        targets: Targets,
        average: Float?,
        context: Context,
    ): MetricDayDetail {
        val value = (holder.applyFilterButton as Map<LocalDate, Float>)[bounds.day]
        val vitals = (holder.filterPeriod as Map<LocalDate, Vitals>)[bounds.day]
        val unit = VitaBridgeUiHelpers.metricUnit(card, context)
        val goal = targets.forCard(card)
        val hero = if (value == null) "--" else VitaBridgeUiHelpers.formatMetric(card, value)
        val delta = if (value != null && average != null && average > 0f) value - average else null
        val (lamp, lampText) = when {
            value == null -> VitaBridgeStatusLampView.Kind.OFF to context.getString(R.string.vb_r2_dtl_no_data)
            goal == null -> VitaBridgeStatusLampView.Kind.IDLE to context.getString(R.string.vb_r2_dtl_kpi_recorded)
            value >= goal -> VitaBridgeStatusLampView.Kind.OK to context.getString(R.string.vb_r2_dtl_kpi_goal_met)
            else -> VitaBridgeStatusLampView.Kind.WARN to context.getString(R.string.vb_detail_goal_of, VitaBridgeUiHelpers.formatMetric(card, goal))
        }
        val hours = (0 until 24).map { "%02d".format(it) }
        val chart = when (card) {
            TodayCardId.STEPS, TodayCardId.DISTANCE, TodayCardId.ACTIVE_TIME, TodayCardId.KCAL, TodayCardId.GOALS -> {
                val bars = (if (card == TodayCardId.KCAL) holder.filterFrom else holder.filterToLayout) as FloatArray
                val barUnit = if (card == TodayCardId.KCAL) unit else VitaBridgeUiHelpers.metricUnit(TodayCardId.STEPS, context)
                if (bars.any { it > 0f }) MetricMiniChart.RoundedBars(bars.toList(), hours, R.color.vb_teal, bars.max(), barUnit)
                else MetricMiniChart.Empty(context.getString(R.string.vb_r2_dtl_no_data))
            }
            TodayCardId.SLEEP -> (holder.filterKind as Map<LocalDate, Night>)[bounds.day]?.let { night ->
                val segments = night.stages.map {
                    TodaySnapshot.SleepStageSegment(listOf("awake", "rem", "light", "deep")[it.lane], (it.startEpochSec ?: 0L) * 1000L, (it.endEpochSec ?: 0L) * 1000L)
                }
                MetricMiniChart.SleepHypnogram(ArrayList(segments), arrayListOf(), night.stages.firstOrNull()?.startEpochSec, night.stages.lastOrNull()?.endEpochSec)
            } ?: MetricMiniChart.Empty(context.getString(R.string.vb_r2_dtl_no_data))
            else -> {
                val points = (holder.filterKindLayout as List<Reading>).map { it.value.toFloat() }
                if (points.isEmpty()) MetricMiniChart.Empty(context.getString(R.string.vb_r2_dtl_no_data))
                else MetricMiniChart.SmoothLine(ArrayList(points), hours, R.color.vb_coral, points.min(), points.max(), unit, bounds.dayStart, bounds.dayEnd)
            }
        }
        val resting = (holder.filterTo as? Int)?.takeIf { card == TodayCardId.HR }
            ?.let { MetricKpiCell(context.getString(R.string.vb_detail_resting), it.toString(), unit) }
        val stats = listOfNotNull(resting) + if (vitals != null) listOf(
            MetricKpiCell(context.getString(R.string.vb_r2_dtl_kpi_lowest), vitals.min.toString(), unit),
            MetricKpiCell(context.getString(R.string.vb_r2_dtl_kpi_daily_avg), VitaBridgeUiHelpers.formatMetric(card, vitals.mean), unit),
            MetricKpiCell(context.getString(R.string.vb_r2_dtl_kpi_highest), vitals.max.toString(), unit),
        ) else listOfNotNull(goal?.let { MetricKpiCell(context.getString(R.string.vb_detail_goal), VitaBridgeUiHelpers.formatMetric(card, it), unit) })
        return MetricDayDetail(
            bounds.day,
            label(card, context),
            hero,
            if (value != null) unit else "",
            delta?.let { (if (it >= 0f) "+" else "−") + VitaBridgeUiHelpers.formatMetric(card, kotlin.math.abs(it)) },
            (delta ?: 0f) >= 0f,
            lamp,
            lampText,
            chart,
            stats,
            value != null,
        )
    }
}
