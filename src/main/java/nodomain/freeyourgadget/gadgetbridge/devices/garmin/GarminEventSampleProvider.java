/*
 * Binds AbstractTimeSampleProvider to the GarminEventSample table, so a Garmin device's events are
 * stored and read by time like other time samples. The overrides return that table's DAO, its
 * timestamp and device-id columns, and a new empty sample.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.garmin;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEventSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GarminEventSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The device events (such as sleep start and stop) of a Garmin device. */
public class GarminEventSampleProvider extends AbstractTimeSampleProvider<GarminEventSample> {
    /**
     * The device and session go to the base class, and getSession() later reads the session for
     * the DAO.
     */
    public GarminEventSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GarminEventSample, ?> getSampleDao() {
        return getSession().getGarminEventSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        return GarminEventSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GarminEventSampleDao.Properties.DeviceId;
    }

    @Override
    public GarminEventSample createSample() {
        return new GarminEventSample();
    }
}
