/*
 * Holds the device and database session for a subclass that reads activity samples. Every query
 * here goes through the subclass's getAllActivitySamples. The derived queries filter out unknown
 * kinds, pick the first or latest sample, or fall back from high-resolution data to normal
 * samples.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import java.util.ArrayList;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.entities.AbstractActivitySample;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;

/** The shared part of a device's activity sample provider; the subclass reads the samples. */
public abstract class AbstractSampleProvider<T extends AbstractActivitySample> implements SampleProvider<T> {
    /**
     * Set once in the constructor. It is also used in the message of addGBActivitySamples.
     */
    private final GBDevice device;
    private final DaoSession session;

    protected AbstractSampleProvider(GBDevice device, DaoSession session) {
        this.device = device;
        this.session = session;
    }

    public GBDevice getDevice() {
        return device;
    }

    public DaoSession getSession() {
        return session;
    }

    @Override
    public List<T> getAllActivitySamplesHighRes(int timestampFrom, int timestampTo) {
        // hasHighResData is false, so high-resolution requests get the normal samples for the same
        // range.
        return getAllActivitySamples(timestampFrom, timestampTo);
    }

    @Override
    public boolean hasHighResData() {
        return false;
    }

    @Override
    public List<T> getActivitySamples(int timestampFrom, int timestampTo) {
        List<T> known = new ArrayList<>();
        for (T sample : getAllActivitySamples(timestampFrom, timestampTo)) {
            // Samples whose kind is UNKNOWN are dropped. The remaining samples keep the order
            // getAllActivitySamples gave them.
            if (sample.getKind() != ActivityKind.UNKNOWN) {
                known.add(sample);
            }
        }
        return known;
    }

    @Override
    public void addGBActivitySamples(T[] activitySamples) {
        // Every call throws, whatever the input.
        throw new UnsupportedOperationException("the samples of " + device + " are stored by its own streams");
    }

    @Override
    public ActivityKind normalizeType(int rawType) {
        return ActivityKind.fromCode(rawType);
    }

    /** The first sample at or after the time (epoch seconds). */
    public T getFirstActivitySample(int timestamp) {
        // Integer.MAX_VALUE leaves the range open-ended. Taking element 0 as the first sample
        // relies on getAllActivitySamples returning samples in ascending time order.
        List<T> samples = getAllActivitySamples(timestamp, Integer.MAX_VALUE);
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public T getFirstActivitySample() {
        // Timestamp 0 covers everything from the epoch onwards.
        return getFirstActivitySample(0);
    }

    @Override
    public T getLatestActivitySample() {
        // The upper bound is now, in epoch seconds. For example, 1,700,000,000,123 ms becomes
        // 1,700,000,000. Samples stamped in the future are excluded, and an empty result gives
        // null.
        List<T> samples = getAllActivitySamples(0, (int) (System.currentTimeMillis() / 1000));
        return samples.isEmpty() ? null : samples.get(samples.size() - 1);
    }
}
