package nodomain.freeyourgadget.gadgetbridge.entities;

import java.io.Serializable;

import nodomain.freeyourgadget.gadgetbridge.devices.SampleProvider;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;

/**
 * What a device measured in one interval starting at the timestamp (epoch seconds). A value the
 * device did not measure is {@link ActivitySample#NOT_MEASURED}; the provider it came from turns
 * the device's raw kind into an ActivityKind.
 */
public abstract class AbstractActivitySample implements ActivitySample, Serializable {
    public int timestamp;
    public long deviceId;
    public long userId;
    public int rawKind = NOT_MEASURED;
    public int rawIntensity;
    public int steps;
    public int heartRate = NOT_MEASURED;
    public int distanceCm;
    public int activeCalories;
    public transient SampleProvider<?> mProvider;

    @Override
    public int getTimestamp() {
        return timestamp;
    }

    @Override
    public ActivityKind getKind() {
        return mProvider != null ? mProvider.normalizeType(rawKind) : ActivityKind.fromCode(rawKind);
    }

    @Override
    public int getRawKind() {
        return rawKind;
    }

    @Override
    public int getSteps() {
        return steps;
    }

    @Override
    public int getHeartRate() {
        return heartRate;
    }

    @Override
    public int getDistanceCm() {
        return distanceCm;
    }

    @Override
    public int getActiveCalories() {
        return activeCalories;
    }
}
