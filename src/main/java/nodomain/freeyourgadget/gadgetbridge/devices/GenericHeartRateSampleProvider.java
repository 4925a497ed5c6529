/*
 * Heart-rate readings go through the generic time-sample logic unchanged. This subclass only
 * points it at the heart-rate DAO and at its timestamp and device columns.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The heart-rate readings of a device. */
public class GenericHeartRateSampleProvider extends AbstractTimeSampleProvider<GenericHeartRateSample> {
    public GenericHeartRateSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GenericHeartRateSample, ?> getSampleDao() {
        return getSession().getGenericHeartRateSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        // Every read orders by this column, ascending or descending.
        return GenericHeartRateSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericHeartRateSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericHeartRateSample createSample() {
        // Returned empty; if it is added with device and user id 0, it is tied to this provider's
        // device and to the user DBHelper.getUser returns.
        return new GenericHeartRateSample();
    }
}
