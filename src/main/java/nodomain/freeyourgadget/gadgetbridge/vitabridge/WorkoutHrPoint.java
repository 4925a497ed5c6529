/*
 * Holds one immutable heart-rate sample: a millisecond timestamp, the beats per minute, a source
 * label, and whether the sample came from the band. All four fields decide equality. sourceLabel
 * must be non-null, because equals and hashCode call methods on it. No range is checked on bpm or
 * timeMs.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

public final class WorkoutHrPoint {
    public final long timeMs;
    public final int bpm;
    public final String sourceLabel;
    public final boolean isBandOrigin;

    public WorkoutHrPoint(long timeMs, int bpm, String sourceLabel, boolean isBandOrigin) {
        this.timeMs = timeMs;
        this.bpm = bpm;
        this.sourceLabel = sourceLabel;
        this.isBandOrigin = isBandOrigin;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WorkoutHrPoint)) {
            return false;
        }
        WorkoutHrPoint other = (WorkoutHrPoint) o;
        return timeMs == other.timeMs && bpm == other.bpm && sourceLabel.equals(other.sourceLabel)
                && isBandOrigin == other.isBandOrigin;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(timeMs);
        result = result * 31 + Integer.hashCode(bpm);
        result = result * 31 + sourceLabel.hashCode();
        // Boolean.hashCode contributes 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(isBandOrigin);
        return result;
    }

    @Override
    public String toString() {
        return "WorkoutHrPoint(timeMs=" + timeMs + ", bpm=" + bpm + ", sourceLabel=" + sourceLabel + ", isBandOrigin="
                + isBandOrigin + ")";
    }
}
