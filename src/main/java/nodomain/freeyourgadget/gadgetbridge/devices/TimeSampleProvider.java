package nodomain.freeyourgadget.gadgetbridge.devices;

import android.content.Context;

import java.util.List;

/** Stores and reads one device's samples of one kind by time, in epoch milliseconds. */
public interface TimeSampleProvider<T> {
    /** The samples from timestampFrom to timestampTo, both included, oldest first. */
    List<T> getAllSamples(long timestampFrom, long timestampTo);

    void addSample(T sample);

    void addSamples(List<T> samples);

    void persistSamples(Context context, T sample);

    void persistSamples(Context context, List<T> samples);

    T createSample();

    T getLatestSample();

    /** The newest sample at or before the time. */
    T getLatestSample(long until);

    T getFirstSample();

    /** The oldest sample after the time. */
    T getNextSampleAfter(long timestamp);

    /** The newest sample before the time. */
    T getLastSampleBefore(long timestamp);
}
