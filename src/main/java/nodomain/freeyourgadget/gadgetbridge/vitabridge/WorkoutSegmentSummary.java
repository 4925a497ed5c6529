/*
 * Holds one immutable, Serializable summary of a workout segment: a label, a repetition count, and
 * start and end times in milliseconds. Equality covers all four fields. label must be non-null,
 * because equals and hashCode call methods on it. Nothing checks that endTimeMs is at or after
 * startTimeMs.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import java.io.Serializable;

public final class WorkoutSegmentSummary implements Serializable {
    public final String label;
    public final int repetitions;
    public final long startTimeMs;
    public final long endTimeMs;

    /**
     * The parameters are ordered repetitions, start, end, label, which differs from the field
     * order, so positional calls must follow this order.
     */
    public WorkoutSegmentSummary(int repetitions, long startTimeMs, long endTimeMs, String label) {
        this.label = label;
        this.repetitions = repetitions;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkoutSegmentSummary)) {
            return false;
        }
        WorkoutSegmentSummary other = (WorkoutSegmentSummary) o;
        return label.equals(other.label) && repetitions == other.repetitions
                && startTimeMs == other.startTimeMs && endTimeMs == other.endTimeMs;
    }

    @Override
    public int hashCode() {
        int result = label.hashCode();
        result = result * 31 + Integer.hashCode(repetitions);
        result = result * 31 + Long.hashCode(startTimeMs);
        result = result * 31 + Long.hashCode(endTimeMs);
        return result;
    }

    @Override
    public String toString() {
        return "WorkoutSegmentSummary(label=" + label + ", repetitions=" + repetitions + ", startTimeMs="
                + startTimeMs + ", endTimeMs=" + endTimeMs + ")";
    }
}
