/*
 * Builds one day's TodaySnapshot by loading recent workouts, a calorie profile and a core database
 * bundle in parallel, then deriving from them the resting heart rate, an energy estimate, a
 * workout summary, the nap list and the set of cards to show. All three async loads start before
 * any await, so they overlap. Everything after them runs in sequence and reads the core bundle.
 * The snapshot keeps every loaded value, and visibility is carried separately in cardsToShow.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.LocalSleep
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.loadCoreDbBundle
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.loadFingerprintedCalorieProfile
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotLoader.loadRecentWorkouts
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeRestingHrEstimator
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory
import nodomain.freeyourgadget.gadgetbridge.vitabridge.estimateDailyEnergy
import nodomain.freeyourgadget.vitabridge.R
import kotlin.math.roundToInt

/**
 * Runs in the caller's scope, so the async children are cancelled along with it. Day bounds come
 * in both milliseconds and seconds because the core bundle takes both units and the platform
 * resting-HR reader takes seconds.
 */
internal suspend fun CoroutineScope.loadFreshSnapshot(
    context: Context,
    day: LocalDate,
    isToday: Boolean,
    zone: ZoneId,
    dayStartMs: Long,
    dayEndMs: Long,
    dayStartSec: Long,
    dayEndSec: Long,
    devices: List<GBDevice>,
    sleepRange: IntArray,
    localSleep: LocalSleep,
    fingerprint: String,
): TodaySnapshot {
    // Workouts, calorie profile and core DB data load concurrently.
    val workoutsDeferred = async {
        loadRecentWorkouts(context, zone, day)
    }
    val calorieProfileDeferred = async {
        loadFingerprintedCalorieProfile(context, isToday, day, fingerprint, zone)
    }
    val coreDeferred = async {
        loadCoreDbBundle(
            context, devices, day, isToday, zone,
            dayStartSec, dayEndSec, dayStartMs, dayEndMs,
            sleepRange, localSleep
        )
    }

    // Awaiting in this order only sequences the results, since the three loads already run at the
    // same time. An exception from any of them propagates out of this function.
    val recentWorkouts = workoutsDeferred.await()
    val calorieProfile = calorieProfileDeferred.await()
    val db = coreDeferred.await()

    // Resting HR resolution needs the device value from the core bundle, so it runs afterwards.
    val hr = db.hr?.let { coreHr ->
        val resting: Int? = VitaBridgeRestingHrEstimator.resolve(
            sensorRestingHrBpm = coreHr.deviceResting,
            healthConnectReader = { RestingHrTask(context, dayStartSec, dayEndSec)() },
            fallbackHrValues = coreHr.samples,
        )
        // Min, max and average come from the same one-second samples given to the resolver, so
        // they describe the day's raw readings rather than the resolved resting value.
        val samples = coreHr.samples
        // Without any resting value the card shows 0 for it rather than losing the day.
        TodaySnapshot.HrData(coreHr.latest, resting ?: 0, samples.min(), samples.max(), samples.average().roundToInt())
    }

    // Naps are loaded after the parallel phase, with the same sleepRange and localSleep that were
    // given to the core bundle.
    val metricNaps = VitaBridgeMetricDetailRepository.loadSleepNaps(context, sleepRange, localSleep)

    // Any exception from the estimate turns into null kcal data. That hides the KCAL card instead
    // of failing the whole snapshot, and the same happens when no calorie profile was loaded.
    val kcalData = calorieProfile?.let { profile ->
        runCatching {
            // For today, elapsed minutes limit the estimate to the time so far: at 14:30 local
            // time this is 14*60+30 = 870. A past day counts the full 1440 minutes.
            val elapsed = if (isToday) {
                val n = LocalTime.now(zone)
                n.hour * 60 + n.minute
            } else 24 * 60
            val est = estimateDailyEnergy(
                date = day, profile = profile, minutesOfDay = elapsed,
                hourlyActiveKcal = db.hourlyBand, workouts = recentWorkouts, zone = zone
            )
            TodaySnapshot.KcalData(
                total = est.totalKcal,
                active = est.totalActiveKcal,
                resting = est.restingKcal,
            )
        }.getOrNull()
    }
    // Only workouts whose start falls on the requested day in the given zone qualify. When several
    // do, the one with the latest start wins.
    val todayWorkout = recentWorkouts
        .filter { Instant.ofEpochMilli(it.startTimeMs).atZone(zone).toLocalDate() == day }
        .maxByOrNull { it.startTimeMs }
    val workoutData = todayWorkout?.let { w ->
        val t = Instant.ofEpochMilli(w.startTimeMs).atZone(zone)
        val durStr = context.getString(R.string.vb_r2_tdy_unit_min_value, w.durationMinutes)
        // The subtitle holds start time and duration, then average heart rate and distance only
        // when each is positive, all joined by a middle dot. For example, 5234 meters renders as
        // 5.2 km.
        val parts = buildList {
            add("%02d:%02d".format(Locale.US, t.hour, t.minute))
            add(durStr)
            w.avgHeartRate?.takeIf { it > 0 }?.let { add(context.getString(R.string.vb_r2_tdy_workout_avg_hr, it.toInt())) }
            w.distanceMeters?.takeIf { it > 0.0 }?.let {
                add("%.1f km".format(Locale.US, it / 1000.0))
            }
        }
        // Calories of zero or less become null. shareStrengthSet is true only for strength
        // workouts.
        TodaySnapshot.WorkoutData(
            raw = w,
            title = w.title,
            meta = parts.joinToString(" · "),
            calories = w.activeCaloriesKcal?.takeIf { it > 0 },
            source = w.sourceLabel,
            isStrength = w.category == WorkoutCategory.STRENGTH,
        )
    }

    // A past day without any recorded data: the kcal card is hidden, and the weight card only
    // shows when the weight was measured on that day.
    val noRecordedDay = !isToday && todayWorkout == null && hr == null &&
        db.sleep == null && metricNaps.isEmpty() && db.hrv == null &&
        db.steps == null && db.distance == null && db.activeTime == null &&
        db.stress == null && db.spo2 == null &&
        (db.weight?.timestampMs?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() != day } ?: true)

    // A card is included only when its data exists. KCAL also requires that the day is not an
    // empty past day. WEIGHT always shows for today when present, but on a past day only when
    // noRecordedDay is false.
    val cardsToShow: Set<VitaBridgeTodayLayoutEngine.TodayCardId> = listOfNotNull(
        if (kcalData != null && !noRecordedDay) VitaBridgeTodayLayoutEngine.TodayCardId.KCAL else null,
        if (hr != null) VitaBridgeTodayLayoutEngine.TodayCardId.HR else null,
        if (db.sleep != null || metricNaps.isNotEmpty()) VitaBridgeTodayLayoutEngine.TodayCardId.SLEEP else null,
        if (db.hrv != null) VitaBridgeTodayLayoutEngine.TodayCardId.HRV else null,
        if (db.steps != null) VitaBridgeTodayLayoutEngine.TodayCardId.STEPS else null,
        if (db.distance != null) VitaBridgeTodayLayoutEngine.TodayCardId.DISTANCE else null,
        if (db.activeTime != null) VitaBridgeTodayLayoutEngine.TodayCardId.ACTIVE_TIME else null,
        if (db.stress != null) VitaBridgeTodayLayoutEngine.TodayCardId.STRESS else null,
        if (db.spo2 != null) VitaBridgeTodayLayoutEngine.TodayCardId.SPO2 else null,
        if (db.weight != null && (isToday || !noRecordedDay)) VitaBridgeTodayLayoutEngine.TodayCardId.WEIGHT else null,
        if (workoutData != null) VitaBridgeTodayLayoutEngine.TodayCardId.WORKOUT else null,
        if (db.goals != null) VitaBridgeTodayLayoutEngine.TodayCardId.GOALS else null,
    ).toSet()

    // Nap count and total minutes include every nap returned, even those that match a major sleep
    // period.
    val napCount = metricNaps.size
    val napTotalMin = metricNaps.sumOf { it.durationMinutes }
    // Start/end pairs of the major sleep periods from the local sleep data.
    val majorStarts = localSleep.sessions
        .distinctBy { it.startMillis to it.endMillis }
        .sortedBy { it.startMillis }
        .mapTo(hashSetOf()) { it.startMillis to it.endMillis }
    // isLocal is true only when a nap's exact start and end pair equals one of the major sleep
    // periods, so a nap that differs by one millisecond at either end does not match.
    val napItems = metricNaps.map { nap ->
        TodaySnapshot.NapData(
            startEpochMs = nap.startMillis,
            endEpochMs = nap.endMillis,
            durationMinutes = nap.durationMinutes,
            source = nap.source,
            isLocal = (nap.startMillis to nap.endMillis) in majorStarts
        )
    }

    // Values whose cards were left out of cardsToShow are still passed through unchanged.
    return TodaySnapshot(
        day = day,
        devices = devices,
        availableIds = cardsToShow,
        kcal = kcalData,
        hr = hr,
        sleep = db.sleep,
        hrv = db.hrv,
        steps = db.steps,
        distance = db.distance,
        activeTime = db.activeTime,
        stress = db.stress,
        spo2 = db.spo2,
        weight = db.weight,
        workout = workoutData,
        goals = db.goals,
        napCount = napCount,
        napMinutes = napTotalMin,
        naps = ArrayList(napItems),
        stressMin = db.stressMin,
        stressMax = db.stressMax,
    )
}
