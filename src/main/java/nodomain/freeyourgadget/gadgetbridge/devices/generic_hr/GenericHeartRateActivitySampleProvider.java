/*
 * Turns a device's stored heart-rate readings into activity samples when they are asked for.
 * getAllActivitySamples reads the readings in the span through GenericHeartRateSampleProvider. It
 * copies each reading's time and rate into a new GenericActivitySample that points back to this
 * provider. The samples it builds are only returned and are not stored by this method.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.generic_hr;

import java.util.ArrayList;
import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.GenericHeartRateSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericActivitySample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSample;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The activity samples of a device that stores only heart-rate readings: one per reading. */
public class GenericHeartRateActivitySampleProvider extends AbstractSampleProvider<GenericActivitySample> {
    public GenericHeartRateActivitySampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public List<GenericActivitySample> getAllActivitySamples(int timestampFrom, int timestampTo) {
        List<GenericActivitySample> samples = new ArrayList<>();
        // The span is in seconds but readings are in milliseconds, so 999 ms is added to the end
        // to take in the whole last second: 100 to 200 s becomes 100000 to 200999 ms.
        for (GenericHeartRateSample reading : new GenericHeartRateSampleProvider(getDevice(), getSession())
                .getAllSamples(timestampFrom * 1000L, timestampTo * 1000L + 999L)) {
            GenericActivitySample sample = createActivitySample();
            // Dividing by 1000 drops the milliseconds, so 200999 ms becomes 200 s.
            sample.timestamp = (int) (reading.timestamp / 1000L);
            sample.heartRate = reading.heartRate;
            samples.add(sample);
        }
        return samples;
    }

    @Override
    public GenericActivitySample createActivitySample() {
        GenericActivitySample sample = new GenericActivitySample();
        sample.mProvider = this;
        return sample;
    }
}
