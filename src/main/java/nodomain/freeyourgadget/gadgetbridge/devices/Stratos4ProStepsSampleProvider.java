/*
 * Binds the shared time-sample handling of AbstractTimeSampleProvider to the
 * Stratos4ProStepsSample table. Each override returns that table's DAO, its timestamp column, its
 * device-id column or a new empty sample, and the class adds nothing else.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractTimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample;
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The step counts of a Stratos 4 Pro watch. */
public class Stratos4ProStepsSampleProvider extends AbstractTimeSampleProvider<Stratos4ProStepsSample> {
    /**
     * The device and session go to the base class, and getSession() reads the session back when
     * the DAO is needed.
     */
    public Stratos4ProStepsSampleProvider(GBDevice device, DaoSession session) {
        super(device, session);
    }

    @Override
    public AbstractDao<Stratos4ProStepsSample, ?> getSampleDao() {
        return getSession().getStratos4ProStepsSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        return Stratos4ProStepsSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return Stratos4ProStepsSampleDao.Properties.DeviceId;
    }

    @Override
    public Stratos4ProStepsSample createSample() {
        return new Stratos4ProStepsSample();
    }
}
