package nodomain.freeyourgadget.gadgetbridge.model;

import java.util.Calendar;

import nodomain.freeyourgadget.gadgetbridge.database.DBHandler;
import nodomain.freeyourgadget.gadgetbridge.devices.SampleProvider;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** What a device counted over one day, from its activity samples. */
public class DailyTotals {
    private final long steps;

    public DailyTotals(long steps) {
        this.steps = steps;
    }

    public long getSteps() {
        return steps;
    }

    /** The totals of the day that the time falls on, from midnight up to that time. */
    public static DailyTotals getDailyTotalsForDevice(Calendar day, DBHandler handler, GBDevice device) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        SampleProvider<? extends ActivitySample> provider = device.getDeviceCoordinator().getSampleProvider(device, handler.getDaoSession());
        long steps = 0;
        if (provider != null) {
            for (ActivitySample sample : provider.getAllActivitySamples((int) (start.getTimeInMillis() / 1000), (int) (day.getTimeInMillis() / 1000))) {
                if (sample.getSteps() > 0) {
                    steps += sample.getSteps();
                }
            }
        }
        return new DailyTotals(steps);
    }
}
