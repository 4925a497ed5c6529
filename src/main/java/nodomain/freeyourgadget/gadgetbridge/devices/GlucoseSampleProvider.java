/*
 * Exposes the glucose table through the base time-sample provider, which handles the device
 * filtering, time ranges and batched inserts.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericGlucoseSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericGlucoseSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The blood glucose readings stored for a device, in mg/dL. */
public class GlucoseSampleProvider extends AbstractTimeSampleProvider<GenericGlucoseSample> {
    public GlucoseSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GenericGlucoseSample, ?> getSampleDao() {
        return getSession().getGenericGlucoseSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        // Lookups before or after a given moment compare against this column.
        return GenericGlucoseSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericGlucoseSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericGlucoseSample createSample() {
        // A blank sample; addSamples assigns any device or user id left at 0.
        return new GenericGlucoseSample();
    }
}
