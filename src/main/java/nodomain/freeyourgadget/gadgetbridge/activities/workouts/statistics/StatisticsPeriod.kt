/*
 * Models the window that the statistics cover, with the date arithmetic to page through windows
 * and map dates to chart bars. Calendar kinds store only their start and derive their end from the
 * next window's start. A custom window carries an explicit inclusive end and pages by its own
 * length. barStart maps a bar back to its first date.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * The time window the statistics cover. [start] is the window's first day; for
 * [PeriodKind.CUSTOM] the window runs from [start] to the inclusive [customEnd].
 */
internal data class StatisticsPeriod(
    val kind: PeriodKind,
    val start: LocalDate,
    /** Inclusive end day — set only for [PeriodKind.CUSTOM]. */
    val customEnd: LocalDate? = null,
) {
    /** Last day of the window: the day before the next window starts for the calendar kinds,
     *  [customEnd] for [PeriodKind.CUSTOM]. */
    val endInclusive: LocalDate
        get() = if (kind == PeriodKind.CUSTOM) checkNotNull(customEnd) else shifted(1).start.minusDays(1L)

    /** The window stepped by [steps] whole windows (calendar kinds) or whole range lengths in
     *  days (custom): negative steps back, positive forward, 0 is this window. */
    fun shifted(steps: Long): StatisticsPeriod = when (kind) {
        PeriodKind.WEEK -> StatisticsPeriod(kind, start.plusWeeks(steps))
        PeriodKind.YEAR -> StatisticsPeriod(kind, start.plusYears(steps))
        // plusMonths clamps to the target month's last valid day, so a start on the 31st lands on
        // a shorter month's end.
        PeriodKind.MONTH -> StatisticsPeriod(kind, start.plusMonths(steps))
        PeriodKind.CUSTOM -> {
            // The span counts both ends: a window from day 1 to day 7 spans 7, so one step forward
            // gives day 8 to day 14.
            val span = ChronoUnit.DAYS.between(start, endInclusive) + 1
            val newStart = start.plusDays(span * steps)
            val newEnd = endInclusive.plusDays(span * steps)
            require(!newEnd.isBefore(newStart)) { "Range ends before it starts" }
            StatisticsPeriod(PeriodKind.CUSTOM, newStart, newEnd)
        }
    }

    /** Chart bar of a calendar [date], 1-based: month offset for a [PeriodKind.YEAR] window, day offset otherwise. */
    internal fun barOf(date: LocalDate): Int =
        (if (kind == PeriodKind.YEAR) ChronoUnit.MONTHS.between(YearMonth.from(start), YearMonth.from(date))
        else ChronoUnit.DAYS.between(start, date)).toInt() + 1
    /** First calendar date of 1-based chart [bar] — month for yearly bars, day for weekly/monthly/custom. */
    fun barStart(bar: Int): LocalDate = if (kind == PeriodKind.YEAR) start.plusMonths((bar - 1).toLong()) else
        start.plusDays((bar - 1).toLong())
}
