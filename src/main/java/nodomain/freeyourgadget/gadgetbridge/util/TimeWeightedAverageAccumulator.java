package nodomain.freeyourgadget.gadgetbridge.util;

/**
 * Running state of an average weighted by the time each reading stood, in seconds; a gap longer
 * than maxTimeDiff counts as one minute. The caller feeds the readings.
 */
public class TimeWeightedAverageAccumulator {
    public final long maxTimeDiff;
    public double max = -Double.MAX_VALUE;
    public double min = Double.MAX_VALUE;
    public boolean first = true;
    public double weightedSum;
    public long totalWeight;
    public long lastTimestamp;
    public int count;

    public TimeWeightedAverageAccumulator(long maxTimeDiff) {
        this.maxTimeDiff = maxTimeDiff;
    }
}
