/*
 * Builds the short tick labels drawn under widget charts from a reference date, each in a
 * caller-chosen locale. Every function is stateless, and the multi-label ones return labels oldest
 * first so they line up left to right with the chart's slots.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.text.format.DateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * Period axis labels, formatted on demand in the given [Locale] (the default one unless passed).
 */
class TileAxis {

    companion object {

        // Hour tick labels of a daily axis.
        val HOURS = listOf("00", "06", "12", "18", "24")

        /** `[start, end]` date tick labels bounding a period. */
        fun dateRange(start: LocalDate, end: LocalDate, locale: Locale = Locale.getDefault()): List<String> {
            // getBestDateTimePattern reorders the month-and-day skeleton for each locale, so the
            // same call gives a month-first label in one locale and a day-first label in another.
            val formatter = DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(locale, "MMMd"), locale
            )
            return listOf(start.format(formatter), end.format(formatter))
        }

        /** Three calendar-month tick labels (start, mid, end) of [date]'s 84-day window. */
        fun months(date: LocalDate, locale: Locale = Locale.getDefault()): ArrayList<String> {
            // Going back 83 days and including the end date gives 84 days. The middle label is 42
            // days after the start: for an end of 31 March in a non-leap year, the start is 7
            // January and the middle is 18 February.
            val windowStart = date.minusDays(83)
            return ArrayList(
                listOf(windowStart, windowStart.plusDays(42), date).map {
                    it.month.getDisplayName(TextStyle.SHORT, locale)
                }
            )
        }

        /** Four month-and-day week-start tick labels, oldest first. */
        fun weekStarts(date: LocalDate, locale: Locale = Locale.getDefault()): ArrayList<String> {
            val formatter = DateTimeFormatter.ofPattern(
                DateFormat.getBestDateTimePattern(locale, "MMMd"), locale
            )
            // Weeks 3 down to 0 give offsets of 27, 20, 13 and 6 days. Each is the first day of
            // one of the four seven-day blocks ending on date.
            return ArrayList((3 downTo 0).map { week ->
                date.minusDays(6L + 7 * week).format(formatter)
            })
        }

        /** Seven narrow day-of-week labels, oldest first. */
        fun weekdays(date: LocalDate, locale: Locale = Locale.getDefault()): ArrayList<String> {
            // Offsets 6 down to 0 put date's own day last.
            return ArrayList((6 downTo 0).map { day ->
                date.minusDays(day.toLong()).dayOfWeek.getDisplayName(TextStyle.NARROW, locale)
            })
        }
    }
}
