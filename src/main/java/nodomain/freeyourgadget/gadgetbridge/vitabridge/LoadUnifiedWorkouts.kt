/*
 * Builds one deduplicated workout list for a time window by combining workouts from the local
 * database, imported workout files and Health Connect. The window is chosen first, and each source
 * is read only when the window is non-empty, with cancellation checked between loads. Local
 * workouts form the base list. Imported workouts and then Health Connect records are merged into
 * an overlapping entry or added as new ones. Entries still lacking heart rate are linked to
 * samples by time window, missing calories are estimated from the user profile, and weekly stats
 * are computed from the final list.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.HealthConnectWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.LOG
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.MutableUnified
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.computeWeeklyStats
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.linkHeartRate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.loadHealthConnectWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.loadLocalWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.mergeHeartRateWindows
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.mergeWorkoutInto
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.overlapRatio
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.readLocalHeartRates
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWorkoutAssembler.withoutIncidentalStrengthDistance
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest.VitaBridgeImportedWorkoutStore

/**
 * Loads and assembles workouts from local DB, imported routes, and Health Connect.
 */
internal suspend fun CoroutineScope.loadUnifiedWorkouts(
    weekReferenceDate: LocalDate?,
    lookbackDays: Int = 30,
    targetDay: LocalDate? = null,
    dateRange: ClosedRange<LocalDate>? = null,
    context: Context,
    zoneId: ZoneId,
    /**
     * When loading ranges (stats or manual import), ensure workouts starting before the range start
     * but ending within the range are included.
     */
    includeOverlappingStart: Boolean
): AssembledWorkoutsResult {
    // Read the clock once so every window bound and the Health Connect load share the same notion
    // of the present.
    val now = Instant.now()
    // Without a reference date the week for stats is the one containing today in the given zone.
    val date = weekReferenceDate ?: now.atZone(zoneId).toLocalDate()
    // Precedence is dateRange, then targetDay, then a lookback window; the result is a half-open
    // [startMs, endMs) pair of Instants, not milliseconds despite the names.
    val (startMs, endMs) = when {
        dateRange != null -> {
            // Custom picked range — query is [start, end), so end is the start of the day after the last day
            val start = dateRange.start.atStartOfDay(zoneId).toInstant()
            // Capping at now keeps the window from reaching into the future; if the whole range
            // lies ahead, end falls before start and every source below is skipped.
            val end = minOf(now, dateRange.endInclusive.plusDays(1).atStartOfDay(zoneId).toInstant())
            start to end
        }
        // A single calendar day from local midnight to the next midnight, or to now when that day
        // is today.
        targetDay != null -> {
            val start = targetDay.atStartOfDay(zoneId).toInstant()
            val end = minOf(
                targetDay.plusDays(1).atStartOfDay(zoneId).toInstant(),
                now,
            )
            start to end
        }
        else -> {
            // Out-of-range lookbacks are clamped, e.g. 3 becomes 7 and 200 becomes 90.
            val days = lookbackDays.coerceIn(7, 90).toLong()
            if (weekReferenceDate == null) {
                // Rolling window ending now, e.g. 30 days is 2,592,000 seconds back.
                now.minusSeconds(days * 86_400L) to now
            } else {
                // A reference date on a Thursday moves back to that week's Monday, and a Monday
                // stays put. The window then runs from `days` before that Monday up to the
                // following Monday's midnight or now, whichever is earlier.
                val monday = weekReferenceDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val weekEnd = minOf(monday.plusDays(7).atStartOfDay(zoneId).toInstant(), now)
                monday.minusDays(days).atStartOfDay(zoneId).toInstant() to weekEnd
            }
        }
    }

    // Local workouts are passed to loadHealthConnectWorkouts so Health Connect records can be deduplicated.
    val local = if (startMs < endMs) loadLocalWorkouts(context, startMs, endMs, includeOverlappingStart) else emptyList()
    // Throws if the coroutine was cancelled, so no further source is read for a result nobody will
    // use.
    ensureActive()
    // Load imported workouts
    val imported = if (startMs < endMs) {
        // A failure in the import store is logged and treated as no imports, so the other sources
        // still load.
        val loaded = try {
            val dbImports = VitaBridgeImportedWorkoutStore.listInRange(context, startMs.toEpochMilli(), endMs.toEpochMilli())
            dbImports.map { wh ->
                WorkoutRawItem(
                    id = wh.id,
                    title = wh.title,
                    category = wh.category,
                    startTimeMs = wh.startTimeMs,
                    endTimeMs = wh.endTimeMs,
                    sourcePackage = "vitabridge.import.${wh.format}",
                    sourceLabel = wh.sourceLabel,
                    isLocalDb = false,
                    avgHeartRate = wh.avgHeartRate,
                    maxHeartRate = wh.maxHeartRate,
                    hrSeries = wh.hrSeries,
                    activeCaloriesKcal = wh.activeCaloriesKcal,
                    distanceMeters = wh.distanceMeters,
                    avgSpeedMps = wh.avgSpeedMps,
                    elevationGainMeters = wh.elevationGainMeters,
                    importedTrackPath = VitaBridgeImportedWorkoutStore.getTrackFile(context, wh).absolutePath,
                    avgCadenceSpm = wh.avgCadenceSpm,
                    hrSampleCount = wh.hrSampleCount,
                )
            }
        } catch (e: Exception) {
            LOG.warn("Failed loading imported workouts", e)
            emptyList()
        }
        // Without overlap inclusion, only imports whose start lies in [start, end) are kept;
        // otherwise everything listInRange returned is used.
        if (!includeOverlappingStart) {
            val fromTime = startMs.toEpochMilli()
            val toTime = endMs.toEpochMilli()
            loaded.filter { wh ->
                wh.startTimeMs >= fromTime && wh.startTimeMs < toTime
            }
        } else loaded
    } else emptyList()
    ensureActive()
    // An empty or inverted window yields a default result instead of querying Health Connect.
    val hc = if (startMs >= endMs) {
        HealthConnectWorkouts()
    } else {
        loadHealthConnectWorkouts(context, startMs, endMs, local, now, zoneId, includeOverlappingStart)
    }
    ensureActive()
    // Health Connect records from these packages, or from any package with the prefix tested
    // below, are treated as written by this app.
    val ourPkgs = setOf(context.packageName, "nodomain.freeyourgadget.gadgetbridge", "nodomain.freeyourgadget.vitabridge")

    val list = mutableListOf<MutableUnified>()

    // 1. All local DB workouts form the base
    local.sortedByDescending { it.endTimeMs }.forEach { l ->
        val safeLocal = withoutIncidentalStrengthDistance(l)
        // Locals are added newest-ending first, and later merges take the first overlapping entry
        // in list order, so newer entries win ties.
        list.add(
            MutableUnified(
                id                = safeLocal.id,
                title             = safeLocal.title,
                category          = safeLocal.category,
                startTimeMs       = safeLocal.startTimeMs,
                endTimeMs         = safeLocal.endTimeMs,
                sourcePackage     = safeLocal.sourcePackage,
                sourceLabel       = safeLocal.sourceLabel,
                isLocalDb         = safeLocal.isLocalDb,
                localSummaryId    = safeLocal.localSummaryId,
                localDeviceAddress = safeLocal.localDeviceAddress,
                hcRecordId        = safeLocal.hcRecordId,
                avgHeartRate      = safeLocal.avgHeartRate,
                maxHeartRate      = safeLocal.maxHeartRate,
                hrSeries          = safeLocal.hrSeries,
                activeCaloriesKcal= safeLocal.activeCaloriesKcal,
                distanceMeters    = safeLocal.distanceMeters,
                avgSpeedMps       = safeLocal.avgSpeedMps,
                elevationGainMeters    = safeLocal.elevationGainMeters,
                notes             = safeLocal.notes,
                segments          = safeLocal.segments,
                notesSourcePackage = safeLocal.sourcePackage,
                importedTrackPath = safeLocal.importedTrackPath,
                avgCadenceSpm     = safeLocal.avgCadenceSpm,
                hrSampleCount     = safeLocal.hrSampleCount,
            )
        )
    }

    // 2. Importeds merge onto locals
    imported.sortedByDescending { it.endTimeMs }.forEach { im ->
        val safeImport = withoutIncidentalStrengthDistance(im)
        // An import joins the first existing entry whose overlapRatio with it is at least 0.6 and
        // whose category matches, with OTHER matching any category on either side.
        val existing = list.firstOrNull { u ->
            overlapRatio(u.startTimeMs, u.endTimeMs, safeImport.startTimeMs, safeImport.endTimeMs) >= 0.6 &&
                    (u.category == safeImport.category || u.category == WorkoutCategory.OTHER || safeImport.category == WorkoutCategory.OTHER)
        }
        // Unmatched imports are appended rather than skipped, so Health Connect records in step 3
        // can also merge into them.
        if (existing != null) {
            mergeWorkoutInto(existing, safeImport, isPrimary = false)
        } else {
            list.add(
                MutableUnified(
                    id                = safeImport.id,
                    title             = safeImport.title,
                    category          = safeImport.category,
                    startTimeMs       = safeImport.startTimeMs,
                    endTimeMs         = safeImport.endTimeMs,
                    sourcePackage     = safeImport.sourcePackage,
                    sourceLabel       = safeImport.sourceLabel,
                    isLocalDb         = safeImport.isLocalDb,
                    localSummaryId    = safeImport.localSummaryId,
                    localDeviceAddress = safeImport.localDeviceAddress,
                    hcRecordId        = safeImport.hcRecordId,
                    avgHeartRate      = safeImport.avgHeartRate,
                    maxHeartRate      = safeImport.maxHeartRate,
                    hrSeries          = safeImport.hrSeries,
                    activeCaloriesKcal= safeImport.activeCaloriesKcal,
                    distanceMeters    = safeImport.distanceMeters,
                    avgSpeedMps       = safeImport.avgSpeedMps,
                    elevationGainMeters    = safeImport.elevationGainMeters,
                    notes             = safeImport.notes,
                    segments          = safeImport.segments,
                    notesSourcePackage = safeImport.sourcePackage,
                    importedTrackPath = safeImport.importedTrackPath,
                    avgCadenceSpm     = safeImport.avgCadenceSpm,
                    hrSampleCount     = safeImport.hrSampleCount,
                )
            )
        }
    }

    // 3. Merge HC onto existing
    hc.workouts.sortedByDescending { it.endTimeMs }.forEach { h ->
        val safeHc = withoutIncidentalStrengthDistance(h)
        // A null source package never counts as this app's, because the `== true` comparison turns
        // null into false.
        val fromOurApp = safeHc.sourcePackage in ourPkgs ||
            (safeHc.sourcePackage?.startsWith("nodomain.freeyourgadget.") == true)
        // The first entry in list order that satisfies the rules below receives the record.
        val existingMatch = list.firstOrNull { u ->
            val ov = overlapRatio(u.startTimeMs, u.endTimeMs, safeHc.startTimeMs, safeHc.endTimeMs)
            when {
                // Records from this app need only 0.5 overlap with a local or imported entry, and
                // category is ignored. These are treated as the app's own copies of that workout.
                fromOurApp && (u.isLocalDb || u.importedTrackPath != null) ->
                    ov >= 0.5

                // Any other pair needs at least 0.6 overlap plus the same category-or-OTHER rule
                // used for imports.
                ov < 0.6 -> false
                else -> u.category == safeHc.category ||
                    u.category == WorkoutCategory.OTHER ||
                    safeHc.category == WorkoutCategory.OTHER
            }
        }
        if (existingMatch != null) {
            // Records written by this app are copies of the entry and add no source of their own.
            mergeWorkoutInto(existingMatch, safeHc, isPrimary = fromOurApp)
        } else {
            list.add(
                MutableUnified(
                    id                = safeHc.id,
                    title             = safeHc.title,
                    category          = safeHc.category,
                    startTimeMs       = safeHc.startTimeMs,
                    endTimeMs         = safeHc.endTimeMs,
                    sourcePackage     = safeHc.sourcePackage,
                    sourceLabel       = safeHc.sourceLabel,
                    isLocalDb         = safeHc.isLocalDb,
                    localSummaryId    = safeHc.localSummaryId,
                    localDeviceAddress = safeHc.localDeviceAddress,
                    hcRecordId        = safeHc.hcRecordId,
                    avgHeartRate      = safeHc.avgHeartRate,
                    maxHeartRate      = safeHc.maxHeartRate,
                    hrSeries          = safeHc.hrSeries,
                    activeCaloriesKcal= safeHc.activeCaloriesKcal,
                    distanceMeters    = safeHc.distanceMeters,
                    avgSpeedMps       = safeHc.avgSpeedMps,
                    elevationGainMeters    = safeHc.elevationGainMeters,
                    notes             = safeHc.notes,
                    segments          = safeHc.segments,
                    notesSourcePackage = safeHc.sourcePackage,
                    importedTrackPath = safeHc.importedTrackPath,
                    avgCadenceSpm     = safeHc.avgCadenceSpm,
                    hrSampleCount     = safeHc.hrSampleCount,
                )
            )
        }
    }

    // Heart-rate linking: workouts without their own HR are linked to Health Connect heart-rate
    // samples first, then to locally recorded heart rates within their time windows.

    val consolidatedHc = hc.bandHrPoints.filter { it.bpm in 30..240 }.sortedBy { it.timeMs }

    // Collects entries that the Health Connect samples could not link, for a second pass against
    // local heart rates.
    val unlinked = mutableListOf<MutableUnified>()

    for (u in list) {
        // Entries that already have both an average and a series are skipped without calling
        // linkHeartRate. For the rest, a true result means the Health Connect samples (only 30 to
        // 240 bpm, sorted by start) supplied the heart rate.
        if ((u.avgHeartRate != null && u.hrSeries.isNotEmpty()) || linkHeartRate(u, consolidatedHc, preferLargestSource = false)) {
            continue
        }
        unlinked.add(u)
    }

    // Local heart rates are read only when some entry is still unlinked. Their windows are
    // combined by mergeHeartRateWindows so a single read covers all of them.
    if (unlinked.isNotEmpty()) {
        val targetWindows = unlinked.map { it.startTimeMs..it.endTimeMs }
        val availableHc = readLocalHeartRates(mergeHeartRateWindows(Long.MAX_VALUE, targetWindows))
            .sortedBy { it.timeMs }
        // The result of this second attempt is not checked, so entries with no samples in their
        // window keep no heart rate.
        unlinked.forEach { u -> linkHeartRate(u, availableHc, preferLargestSource = true) }
    }

    // Duration uses whole minutes rounded down with a floor of 1, e.g. 90,000 ms gives 1 and
    // 30,000 ms gives 0, which is raised to 1. The list is then ordered newest start first.
    val items = list.map { u ->
        val min = ((u.endTimeMs - u.startTimeMs) / 60_000L).toInt().coerceAtLeast(1)
        UnifiedWorkout(
            id = u.id, title = u.title, category = u.category,
            startTimeMs = u.startTimeMs, endTimeMs = u.endTimeMs, durationMinutes = min,
            sourcePackage = u.sourcePackage, sourceLabel = u.sourceLabel,
            isLocalDb = u.isLocalDb, localSummaryId = u.localSummaryId,
            localDeviceAddress = u.localDeviceAddress,
            mergedSourceCount = u.mergedSourceCount, avgHeartRate = u.avgHeartRate,
            maxHeartRate = u.maxHeartRate, hrSourceLabel = u.hrSourceLabel,
            // The series is spread evenly over the workout's span, as in the assembler.
            hrSeries = u.hrSeries.mapIndexed { index, bpm ->
                (u.startTimeMs + index * (u.endTimeMs - u.startTimeMs) / maxOf(1, u.hrSeries.size - 1)) to bpm.roundToInt()
            },
            hrLinkedByTimeWindow = u.hrLinkedByTimeWindow,
            activeCaloriesKcal = u.activeCaloriesKcal, distanceMeters = u.distanceMeters,
            avgSpeedMps = u.avgSpeedMps, elevationGainMeters = u.elevationGainMeters,
            notes = u.notes, segments = u.segments, notesSourcePackage = u.notesSourcePackage,
            hcRecordId = u.hcRecordId, importedTrackPath = u.importedTrackPath,
            avgCadenceSpm = u.avgCadenceSpm, hrSampleCount = u.hrSampleCount,
        )
    }.sortedByDescending { it.startTimeMs }
    computeWeeklyStats(date, zoneId, items)
    val userProfile = loadUserProfile(context)
    // Estimation runs when calories are null, zero or negative. It uses category, duration,
    // average heart rate and the loaded profile, and the workout is copied, so measured values are
    // never overwritten.
    val itemsWithEstimatedCalories = items.map { workout ->
        if ((workout.activeCaloriesKcal ?: 0) > 0) {
            workout
        } else {
            workout.copy(
                activeCaloriesKcal = estimateWorkoutNetKcal(
                    category = workout.category,
                    durationMinutes = workout.durationMinutes,
                    avgHeartRate = workout.avgHeartRate,
                    profile = userProfile,
                )
            )
        }
    }

    // Weekly stats are computed from the calorie-filled list, so estimated calories count toward
    // the week totals.
    val weeklyWithCal = computeWeeklyStats(date, zoneId, itemsWithEstimatedCalories)
    // The third value reports whether Health Connect exercise sessions were readable; for an empty
    // window it comes from a default HealthConnectWorkouts.
    return AssembledWorkoutsResult(itemsWithEstimatedCalories, weeklyWithCal, hc.hasExercisePermission)
}
