/*
 * Workout queries for the UI that run on the IO dispatcher. Any exception becomes a neutral
 * default, false or an empty list, so callers never have to handle a failure.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUnifiedWorkouts
import nodomain.freeyourgadget.gadgetbridge.vitabridge.WorkoutCategory

/** True if a strength workout started within the last ten days; false on any failure. */
suspend fun hasRecentStrengthWorkout(context: Context): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val all = loadUnifiedWorkouts(null, dateRange = today.minusDays(10)..today, context = context, zoneId = zone,
            includeOverlappingStart = false).workouts
        if (all.isEmpty()) return@runCatching false
        // The cutoff is midnight at the start of the day ten days before today, in the system
        // zone. Because the comparison is >=, a workout starting exactly at that midnight still
        // counts.
        val since = today.minusDays(10).atStartOfDay(zone)
        val cutoffMs = since.toInstant().toEpochMilli()
        all.any { w ->
            w.category == WorkoutCategory.STRENGTH && w.startTimeMs >= cutoffMs
        }
    }.getOrDefault(false)
}

/**
 * Passing today as both from and to limits the load to one day. It returns an empty list on
 * failure.
 */
suspend fun todayWorkouts(context: Context, zone: ZoneId, today: LocalDate) = withContext(Dispatchers.IO) {
    runCatching {
        loadUnifiedWorkouts(null, targetDay = today, context = context, zoneId = zone, includeOverlappingStart = false).workouts
    }.getOrDefault(emptyList())
}
