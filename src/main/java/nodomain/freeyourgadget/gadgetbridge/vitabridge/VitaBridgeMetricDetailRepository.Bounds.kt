/*
 * Converts a local date range and one selected day into epoch-second boundaries in the given zone,
 * and maps epoch seconds back to local dates.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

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
