/*
 * Weigh-ins are read and written by the base provider. This class supplies the weight table's DAO,
 * its timestamp and device-id columns, and empty samples.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The weigh-ins of a scale. */
public class GenericWeightSampleProvider extends AbstractTimeSampleProvider<GenericWeightSample> {
    public GenericWeightSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<GenericWeightSample, ?> getSampleDao() {
        return getSession().getGenericWeightSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        // getLatestSample orders by this column, descending, which gives the most recent weigh-in.
        return GenericWeightSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericWeightSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericWeightSample createSample() {
        // Ids left at 0 are set by addSamples on insert.
        return new GenericWeightSample();
    }
}
