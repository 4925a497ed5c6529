/*
 * Stores and queries recorded sleep stages through the base provider. All filtering, ordering and
 * batching come from there, keyed on the columns given below.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericSleepStageSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericSleepStageSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The sleep stages a device recorded. */
public class GenericSleepStageSampleProvider extends AbstractTimeSampleProvider<GenericSleepStageSample> {
    public GenericSleepStageSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GenericSleepStageSample, ?> getSampleDao() {
        return getSession().getGenericSleepStageSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        // getAllSamples includes both ends of a range on this column.
        return GenericSleepStageSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericSleepStageSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericSleepStageSample createSample() {
        // No fields are preset; leaving the ids at 0 lets addSamples assign them.
        return new GenericSleepStageSample();
    }
}
