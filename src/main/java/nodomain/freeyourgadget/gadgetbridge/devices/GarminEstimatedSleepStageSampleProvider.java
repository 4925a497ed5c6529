/*
 * Connects the estimated sleep stage table to the shared time-sample logic. The base class does
 * all querying and inserting; this class only supplies the DAO, the timestamp and device-id
 * columns, and blank samples.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEstimatedSleepStageSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEstimatedSleepStageSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The sleep stages estimated from raw sleep minutes. */
public class GarminEstimatedSleepStageSampleProvider extends AbstractTimeSampleProvider<GarminEstimatedSleepStageSample> {
    public GarminEstimatedSleepStageSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GarminEstimatedSleepStageSample, ?> getSampleDao() {
        return getSession().getGarminEstimatedSleepStageSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        // Range queries and nearest-sample lookups all bound and order by this column.
        return GarminEstimatedSleepStageSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GarminEstimatedSleepStageSampleDao.Properties.DeviceId;
    }

    @Override
    public GarminEstimatedSleepStageSample createSample() {
        // Fields start at their defaults; addSamples fills in any device or user id still at 0.
        return new GarminEstimatedSleepStageSample();
    }
}
