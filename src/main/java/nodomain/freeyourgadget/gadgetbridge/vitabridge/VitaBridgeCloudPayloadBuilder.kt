/*
 * Turns Health Connect sync records and locally stored workouts, weigh-ins and vitals into
 * CloudRecord rows with JSON payloads. It also merges those rows with a second record list and
 * packs records, deletions, events and devices into size-limited ingest request bodies.
 * fromSyncRecords builds one filtered heart-rate series first and reuses it for daily summaries,
 * sleep statistics, exercise statistics and workout series. mergeAndDeduplicateWithSuperseded
 * works type by type: the exercise step fills a map of superseded keys that the later
 * workout-series step and the deletion list depend on. buildChunkedIngestBodies passes every
 * record and event payload through sanitizeJsonObject before measuring and serialising it. Record
 * keys use an "hc:" prefix for Health Connect ids and "local:" for locally derived rows, and the
 * merge branches on those prefixes.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.TreeMap
import java.util.TreeSet

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.TodaySnapshot.SleepStageSegment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.notes.VitaBridgeStrengthNotesParser
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.KmSplit
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSample
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSummary
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeWorkoutTrackLoader

import org.json.JSONArray
import org.json.JSONObject
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.VitaBridgeTrackAnalytics

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Builds cloud records and ingest request bodies. Location and raw sensor keys are stripped by
 * [sanitizeJsonObject]; route points only survive at the top level of exercise sessions.
 */
object VitaBridgeCloudPayloadBuilder {
    /*
     * The value types that carry records, deletions, events, user settings and merge results
     * for one payload. Each nested data class is built and
     * passed around on its own, with Kotlin's generated equality and copy.
     */
    /**
     * copy() is shallow, so a copied record shares the same mutable payload object.
     */
    data class CloudRecord(
        val recordType: String,
        val recordKey: String,
        val localDate: String,
        val recordedAt: String,
        val payload: JSONObject
    )

    /**
     * recordType is nullable, so a deletion can name its record by key alone.
     */
    data class CloudDeletion(
        val recordKey: String,
        val recordType: String?
    )

    data class CloudEvent(
        val clientEventId: String,
        val eventType: String,
        val localDate: String,
        val occurredAt: String,
        val device: JSONObject?,
        val payload: JSONObject
    )

    data class UserContext(
        val heightCm: Int,
        val ageYears: Int,
        val calibrationWaistCm: Float?,
        val includeWorkoutNotes: Boolean,
        val includeWorkoutRoutes: Boolean,
        val hideRouteEndpoints: Boolean
    )

    /**
     * Every measure except timeMs defaults to null, so a point can carry any subset of readings.
     */
    data class WorkoutSeriesPoint(
        val timeMs: Long,
        val hrBpm: Int? = null,
        val paceSecPerKm: Int? = null,
        val altitudeM: Double? = null,
        val cadenceSpm: Int? = null
    )

    // Keys that must never leave the device
    val BLACKLISTED_KEYS = setOf(
        "mac_address", "bluetooth_address", "bt_address",
        "real_name", "full_name", "phone", "phone_number", "email",
        "avatar", "avatar_base64",
        "notification_body", "notification_text",
        "alarms", "watchface_files"
    )

    /** Location and raw sensor series keys stripped from uploaded payloads at any depth. */
    val DISALLOWED_UNSTRUCTURED_SENSOR_KEYS = setOf(
        "route",
        "gps_points",
        "gps_route",
        "coordinates",
        "latitude",
        "longitude",
        "lat",
        "lng",
        "lon",
        "raw_samples",
        "samples",
        "hr_series",
        "heart_rate_samples",
        "speed_samples",
        "deltas"
    )

    /**
     * Distance cut from each end of a route when hideRouteEndpoints is set. buildRoutePointsJson
     * also reports this same constant, rounded to an Int, as route_trimmed_meters, so changing it
     * changes both the cut and the reported figure.
     */
    private const val ROUTE_ENDPOINT_TRIM_METERS = 200.0

    /**
     * Converts Health Connect sync records into cloud records.
     */
    fun fromSyncRecords(
        syncRecords: SyncRecords,
        zone: ZoneId,
        context: UserContext,
        useActivity: Boolean
    ): ArrayList<CloudRecord> {
        // Records are appended in a fixed order: daily summaries, sleep sessions, body
        // composition, exercise sessions each directly followed by its workout series, then vital
        // points. Callers receive that order unchanged.
        val records = ArrayList<CloudRecord>()

        // 1. Heart rate and speed series used to enrich daily summaries, sleep and exercises
        val hrSeriesList = ArrayList<Pair<Long, Int>>()
        // Only samples in 30..240 bpm are kept, as (epoch ms, bpm) pairs. A sample whose time
        // fails to parse gets epoch 0; the sleep and exercise filters exclude it because their
        // windows start at a positive startMs, and the daily summary skips non-positive epochs.
        for (session in syncRecords.heartRate) {
            for (sample in session.samples) {
                if (sample.bpm in 30..240) {
                    val epoch = epochMsFromIso(sample.time)
                    hrSeriesList.add(epoch to sample.bpm.toInt())
                }
            }
        }

        // Speed samples are gathered only when useActivity is true. They feed nothing but the
        // synthetic pace points of workout series, which are built under the same flag. Non-finite
        // and non-positive speeds are dropped here.
        val speedSeriesList = if (useActivity) {
            val list = ArrayList<Pair<Long, Double>>()
            for (session in syncRecords.speed) {
                for (sample in session.samples) {
                    if (sample.metersPerSecond.isFinite() && sample.metersPerSecond > 0.0) {
                        val epoch = epochMsFromIso(sample.time)
                        list.add(epoch to sample.metersPerSecond)
                    }
                }
            }
            list
        } else {
            emptyList()
        }

        // 2. Daily summaries
        records.addAll(buildDailySummariesFromHc(syncRecords, hrSeriesList, zone))

        // 3. Sleep sessions grouped by the local date they end on
        val sessionsByDate = LinkedHashMap<String, ArrayList<SleepSessionEntry>>()
        // Sessions are grouped by the local date of their end time, so a night starting before
        // midnight lands on the following day. The same date string becomes the record's
        // localDate.
        for (session in syncRecords.sleepSessions) {
            val date = localDateFromIso(session.endTime, zone)
            sessionsByDate.getOrPut(date) { ArrayList() }.add(session)
        }

        for ((date, entries) in sessionsByDate) {
            // The first pass computes stage totals for every session of the date, so the primary
            // session can be chosen before any payload is written in the second pass.
            val durationMap = LinkedHashMap<SleepSessionEntry, SleepStats>()
            for (entry in entries) {
                var deep = 0L; var light = 0L; var rem = 0L; var asleep = 0L; var awake = 0L; var awakeCount = 0
                for (st in entry.stages) {
                    // Stage length is in whole seconds and clamped at zero, so reversed or
                    // unparsable stage times add nothing. Seconds are summed per session and
                    // converted to minutes once, which avoids losing a partial minute per stage.
                    val duration = ((epochMsFromIso(st.endTime) - epochMsFromIso(st.startTime)) / 1000).coerceAtLeast(0L)
                    when (st.stage) {
                        5 -> deep += duration // deep
                        4 -> light += duration // light
                        6 -> rem += duration // rem
                        2 -> asleep += duration // sleeping
                        1, 7, 3 -> { // awake
                            awake += duration
                            // awakeCount counts awake stage entries of positive length, not merged
                            // wake periods; two adjacent awake entries therefore count as two.
                            if (duration > 0) awakeCount++
                        }
                    }
                }
                // Deep, light, REM and generic sleeping seconds together, in whole minutes.
                // Example: 5400 s deep + 10800 s light + 3600 s REM = 19800 s, which gives 330
                // minutes.
                val slept = (deep + light + rem + asleep) / 60
                val bounds = ((epochMsFromIso(entry.endTime) - epochMsFromIso(entry.startTime)) / 60000).toInt().coerceAtLeast(0)
                // When no sleeping stage has any length, the total falls back to session length
                // minus awake minutes. A 480-minute session with 30 awake minutes gives 450; a
                // session with no stages at all reports its full length.
                val total = if (slept > 0) slept.toInt() else (bounds - (awake / 60).toInt()).coerceAtLeast(0)
                durationMap[entry] = SleepStats(total, (deep / 60).toInt(), (light / 60).toInt(), (rem / 60).toInt(), (awake / 60).toInt(), awakeCount)
            }

            // Mark primary main sleep and isolated naps
            val primaryId = entries.maxByOrNull { durationMap.getValue(it).totalSleepMinutes }?.hcId

            // primaryId comes from maxByOrNull, which keeps the first session on a tie, so among
            // equal totals the earliest in the list is treated as the main sleep.
            for (session in entries) {
                val stats = durationMap.getValue(session)
                val startMs = epochMsFromIso(session.startTime)
                val endMs = epochMsFromIso(session.endTime)
                // A nap needs a total between 1 and 179 minutes, at least two sessions on the
                // date, and a different id from the primary. A lone 90-minute session is therefore
                // never a nap, and neither is any session of 180 minutes or more.
                val isNap = stats.totalSleepMinutes in 1 until 180 && entries.size > 1 && session.hcId != primaryId

                // Compute matching sleep heart rates
                val sleepHrs = if (startMs > 0 && endMs > startMs) {
                    // The inclusive session window selects heart-rate samples for the sleep
                    // statistics. The whole series is scanned again for every session.
                    hrSeriesList.filter { it.first in startMs..endMs }.map { it.second }
                } else {
                    emptyList()
                }

                val payload = JSONObject().apply {
                    put("start_time", session.startTime)
                    put("end_time", session.endTime)
                    put("is_nap", isNap)
                    put("total_sleep_minutes", stats.totalSleepMinutes)
                    put("deep_minutes", stats.deepMinutes)
                    put("light_minutes", stats.lightMinutes)
                    put("rem_minutes", stats.remMinutes)
                    put("awake_minutes", stats.awakeMinutes)
                    put("awake_count", stats.awakeCount)
                    put("data_origin", session.dataOrigin)
                    // HR keys are added only when at least one sample fell inside the window, so
                    // an absent key means no data rather than zero.
                    if (sleepHrs.isNotEmpty()) {
                        put("sleep_hr_avg", round1(sleepHrs.average()))
                        put("sleep_hr_min", sleepHrs.min())
                        put("sleep_hr_max", sleepHrs.max())
                    }
                    // Stage codes are turned into canonical names. Entries with unknown codes or
                    // non-positive length are dropped, and the rest are sorted, merged and
                    // formatted by buildSleepStagesFromSegments. A null result leaves stages out
                    // of the payload.
                    if (session.stages.isNotEmpty()) {
                        buildSleepStagesFromSegments(
                            session.stages.mapNotNull { st ->
                                val stageName = when (st.stage) {
                                    5 -> "deep"
                                    4 -> "light"
                                    6 -> "rem"
                                    2 -> "sleeping"
                                    1, 7, 3 -> "awake"
                                    else -> null
                                }
                                if (stageName == null) {
                                    null
                                } else {
                                    val segStartMs = epochMsFromIso(st.startTime)
                                    val segEndMs = epochMsFromIso(st.endTime)
                                    if (segStartMs <= 0L || segEndMs <= segStartMs) {
                                        null
                                    } else {
                                        SleepStageSegment(
                                            startEpochMs = segStartMs,
                                            endEpochMs = segEndMs,
                                            stage = stageName
                                        )
                                    }
                                }
                            },
                            zone
                        )?.let { put("stages", it) }
                    }
                }
                // recordedAt is the raw end-time string from the session, not reformatted in the
                // zone, while localDate is the zone-adjusted end date computed above.
                records.add(CloudRecord("sleep_session", "hc:${session.hcId}", date, session.endTime, payload))
            }
        }

        // 4. Process and convert body composition with weight overlays
        val bodyFatIndex = syncRecords.bodyFat.map { epochMsFromIso(it.time) to it }
        // Each companion series is indexed once as (epoch ms, record) pairs. Entries whose time
        // fails to parse get 0, and nearestWithin ignores them.
        val boneIndex = syncRecords.boneMass.map { epochMsFromIso(it.time) to it }
        val waterIndex = syncRecords.bodyWaterMass.map { epochMsFromIso(it.time) to it }
        val leanIndex = syncRecords.leanBodyMass.map { epochMsFromIso(it.time) to it }
        val bmrIndex = syncRecords.basalMetabolicRate.map { epochMsFromIso(it.time) to it }

        // One body_composition record is emitted per weight entry. Fat, bone, water, lean-mass and
        // BMR readings without a weight nearby are never sent on their own.
        for (weight in syncRecords.weight) {
            val epochMs = epochMsFromIso(weight.time)
            // Match sibling values within 2-minute proximity windows
            val bodyFatPct = nearestWithin(epochMs, bodyFatIndex)?.percentage?.toDouble()
            val leanKg = nearestWithin(epochMs, leanIndex)?.massKg?.toDouble()
            val bodyWaterKg = nearestWithin(epochMs, waterIndex)?.massKg?.toDouble()
            val boneKg = nearestWithin(epochMs, boneIndex)?.massKg?.toDouble()
            val bmrKcal = nearestWithin(epochMs, bmrIndex)?.kcalPerDay?.toDouble()

            val payload = JSONObject().apply {
                put("time", weight.time)
                put("weight_kg", round2(weight.weightKg))
                put("data_origin", weight.dataOrigin)
                // BMI is left out unless weight is positive and height is 50..260 cm. Example: 70
                // kg at 175 cm gives 70 / 1.75² = 22.857, stored as 22.9.
                computeBmi(weight.weightKg, context.heightCm)?.let { put("bmi", it) }
                
                if (bodyFatPct != null) put("body_fat_percent", round1(bodyFatPct))
                if (leanKg != null) put("lean_body_mass_kg", round2(leanKg))
                if (bodyWaterKg != null) put("body_water_mass_kg", round2(bodyWaterKg))
                if (boneKg != null) put("bone_mass_kg", round2(boneKg))
                if (bmrKcal != null) put("bmr_kcal", bmrKcal.roundToInt())
                // The waist value comes from the user context rather than from the reading, so
                // every weigh-in in one call carries the same figure.
                context.calibrationWaistCm?.takeIf { it.isFinite() && it > 0f }?.let {
                    put("calibration_waist_cm", round1(it.toDouble()))
                }
            }
            records.add(CloudRecord("body_composition", "hc:${weight.hcId}", localDateFromIso(weight.time, zone), weight.time, payload))
        }

        // 5. Exercise sessions
        for (session in syncRecords.exerciseSessions) {
            // The calorie and distance sums below count every record that overlaps the session at
            // all, adding its full amount without prorating. A sum of zero becomes null, and the
            // payload key is then omitted.
            val startMs = epochMsFromIso(session.startTime)
            val endMs = epochMsFromIso(session.endTime)
            // Duration is floored to whole minutes but raised to 1 for any positive span, so a
            // 30-second session reports 1. Reversed or unparsable bounds give 0, which later
            // disables pace and HR zones.
            val durationMinutes = if (endMs > startMs) ((endMs - startMs) / 60_000L).toInt().coerceAtLeast(1) else 0
            
            // Match active calories totals that occurred during this time window
            val activeCalories = syncRecords.activeCaloriesBurned
                .filter { cal -> epochMsFromIso(cal.startTime) < endMs && epochMsFromIso(cal.endTime) > startMs }
                .sumOf { it.kcal }.takeIf { it > 0.0 }

            // Match distance gained (meters) that occurred during this exact session bounds
            val totalDistance = syncRecords.distance
                .filter { dist -> epochMsFromIso(dist.startTime) < endMs && epochMsFromIso(dist.endTime) > startMs }
                .sumOf { it.meters }.takeIf { it > 0.0 }

            // Match heart rate readings that occurred during session
            val sessionHrs = if (startMs > 0 && endMs > startMs) {
                // Session heart rates use the inclusive window and are held as Float, so the same
                // list feeds the averages and computeHrZonesMinutes.
                hrSeriesList.filter { it.first in startMs..endMs }.map { it.second.toFloat() }
            } else {
                emptyList()
            }

            // A track summary exists only when the session carries route points. A null summary
            // means no splits and no route_points, and the workout series is then built from the
            // HR and speed samples instead.
            val localTrackSummary = if (session.route.isNotEmpty()) {
                val sessionSamples = session.route.map { point ->
                    val altM = point.altitudeM?.takeIf { it.isFinite() }
                    // A route point whose time fails to parse keeps a null timestamp instead of 0,
                    // so later time offsets skip it.
                    val tMs = epochMsFromIso(point.time).takeIf { it > 0 }
                    TrackSample(
                        lat = point.latitude,
                        lon = point.longitude,
                        elevationMeters = altM,
                        timestampMs = tMs
                    )
                }
                // Heart rates for the track are taken from 90 s before the start to 90 s after the
                // end, wider than the session window. They are handed with the samples to
                // VitaBridgeWorkoutTrackLoader.enrichTrackHeartRates.
                val enrichedSessionSamples = VitaBridgeWorkoutTrackLoader.enrichTrackHeartRates(
                    sessionSamples,
                    if (startMs > 0 && endMs > startMs) {
                        hrSeriesList.filter { it.first in (startMs - 90_000L)..(endMs + 90_000L) }
                    } else {
                        emptyList()
                    }
                )
                // Exercise-type codes choose the category passed with the enriched samples to
                // VitaBridgeTrackAnalytics.analyze; unlisted codes become OTHER. This table is separate from
                // normalizedExerciseKind, which is used only when matching records during merges.
                val category = when (session.exerciseType) {
                    56, 57 -> WorkoutCategory.RUNNING
                    79 -> WorkoutCategory.WALKING
                    8, 9 -> WorkoutCategory.CYCLING
                    73, 74 -> WorkoutCategory.SWIMMING
                    13, 70 -> WorkoutCategory.STRENGTH
                    81 -> WorkoutCategory.STRENGTH
                    else -> WorkoutCategory.OTHER
                }
                VitaBridgeTrackAnalytics.analyze(enrichedSessionSamples, category)
            } else {
                null
            }

            val payload = JSONObject().apply {
                put("exercise_type", session.exerciseType)
                put("start_time", session.startTime)
                put("end_time", session.endTime)
                put("duration_minutes", durationMinutes)
                put("data_origin", session.dataOrigin)
                // This flag reflects only that route points exist. Whether coordinates are
                // uploaded depends on includeWorkoutRoutes further down.
                put("has_gps_route_locally", session.route.isNotEmpty())
                session.title?.takeIf { it.isNotBlank() }?.let { put("title", it) }
                activeCalories?.let { put("active_calories_kcal", it.roundToInt()) }
                totalDistance?.let {
                    put("distance_meters", round1(it))
                    // Pace needs at least 100 m and a positive duration. It uses the exact
                    // millisecond span, not the rounded minutes. Example: 1800 s over 5000 m gives
                    // 1800 / 5 = 360 s per km.
                    if (durationMinutes > 0 && it >= 100.0) {
                        val paceSecPerKm = ((endMs - startMs) / 1000.0 / (it / 1000.0)).roundToInt()
                        put("avg_pace_sec_per_km", paceSecPerKm)
                    }
                }
                if (sessionHrs.isNotEmpty()) {
                    put("avg_heart_rate", sessionHrs.average().roundToInt())
                    put("max_heart_rate", sessionHrs.max().roundToInt())
                    // Zone minutes are scaled to the rounded duration in minutes, not to the
                    // sample span.
                    computeHrZonesMinutes(sessionHrs, durationMinutes, context.ageYears)?.let {
                        put("hr_zones_minutes", it)
                    }
                }
                localTrackSummary?.let {
                    buildKmSplitsJson(it.splits)?.let { splits ->
                        put("km_splits", splits)
                    }
                    // Coordinates are attached only when the context allows routes.
                    // route_trimmed_meters appears only when endpoint hiding is on and a route of
                    // at least two points survived.
                    if (context.includeWorkoutRoutes) {
                        buildRoutePointsJson(it.validPoints, startMs, context.hideRouteEndpoints)?.let { (pts, trimmed) ->
                            put("route_points", pts)
                            if (trimmed > 0) {
                                put("route_trimmed_meters", trimmed)
                            }
                        }
                    }
                }

                if (session.segments.isNotEmpty()) {
                    val segmentsArray = JSONArray()
                    // At most 100 segments are sent; any further segments are dropped, and nothing
                    // in the payload shows that.
                    for (seg in session.segments.take(100)) {
                        segmentsArray.put(JSONObject().apply {
                            put("segment_type", seg.segmentType)
                            put("repetitions", seg.repetitions)
                            put("start_time", seg.startTime)
                            put("end_time", seg.endTime)
                        })
                    }
                    put("segments", segmentsArray)
                }

                // Notes are parsed into strength exercises whenever they are present, even when
                // includeWorkoutNotes is false. Only the raw text, cut to 4000 characters, depends
                // on that flag.
                val rawNotes = session.notes?.takeIf { it.isNotBlank() }
                if (rawNotes != null) {
                    buildStrengthSummaryJson(rawNotes, session.dataOrigin)?.let { put("strength_exercises", it) }
                    if (context.includeWorkoutNotes) {
                        put("notes", rawNotes.take(4_000))
                    }
                }
            }
            // Exercise records are dated and stamped by the session start, unlike sleep records,
            // which use the end.
            records.add(CloudRecord("exercise_session", "hc:${session.hcId}", localDateFromIso(session.startTime, zone), session.startTime, payload))
            val trackSummaryForSeries = localTrackSummary
            // A series needs useActivity and a valid window. Track points are preferred when the
            // summary has any valid points; otherwise HR samples and speed samples inside the
            // inclusive window become separate points.
            if (useActivity && startMs > 0 && endMs > startMs) {
                val seriesPoints = if (trackSummaryForSeries != null && trackSummaryForSeries.validPoints.isNotEmpty()) {
                    extractWorkoutSeriesPointsFromTrack(trackSummaryForSeries.validPoints)
                } else {
                    val syntheticPoints = ArrayList<WorkoutSeriesPoint>()
                    // HR and pace arrive as separate points here; buildWorkoutSeriesRecord joins
                    // those that fall in the same whole second.
                    for ((ts, bpm) in hrSeriesList) {
                        if (ts in startMs..endMs) {
                            syntheticPoints.add(WorkoutSeriesPoint(timeMs = ts, hrBpm = bpm))
                        }
                    }
                    for (sample in speedSeriesList) {
                        if (sample.first in startMs..endMs) {
                            // Speeds below 0.28 m/s, or ones whose pace falls outside 60..3600
                            // s/km, produce no point.
                            val paceSecPerKm = speedToPaceSecPerKm(sample.second)
                            if (paceSecPerKm != null) {
                                syntheticPoints.add(WorkoutSeriesPoint(timeMs = sample.first, paceSecPerKm = paceSecPerKm))
                            }
                        }
                    }
                    syntheticPoints
                }
                // The series key equals the exercise record key. mergeAndDeduplicateWithSuperseded
                // depends on this when it remaps workout series through superseded exercise keys.
                buildWorkoutSeriesRecord(
                    workoutRecordKey = "hc:${session.hcId}",
                    startMs = startMs,
                    endMs = endMs,
                    points = seriesPoints,
                    zone = zone,
                    dataOrigin = session.dataOrigin
                )?.let { records.add(it) }
            }
        }

        // 6. Process vital points
        for (pressure in syncRecords.bloodPressure) {
            // Blood pressure has no value field; the vital merge compares systolic and diastolic
            // directly instead.
            val payload = JSONObject().apply {
                put("vital_type", "blood_pressure")
                put("systolic_mmhg", round1(pressure.systolicMmHg))
                put("diastolic_mmhg", round1(pressure.diastolicMmHg))
                put("data_origin", pressure.dataOrigin)
            }
            records.add(CloudRecord("vital_point", "hc:${pressure.hcId}", localDateFromIso(pressure.time, zone), pressure.time, payload))
        }

        for (glucose in syncRecords.bloodGlucose) {
            val payload = JSONObject().apply {
                put("vital_type", "blood_glucose")
                // Both units are sent. value mirrors the mmol/L figure, and that is what vital
                // deduplication compares, within 0.05.
                put("level_mmol_l", round2(glucose.levelMmolL))
                put("level_mg_dl", round1(glucose.levelMgDl))
                put("value", round2(glucose.levelMmolL))
                put("meal_type", glucose.mealType)
                put("data_origin", glucose.dataOrigin)
            }
            records.add(CloudRecord("vital_point", "hc:${glucose.hcId}", localDateFromIso(glucose.time, zone), glucose.time, payload))
        }

        for (temp in syncRecords.bodyTemperature) {
            val payload = JSONObject().apply {
                put("vital_type", "body_temperature")
                put("temperature_celsius", round2(temp.temperatureCelsius))
                put("value", round2(temp.temperatureCelsius))
                put("data_origin", temp.dataOrigin)
            }
            records.add(CloudRecord("vital_point", "hc:${temp.hcId}", localDateFromIso(temp.time, zone), temp.time, payload))
        }

        for (skinTemp in syncRecords.skinTemperature) {
            // Only summary statistics of the deltas reach the payload. A deltas key would in any
            // case be removed by sanitizeJsonObject.
            val deltas = skinTemp.deltas.map { it.deltaCelsius }
            val payload = JSONObject().apply {
                put("vital_type", "skin_temperature")
                put("start_time", skinTemp.startTime)
                put("end_time", skinTemp.endTime)
                put("data_origin", skinTemp.dataOrigin)
                val baseline = skinTemp.baselineCelsius
                // value is set only when a baseline exists. Without it the vital merge cannot
                // compare two skin readings, so both are kept.
                if (baseline != null) {
                    val baselineValue = baseline.toDouble()
                    put("baseline_celsius", round2(baselineValue))
                    put("value", round2(baselineValue))
                }
                if (deltas.isNotEmpty()) {
                    put("delta_avg_celsius", round2(deltas.average()))
                    put("delta_min_celsius", round2(deltas.min()))
                    put("delta_max_celsius", round2(deltas.max()))
                }
            }
            records.add(CloudRecord("vital_point", "hc:${skinTemp.hcId}", localDateFromIso(skinTemp.startTime, zone), skinTemp.startTime, payload))
        }

        // Respiratory rate and VO2 max readings are sent here as individual vital points and also
        // as daily averages in the daily summary.
        for (resp in syncRecords.respiratoryRate) {
            val payload = JSONObject().apply {
                put("vital_type", "respiratory_rate")
                put("value", round1(resp.breathsPerMinute))
                put("data_origin", resp.dataOrigin)
            }
            records.add(CloudRecord("vital_point", "hc:${resp.hcId}", localDateFromIso(resp.time, zone), resp.time, payload))
        }

        for (vo2 in syncRecords.vo2Max) {
            val payload = JSONObject().apply {
                put("vital_type", "vo2_max")
                put("value", round1(vo2.vo2MlPerMinKg))
                put("data_origin", vo2.dataOrigin)
            }
            records.add(CloudRecord("vital_point", "hc:${vo2.hcId}", localDateFromIso(vo2.time, zone), vo2.time, payload))
        }

        return records
    }

    /**
     * Per-session minute totals from the first sleep pass. totalSleepMinutes also decides which
     * session is primary for nap marking.
     */
    private data class SleepStats(
        val totalSleepMinutes: Int,
        val deepMinutes: Int,
        val lightMinutes: Int,
        val remMinutes: Int,
        val awakeMinutes: Int,
        val awakeCount: Int
    )

    /**
     * Rounds half up via roundToLong after scaling. Example: 1.25 → 12.5 → 13 → 1.3, while -1.25 →
     * -12.5 → -12 → -1.2, because ties round toward positive infinity.
     */
    fun round1(value: Double): Double = (value * 10).roundToLong() / 10.0
    fun round2(value: Double): Double = (value * 100).roundToLong() / 100.0

    /**
     * Height is converted to metres. An out-of-range height or a non-positive weight gives null
     * rather than an error, and callers then omit bmi.
     */
    private fun computeBmi(weightKg: Double, heightCm: Int): Double? {
        if (weightKg <= 0.0 || heightCm !in 50..260) return null
        val m = heightCm / 100.0
        return round1(weightKg / (m * m))
    }

    /** Rough HR zones (% of HRmax ~ 208 - 0.7×age), scaled to the workout duration in minutes. */
    private fun computeHrZonesMinutes(
        bpmSamples: List<Number>,
        durationMinutes: Int,
        ageYears: Int
    ): JSONObject? {
        // Samples are range-checked again because this function also receives local workout HR
        // series that did not pass through the 30..240 filter.
        val hrs = bpmSamples.filter { val bpm = it.toFloat(); bpm.isFinite() && bpm in 30f..240f }
        if (hrs.isEmpty() || durationMinutes <= 0) return null
        // HRmax = 208 − 0.7 × age, with age clamped to 12..100 and the result to 130..210.
        // Example: age 40 gives 208 − 28 = 180; age 100 gives 138.
        val hrMax = (208.0 - 0.7 * ageYears.coerceIn(12, 100)).coerceIn(130.0, 210.0).toFloat()
        fun pct(bpm: Float): Float = bpm / hrMax.coerceAtLeast(120f)
        var z1 = 0
        var z2 = 0
        var z3 = 0
        var z4 = 0
        var z5 = 0
        for (sample in hrs) {
            val bpm = sample.toFloat()
            // Each sample goes to the first band its fraction of HRmax is below: 0.60, 0.70, 0.80,
            // 0.90, otherwise zone 5. With HRmax 180, 150 bpm is 0.833 and lands in zone 4.
            when {
                pct(bpm) < 0.60f -> z1++
                pct(bpm) < 0.70f -> z2++
                pct(bpm) < 0.80f -> z3++
                pct(bpm) < 0.90f -> z4++
                else -> z5++
            }
        }
        // Zone minutes are a share of samples times duration, which assumes evenly spaced samples.
        // Example: 30 of 120 samples in zone 3 over 40 minutes gives 10.0 minutes.
        val n = hrs.size.toDouble()
        return JSONObject().apply {
            val total = durationMinutes.toDouble()
            put("z1_warmup", round1(z1 / n * total))
            put("z2_fat_burn", round1(z2 / n * total))
            put("z3_aerobic", round1(z3 / n * total))
            put("z4_threshold", round1(z4 / n * total))
            put("z5_max", round1(z5 / n * total))
        }
    }

    /** Number of filled rich fields, used to keep the best weigh-in row among matching duplicates. */
    private fun bodyCompRichness(payload: JSONObject): Int {
        // Only keys present with a non-null value count. Weight, BMI and time are not counted, so
        // rows that differ only in those tie, and the caller then keeps the earlier row.
        var n = 0
        for (key in BODY_COMP_RICH_KEYS) {
            if (payload.has(key) && !payload.isNull(key)) n++
        }
        return n
    }

    // --- Local records: body composition, workouts, splits, routes, series, notes ---

    fun bodyCompositionFromStabilized(
        output: VitaBridgeBodyFatStabilizer.Output,
        zone: ZoneId,
        context: UserContext,
        source: String
    ): CloudRecord {
        // Time and local date both come from the stabilizer timestamp in the given zone. The key
        // local:wt:<ms> means two outputs with the same millisecond share one record key.
        val timestampMs = output.timestampMs
        val time = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(timestampMs), zone)
        val localDate = Instant.ofEpochMilli(timestampMs).atZone(zone).toLocalDate().toString()
        val weightKg = output.weightKg.toDouble()
        val composition = output.effectiveComposition
        val payload = JSONObject().apply {
            put("time", time)
            put("weight_kg", round2(weightKg))
            put("was_stabilized", output.wasStabilized)
            put("source", source)
            computeBmi(weightKg, context.heightCm)?.let { put("bmi", it) }
            // Impedance is truncated to Int and sent only when positive.
            output.impedanceOhm?.toInt()?.takeIf { it > 0 }?.let { put("impedance_ohm", it) }
            output.baselineBodyFatPercent?.toFloat()?.takeIf { it.isFinite() && it > 0f }?.let {
                put("body_fat_trend_percent", round1(it.toDouble()))
            }
            if (composition != null) {
                val bodyFat = composition.bodyFatPercent.toDouble()
                // A fat percentage outside 1..80, or not finite, drops both body_fat_percent and
                // the derived lean mass. Lean mass = weight × (1 − fat/100): 80 kg at 25 % gives
                // 60.0 kg.
                if (bodyFat.isFinite() && bodyFat in 1.0..80.0) {
                    put("body_fat_percent", round1(bodyFat))
                    put("lean_body_mass_kg", round2((1.0 - bodyFat / 100.0) * weightKg))
                }
                val muscleKg = composition.muscleMassKg
                if (muscleKg.isFinite() && muscleKg > 0f) {
                    put("muscle_mass_kg", round2(muscleKg.toDouble()))
                }
                val waterPercent = composition.bodyWaterPercent
                if (waterPercent.isFinite() && waterPercent > 0f) {
                    // Water mass is derived from the percentage and the weight: 80 kg at 55 %
                    // gives 44.0 kg.
                    val water = waterPercent.toDouble()
                    put("body_water_percent", round1(water))
                    put("body_water_mass_kg", round2(weightKg * water / 100.0))
                }
                val boneKg = composition.boneMassKg
                if (boneKg.isFinite() && boneKg > 0f) {
                    put("bone_mass_kg", round2(boneKg.toDouble()))
                }
                // BMR is sent as given, without rounding, and only when positive.
                if (composition.basalMetabolicRate > 0) {
                    put("bmr_kcal", composition.basalMetabolicRate)
                }
            }
            context.calibrationWaistCm?.takeIf { it.isFinite() && it > 0f }?.let {
                put("calibration_waist_cm", round1(it.toDouble()))
            }
        }
        return CloudRecord("body_composition", "local:wt:$timestampMs", localDate, time, payload)
    }

    /**
     * Key preference: local summary id, then a non-blank Health Connect id, then start time plus
     * lowercased category. With the last form, two workouts of the same category starting in the
     * same millisecond share a key.
     */
    fun workoutRecordKey(workout: UnifiedWorkout): String {
        workout.localSummaryId?.let { return "local:summary:$it" }
        workout.hcRecordId?.takeIf { it.isNotBlank() }?.let { return "hc:$it" }
        val category = workout.category.name.lowercase(Locale.ROOT)
        return "local:wo:${workout.startTimeMs}:$category"
    }

    fun exerciseFromUnifiedWorkout(
        workout: UnifiedWorkout,
        zone: ZoneId,
        context: UserContext,
        trackSummary: TrackSummary?
    ): CloudRecord {
        val startMs = workout.startTimeMs
        val endMs = workout.endTimeMs
        val startTime = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(startMs), zone)
        val endTime = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(endMs), zone)
        val localDate = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate().toString()
        val recordKey = workoutRecordKey(workout)
        // An imported track path sets the flag even when no summary was loaded, so
        // has_gps_route_locally can be true while route_points and km_splits are absent.
        val hasRoute = !workout.importedTrackPath.isNullOrBlank() ||
            (trackSummary != null && trackSummary.validPoints.isNotEmpty())
        val notes = workout.notes

        val payload = JSONObject().apply {
            put("category", workout.category.name.lowercase(Locale.ROOT))
            put("title", workout.title)
            put("start_time", startTime)
            put("end_time", endTime)
            put("duration_minutes", workout.durationMinutes)
            put("source", workout.sourceLabel)
            put("has_gps_route_locally", hasRoute)
            // Active calories are truncated with toInt here, while the Health Connect path rounds
            // them.
            workout.activeCaloriesKcal?.let { put("active_calories_kcal", it.toInt()) }
            workout.distanceMeters?.toDouble()?.takeIf { it > 0.0 }?.let { distance ->
                put("distance_meters", round1(distance))
                // Pace uses the exact millisecond span and needs at least 100 m: 1500 s over 4000
                // m gives 375 s per km.
                val durationSec = (endMs - startMs) / 1000.0
                if (durationSec > 0.0 && distance >= 100.0) {
                    put("avg_pace_sec_per_km", (durationSec / (distance / 1000.0)).roundToInt())
                }
            }
            workout.avgSpeedMps?.toDouble()?.takeIf { it > 0.0 }?.let { put("avg_speed_mps", round2(it)) }
            // Elevation prefers the workout's own positive gain and falls back to the track
            // summary. Zero or null from both omits the key.
            val elevationGain = workout.elevationGainMeters?.toDouble()?.takeIf { it > 0.0 }
                ?: trackSummary?.elevationGainMeters?.takeIf { it > 0.0 }
            elevationGain?.let { put("elevation_gain_meters", round1(it)) }
            workout.avgHeartRate?.toInt()?.takeIf { it > 0 }?.let { put("avg_heart_rate", it) }
            workout.maxHeartRate?.toInt()?.takeIf { it > 0 }?.let { put("max_heart_rate", it) }
            workout.avgCadenceSpm?.toInt()?.takeIf { it > 0 }?.let { put("avg_cadence_spm", it) }
            // Zones use the workout's stored HR series and its own durationMinutes; samples
            // outside 30..240 are filtered inside computeHrZonesMinutes.
            if (workout.hrSeries.isNotEmpty()) {
                computeHrZonesMinutes(workout.hrSeries.map { it.second }, workout.durationMinutes, context.ageYears)?.let {
                    put("hr_zones_minutes", it)
                }
            }
            trackSummary?.let {
                buildKmSplitsJson(it.splits)?.let { splits ->
                    put("km_splits", splits)
                }
                if (context.includeWorkoutRoutes) {
                    buildRoutePointsJson(it.validPoints, startMs, context.hideRouteEndpoints)?.let { (pts, trimmed) ->
                        put("route_points", pts)
                        if (trimmed > 0) {
                            put("route_trimmed_meters", trimmed)
                        }
                    }
                }
            }
            if (workout.segments.isNotEmpty()) {
                val segmentsArray = JSONArray()
                // At most 100 segments, each with label and repetitions only, unlike Health
                // Connect segments, which carry a type and start and end times.
                for (seg in workout.segments.take(100)) {
                    segmentsArray.put(JSONObject().apply {
                        put("label", seg.label)
                        put("repetitions", seg.repetitions)
                    })
                }
                put("segments", segmentsArray)
            }
            if (notes != null && notes.isNotBlank()) {
                buildStrengthSummaryJson(notes, workout.notesSourcePackage)?.let { put("strength_exercises", it) }
                if (context.includeWorkoutNotes) {
                    put("notes", notes.take(4_000))
                }
            }
        }
        return CloudRecord("exercise_session", recordKey, localDate, startTime, payload)
    }

    /**
     * At most 250 splits are read. An array left empty after filtering becomes null, so the caller
     * omits km_splits.
     */
    private fun buildKmSplitsJson(splits: List<KmSplit>): JSONArray? {
        if (splits.isEmpty()) return null
        val arr = JSONArray()
        for (s in splits.take(250)) {
            val dur = s.durationSeconds
            val dist = s.distanceMeters
            val pace = s.paceSecPerKm
            // A split is skipped only when its duration, pace and distance are all non-positive;
            // one usable field is enough to keep it.
            if (dur <= 0 && pace <= 0 && dist <= 0.0) continue
            arr.put(JSONObject().apply {
                put("km", s.index)
                put("duration_sec", s.durationSeconds)
                put("pace_sec_per_km", pace)
                put("distance_m", round1(dist))
                // Split heart rate outside 30..240 and non-finite elevation deltas are left out
                // rather than sent as zero.
                s.avgHeartRateBpm?.takeIf { it in 30..240 }?.let { put("avg_hr", it) }
                s.elevationDeltaMeters?.takeIf { it.isFinite() }?.let { put("elevation_gain_m", round1(it.toDouble())) }
                if (s.isPartial) put("is_partial", true)
            })
        }
        return arr.takeIf { it.length() > 0 }
    }

    private fun buildRoutePointsJson(
        points: ArrayList<TrackSample>,
        exerciseStartMs: Long,
        hideRouteEndpoints: Boolean
    ): Pair<JSONArray, Int>? {
        // At least two points are needed before trimming, after trimming and after simplification.
        // Any failure returns null, and the caller then sends no route at all.
        if (points.size < 2) return null
        val cleaned = if (hideRouteEndpoints) {
            trimRouteEndpointsForPrivacy(points, ROUTE_ENDPOINT_TRIM_METERS)
        } else {
            points
        }
        if (cleaned.size < 2) return null
        val maxPoints = 300
        // The cleaned points and the 300-point cap go to VitaBridgeTrackAnalytics.simplifyTrack; only its result
        // is serialised.
        val simplified = VitaBridgeTrackAnalytics.simplifyTrack(
            maxPoints.coerceIn(2, 300),
            cleaned
        )
        if (simplified.size < 2) return null
        // Time offsets are relative to the exercise start or, if that is not positive, to the
        // first point with a timestamp. With neither, rows get no time column.
        val baseMs = exerciseStartMs.takeIf { it > 0 } ?: points.firstNotNullOfOrNull { it.timestampMs } ?: 0L
        val arr = JSONArray()
        for (p in simplified) {
            val row = JSONArray()
            // Coordinates are rounded to five decimals. Example: 52.5200123 becomes 52.52001.
            row.put((p.lat * 100_000.0).roundToLong() / 100_000.0)
            row.put((p.lon * 100_000.0).roundToLong() / 100_000.0)
            val elevation = p.elevationMeters?.takeIf { it.isFinite() }?.let { round1(it.toDouble()) }
            val tSec = p.timestampMs?.let { ts ->
                if (baseMs > 0) ((ts - baseMs) / 1000L).coerceAtLeast(0L) else null
            }
            // Rows are [lat, lon], [lat, lon, ele], [lat, lon, ele, t] or [lat, lon, null, t]. The
            // JSON null keeps time in the fourth slot, so readers can rely on position. t is whole
            // seconds from the base, clamped at 0 for earlier points.
            if (elevation != null && tSec != null) {
                row.put(elevation)
                row.put(tSec)
            } else if (elevation != null) {
                row.put(elevation)
            } else if (tSec != null) {
                row.put(JSONObject.NULL)
                row.put(tSec)
            }
            arr.put(row)
        }
        // The reported figure is the configured trim distance, not a length measured from the
        // trimmed points.
        val trimmedMeters = if (hideRouteEndpoints) {
            ROUTE_ENDPOINT_TRIM_METERS.roundToInt()
        } else {
            0
        }
        return arr to trimmedMeters
    }

    /**
     * Cuts [trimMeters] of path off both ends of the route, interpolating the new endpoints.
     * Returns an empty list when the route is too short to keep anything.
     */
    private fun trimRouteEndpointsForPrivacy(points: List<TrackSample>, trimMeters: Double): List<TrackSample> {
        if (points.size < 2) return emptyList()
        // cumulative[i] is the summed VitaBridgeTrackAnalytics.haversineMeters length from the first point to
        // point i; cumulative[0] stays 0.
        val cumulative = DoubleArray(points.size)
        for (i in 1 until points.size) {
            val prev = points[i - 1]
            val current = points[i]
            cumulative[i] = cumulative[i - 1] + VitaBridgeTrackAnalytics.haversineMeters(prev.lat, prev.lon, current.lat, current.lon)
        }
        val endDistance = cumulative[cumulative.size - 1] - trimMeters
        // endDistance is where the kept path must stop, so the route must be longer than twice the
        // trim. With 200 m trim, a 450 m route gives endDistance 250 and survives; a 380 m route
        // gives 180 ≤ 200 and returns empty.
        if (endDistance <= trimMeters) return emptyList()

        val trimmed = ArrayList<TrackSample>(points.size)
        var started = false
        for (i in 1 until points.size) {
            val prev = points[i - 1]
            val current = points[i]
            val prevDistance = cumulative[i - 1]
            val distance = cumulative[i]
            val step = distance - prevDistance
            // The first segment that reaches the trim distance supplies the new start: an existing
            // point if one lies exactly there, otherwise one interpolated at (trim − prevDistance)
            // / step. Example: prevDistance 150 and distance 250 with trim 200 give fraction 0.5.
            if (!started && distance >= trimMeters) {
                when {
                    prevDistance == trimMeters -> trimmed.add(prev)
                    // A near-zero step would make the fraction divide by almost nothing, so the
                    // current point is used as the start instead.
                    distance == trimMeters || step <= 1e-9 -> trimmed.add(current)
                    else -> trimmed.add(
                        VitaBridgeTrackAnalytics.interpolateSample(prev, current, ((trimMeters - prevDistance) / step).coerceIn(0.0, 1.0))
                    )
                }
                started = true
            }
            if (!started) continue
            // When a segment reaches endDistance, the end point is either the current sample or
            // one interpolated inside the segment, and the loop stops. Example: endDistance 250
            // and a segment from 240 to 260 adds a point at fraction 0.5.
            if (distance >= endDistance) {
                if (distance == endDistance || step <= 1e-9) {
                    if (!isSamePoint(trimmed.lastOrNull(), current)) trimmed.add(current)
                } else if (prevDistance < endDistance) {
                    trimmed.add(
                        VitaBridgeTrackAnalytics.interpolateSample(prev, current, ((endDistance - prevDistance) / step).coerceIn(0.0, 1.0))
                    )
                }
                break
            }
            // Intermediate samples are copied unless they equal the last kept point. That happens
            // when the start point was the current sample itself.
            if (!isSamePoint(trimmed.lastOrNull(), current)) trimmed.add(current)
        }
        // Fewer than two kept points counts as nothing left, matching the empty results above.
        return if (trimmed.size >= 2) trimmed else emptyList()
    }

    /**
     * Exact equality on latitude, longitude and timestamp. Interpolated points seldom equal a
     * sample exactly, so this mainly stops the same sample being added twice.
     */
    private fun isSamePoint(a: TrackSample?, b: TrackSample): Boolean =
        a != null && a.lat == b.lat && a.lon == b.lon && a.timestampMs == b.timestampMs

    fun extractWorkoutSeriesPointsFromTrack(
        points: List<TrackSample>
    ): List<WorkoutSeriesPoint> {
        if (points.isEmpty()) return emptyList()
        val series = ArrayList<WorkoutSeriesPoint>(points.size)
        for (i in points.indices) {
            val p = points[i]
            // Points without a timestamp are skipped entirely, because the series is indexed by
            // time.
            val ts = p.timestampMs ?: continue
            // Pace prefers the sample's own speed. Only when that is absent or out of range is it
            // derived from the previous point.
            var paceSecPerKm = p.speedMps?.let { speedToPaceSecPerKm(it.toDouble()) }
            // Derivation uses only the immediately preceding point, which must be timed, at least
            // 1 s earlier and at least 1 m away. Example: 10 m in 3 s is 3.333 m/s, giving 1000 /
            // 3.333 = 300 s per km.
            if (paceSecPerKm == null && i > 0) {
                // Derive pace from the distance to the previous timed sample
                val prev = points[i - 1]
                val prevTs = prev.timestampMs
                if (prevTs != null && ts > prevTs) {
                    val dtSec = (ts - prevTs) / 1000.0
                    if (dtSec >= 1.0) {
                        val seg = VitaBridgeTrackAnalytics.haversineMeters(prev.lat, prev.lon, p.lat, p.lon)
                        if (seg >= 1.0) {
                            paceSecPerKm = speedToPaceSecPerKm(seg / dtSec)
                        }
                    }
                }
            }

            val hrBpm = p.heartRateBpm?.takeIf { it in 30..240 }
            val altitudeM = p.elevationMeters?.takeIf { it.isFinite() }
            val cadenceSpm = p.cadenceSpm?.takeIf { it in 1..400 }
            // A point that has none of heart rate, pace, altitude or cadence carries no data and
            // is dropped.
            if (hrBpm == null && paceSecPerKm == null && altitudeM == null && cadenceSpm == null) continue

            series += WorkoutSeriesPoint(
                timeMs = ts,
                hrBpm = hrBpm,
                paceSecPerKm = paceSecPerKm,
                altitudeM = altitudeM,
                cadenceSpm = cadenceSpm
            )
        }
        return series
    }

    fun buildWorkoutSeriesRecord(
        workoutRecordKey: String,
        startMs: Long,
        endMs: Long,
        points: List<WorkoutSeriesPoint>,
        zone: ZoneId,
        maxPoints: Int = 3600,
        dataOrigin: String? = null
    ): CloudRecord? {
        // Null for a blank key or an invalid window. maxPoints is clamped to 2..3600, so no caller
        // can get more than 3600 output points.
        if (workoutRecordKey.isBlank() || startMs <= 0L || endMs <= startMs) return null
        val limit = maxPoints.coerceIn(2, 3600)

        // Points keyed by whole seconds since the workout start; newer values win, older ones fill gaps
        val bySecond = TreeMap<Int, WorkoutSeriesPoint>()
        for (point in points) {
            // Out-of-range values are nulled one by one; a point survives if at least one metric
            // is left.
            val hrBpm = point.hrBpm?.takeIf { it in 30..240 }
            val paceSecPerKm = point.paceSecPerKm?.takeIf { it in 60..3600 }
            val altitudeM = point.altitudeM?.takeIf { it.isFinite() }
            val cadenceSpm = point.cadenceSpm?.takeIf { it in 1..400 }
            if (hrBpm == null && paceSecPerKm == null && altitudeM == null && cadenceSpm == null) continue
            val timeMs = point.timeMs
            // Points up to 60 s outside the workout window are accepted. Those before the start
            // all land at second 0 because the offset is clamped.
            if (timeMs < startMs - 60_000L || timeMs > endMs + 60_000L) continue
            // The offset truncates to whole seconds: 1999 ms after the start goes to second 1.
            val offsetSec = ((timeMs - startMs) / 1000L).coerceAtLeast(0L).toInt()
            val existing = bySecond[offsetSec]
            // When two inputs share a second, fields of the later input win and fields it lacks
            // keep the earlier values. An HR point and a pace point in the same second therefore
            // become one point carrying both.
            bySecond[offsetSec] = if (existing == null) {
                // From here on timeMs holds the offset in seconds, not epoch milliseconds; the
                // output code reads it that way.
                WorkoutSeriesPoint(offsetSec.toLong(), hrBpm, paceSecPerKm, altitudeM, cadenceSpm)
            } else {
                WorkoutSeriesPoint(
                    offsetSec.toLong(),
                    hrBpm ?: existing.hrBpm,
                    paceSecPerKm ?: existing.paceSecPerKm,
                    altitudeM ?: existing.altitudeM,
                    cadenceSpm ?: existing.cadenceSpm
                )
            }
        }
        // At least two distinct seconds are needed for a series.
        if (bySecond.size < 2) return null

        var series: List<WorkoutSeriesPoint> = bySecond.values.toList()
        // Downsampling splits the sorted points into limit contiguous buckets of near-equal size.
        // Example: 7200 points with limit 3600 give buckets [0,2), [2,4) and so on; each metric is
        // averaged over those bucket points that have it.
        if (series.size > limit) {
            // Average equally sized buckets down to the point limit
            val downsampled = ArrayList<WorkoutSeriesPoint>(limit)
            val size = series.size
            for (bucket in 0 until limit) {
                val from = (bucket * size.toLong() / limit).toInt()
                val to = ((bucket + 1) * size.toLong() / limit).toInt().coerceAtLeast(from + 1).coerceAtMost(size)
                // The first and last buckets keep the exact first and last offsets, so the series
                // still spans the whole workout. Inner buckets use their middle point's time.
                val timeMs = when (bucket) {
                    0 -> series.first().timeMs
                    limit - 1 -> series.last().timeMs
                    else -> series[(from + to - 1) / 2].timeMs
                }
                // HR, pace and cadence averages are rounded to Int and altitude to one decimal. A
                // metric absent from the whole bucket stays null.
                var hrSum = 0
                var hrCount = 0
                var paceSum = 0
                var paceCount = 0
                var altitudeSum = 0.0
                var altitudeCount = 0
                var cadenceSum = 0
                var cadenceCount = 0
                for (i in from until to) {
                    val point = series[i]
                    point.hrBpm?.let { hrSum += it; hrCount++ }
                    point.paceSecPerKm?.let { paceSum += it; paceCount++ }
                    point.altitudeM?.let { altitudeSum += it; altitudeCount++ }
                    point.cadenceSpm?.let { cadenceSum += it; cadenceCount++ }
                }
                downsampled.add(
                    WorkoutSeriesPoint(
                        timeMs,
                        if (hrCount > 0) (hrSum.toDouble() / hrCount).roundToInt() else null,
                        if (paceCount > 0) (paceSum.toDouble() / paceCount).roundToInt() else null,
                        if (altitudeCount > 0) round1(altitudeSum / altitudeCount) else null,
                        if (cadenceCount > 0) (cadenceSum.toDouble() / cadenceCount).roundToInt() else null
                    )
                )
            }
            series = downsampled
        }

        // An array is emitted only for metrics present in at least one point. Inside it, points
        // lacking the metric hold JSON null, so every array stays aligned with t_sec.
        val hasHr = series.any { it.hrBpm != null }
        val hasPace = series.any { it.paceSecPerKm != null }
        val hasAltitude = series.any { it.altitudeM != null }
        val hasCadence = series.any { it.cadenceSpm != null }
        if (!hasHr && !hasPace && !hasAltitude && !hasCadence) return null

        val tSec = JSONArray()
        val hrArr = if (hasHr) JSONArray() else null
        val paceArr = if (hasPace) JSONArray() else null
        val altitudeArr = if (hasAltitude) JSONArray() else null
        val cadenceArr = if (hasCadence) JSONArray() else null
        val gaps = ArrayList<Int>(series.size)
        for (i in series.indices) {
            val point = series[i]
            val offsetSec = point.timeMs
            tSec.put(offsetSec.toInt())
            if (i > 0) {
                val gap = (offsetSec - series[i - 1].timeMs).toInt()
                if (gap > 0) gaps.add(gap)
            }
            // Each optional array gets exactly one entry per point, value or JSON null, so the
            // i-th entry always belongs to the i-th t_sec.
            hrArr?.put(point.hrBpm ?: JSONObject.NULL)
            paceArr?.put(point.paceSecPerKm ?: JSONObject.NULL)
            altitudeArr?.put(point.altitudeM?.let { round1(it) } ?: JSONObject.NULL)
            cadenceArr?.put(point.cadenceSpm ?: JSONObject.NULL)
        }
        // Median gap between samples
        gaps.sort()
        // Uses the upper median of positive gaps, at least 1. Example: gaps [1, 1, 5] give 1; gaps
        // [2, 4] give 4; a series with no positive gap gives 1.
        val intervalSec = if (gaps.isEmpty()) 1 else gaps[gaps.size / 2].coerceAtLeast(1)

        val startTime = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(startMs), zone)
        val endTime = VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(endMs), zone)
        val localDate = Instant.ofEpochMilli(startMs).atZone(zone).toLocalDate().toString()
        val payload = JSONObject().apply {
            put("workout_record_key", workoutRecordKey)
            put("start_time", startTime)
            put("end_time", endTime)
            put("sample_interval_sec", intervalSec)
            put("point_count", series.size)
            put("t_sec", tSec)
            hrArr?.let { put("hr", it) }
            paceArr?.let { put("pace_sec_per_km", it) }
            altitudeArr?.let { put("altitude_m", it) }
            cadenceArr?.let { put("cadence_spm", it) }
            dataOrigin?.takeIf { it.isNotBlank() }?.let { put("data_origin", it) }
        }
        return CloudRecord("workout_series", workoutRecordKey, localDate, startTime, payload)
    }

    /**
     * Speeds under 0.28 m/s are rejected before dividing, which also rules out division by zero.
     * The result must lie in 60..3600 s/km. Example: 2.5 m/s gives 400.
     */
    private fun speedToPaceSecPerKm(speedMps: Double): Int? {
        if (!speedMps.isFinite() || speedMps < 0.28) return null
        val pace = (1000.0 / speedMps).roundToInt()
        return pace.takeIf { it in 60..3600 }
    }

    fun buildSleepStagesFromSegments(
        segments: List<SleepStageSegment>,
        zone: ZoneId
    ): JSONArray? {
        if (segments.isEmpty()) return null
        val cleaned = segments.mapNotNull { segment ->
            val stage = segment.stage.trim().lowercase(Locale.ROOT)
            // Stage names are trimmed and lowercased before the check, so "Deep " is accepted as
            // deep.
            if (stage !in CANONICAL_SLEEP_STAGES) return@mapNotNull null
            if (segment.startEpochMs <= 0L || segment.endEpochMs <= segment.startEpochMs) return@mapNotNull null
            segment.copy(stage = stage)
        }.sortedBy { it.startEpochMs }

        if (cleaned.isEmpty()) return null

        val merged = ArrayList<SleepStageSegment>(cleaned.size)
        for (segment in cleaned) {
            val last = merged.lastOrNull()
            // A segment merges into the previous one only when the stage matches and it starts at
            // or before the previous end. Touching segments merge, but a 1 ms gap keeps them
            // apart. Example: deep 00:00–00:30 and deep 00:30–00:50 become deep 00:00–00:50.
            if (last != null && last.stage == segment.stage && segment.startEpochMs <= last.endEpochMs) {
                merged[merged.lastIndex] = last.copy(
                    endEpochMs = maxOf(last.endEpochMs, segment.endEpochMs)
                )
            } else {
                merged.add(segment)
            }
        }

        val arr = JSONArray()
        // At most 300 merged segments are sent; later ones are dropped.
        for (segment in merged.take(300)) {
            arr.put(
                JSONObject().apply {
                    put("stage", segment.stage)
                    put("start", VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(segment.startEpochMs), zone))
                    put("end", VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(segment.endEpochMs), zone))
                }
            )
        }
        return arr.takeIf { it.length() > 0 }
    }

    private fun buildStrengthSummaryJson(notes: String, dataOrigin: String?): JSONArray? {
        // Parser exceptions are caught and treated as no strength data, so malformed notes never
        // stop the exercise record from being built.
        val parsed = runCatching {
            VitaBridgeStrengthNotesParser.parse(notes, dataOrigin)
        }.getOrNull() ?: return null
        if (parsed.exercises.isEmpty()) return null

        val exercises = JSONArray()
        // Limits are 40 exercises, 20 sets each and 10 parts per set. set_count, total_reps and
        // total_volume still describe the whole parsed exercise, not the truncated sets array.
        for (ex in parsed.exercises.take(40)) {
            val sets = JSONArray()
            for (set in ex.sets.take(20)) {
                val parts = set.parts
                val reps = set.reps
                val entry = JSONObject().apply {
                    put("reps", reps)
                    if (set.volume > 0.0) put("volume", round1(set.volume))
                    // A set's weight is taken from its first part. The parts array appears only
                    // when a set has more than one part.
                    parts.firstOrNull()?.weight?.let { put("weight", round2(it.toDouble())) }
                    set.tag?.let { put("tag", it) }
                    if (parts.size > 1) {
                        val partsArr = JSONArray()
                        for (part in parts.take(10)) {
                            partsArr.put(
                                JSONObject().apply {
                                    put("reps", part.reps)
                                    part.weight?.let { put("weight", round2(it.toDouble())) }
                                }
                            )
                        }
                        put("parts", partsArr)
                    }
                }
                sets.put(entry)
            }
            exercises.put(
                JSONObject().apply {
                    put("name", ex.name)
                    put("set_count", ex.sets.size)
                    put("total_reps", ex.totalReps)
                    put("total_volume", round1(ex.totalVolume))
                    // The unit falls back to kg when the parser reports none, and the same unit is
                    // repeated on every exercise.
                    put("unit", parsed.weightUnit ?: "kg")
                    put("sets", sets)
                }
            )
        }
        return exercises.takeIf { it.length() > 0 }
    }

    private fun buildDailySummariesFromHc(
        syncRecords: SyncRecords,
        hrSeriesList: ArrayList<Pair<Long, Int>>,
        zone: ZoneId
    ): ArrayList<CloudRecord> {
        // Each metric is bucketed by the local date of its start or sample time. An interval
        // record that crosses midnight counts entirely toward its start day.
        val records = ArrayList<CloudRecord>()

        // Additive metrics such as steps, distance, calories, hydration and elevation are summed
        // per date; point readings are collected into lists and averaged later.
        val stepsByDate = LinkedHashMap<String, Long>()
        val distanceByDate = LinkedHashMap<String, Double>()
        val activeKcalByDate = LinkedHashMap<String, Double>()
        val totalKcalByDate = LinkedHashMap<String, Double>()
        val hrByDate = LinkedHashMap<String, ArrayList<Int>>()

        val restingHrByDate = LinkedHashMap<String, ArrayList<Double>>()
        val hrvByDate = LinkedHashMap<String, ArrayList<Double>>()
        val spo2ByDate = LinkedHashMap<String, ArrayList<Double>>()
        val hydrationByDate = LinkedHashMap<String, Double>()
        val elevationByDate = LinkedHashMap<String, Double>()
        val respByDate = LinkedHashMap<String, ArrayList<Double>>()
        val vo2ByDate = LinkedHashMap<String, ArrayList<Double>>()

        for (step in syncRecords.steps) {
            val date = localDateFromIso(step.startTime, zone)
            stepsByDate[date] = (stepsByDate[date] ?: 0L) + step.count
        }
        for (d in syncRecords.distance) {
            val date = localDateFromIso(d.startTime, zone)
            distanceByDate[date] = (distanceByDate[date] ?: 0.0) + d.meters
        }
        for (cal in syncRecords.activeCaloriesBurned) {
            val date = localDateFromIso(cal.startTime, zone)
            activeKcalByDate[date] = (activeKcalByDate[date] ?: 0.0) + cal.kcal
        }
        for (cal in syncRecords.totalCaloriesBurned) {
            val date = localDateFromIso(cal.startTime, zone)
            totalKcalByDate[date] = (totalKcalByDate[date] ?: 0.0) + cal.kcal
        }

        // The series is already limited to 30..240 bpm. Non-positive epochs from parse failures
        // are skipped, so they never form a 1970 date.
        for ((epochMs, bpm) in hrSeriesList) {
            if (epochMs > 0L) {
                val date = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate().toString()
                hrByDate.getOrPut(date) { ArrayList() }.add(bpm)
            }
        }

        for (rhr in syncRecords.restingHeartRate) {
            val date = localDateFromIso(rhr.time, zone)
            restingHrByDate.getOrPut(date) { ArrayList() }.add(rhr.bpm.toDouble())
        }
        for (hrv in syncRecords.hrvRmssd) {
            val date = localDateFromIso(hrv.time, zone)
            hrvByDate.getOrPut(date) { ArrayList() }.add(hrv.rmssdMs)
        }
        for (spo2 in syncRecords.spo2) {
            val date = localDateFromIso(spo2.time, zone)
            spo2ByDate.getOrPut(date) { ArrayList() }.add(spo2.percentage)
        }
        for (hydration in syncRecords.hydration) {
            val date = localDateFromIso(hydration.startTime, zone)
            hydrationByDate[date] = (hydrationByDate[date] ?: 0.0) + hydration.volumeLiters
        }
        for (elev in syncRecords.elevationGained) {
            val date = localDateFromIso(elev.startTime, zone)
            elevationByDate[date] = (elevationByDate[date] ?: 0.0) + elev.elevationMeters
        }
        for (resp in syncRecords.respiratoryRate) {
            val date = localDateFromIso(resp.time, zone)
            respByDate.getOrPut(date) { ArrayList() }.add(resp.breathsPerMinute)
        }
        for (vo2 in syncRecords.vo2Max) {
            val date = localDateFromIso(vo2.time, zone)
            vo2ByDate.getOrPut(date) { ArrayList() }.add(vo2.vo2MlPerMinKg)
        }

        // A TreeSet sorts the ISO date strings, which also sorts them by date, so summaries come
        // out oldest first. A date appears if any metric has data on it.
        val allDates = TreeSet<String>()
        allDates.addAll(stepsByDate.keys)
        allDates.addAll(distanceByDate.keys)
        allDates.addAll(activeKcalByDate.keys)
        allDates.addAll(totalKcalByDate.keys)
        allDates.addAll(hrByDate.keys)
        allDates.addAll(restingHrByDate.keys)
        allDates.addAll(hrvByDate.keys)
        allDates.addAll(spo2ByDate.keys)
        allDates.addAll(hydrationByDate.keys)
        allDates.addAll(elevationByDate.keys)
        allDates.addAll(respByDate.keys)
        allDates.addAll(vo2ByDate.keys)

        for (date in allDates) {
            val payload = JSONObject().apply {
                // Keys are written only for metrics with data on that date, so an absent key means
                // no readings rather than zero.
                stepsByDate[date]?.let { put("steps", it) }
                distanceByDate[date]?.let { put("distance_m", round1(it)) }
                activeKcalByDate[date]?.let { put("active_kcal", it.roundToInt()) }
                totalKcalByDate[date]?.let { put("total_kcal", it.roundToInt()) }
                val hrList = hrByDate[date]
                if (!hrList.isNullOrEmpty()) {
                    put("avg_hr", round1(hrList.average()))
                    put("min_hr", hrList.min())
                    put("max_hr", hrList.max())
                }
                restingHrByDate[date]?.takeIf { it.isNotEmpty() }?.let {
                    put("resting_hr", round1(it.average()))
                }
                hrvByDate[date]?.takeIf { it.isNotEmpty() }?.let {
                    put("hrv_rmssd_ms", round1(it.average()))
                }
                spo2ByDate[date]?.takeIf { it.isNotEmpty() }?.let {
                    put("spo2_avg", round1(it.average()))
                    put("spo2_min", round1(it.min()))
                }
                hydrationByDate[date]?.let { put("hydration_liters", round2(it)) }
                elevationByDate[date]?.let { put("elevation_gained_m", round1(it)) }
                respByDate[date]?.takeIf { it.isNotEmpty() }?.let {
                    put("respiratory_rate_bpm", round1(it.average()))
                }
                vo2ByDate[date]?.takeIf { it.isNotEmpty() }?.let {
                    put("vo2_max", round1(it.average()))
                }
            }
            if (payload.length() == 0) continue
            // Summaries are stamped at 23:59 local time. A key that is not a valid ISO date, which
            // localDateFromIso can return from its first-10-characters fallback, skips the record.
            val recordedAt = runCatching { LocalDate.parse(date) }.getOrNull()?.let { day ->
                VitaBridgeJson.formatTimestamp(day.atTime(23, 59).atZone(zone).toInstant(), zone)
            } ?: continue
            // The record key is the date itself, with no prefix; the merge joins daily summaries
            // from both sources by this key.
            records += CloudRecord("daily_summary", date, date, recordedAt, payload)
        }

        return records
    }

    // --- Monitoring vitals ---

    fun buildIntradaySeriesRecord(
        date: LocalDate,
        metric: String,
        samples: List<Pair<Long, Number>>,
        zone: ZoneId
    ): CloudRecord? {
        // Only hr, spo2, stress and steps are accepted after trimming and lowercasing; any other
        // metric returns null.
        val normalized = metric.trim().lowercase(Locale.ROOT)
        val unit = when (normalized) {
            "hr" -> "bpm"
            "spo2" -> "%"
            "stress" -> "score"
            "steps" -> "count"
            else -> return null
        }
        if (samples.isEmpty()) return null

        val dayStart = date.atStartOfDay(zone).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant()
        val startMs = dayStart.toEpochMilli()
        val endMs = dayEnd.toEpochMilli()
        // The day is cut into one-minute slots between local midnights, so a daylight-saving day
        // has 1380 or 1500 slots. The clamp keeps the count in 1..1500.
        val minuteCount = ((endMs - startMs) / 60_000L).toInt().coerceIn(1, 1500)
        val sums = LongArray(minuteCount)
        val counts = IntArray(minuteCount)

        for ((epochMs, valueNumber) in samples) {
            // Values are truncated to Int before the range checks, so an SpO2 reading of 97.9
            // counts as 97.
            val value = valueNumber.toInt()
            if (epochMs < startMs || epochMs >= endMs) continue
            val sanitizedValue = when (normalized) {
                "hr" -> value.takeIf { it in 30..240 }
                "spo2" -> value.takeIf { it in 70..100 }
                "stress" -> value.takeIf { it in 1..100 }
                "steps" -> value.takeIf { it > 0 }
                else -> null
            } ?: continue
            val index = ((epochMs - startMs) / 60_000L).toInt()
            if (index !in sums.indices) continue
            sums[index] += sanitizedValue.toLong()
            counts[index] += 1
        }

        // Only minutes from the first to the last filled one are sent. Example: data at minutes 5,
        // 6 and 9 gives offset_min 5 and values [v5, v6, null, null, v9]; trailing empty minutes
        // are not sent.
        val firstIndex = counts.indexOfFirst { it > 0 }
        if (firstIndex < 0) return null
        val lastIndex = counts.indexOfLast { it > 0 }
        if (lastIndex < firstIndex) return null

        val values = JSONArray()
        var validCount = 0
        var minValue = Int.MAX_VALUE
        var maxValue = Int.MIN_VALUE
        var total = 0L
        for (i in firstIndex..lastIndex) {
            if (counts[i] == 0) {
                values.put(JSONObject.NULL)
                continue
            }
            // Steps are summed per minute and capped at Int.MAX_VALUE; other metrics average the
            // samples in that minute. Example: HR 70 and 73 in one minute give 71.5, rounded to
            // 72.
            val minuteValue = if (normalized == "steps") {
                sums[i].coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            } else {
                (sums[i].toDouble() / counts[i]).roundToInt()
            }
            values.put(minuteValue)
            validCount += 1
            minValue = minOf(minValue, minuteValue)
            maxValue = maxOf(maxValue, minuteValue)
            total += minuteValue.toLong()
        }
        if (validCount == 0) return null

        val payload = JSONObject().apply {
            put("metric", normalized)
            put("unit", unit)
            put("interval_sec", 60)
            put("day_start", VitaBridgeJson.formatTimestamp(dayStart, zone))
            put("valid_count", validCount)
            put("min", minValue)
            put("max", maxValue)
            // The average is taken over per-minute values, not raw samples, so a minute with many
            // samples weighs the same as a minute with one.
            put("avg", round1(total.toDouble() / validCount))
            put("values", values)
            if (firstIndex > 0) put("offset_min", firstIndex)
            if (normalized == "steps") put("total", total)
        }

        // The key combines the date and the metric, so rebuilding the same day gives the same key
        // for that metric.
        return CloudRecord(
            recordType = "intraday_series",
            recordKey = "local:intraday:$date:$normalized",
            localDate = date.toString(),
            recordedAt = VitaBridgeJson.formatTimestamp(
                date.atTime(23, 59).atZone(zone).toInstant(),
                zone
            ),
            payload = payload
        )
    }

    fun buildLocalVitalRecord(
        vitalType: String,
        measuredAtEpochMs: Long,
        zone: ZoneId,
        origin: String,
        payload: JSONObject
    ): CloudRecord {
        val measuredAt = Instant.ofEpochMilli(measuredAtEpochMs)
        val localDate = measuredAt.atZone(zone).toLocalDate().toString()
        // The caller's payload object is changed in place. source is set but data_origin is not,
        // and isSelfOrigin reads only data_origin.
        payload.put("vital_type", vitalType)
        payload.put("source", origin.ifBlank { "local_db" })
        return CloudRecord(
            recordType = "vital_point",
            recordKey = "local:vital:$vitalType:$measuredAtEpochMs",
            localDate = localDate,
            recordedAt = VitaBridgeJson.formatTimestamp(measuredAt, zone),
            payload = payload
        )
    }

    fun localBloodGlucoseVital(
        measuredAtEpochMs: Long,
        levelMgDl: Double,
        zone: ZoneId,
        origin: String
    ): CloudRecord? {
        // Rejects a non-positive time, a non-finite or non-positive level, and any level above
        // 900.91 mg/dL.
        if (measuredAtEpochMs <= 0L || !levelMgDl.isFinite() || levelMgDl <= 0.0 || levelMgDl > 900.91) return null
        // Converts with the factor 18.0182: 100 mg/dL gives 5.5499, stored as 5.55 mmol/L, which
        // also becomes value.
        val levelMmolL = round2(levelMgDl / 18.0182)
        val payload = JSONObject().apply {
            put("level_mmol_l", levelMmolL)
            put("level_mg_dl", round1(levelMgDl))
            put("value", levelMmolL)
        }
        return buildLocalVitalRecord("blood_glucose", measuredAtEpochMs, zone, origin, payload)
    }

    // --- Payload generation and chunking ---

    fun buildChunkedIngestBodies(
        deliveryId: String,
        mode: String,
        timezone: String,
        sentAt: String,
        records: List<CloudRecord>,
        deletions: List<CloudDeletion> = emptyList(),
        events: List<CloudEvent> = emptyList(),
        devices: List<DeviceStatusSnapshot> = emptyList()
    ): List<Pair<String, Int>> {
        // Events are dropped entirely in backfill mode. With nothing at all to send, the result is
        // an empty list rather than one empty body.
        val safeEvents = if (mode == "backfill") emptyList() else events
        if (records.isEmpty() && deletions.isEmpty() && safeEvents.isEmpty() && devices.isEmpty()) return emptyList()
        
        val chunks = mutableListOf<Pair<String, Int>>()
        var recordsIdx = 0
        var deletsIdx = 0
        var eventsIdx = 0
        var devicesSent = false
        
        var chunkIdx = 0
        while (recordsIdx < records.size || deletsIdx < deletions.size || eventsIdx < safeEvents.size || (!devicesSent && devices.isNotEmpty())) {
            // The bare delivery id is used for the first chunk only when records, deletions and
            // events total at most 300; devices are not counted. Otherwise every chunk, the first
            // included, gets a ":<index>" suffix.
            val currentDeliveryId = if (chunkIdx == 0 && (records.size + deletions.size + safeEvents.size) <= 300) deliveryId else "$deliveryId:$chunkIdx"
            val emittedRecords = JSONArray()
            val emittedDeletions = JSONArray()
            val emittedEvents = JSONArray()
            val emittedDevices = JSONArray()
            // bytesCount estimates body size: 256 for the envelope, plus each item's UTF-8 length
            // and 2 for separators. Items are added while the estimate stays under 850000.
            var bytesCount = 256 // Base overhead
            
            var recordsEmitted = 0

            // 1. First offer any pending devices
            if (!devicesSent && devices.isNotEmpty()) {
                // All devices go into the first chunk only. devicesSent is set after this single
                // pass, so a device that would not fit under the budget is skipped for good.
                for (d in devices) {
                    val hash = d.addressHash.ifBlank { "dev_${d.name.hashCode()}" }
                    val deviceObj = JSONObject().apply {
                        put("device_key", hash)
                        put("name", d.name)
                        put("type", d.type)
                        put("state", d.state)
                        d.batteryPercent?.let { put("battery_percent", it) }
                    }
                    val devStr = deviceObj.toString()
                    val devBytes = devStr.toByteArray(StandardCharsets.UTF_8).size
                    if (bytesCount + devBytes + 2 < 850_000) {
                        emittedDevices.put(deviceObj)
                        bytesCount += devBytes + 2
                    }
                }
                devicesSent = true
            }

            // 2. Fill deletions
            while (deletsIdx < deletions.size && (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length()) < 300) {
                // Each chunk holds at most 300 records, deletions and events combined. Deletions
                // go first, and records start only once every deletion has been placed.
                val del = deletions[deletsIdx]
                val delObj = JSONObject().apply {
                    put("record_key", del.recordKey)
                    del.recordType?.takeIf { it.isNotBlank() }?.let { put("record_type", it) }
                }
                val delStr = delObj.toString()
                val delBytes = delStr.toByteArray(StandardCharsets.UTF_8).size
                // The first item of an empty chunk is accepted even if it alone exceeds the
                // budget, so each pass makes progress. Otherwise an item that does not fit ends
                // this section and waits for the next chunk.
                if (bytesCount + delBytes + 2 <= 850_000 || (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length() == 0)) {
                    emittedDeletions.put(delObj)
                    bytesCount += delBytes + 2
                    deletsIdx++
                } else {
                    break
                }
            }

            // 3. Fill records once all deletions are out
            while (deletsIdx == deletions.size && recordsIdx < records.size && (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length()) < 300) {
                val rec = records[recordsIdx]
                // Each payload is sanitized with its record type, which decides whether
                // route_points survive. The same record may be sized and serialised here but only
                // emitted in a later chunk.
                val safePayload = sanitizeJsonObject(rec.payload, rec.recordType)
                val recObj = JSONObject().apply {
                    put("record_type", rec.recordType)
                    put("record_key", rec.recordKey)
                    put("local_date", rec.localDate)
                    put("recorded_at", rec.recordedAt)
                    put("payload", safePayload)
                }
                val recStr = recObj.toString()
                val recBytes = recStr.toByteArray(StandardCharsets.UTF_8).size
                if (bytesCount + recBytes + 2 <= 850_000 || (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length() == 0)) {
                    emittedRecords.put(recObj)
                    bytesCount += recBytes + 2
                    recordsIdx++
                    recordsEmitted++
                } else {
                    break
                }
            }

            // 4. Fill semantic events
            while (eventsIdx < safeEvents.size && (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length()) < 300) {
                // Events fill whatever room is left after the record loop, even when a record just
                // failed to fit, so a smaller event can still join this chunk.
                val evt = safeEvents[eventsIdx]
                val evtObj = JSONObject().apply {
                    put("client_event_id", evt.clientEventId)
                    put("event_type", evt.eventType)
                    put("local_date", evt.localDate)
                    put("occurred_at", evt.occurredAt)
                    // Event device and payload objects are sanitized without a record type, so
                    // route_points inside them are always removed.
                    evt.device?.let { put("device", sanitizeJsonObject(it)) }
                    put("payload", sanitizeJsonObject(evt.payload))
                }
                val evtStr = evtObj.toString()
                val evtBytes = evtStr.toByteArray(StandardCharsets.UTF_8).size
                if (bytesCount + evtBytes + 2 <= 850_000 || (emittedRecords.length() + emittedDeletions.length() + emittedEvents.length() == 0)) {
                    emittedEvents.put(evtObj)
                    bytesCount += evtBytes + 2
                    eventsIdx++
                } else {
                    break
                }
            }

            val bodyObj = JSONObject().apply {
                put("schema_version", 1)
                put("delivery_id", currentDeliveryId)
                put("mode", mode)
                put("timezone", timezone)
                put("sent_at", sentAt)
                put("records", emittedRecords)
                put("deletions", emittedDeletions)
                put("events", emittedEvents)
                put("devices", emittedDevices)
            }
            // Each body is paired with the number of records it carries; deletions, events and
            // devices are not counted in that number.
            chunks += Pair(bodyObj.toString(), recordsEmitted)
            chunkIdx++
        }
        return chunks
    }

    /**
     * Builds a new object and leaves obj as it is. Nested objects and arrays are rebuilt
     * recursively, with depth raised by one at each level, and other values are copied unchanged.
     */
    fun sanitizeJsonObject(obj: JSONObject, parentType: String? = null, depth: Int = 0): JSONObject {
        val safe = JSONObject()

        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val lowerKey = key.lowercase(Locale.ROOT)
            // route_points is kept only as a direct key of an exercise_session payload at depth 0.
            // Nested under any object or array, or under another record type, it is removed. Key
            // checks use the lowercased key.
            val blockedTopLevel = lowerKey == "route_points" &&
                !(parentType == "exercise_session" && depth <= 0)
            if (lowerKey in BLACKLISTED_KEYS ||
                lowerKey in DISALLOWED_UNSTRUCTURED_SENSOR_KEYS ||
                blockedTopLevel
            ) {
                continue
            }

            // opt returns JSONObject.NULL for an explicit null, and putting that back keeps the
            // key with a null value.
            val value = obj.opt(key)
            when (value) {
                is JSONObject -> safe.put(key, sanitizeJsonObject(value, parentType, depth + 1))
                is JSONArray -> safe.put(key, sanitizeJsonArray(value, parentType, depth + 1))
                else -> safe.put(key, value)
            }
        }
        return safe
    }

    /**
     * Elements keep their order. Only objects inside the array have keys filtered; strings and
     * numbers pass unchanged.
     */
    private fun sanitizeJsonArray(arr: JSONArray, parentType: String?, depth: Int): JSONArray {
        val safeArr = JSONArray()
        for (i in 0 until arr.length()) {
            val element = arr.opt(i)
            when (element) {
                is JSONObject -> safeArr.put(sanitizeJsonObject(element, parentType, depth + 1))
                is JSONArray -> safeArr.put(sanitizeJsonArray(element, parentType, depth + 1))
                else -> safeArr.put(element)
            }
        }
        return safeArr
    }

    // --- Merging and deduplication of local and USP records ---

    private data class IndexedVital(
        val epochMs: Long,
        val origin: String,
        val payload: JSONObject
    )

    /**
     * Works type by type: daily summaries, sleep, body composition, exercise, vital points,
     * workout series, then all other types. Exercise matching fills supersededMapping, which the
     * workout-series step reads, so that order must hold. Mutation happens only on copies made
     * with copyJson.
     */
    fun mergeAndDeduplicateWithSuperseded(
        selfDataOrigin: String?,
        localRecords: List<CloudRecord>,
        uspRecords: List<CloudRecord>,
        mergeActiveCaloriesIntoDailySummary: Boolean
    ): MergeResult {
        val merged = ArrayList<CloudRecord>()
        val deletions = mutableSetOf<CloudDeletion>()
        
        // A. Group by record types
        val localMap = localRecords.groupBy { it.recordType }
        val uspMap = uspRecords.groupBy { it.recordType }

        // B. Daily summaries: merge USP payload, backfill with local
        val localDaily = localMap["daily_summary"] ?: emptyList()
        val uspDaily = uspMap["daily_summary"] ?: emptyList()
        /**
         * associateBy keeps the last record for a repeated key within each source.
         */
        val localDailyByKey = localDaily.associateBy { it.recordKey }
        val uspDailyByKey = uspDaily.associateBy { it.recordKey }
        /**
         * USP keys come first, so the output follows USP order and then adds local-only dates.
         */
        val allDailyKeys = LinkedHashSet<String>().apply {
            addAll(uspDailyByKey.keys)
            addAll(localDailyByKey.keys)
        }
        val dailyMerged = ArrayList<CloudRecord>(allDailyKeys.size)
        for (key in allDailyKeys) {
            val uspRow = uspDailyByKey[key]
            val localRow = localDailyByKey[key]
            when {
                uspRow != null && localRow != null -> {
                    val mergedPayload = copyJson(uspRow.payload)
                    val localPayload = localRow.payload
                    for (k in localPayload.keys()) {
                        val lv = localPayload.opt(k)
                        if (lv == null || lv == JSONObject.NULL) continue
                        // Local values fill keys the USP row lacks or holds as null; the copy is
                        // deep, so later edits do not reach the local payload.
                        if (!mergedPayload.has(k) || mergedPayload.isNull(k)) {
                            mergedPayload.put(k, cloneJsonValue(lv))
                            continue
                        }
                        val uv = mergedPayload.opt(k)
                        // A USP number that is zero or negative gives way to a positive local
                        // number. Example: USP steps 0 and local 8432 give 8432, while USP steps
                        // 7000 keeps 7000 whatever the local value.
                        if (uv is Number && lv is Number && uv.toDouble() <= 0 && lv.toDouble() > 0) {
                            mergedPayload.put(k, lv)
                        }
                    }
                    // With this flag, calorie keys present in the USP row are written back as they
                    // were, undoing any replacement of a zero USP value by the step above.
                    if (mergeActiveCaloriesIntoDailySummary) {
                        for (kcalKey in listOf("active_kcal", "resting_kcal", "total_kcal")) {
                            if (uspRow.payload.has(kcalKey)) {
                                mergedPayload.put(kcalKey, uspRow.payload.get(kcalKey))
                            }
                        }
                    }
                    // Record type, key, date and timestamp always come from the USP row; only the
                    // payload is merged.
                    dailyMerged.add(uspRow.copy(payload = mergedPayload))
                }
                uspRow != null -> dailyMerged.add(uspRow.copy(payload = copyJson(uspRow.payload)))
                localRow != null -> dailyMerged.add(localRow.copy(payload = copyJson(localRow.payload)))
            }
        }
        merged.addAll(dailyMerged)

        // C. Sleep sessions: keep USP sessions and backfill stages/HR from matching local sessions.
        val localSleep = localMap["sleep_session"] ?: emptyList()
        val uspSleep = uspMap["sleep_session"] ?: emptyList()
        /**
         * Keyed by record key, so a USP sleep row repeated under one key appears once, the last
         * one winning.
         */
        val uspSleepByKey = uspSleep.associate { it.recordKey to it.copy(payload = copyJson(it.payload)) }
        val uspSleepList = ArrayList(uspSleepByKey.values)
        /**
         * Self-origin local sleep is never emitted on its own. It only backfills HR stats and the
         * stage timeline into its best USP match, and is dropped when none matches.
         */
        val localSleepPasses = localSleep.filter { local -> local.isSelfOrigin(selfDataOrigin) }
        val localSleepFallback = localSleep.filterNot { local -> local.isSelfOrigin(selfDataOrigin) }

        for (local in localSleepPasses) {
            val cloudMatch = bestSleepMatch(uspSleepList, local) ?: continue
            val cloudPayload = cloudMatch.payload
            val localPayload = local.payload
            copySleepHrStats(target = cloudPayload, source = localPayload)
            copySleepStageTimeline(target = cloudPayload, source = localPayload)
        }

        val fallbackSleepRecords = ArrayList<CloudRecord>()
        /**
         * Local sleep of another origin first tries to enrich a USP match the same way, and only
         * unmatched sessions go on to the fallback list.
         */
        for (local in localSleepFallback) {
            val cloudMatch = bestSleepMatch(uspSleepList, local)
            if (cloudMatch != null) {
                val cloudPayload = cloudMatch.payload
                val localPayload = local.payload
                copySleepHrStats(target = cloudPayload, source = localPayload)
                copySleepStageTimeline(target = cloudPayload, source = localPayload)
                // When the USP row has no deep, light or REM minutes, the local stage minutes and
                // awake figures are copied over, and the local total replaces a non-positive USP
                // total.
                if (!hasSleepStages(cloudPayload) && hasSleepStages(localPayload)) {
                    SLEEP_STAGE_KEYS.forEach { key ->
                        if (localPayload.has(key)) cloudPayload.put(key, localPayload.opt(key))
                    }
                    if (cloudPayload.optInt("total_sleep_minutes", 0) <= 0 &&
                        localPayload.optInt("total_sleep_minutes", 0) > 0
                    ) {
                        cloudPayload.put("total_sleep_minutes", localPayload.optInt("total_sleep_minutes"))
                    }
                }
                continue
            }

            // Without a USP match the session is compared against fallback sessions already kept.
            // Matching uses the same bestSleepMatch rules as for USP rows.
            val localMatch = bestSleepMatch(fallbackSleepRecords, local)
            val existingIndex = localMatch?.let(fallbackSleepRecords::indexOf) ?: -1
            if (existingIndex >= 0) {
                val existing = fallbackSleepRecords[existingIndex]
                val localScore = local.payload
                val existingScore = existing.payload
                // The session with stage data wins; if both or neither have stages, the longer
                // total wins. Example: 420 staged minutes beats 450 unstaged. The loser's HR stats
                // and timeline fill gaps in the winner.
                val shouldReplace = if (hasSleepStages(localScore) == hasSleepStages(existingScore)) {
                    localScore.optInt("total_sleep_minutes", 0) > existingScore.optInt("total_sleep_minutes", 0)
                } else {
                    hasSleepStages(localScore)
                }
                if (shouldReplace) {
                    val replacement = local.copy(payload = copyJson(local.payload))
                    copySleepHrStats(target = replacement.payload, source = existingScore)
                    copySleepStageTimeline(target = replacement.payload, source = existingScore)
                    fallbackSleepRecords[existingIndex] = replacement
                } else {
                    copySleepHrStats(target = existingScore, source = localScore)
                    copySleepStageTimeline(target = existingScore, source = localScore)
                }
            } else {
                fallbackSleepRecords.add(local.copy(payload = copyJson(local.payload)))
            }
        }
        merged.addAll(uspSleepList)
        merged.addAll(fallbackSleepRecords)

        // D. Body composition: USP rows first; among matching local rows keep the richest.
        val localBody = localMap["body_composition"] ?: emptyList()
        val uspBody = uspMap["body_composition"] ?: emptyList()
        /**
         * USP body rows are deduplicated by key and copied; all of them are kept.
         */
        val uspBodyList = uspBody.associate { it.recordKey to it.copy(payload = copyJson(it.payload)) }.values.toList()
        val keptBody = ArrayList<CloudRecord>()

        for (local in localBody) {
            // A local weigh-in is dropped when it is self-origin or matches any USP row within 3
            // minutes and 0.21 kg. An hc: key then queues a deletion, which is discarded later if
            // a kept record still uses that key.
            if (local.isSelfOrigin(selfDataOrigin) || uspBodyList.any { bodyCompMatches(it, local) }) {
                if (local.recordKey.startsWith("hc:")) {
                    deletions.add(CloudDeletion(local.recordKey, "body_composition"))
                }
                continue
            }
            // Remaining local rows are deduplicated among themselves with the same test. The row
            // with more filled composition fields stays, and on a tie the earlier one.
            val existingIdx = keptBody.indexOfFirst { bodyCompMatches(it, local) }
            if (existingIdx >= 0) {
                val existing = keptBody[existingIdx]
                if (bodyCompRichness(local.payload) > bodyCompRichness(existing.payload)) {
                    keptBody[existingIdx] = local.copy(payload = copyJson(local.payload))
                }
            } else {
                keptBody.add(local.copy(payload = copyJson(local.payload)))
            }
        }
        merged.addAll(uspBodyList)
        merged.addAll(keptBody)

        // E. Exercise sessions: non-HC USP rows first, HC and local rows merged into matches (superseded keys are mapped)
        val localExercise = localMap["exercise_session"] ?: emptyList()
        val uspExercise = uspMap["exercise_session"] ?: emptyList()
        val supersededMapping = HashMap<String, String>()
        val finalExercise = ArrayList<CloudRecord>()

        // Build exercise_session prioritization maps
        val activePriorityExercises = LinkedHashMap<String, CloudRecord>()
        val cloudExercisesMap = LinkedHashMap<String, CloudRecord>()
        
        /**
         * USP exercises without an hc: key are kept first, as they are. USP rows with hc: keys are
         * then folded into them, and a later assignment to the same key replaces an earlier one.
         */
        for (uspEl in uspExercise) {
            if (uspEl.recordKey.startsWith("hc:")) {
                cloudExercisesMap[uspEl.recordKey] = uspEl
            } else {
                activePriorityExercises[uspEl.recordKey] = uspEl
            }
        }
        for (rec in activePriorityExercises.values) {
            finalExercise.add(rec.copy(payload = copyJson(rec.payload)))
        }
        
        // Match HC exercises against the non-HC entries
        for (cloudEl in cloudExercisesMap.values) {
            val cPayload = cloudEl.payload
            val cKey = cloudEl.recordKey
            
            // An hc: row matches a kept row by identical key or by exerciseMatches. The first
            // match in list order wins and receives only fields it lacks.
            val match = finalExercise.firstOrNull { priority ->
                priority.recordKey == cKey || exerciseMatches(priority, cloudEl)
            }
            
            if (match != null) {
                val pKey = match.recordKey
                match.payload.fillMissingExerciseFields(cPayload)
                if (pKey != cKey) {
                    // The hc: key is recorded as superseded by the kept key, so its workout series
                    // is remapped and the key is queued for deletion.
                    supersededMapping[cKey] = pKey
                }
            } else {
                // Unmatched hc: rows join finalExercise, so later hc: rows and local rows can
                // match them too.
                finalExercise.add(cloudEl.copy(payload = copyJson(cPayload)))
            }
        }
        
        val secondaryExercise = ArrayList<CloudRecord>()
        for (local in localExercise) {
            // Self-origin local exercises are skipped entirely; neither they nor their keys take
            // part in matching.
            if (local.isSelfOrigin(selfDataOrigin)) continue
            
            // Same record key already present
            val cloudMatch = finalExercise.firstOrNull { it.recordKey == local.recordKey }
            if (cloudMatch != null) {
                cloudMatch.payload.fillMissingExerciseFields(local.payload)
                continue
            }
            
            val byCategory = finalExercise.firstOrNull { exerciseMatches(it, local) }
            if (byCategory != null) {
                byCategory.payload.fillMissingExerciseFields(local.payload)
                supersededMapping[local.recordKey] = byCategory.recordKey
                continue
            }

            // Compare against already added local entries: same key, large overlap or both ends within 3 minutes
            val existingIdx = secondaryExercise.indexOfFirst { sec ->
                if (sec.recordKey == local.recordKey) return@indexOfFirst true
                val (secStart, secEnd) = exerciseSpanMs(sec)
                val (localStart, localEnd) = exerciseSpanMs(local)
                overlapRatioMax(secStart, secEnd, localStart, localEnd) >= EXERCISE_OVERLAP_MIN_RATIO ||
                    (secStart > 0L && localStart > 0L && secEnd > secStart && localEnd > localStart &&
                        abs(secStart - localStart) <= 180_000L && abs(secEnd - localEnd) <= 180_000L)
            }
            
            if (existingIdx >= 0) {
                val kept = secondaryExercise[existingIdx]
                // The row with more payload keys wins, and on a tie the kept row stays. The
                // loser's key maps to the winner's; when both keys are equal the mapping points to
                // itself, which the chain walk stops on and the deletion filter later drops.
                val localScore = local.payload.length()
                val existingScore = kept.payload.length()
                
                // If local session has more fields, replace matching kept with it
                if (localScore > existingScore) {
                    val updated = local.copy(payload = copyJson(local.payload))
                    updated.payload.fillMissingExerciseFields(kept.payload)
                    supersededMapping[kept.recordKey] = updated.recordKey
                    secondaryExercise[existingIdx] = updated
                } else {
                    kept.payload.fillMissingExerciseFields(local.payload)
                    supersededMapping[local.recordKey] = kept.recordKey
                }
            } else {
                secondaryExercise.add(local.copy(payload = copyJson(local.payload)))
            }
        }
        merged.addAll(finalExercise)
        merged.addAll(secondaryExercise)

        // F. Vital points, deduplicated by type within a 1-minute window: USP first, non-self-origin local last
        val localVitals = localMap["vital_point"] ?: emptyList()
        val uspVitals = uspMap["vital_point"] ?: emptyList()
        val vitalPointsMerged = ArrayList<CloudRecord>()
        val seenVitalRecordKeys = HashSet<String>()
        val semanticVitalCache = HashMap<String, ArrayList<IndexedVital>>()

        /**
         * Exact record-key repeats are dropped first. Records with a vital type and a parseable
         * recordedAt are then compared with kept readings of that type within 60 s.
         */
        fun mergeVitalPointsTryAdd(rec: CloudRecord) {
            val rKey = rec.recordKey
            val payload = rec.payload
            if (!seenVitalRecordKeys.add(rKey)) return

            val vType = payload.optString("vital_type", "")
            val recordEpoch = epochMsFromIso(rec.recordedAt)
            val origin = payload.optString("data_origin", "").ifBlank { payload.optString("source", "") }
            
            if (vType.isNotEmpty() && recordEpoch > 0) {
                val existingList = semanticVitalCache[vType]
                if (!existingList.isNullOrEmpty()) {
                    for (existing in existingList) {
                        val timeDiff = Math.abs(existing.epochMs - recordEpoch)
                        if (timeDiff <= 60_000L) {
                            // Same origin more than 5 s apart counts as a separate reading
                            if (origin.isNotBlank() && origin.equals(existing.origin, ignoreCase = true) && timeDiff > 5_000L) {
                                continue
                            }
                            
                            val eObj = existing.payload
                            // Blood pressure is a duplicate when both values lie within 0.5 mmHg;
                            // other types compare value within 0.05. Example: glucose 5.55 and
                            // 5.58 from different origins 40 s apart are duplicates, while 5.55
                            // and 5.65 are both kept.
                            if (eObj.optString("vital_type", "") == "blood_pressure") {
                                val eSys = eObj.optDouble("systolic_mmhg", Double.NaN)
                                val nSys = payload.optDouble("systolic_mmhg", Double.NaN)
                                val eDia = eObj.optDouble("diastolic_mmhg", Double.NaN)
                                val nDia = payload.optDouble("diastolic_mmhg", Double.NaN)
                                if (eSys.isFinite() && nSys.isFinite() && eDia.isFinite() && nDia.isFinite()) {
                                    if (Math.abs(eSys - nSys) <= 0.5 && Math.abs(eDia - nDia) <= 0.5) return
                                }
                            } else {
                                val eVal = eObj.optDouble("value", Double.NaN)
                                val nVal = payload.optDouble("value", Double.NaN)
                                if (eVal.isFinite() && nVal.isFinite()) {
                                    if (Math.abs(eVal - nVal) <= 0.05) return
                                }
                            }
                        }
                    }
                }
                // Unique within 1-minute window or new type
                val finalPayload = copyJson(payload)
                vitalPointsMerged.add(rec.copy(payload = finalPayload))
                semanticVitalCache.getOrPut(vType) { ArrayList() }.add(IndexedVital(recordEpoch, origin, finalPayload))
            } else {
                // Records without a vital type or a valid time are always kept, since they cannot
                // be compared.
                vitalPointsMerged.add(rec.copy(payload = copyJson(payload)))
            }
        }

        // Add USP vital_point values first
        for (rec in uspVitals) {
            // USP readings are added first, so when a local reading duplicates one, the USP
            // reading is the one kept.
            mergeVitalPointsTryAdd(rec)
        }
        
        // Filter and merge non-self-origin local vital_point records
        val localVitalFallback = ArrayList<CloudRecord>()
        for (local in localVitals) {
            // Self-origin local vitals are dropped entirely.
            if (!local.isSelfOrigin(selfDataOrigin)) {
                localVitalFallback.add(local)
            }
        }
        for (local in localVitalFallback) {
            mergeVitalPointsTryAdd(local)
        }
        merged.addAll(vitalPointsMerged)

        // G. Workout series keyed by the resolved exercise key: USP first, then non-self-origin local
        val localWorkouts = localMap["workout_series"] ?: emptyList()
        val uspWorkouts = uspMap["workout_series"] ?: emptyList()
        val workoutMap = LinkedHashMap<String, CloudRecord>()
        
        for (uspEl in uspWorkouts) {
            // Follow the superseded exercise key chain
            var keyToUse = uspEl.recordKey
            var hops = 0
            // Keys are followed through supersededMapping for at most 4 hops, stopping on a
            // self-mapping. Example: local:wo:A → hc:1 → local:summary:7 resolves to
            // local:summary:7.
            while (supersededMapping.containsKey(keyToUse) && hops < 4) {
                val next = supersededMapping[keyToUse] ?: break
                if (next == keyToUse) break
                keyToUse = next
                hops++
            }

            // A remapped USP series is dropped if a series already holds the target key. A series
            // whose key was not remapped replaces any earlier entry with that key.
            if (keyToUse != uspEl.recordKey && workoutMap.containsKey(keyToUse)) continue

            val wObj = copyJson(uspEl.payload)
            wObj.put("workout_record_key", keyToUse)
            workoutMap[keyToUse] = uspEl.copy(recordKey = keyToUse, payload = wObj)
        }
        
        for (local in localWorkouts) {
            if (local.isSelfOrigin(selfDataOrigin)) continue
            
            var targetKey = local.recordKey
            var hops = 0
            while (supersededMapping.containsKey(targetKey) && hops < 4) {
                val next = supersededMapping[targetKey] ?: break
                if (next == targetKey) break
                targetKey = next
                hops++
            }

            // Local series only fill keys that no USP series has taken, and their payload key is
            // rewritten to the resolved exercise key.
            if (!workoutMap.containsKey(targetKey)) {
                val wObj = copyJson(local.payload)
                wObj.put("workout_record_key", targetKey)
                workoutMap[targetKey] = local.copy(
                    recordKey = targetKey,
                    payload = wObj
                )
            }
        }
        merged.addAll(workoutMap.values.toList())

        // H. All other kinds (intraday series, etc.): USP rows replace local ones with the same type and key
        val handledKinds = setOf("daily_summary", "sleep_session", "body_composition", 
                                 "exercise_session", "vital_point", "workout_series")
        /**
         * USP rows are put after local rows, so they overwrite entries with the same type and key.
         * The LinkedHashMap keeps the position of the first insertion.
         */
        val otherMerged = LinkedHashMap<Pair<String, String>, CloudRecord>()
        
        for (local in localRecords) {
            if (local.recordType in handledKinds) continue
            otherMerged[Pair(local.recordType, local.recordKey)] = local
        }
        for (cloud in uspRecords) {
            if (cloud.recordType in handledKinds) continue
            otherMerged[Pair(cloud.recordType, cloud.recordKey)] = cloud
        }
        merged.addAll(otherMerged.values)

        // Superseded keys get deleted
        for (key in supersededMapping.keys) {
            // Every superseded key becomes a deletion without a type.
            deletions.add(CloudDeletion(key, null))
        }

        // Drop deletions for records that are still part of the merge
        val mergedRecordKeys = HashSet<String>()
        for (rec in merged) {
            mergedRecordKeys.add(rec.recordKey)
        }
        val mergedTypeKeys = HashSet<Pair<String, String>>()
        for (rec in merged) {
            mergedTypeKeys.add(Pair(rec.recordType, rec.recordKey))
        }
        /**
         * An untyped deletion is dropped if any merged record uses the key; a typed one only if a
         * merged record has both the type and the key. Example: a superseded hc:5 is not deleted
         * while a vital point still has key hc:5.
         */
        val finalDeletions = deletions.filterTo(LinkedHashSet()) { del ->
            val type = del.recordType
            if (type == null) {
                !mergedRecordKeys.contains(del.recordKey)
            } else {
                !mergedTypeKeys.contains(Pair(type, del.recordKey))
            }
        }

        return MergeResult(merged, finalDeletions)
    }

    data class MergeResult(
        val records: List<CloudRecord>,
        val supersededDeletions: Set<CloudDeletion>
    )

    /**
     * Objects and arrays are deep-copied by a round trip through text; other values are returned
     * as they are.
     */
    private fun cloneJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        else -> value
    }

    /**
     * Round-trips through text, so the copy shares no nested objects with the source.
     */
    private fun copyJson(source: JSONObject): JSONObject = JSONObject(source.toString())

    private val SLEEP_HR_KEYS = listOf("sleep_hr_avg", "sleep_hr_min", "sleep_hr_max")
    private val SLEEP_STAGE_KEYS = listOf(
        "deep_minutes", "light_minutes", "rem_minutes", "awake_minutes", "awake_count"
    )
    private val BODY_COMP_RICH_KEYS = listOf(
        "body_fat_percent", "lean_body_mass_kg", "muscle_mass_kg",
        "body_water_mass_kg", "bone_mass_kg", "bmr_kcal"
    )
    /**
     * Fields that fillMissingExerciseFields may copy from a duplicate. Title, times, duration,
     * category, source, elevation, speed and cadence are not listed and so are never copied.
     */
    private val EXERCISE_ENRICH_KEYS = listOf(
        "data_origin", "exercise_type", "active_calories_kcal", "distance_meters",
        "avg_pace_sec_per_km", "avg_heart_rate", "max_heart_rate", "hr_zones_minutes",
        "km_splits", "route_points", "route_trimmed_meters", "segments", "notes",
        "strength_exercises"
    )
    private val CANONICAL_SLEEP_STAGES = setOf("deep", "light", "rem", "awake", "sleeping")
    /**
     * Sleep sessions match when the overlap covers at least half of the shorter one, or both ends
     * lie within 30 minutes.
     */
    private const val SLEEP_OVERLAP_MIN_RATIO = 0.5
    private const val SLEEP_NEAR_MATCH_MS = 30 * 60_000L
    /**
     * Body composition rows match within 3 minutes and 0.21 kg of each other.
     */
    private const val BODY_COMP_PROXIMITY_MS = 3 * 60_000L
    private const val BODY_COMP_WEIGHT_DELTA_KG = 0.21
    /**
     * Exercises match at 70 % overlap of the longer one, or, for the same kind, with both ends
     * within 5 minutes or overlap over half of the shorter one.
     */
    private const val EXERCISE_NEAR_MATCH_MS = 5 * 60_000L
    private const val EXERCISE_OVERLAP_MIN_RATIO = 0.7

    /**
     * False when either side is blank, so with no self origin configured no record is self-origin.
     * The comparison ignores case.
     */
    private fun CloudRecord.isSelfOrigin(selfDataOrigin: String?): Boolean {
        val self = selfDataOrigin?.takeIf { it.isNotBlank() } ?: return false
        val origin = payload.optString("data_origin", "").takeIf { it.isNotBlank() } ?: return false
        return origin.equals(self, ignoreCase = true)
    }

    /**
     * Tries a string with an offset first, then the plain Instant form. Anything else gives 0,
     * which callers treat as invalid through their positive checks.
     */
    fun epochMsFromIso(iso: String): Long = runCatching {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    }.getOrElse {
        runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(0L)
    }

    /**
     * Falls back to the first 10 characters of the input when neither parse works, and that may
     * not be a valid date.
     */
    fun localDateFromIso(iso: String, zone: ZoneId): String = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate().toString()
    }.getOrElse {
        runCatching { Instant.parse(iso).atZone(zone).toLocalDate().toString() }.getOrDefault(iso.take(10))
    }

    /**
     * Overlap divided by the longer interval, so a 30-minute walk inside a 60-minute one scores
     * 0.5. Invalid or disjoint intervals score 0.
     */
    private fun overlapRatioMax(aStart: Long, aEnd: Long, bStart: Long, bEnd: Long): Double {
        if (aStart <= 0L || bStart <= 0L || aEnd <= aStart || bEnd <= bStart) return 0.0
        val overlap = (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)
        if (overlap <= 0L) return 0.0
        val denom = maxOf(aEnd - aStart, bEnd - bStart).toDouble()
        if (!denom.isFinite() || denom <= 0.0) return 0.0
        return overlap.toDouble() / denom
    }

    /** Value of the sample closest to [epochMs] within two minutes. */
    private fun <T> nearestWithin(
        epochMs: Long,
        samples: List<Pair<Long, T>>
    ): T? = samples
        .filter { it.first > 0 && kotlin.math.abs(it.first - epochMs) <= 120_000L }
        .minByOrNull { kotlin.math.abs(it.first - epochMs) }
        ?.second

    /**
     * Candidates with valid spans on both sides match through intervalsMatch with a 30-minute
     * tolerance. The largest overlap wins; with equal overlaps the first candidate is returned.
     */
    private fun bestSleepMatch(
        pool: ArrayList<CloudRecord>,
        target: CloudRecord
    ): CloudRecord? {
        val targetPayload = target.payload
        val targetDate = target.localDate
        val targetNap = targetPayload.optBoolean("is_nap", false)
        return pool
            .filter { candidate ->
                val candidatePayload = candidate.payload
                val candidateDate = candidate.localDate
                val candidateNap = candidatePayload.optBoolean("is_nap", false)
                val (candidateStart, candidateEnd) = sleepSpanMs(candidate)
                val (targetStart, targetEnd) = sleepSpanMs(target)
                when {
                    candidateStart > 0L && candidateEnd > candidateStart &&
                        targetStart > 0L && targetEnd > targetStart ->
                        intervalsMatch(
                            candidateStart,
                            candidateEnd,
                            targetStart,
                            targetEnd,
                            SLEEP_NEAR_MATCH_MS
                        )
                    // Only when a span is invalid does the code fall back to the same non-blank
                    // local date, and never when either side is a nap.
                    targetNap || candidateNap -> false
                    candidateDate.isBlank() || candidateDate != targetDate -> false
                    else -> true
                }
            }
            .maxByOrNull { candidate -> sleepOverlapMs(candidate, target) }
    }

    /**
     * The end falls back to recordedAt when end_time is blank. A missing start gives 0, which
     * callers treat as no span.
     */
    private fun sleepSpanMs(record: CloudRecord): Pair<Long, Long> {
        val start = record.payload.optString("start_time", "").takeIf { it.isNotBlank() }
        val end = record.payload.optString("end_time", "").takeIf { it.isNotBlank() }
        val startMs = start?.let(::epochMsFromIso) ?: 0L
        val endMs = end?.let(::epochMsFromIso) ?: epochMsFromIso(record.recordedAt)
        return startMs to endMs
    }

    private fun sleepOverlapMs(a: CloudRecord, b: CloudRecord): Long {
        val (aStart, aEnd) = sleepSpanMs(a)
        val (bStart, bEnd) = sleepSpanMs(b)
        if (aStart <= 0L || bStart <= 0L || aEnd <= aStart || bEnd <= bStart) {
            return 0L
        }
        return (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)
    }

    /** True when both ends are within [toleranceMs], or the overlap covers half of the shorter interval. */
    private fun intervalsMatch(
        aStart: Long,
        aEnd: Long,
        bStart: Long,
        bEnd: Long,
        toleranceMs: Long
    ): Boolean {
        // Example with a 30-minute tolerance: 23:00–07:00 and 23:20–06:45 match by close ends.
        // 23:00–07:00 and 02:00–04:00 fail the ends, but cover the whole shorter one (ratio 1.0),
        // so they match.
        if (aStart <= 0L || bStart <= 0L || aEnd <= aStart || bEnd <= bStart) return false
        val closeStarts = kotlin.math.abs(aStart - bStart) <= toleranceMs
        val closeEnds = kotlin.math.abs(aEnd - bEnd) <= toleranceMs
        if (closeStarts && closeEnds) return true

        val overlap = (minOf(aEnd, bEnd) - maxOf(aStart, bStart)).coerceAtLeast(0L)
        if (overlap <= 0L) return false
        val shorterDuration = minOf(aEnd - aStart, bEnd - bStart).toDouble()
        if (!shorterDuration.isFinite() || shorterDuration <= 0.0) return false
        return overlap / shorterDuration >= SLEEP_OVERLAP_MIN_RATIO
    }

    /**
     * Awake and generic sleeping minutes are not counted, so a session with only those has no
     * stages by this test.
     */
    private fun hasSleepStages(payload: JSONObject): Boolean {
        val deep = payload.optInt("deep_minutes", 0)
        val light = payload.optInt("light_minutes", 0)
        val rem = payload.optInt("rem_minutes", 0)
        return deep + light + rem > 0
    }

    /** Copies sleep HR stats from [source] where [target] lacks them. */
    private fun copySleepHrStats(target: JSONObject, source: JSONObject) {
        // Only absent or null target keys are filled, so existing USP statistics are never
        // overwritten.
        for (key in SLEEP_HR_KEYS) {
            if (target.has(key) && !target.isNull(key)) continue
            if (!source.has(key) || source.isNull(key)) continue
            target.put(key, source.opt(key))
        }
    }

    /**
     * Copies the stages array only when the target has none or an empty one. The copy is
     * independent of the source.
     */
    private fun copySleepStageTimeline(target: JSONObject, source: JSONObject) {
        val targetStages = target.optJSONArray("stages")
        if (targetStages != null && targetStages.length() > 0) return
        val sourceStages = source.optJSONArray("stages")
        if (sourceStages != null && sourceStages.length() > 0) {
            target.put("stages", JSONArray(sourceStages.toString()))
        }
    }

    /**
     * Uses the payload time, or recordedAt when it is blank. Example: 80.00 kg and 80.20 kg two
     * minutes apart match; 80.00 kg and 80.25 kg do not.
     */
    private fun bodyCompMatches(a: CloudRecord, b: CloudRecord): Boolean {
        val aTime = a.payload.optString("time", "").ifBlank { a.recordedAt }
        val bTime = b.payload.optString("time", "").ifBlank { b.recordedAt }
        val aEpoch = epochMsFromIso(aTime)
        val bEpoch = epochMsFromIso(bTime)
        if (aEpoch <= 0L || bEpoch <= 0L) return false
        if (kotlin.math.abs(aEpoch - bEpoch) > BODY_COMP_PROXIMITY_MS) return false
        val aWeight = a.payload.optDouble("weight_kg", Double.NaN)
        val bWeight = b.payload.optDouble("weight_kg", Double.NaN)
        if (!aWeight.isFinite() || !bWeight.isFinite()) return false
        return kotlin.math.abs(aWeight - bWeight) <= BODY_COMP_WEIGHT_DELTA_KG
    }

    /**
     * Either at least 70 % overlap of the longer workout, whatever the kind, or the same
     * normalised kind with intervalsMatch at a 5-minute tolerance. A null kind on either side
     * rules out the second test.
     */
    private fun exerciseMatches(a: CloudRecord, b: CloudRecord): Boolean {
        val (aStart, aEnd) = exerciseSpanMs(a)
        val (bStart, bEnd) = exerciseSpanMs(b)
        if (overlapRatioMax(aStart, aEnd, bStart, bEnd) >=
            EXERCISE_OVERLAP_MIN_RATIO
        ) {
            return true
        }
        val aCat = normalizedExerciseKind(a.payload)
        val bCat = normalizedExerciseKind(b.payload)
        return aCat != null && bCat != null && aCat == bCat && intervalsMatch(
            aStart,
            aEnd,
            bStart,
            bEnd,
            EXERCISE_NEAR_MATCH_MS
        )
    }

    /**
     * A blank end_time parses to 0, which makes every overlap and interval test fail for that
     * record.
     */
    private fun exerciseSpanMs(record: CloudRecord): Pair<Long, Long> {
        val start = record.payload.optString("start_time", "").ifBlank { record.recordedAt }
        val end = record.payload.optString("end_time", "")
        return Pair(
            epochMsFromIso(start),
            epochMsFromIso(end)
        )
    }

    /**
     * A text category wins and is reduced by substring checks in the order shown, so
     * "treadmill_walk" becomes running; unlisted categories come back unchanged. Without a usable
     * category the numeric exercise_type is mapped, and null means the kind cannot be compared.
     */
    private fun normalizedExerciseKind(payload: JSONObject): String? {
        val category = payload.optString("category", "").trim().lowercase(Locale.ROOT)
        if (category.isNotEmpty() && category != "other" && category != "unknown") {
            return when {
                category.contains("run") || category.contains("treadmill") -> "running"
                category.contains("walk") -> "walking"
                category.contains("cycl") || category.contains("bik") -> "cycling"
                category.contains("strength") || category.contains("weight") || category.contains("gym") || category.contains("calisthenics") -> "strength"
                category.contains("swim") -> "swimming"
                category.contains("hik") -> "hiking"
                category.contains("yoga") || category.contains("pilates") -> "yoga"
                category.contains("row") -> "rowing"
                category.contains("elliptical") -> "elliptical"
                else -> category
            }
        }
        return when (payload.optInt("exercise_type", -1)) {
            56, 57 -> "running"
            79 -> "walking"
            8, 9 -> "cycling"
            73, 74 -> "swimming"
            10, 13, 36, 70, 81 -> "strength"
            37 -> "hiking"
            53, 54 -> "rowing"
            25 -> "elliptical"
            48, 83 -> "yoga"
            else -> null
        }
    }

    /**
     * has_gps_route_locally can only be raised to true, never cleared. Other listed keys are
     * copied when the target lacks them or holds null, and the values are deep-copied.
     */
    private fun JSONObject.fillMissingExerciseFields(source: JSONObject) {
        if (source.optBoolean("has_gps_route_locally", false)) {
            put("has_gps_route_locally", true)
        }
        for (key in EXERCISE_ENRICH_KEYS) {
            val sourceVal = source.opt(key) ?: continue
            if (sourceVal == JSONObject.NULL) continue
            if (has(key) && !isNull(key)) continue
            put(key, cloneJsonValue(sourceVal))
        }
    }
}
