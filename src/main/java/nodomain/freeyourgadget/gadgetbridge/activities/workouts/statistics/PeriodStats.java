/*
 * Immutable value holder pairing a StatisticsPeriod with its bar list, an item count and
 * MetricTotals, with equality and hashing over all four fields.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import java.util.ArrayList;

public final class PeriodStats {
    public final StatisticsPeriod period;
    public final ArrayList bars;
    public final int count;
    public final MetricTotals totals;

    /**
     * The list reference is stored as given, with no copy, so later changes the caller makes to it
     * show through bars and change equals and hashCode.
     */
    public PeriodStats(StatisticsPeriod period, ArrayList bars, int count, MetricTotals totals) {
        this.period = period;
        this.bars = bars;
        this.count = count;
        this.totals = totals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodStats)) return false;
        PeriodStats p = (PeriodStats) o;
        // period, bars and totals must be non-null here and in hashCode, or a NullPointerException
        // is thrown; bars compare element by element, in order.
        return this.period.equals(p.period) && this.bars.equals(p.bars)
                && this.count == p.count && this.totals.equals(p.totals);
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in the same order equals checks them, so equal
        // objects always get equal hashes.
        int h = period.hashCode();
        h = 31 * h + bars.hashCode();
        h = 31 * h + count;
        h = 31 * h + totals.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "PeriodStats(period=" + period + ", bars=" + bars
                + ", count=" + count + ", totals=" + totals + ")";
    }
}
