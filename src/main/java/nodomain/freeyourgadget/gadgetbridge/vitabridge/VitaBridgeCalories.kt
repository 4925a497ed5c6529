/*
 * Calorie estimation. The profile loaders take weight and body fat from user settings, a stored
 * scale snapshot or sample providers and pass them through profile, and estimateDailyEnergy then
 * combines estimateBmr with estimateWorkoutNetKcal.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.util.Collections
import kotlin.math.roundToInt
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil

/** Default gross MET per workout category. */
fun defaultGrossMet(category: WorkoutCategory): Double = when (category.ordinal) {
    // Values are picked by ordinal, so they follow the declaration order of
    // WorkoutCategory; reordering that enum silently changes each category's MET. Example:
    // ordinal 1 gives 8.3, which estimateWorkoutNetKcal turns into a net MET of 7.3.
    0 -> 4.0
    1 -> 8.3
    2 -> 7.5
    3 -> 3.5
    4 -> 7.0
    5 -> 4.5
    else -> throw NoWhenBranchMatchedException()
}

/**
 * Body fat percentage for [sample]: the effective composition of the latest stabilized sample of the
 * preceding two weeks, otherwise the composition of [sample] itself. Values outside 4–60 % give null.
 */
fun effectiveBodyFat(session: DaoSession, provider: TimeSampleProvider<*>, sample: WeightSample): Double? {
    val from = sample.timestamp - 1209600000L
    // The window start is clamped at 0 so early timestamps give no negative query bound;
    // the window ends at the sample itself, so later samples never count.
    val samples = provider.getAllSamples(if (from < 0L) 0L else from, sample.timestamp)
    val stabilized = VitaBridgeBodyFatStabilizer.stabilizeSamples(session, samples.filterIsInstance<WeightSample>())
    // The last stabilized sample that carries an effective composition wins.
    val latest = stabilized.lastOrNull { it.effectiveComposition != null }
    val composition = latest?.effectiveComposition
    // The sample's own composition is consulted only when no windowed sample had one, so
    // an implausible windowed value does not trigger this fallback.
    val bodyFat = if (composition != null) {
        composition.bodyFatPercent
    } else {
        BcdUtil.composition(session, sample)?.bodyFatPercent
    }
    // The range is inclusive: 4.0 and 60.0 are kept, while 3.9 becomes null.
    return bodyFat?.takeIf { it in 4.0f..60.0f }?.toDouble()
}

/** Katch–McArdle when a plausible body fat is known, Mifflin–St Jeor otherwise; never below 800 kcal. */
fun estimateBmr(profile: CalorieUserProfile): BmrResult {
    // Weight is clamped to 30–250 kg for both formulas, so an entered 20 kg counts as 30.
    val weightKg = profile.weightKg.coerceIn(30.0, 250.0)
    val bodyFatPercent = profile.bodyFatPercent
    // The lean-mass branch runs only for body fat within 4–60 %; a null or implausible
    // value uses the height, age and sex formula instead.
    if (bodyFatPercent != null && 4.0 <= bodyFatPercent && bodyFatPercent <= 60.0) {
        // Example: 80 kg at 20 % body fat gives 0.8 × 80 × 21.6 + 370 = 1752.4 kcal.
        val kcal = (1.0 - bodyFatPercent / 100.0) * weightKg * 21.6 + 370.0
        return BmrResult(if (kcal < 800.0) 800.0 else kcal, BmrMethod.KATCH_MCARDLE)
    }
    // Height is clamped to 100–240 cm and age to 12–100 years. Example: 180 cm, 80 kg, 30
    // years, male gives 1125 + 800 − 150 + 5 = 1780 kcal; the same inputs for a female
    // give 1614 kcal.
    val kcal = profile.heightCm.coerceIn(100.0, 240.0) * 6.25 + weightKg * 10.0 -
        profile.ageYears.coerceIn(12, 100) * 5.0 + (if (profile.isMale) 5.0 else -161.0)
    // The 800 kcal floor applies to both methods, and the reported method stays the same
    // when the floor replaces the computed value.
    return BmrResult(if (kcal < 800.0) 800.0 else kcal, BmrMethod.MIFFLIN_ST_JEOR)
}

/**
 * Energy of one day: the BMR share of the elapsed minutes plus, per hour, the active calories outside
 * workouts and the workouts' calories spread over their duration.
 */
fun estimateDailyEnergy(
    date: LocalDate,
    profile: CalorieUserProfile,
    minutesOfDay: Int,
    hourlyActiveKcal: FloatArray,
    workouts: List<UnifiedWorkout>,
    zone: ZoneId,
): DailyEnergyEstimate {
    // The BMR is spread evenly over the day and only elapsed minutes count: minutesOfDay
    // 720 with 1800 kcal per day gives 900 kcal. Minutes below 0 or above 1440 are
    // clamped.
    val bmr = estimateBmr(profile)
    val minutes = minutesOfDay.coerceIn(0, 1440)
    val kcalPerDay = bmr.kcalPerDay
    val bmrKcal = (minutes / 1440.0 * kcalPerDay).roundToInt()
    // Hours are fixed 60-minute slots from local midnight in zone, so on a day with a
    // clock change the 24 slots do not line up exactly with local clock hours.
    val dayStartMs = date.atStartOfDay(zone).toInstant().toEpochMilli()
    val hourly = FloatArray(24)
    val workoutKcal = ArrayList<Pair<UnifiedWorkout, Double>>(workouts.size)
    for (workout in workouts) {
        val activeCaloriesKcal = workout.activeCaloriesKcal
        // Each workout's calories come from estimateWorkoutNetKcal, but a positive
        // recorded value replaces the estimate for every category except STRENGTH, which
        // always keeps the estimate.
        var kcal = estimateWorkoutNetKcal(workout.category, workout.durationMinutes, workout.avgHeartRate, profile)
        if (workout.category != WorkoutCategory.STRENGTH && activeCaloriesKcal != null && activeCaloriesKcal > 0) {
            kcal = activeCaloriesKcal
        }
        workoutKcal.add(Pair(workout, kcal.toDouble()))
    }
    var restActiveTotal = 0.0
    var workoutTotal = 0.0
    // For each hour, workouts add calories in proportion to their overlap with the hour,
    // and the recorded active calories count only for the part of the hour not covered by
    // workouts, so the two are not counted twice.
    for (hour in 0 until 24) {
        val hourStart = hour * 3600000L + dayStartMs
        val hourEnd = hourStart + 3600000L
        var coveredMs = 0L
        var hourWorkoutKcal = 0.0
        for (pair in workoutKcal) {
            val workout = pair.first
            val kcal = pair.second
            val startTimeMs = workout.startTimeMs
            val endTimeMs = workout.endTimeMs
            val overlapStart = Math.max(hourStart, startTimeMs)
            val overlapEnd = Math.min(hourEnd, endTimeMs)
            if (overlapEnd > overlapStart) {
                val overlap = overlapEnd - overlapStart
                coveredMs += overlap
                // The 1 ms minimum keeps the division below from dividing by zero.
                var duration = endTimeMs - workout.startTimeMs
                if (duration < 1L) {
                    duration = 1L
                }
                // Example: a 300 kcal workout from 10:30 to 11:00 overlaps hour 10 for its
                // whole 30 minutes and adds all 300 kcal there; one from 10:30 to 11:30
                // adds 150 to hour 10 and 150 to hour 11.
                hourWorkoutKcal = overlap.toDouble() / duration * kcal + hourWorkoutKcal
            }
        }
        // Overlapping workouts can cover more than an hour in total, so coverage is capped
        // at 1 and the remaining share never goes negative. Example: 30 minutes covered
        // with 40 kcal recorded leaves 20 kcal.
        val covered = (coveredMs / 3.6E06).coerceIn(0.0, 1.0)
        // A missing entry (array shorter than 24) or a negative value counts as 0.
        val active = hourlyActiveKcal.getOrNull(hour)
        val hourActive = if (active != null) (if (active < 0.0f) 0.0f else active).toDouble() else 0.0
        val restOfHour = (1.0 - covered) * hourActive
        restActiveTotal += restOfHour
        workoutTotal += hourWorkoutKcal
        hourly[hour] = (restOfHour + hourWorkoutKcal).toFloat()
    }
    // Rounding is applied to the totals, not per hour, so the hourly array need not sum
    // exactly to the rounded figures.
    val restActiveRounded = restActiveTotal.roundToInt()
    val workoutRounded = workoutTotal.roundToInt()
    val activeTotal = restActiveRounded + workoutRounded
    return DailyEnergyEstimate(
        bmrKcal + activeTotal, bmrKcal, restActiveRounded, workoutRounded, activeTotal,
        kcalPerDay.roundToInt(), bmr.method, hourly
    )
}

/** Net (above resting) calories of a workout, from heart rate where it is usable, otherwise from METs. */
fun estimateWorkoutNetKcal(
    category: WorkoutCategory,
    durationMinutes: Int,
    avgHeartRate: Int?,
    profile: CalorieUserProfile,
): Int {
    // Durations under one minute count as one minute.
    val minutes = (if (durationMinutes < 1) 1 else durationMinutes).toDouble()
    val hours = minutes / 60.0
    val weightKg = profile.weightKg.coerceIn(30.0, 250.0)
    val bmrPerMinute = estimateBmr(profile).kcalPerDay / 1440.0
    val restingHr = profile.restingHrBpm.coerceIn(38, 100)
    // Maximum heart rate is estimated as 208 − 0.7 × age, held within 130–210: age 30
    // gives 187. Heart rates outside 55–220 bpm are treated as absent.
    val maxHr = (208.0 - profile.ageYears.coerceIn(12, 100) * 0.7).coerceIn(130.0, 210.0)
    val heartRate = avgHeartRate?.takeIf { it in 55..220 }
    // The branch is picked by the category's ordinal, so it depends on WorkoutCategory's
    // declaration order.
    val kcal: Double = when (category.ordinal) {
        // Ordinal 0 maps heart rate to a gross MET of 3.5 to 5.5 by its share of the heart
        // rate reserve, which is at least 40. Example: HR 130, resting 60, max 187 gives
        // 70 / 127 ≈ 0.55, a gross MET of 4.6 and net 3.6, so 70 kg over 30 minutes gives
        // about 126 kcal. Without heart rate a gross MET of 4.0 is used.
        0 -> {
            val grossMet = if (heartRate != null) {
                val reserve = maxHr - restingHr
                ((heartRate - restingHr) / (if (reserve < 40.0) 40.0 else reserve)).coerceIn(0.0, 1.0) * 2.0 + 3.5
            } else {
                4.0
            }
            val netMet = grossMet - 1.0
            (if (netMet < 1.5) 1.5 else netMet) * weightKg * hours
        }
        // Ordinals 1 to 4 use keytelGrossKcalPerMin minus the per-minute BMR, at least 1
        // kcal per minute, once heart rate is at least 12 bpm above resting; otherwise the
        // net MET from defaultGrossMet, at least 1.5, times weight and hours.
        1, 2, 3, 4 -> {
            if (heartRate != null && heartRate >= restingHr + 12) {
                Math.max(1.0, keytelGrossKcalPerMin(heartRate.toDouble(), profile) - bmrPerMinute) * minutes
            } else {
                val netMet = defaultGrossMet(category) - 1.0
                (if (netMet < 1.5) 1.5 else netMet) * weightKg * hours
            }
        }
        // Ordinal 5 starts from the MET estimate and, when heart rate is at least 15 bpm
        // above resting, averages it half and half with the heart-rate estimate; its net
        // MET has no 1.5 floor.
        5 -> {
            var metKcal = (defaultGrossMet(category) - 1.0) * weightKg * hours
            if (heartRate != null && heartRate >= restingHr + 15) {
                metKcal = metKcal * 0.5 +
                    Math.max(1.0, keytelGrossKcalPerMin(heartRate.toDouble(), profile) - bmrPerMinute) * minutes * 0.5
            }
            metKcal
        }
        else -> throw NoWhenBranchMatchedException()
    }
    // The result is at least 1 kcal, so even a zero-length workout contributes something.
    val rounded = kcal.roundToInt()
    return if (rounded < 1) 1 else rounded
}

/**
 * Gross kcal per minute from heart rate, at least 1.0:
 * male:   kcal/min = (-55.0969 + 0.6309·HR + 0.1988·W + 0.2017·A) / 4.184
 * female: kcal/min = (-20.4022 + 0.4472·HR − 0.1263·W + 0.074·A) / 4.184
 */
fun keytelGrossKcalPerMin(hrBpm: Double, profile: CalorieUserProfile): Double {
    // Weight and age are clamped like in estimateBmr, so all calorie estimates see the
    // same inputs.
    val w = profile.weightKg.coerceIn(30.0, 250.0)
    val age = profile.ageYears.coerceIn(12, 100).toDouble()
    val kjPerMin = if (profile.isMale) {
        -55.0969 + 0.6309 * hrBpm + 0.1988 * w + 0.2017 * age
    } else {
        -20.4022 + 0.4472 * hrBpm - 0.1263 * w + 0.0740 * age
    }
    // Dividing kilojoules by 4.184 gives kilocalories. Example: male, 140 bpm, 80 kg, 30
    // years gives (−55.0969 + 88.326 + 15.904 + 6.051) / 4.184 ≈ 13.19 kcal/min. Low heart
    // rates that would give less are raised to 1.0.
    return (kjPerMin / 4.184).coerceAtLeast(1.0)
}

/**
 * Current profile: weight from the stored user settings, then the latest scale snapshot, then the latest
 * sample of the first connected scale (which also gives the body fat). Failures keep what was found so far.
 */
fun loadUserProfile(context: Context): CalorieUserProfile {
    val user = ActivityUser()
    val userWeightKg = user.activityUserWeightKg
    // Precedence follows assignment order: each later source that yields a weight within
    // 30–250 kg overwrites the earlier one. The stored user weight is used only within
    // 30–250 kg, otherwise 70 kg.
    var weightKg = if (userWeightKg in 30..250) userWeightKg.toDouble() else 70.0
    var bodyFatPercent: Double? = null
    // runCatching swallows any failure, so a weight already taken from the snapshot
    // survives a later database error, and a failure before the snapshot leaves the user
    // weight in place.
    runCatching {
        val snapshot = VitaBridgeHealthStore.parseScale(
            VitaBridgeHealthStore(context).prefs.getString("vitabridge_scale_weighin_latest", null)
        )
        if (snapshot != null && snapshot.weightKg in 30.0f..250.0f) {
            weightKg = snapshot.weightKg.toDouble()
        }
        // use closes the read-only database handler when the block ends, also when it
        // throws.
        GBApplication.acquireDbReadOnly().use { handler ->
            val devices = Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList)
            // Each device's kind is read inside its own runCatching, so a device whose
            // coordinator throws is skipped rather than aborting the search; only the
            // first scale in the list is used.
            val scale = devices.firstOrNull { device ->
                runCatching { device.mDeviceType.deviceCoordinator.getDeviceKind(device) }.getOrNull() ==
                    DeviceCoordinator.DeviceKind.SCALE
            }
            if (scale != null) {
                val coordinator = scale.mDeviceType.deviceCoordinator
                // ensureNotClosed runs before each access to the session.
                handler.ensureNotClosed()
                val provider = coordinator.getWeightSampleProvider(scale, handler.session)
                val latest = provider?.getLatestSample() as WeightSample?
                if (provider != null && latest != null && latest.weightKg in 30.0f..250.0f) {
                    weightKg = latest.weightKg.toDouble()
                    handler.ensureNotClosed()
                    // Body fat only comes from this path; without a scale sample the
                    // profile has no body fat and estimateBmr uses its height, age and sex
                    // formula.
                    bodyFatPercent = effectiveBodyFat(handler.session, provider, latest)
                }
            }
        }
    }
    return profile(user, weightKg, bodyFatPercent)
}

/**
 * Profile as of the end of [date]: the latest valid weigh-in of any device up to then (with its body fat),
 * otherwise the latest scale snapshot, otherwise the stored user weight or 70 kg.
 */
fun loadUserProfileForDate(context: Context, date: LocalDate, zone: ZoneId): CalorieUserProfile {
    val user = ActivityUser()
    // Start of the next day minus 1 ms, the last millisecond of date in zone; a weigh-in
    // at exactly midnight belongs to the next day.
    val dayEndMs = date.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
    val handler = GBApplication.acquireDbReadOnly()
    val session = handler.session
    // Unlike loadUserProfile, failures here are not caught and reach the caller; the
    // handler is still closed by use.
    val fromScale = handler.use {
        val providers = ArrayList<TimeSampleProvider<*>>()
        // Every device with a weight sample provider takes part, not only scales.
        for (device in Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList)) {
            val coordinator = device.mDeviceType.deviceCoordinator
            handler.ensureNotClosed()
            val provider = coordinator.getWeightSampleProvider(device, session)
            if (provider != null) {
                providers.add(provider)
            }
        }
        // Returning null from the block falls through to the snapshot and then to the
        // stored user weight, neither of which supplies body fat.
        val weighIn = selectWeighIn(dayEndMs, providers) ?: return@use null
        val weightKg = weighIn.second.weightKg.toDouble()
        handler.ensureNotClosed()
        profile(user, weightKg, effectiveBodyFat(session, weighIn.first, weighIn.second))
    }
    if (fromScale != null) {
        return fromScale
    }
    val snapshot = VitaBridgeHealthStore.parseScale(
        VitaBridgeHealthStore(context).prefs.getString("vitabridge_scale_weighin_latest", null)
    )
    // The snapshot is read without regard to date, so it applies to any date that has no
    // weigh-in from a device.
    if (snapshot != null && snapshot.weightKg in 30.0f..250.0f) {
        return profile(user, snapshot.weightKg.toDouble(), null)
    }
    val userWeightKg = user.activityUserWeightKg
    return profile(user, if (userWeightKg in 30..250) userWeightKg.toDouble() else 70.0, null)
}

// Builds a profile from the stored user's height, gender and date of birth plus the given
// weight and body fat. Age is counted in full years up to today, clamped to 12–100, and is
// 28 when no date of birth is stored or reading it throws. Any gender value other than 0
// counts as male.
fun profile(base: ActivityUser, weightKg: Double, bodyFatPercent: Double?): CalorieUserProfile {
    val age = runCatching {
        val dateOfBirth = base.activityUserDateOfBirth
        if (dateOfBirth != null) {
            Period.between(dateOfBirth, LocalDate.now()).years.coerceIn(12, 100)
        } else {
            28
        }
    }.getOrDefault(28)
    return CalorieUserProfile(
        weightKg,
        base.heightCm.toDouble(),
        age,
        base.activityUserGender != 0,
        bodyFatPercent,
    )
}

/**
 * The newest valid weigh-in (30–250 kg) up to [dayEndMs] over all [providers]; if there is none,
 * the earliest valid first sample.
 */
internal fun selectWeighIn(
    dayEndMs: Long,
    providers: ArrayList<TimeSampleProvider<*>>,
): Pair<TimeSampleProvider<*>, WeightSample>? {
    // Samples outside 30–250 kg are dropped before comparing, so an implausible newer
    // reading never hides a valid older one from another provider.
    val onTime = ArrayList<Pair<TimeSampleProvider<*>, WeightSample>>()
    for (provider in providers) {
        val sample = (provider.getLatestSample(dayEndMs) as WeightSample?)
            ?.takeIf { it.weightKg in 30.0f..250.0f }
        if (sample != null) {
            onTime.add(Pair(provider, sample))
        }
    }
    // On equal timestamps maxByOrNull keeps the pair that came first in the list.
    val newest = onTime.maxByOrNull { it.second.timestamp }
    if (newest != null) return newest
    // Fallback when no provider has a valid sample up to dayEndMs: each provider's first
    // sample is considered, which may lie after dayEndMs.
    val firstSamples = ArrayList<Pair<TimeSampleProvider<*>, WeightSample>>()
    for (provider in providers) {
        val sample = (provider.getFirstSample() as WeightSample?)
            ?.takeIf { it.weightKg in 30.0f..250.0f }
        if (sample != null) {
            firstSamples.add(Pair(provider, sample))
        }
    }
    return firstSamples.minByOrNull { it.second.timestamp }
}
