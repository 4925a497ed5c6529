/*
 * Counts the days in a row on which the step goal was met, for the goals card of the Today screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar

import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.model.DailyTotals

object VitaBridgeGoalStreak {
    /** The streak is counted back at most this many days. */
    private const val MAX_DAYS = 365

    /**
     * Days in a row, ending with [date], whose steps over all step-counting devices reached the
     * user's step goal; 0 when the goal was missed on [date] itself.
     */
    fun count(devices: List<GBDevice>, date: LocalDate, handler: LockHandler, zone: ZoneId, user: ActivityUser): Int {
        val stepDevices = devices.filter { it.deviceCoordinator.supportsStepCounter(it) }
        val goal = user.stepsGoal
        if (stepDevices.isEmpty() || goal <= 0) return 0
        var streak = 0
        var day = date
        while (streak < MAX_DAYS) {
            val dayEnd = Calendar.getInstance().apply {
                timeInMillis = day.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli() - 1L
            }
            handler.ensureNotClosed()
            val steps = stepDevices.sumOf { DailyTotals.getDailyTotalsForDevice(dayEnd, handler, it).steps }
            if (steps < goal) break
            streak++
            day = day.minusDays(1L)
        }
        return streak
    }
}
