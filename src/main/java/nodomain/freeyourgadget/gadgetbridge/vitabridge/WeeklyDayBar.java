/*
 * Holds one day's immutable entry: its date, its weekday, the total minutes, and a dominant
 * workout category. Equality covers all four fields. Nothing checks that dayOfWeek matches date.
 * date and dayOfWeek must be non-null, because equals and hashCode call methods on them.
 * dominantCategory may be null.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.time.DayOfWeek;
import java.time.LocalDate;

public final class WeeklyDayBar {
    public final LocalDate date;
    public final DayOfWeek dayOfWeek;
    public final int durationMinutes;
    public final WorkoutCategory dominantCategory;

    public WeeklyDayBar(LocalDate date, DayOfWeek dayOfWeek, int durationMinutes, WorkoutCategory dominantCategory) {
        this.date = date;
        this.dayOfWeek = dayOfWeek;
        this.durationMinutes = durationMinutes;
        this.dominantCategory = dominantCategory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WeeklyDayBar)) {
            return false;
        }
        WeeklyDayBar other = (WeeklyDayBar) o;
        // Enum fields are compared by identity, so two null categories count as equal.
        return date.equals(other.date) && dayOfWeek == other.dayOfWeek
                && durationMinutes == other.durationMinutes && dominantCategory == other.dominantCategory;
    }

    @Override
    public int hashCode() {
        int result = date.hashCode();
        result = result * 31 + dayOfWeek.hashCode();
        result = result * 31 + Integer.hashCode(durationMinutes);
        // A null category adds 0 to the hash, which keeps hashCode consistent with the
        // null-tolerant equals.
        result = result * 31 + (dominantCategory == null ? 0 : dominantCategory.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "WeeklyDayBar(date=" + date + ", dayOfWeek=" + dayOfWeek + ", durationMinutes=" + durationMinutes
                + ", dominantCategory=" + dominantCategory + ")";
    }
}
