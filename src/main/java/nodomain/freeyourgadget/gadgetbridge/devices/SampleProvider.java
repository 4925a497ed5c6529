package nodomain.freeyourgadget.gadgetbridge.devices;

import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;

/** Reads one device's activity samples by time, in epoch seconds. */
public interface SampleProvider<T extends ActivitySample> {
    /** The samples from timestampFrom to timestampTo, both included, oldest first. */
    List<T> getAllActivitySamples(int timestampFrom, int timestampTo);

    /** The same, at the finest resolution the device stores. */
    List<T> getAllActivitySamplesHighRes(int timestampFrom, int timestampTo);

    boolean hasHighResData();

    /** The samples with a known activity kind. */
    List<T> getActivitySamples(int timestampFrom, int timestampTo);

    void addGBActivitySamples(T[] activitySamples);

    T createActivitySample();

    ActivityKind normalizeType(int rawType);

    T getLatestActivitySample();

    T getFirstActivitySample();
}
