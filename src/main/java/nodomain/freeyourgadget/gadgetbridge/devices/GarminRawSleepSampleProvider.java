/*
 * Connects the raw sleep table to the shared time-sample queries and inserts. This subclass
 * contributes only which DAO, which columns and which empty object to use.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminRawSleepSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminRawSleepSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The raw sleep minutes imported from a Garmin export. */
public class GarminRawSleepSampleProvider extends AbstractTimeSampleProvider<GarminRawSleepSample> {
    public GarminRawSleepSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GarminRawSleepSample, ?> getSampleDao() {
        return getSession().getGarminRawSleepSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        return GarminRawSleepSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        // Matching this column against the stored device's id keeps the samples to this device.
        return GarminRawSleepSampleDao.Properties.DeviceId;
    }

    @Override
    public GarminRawSleepSample createSample() {
        // Nothing is preset here; the base insert fills in device and user ids left at 0.
        return new GarminRawSleepSample();
    }
}
