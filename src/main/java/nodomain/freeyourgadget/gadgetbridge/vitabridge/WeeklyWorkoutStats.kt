/*
 * Carries one week's workout totals, along with the previous week's session count, minutes and
 * calories for comparison.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.LocalDate

/**
 * avgHeartRateBpm may be null. dailyBars is an untyped ArrayList whose element type is not fixed
 * here.
 */
data class WeeklyWorkoutStats(
    val weekStart: LocalDate,
    val weekEnd: LocalDate,
    val sessionCount: Int,
    val totalMinutes: Int,
    val totalCaloriesKcal: Int,
    val totalDistanceKm: Double,
    val dailyBars: ArrayList<*>,
    val avgHeartRateBpm: Int?,
    val prevWeekWorkouts: Int,
    val prevWeekMinutes: Int,
    val prevWeekCalories: Int
)
