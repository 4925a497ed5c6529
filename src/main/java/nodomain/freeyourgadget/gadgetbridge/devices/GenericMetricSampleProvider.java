/*
 * Serves one metric of the generic metric table, which holds many metrics side by side. Each
 * instance is bound to one metric. Its own query() filters by the stored device row and the
 * metric's code, and getAllSamples and getLatestSample use that query. createSample stamps the
 * same code, so samples built here are stored under the metric this provider reads. The static
 * helpers build a throwaway provider on a DBHandler's session for one-off reads.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import java.util.Collections;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import nodomain.freeyourgadget.gadgetbridge.database.DBHandler;
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.Device;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericMetricSample;
import nodomain.freeyourgadget.gadgetbridge.entities.GenericMetricSampleDao;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.MetricSample;

/** The values of one generic metric that a device reported, in the generic metric table. */
public class GenericMetricSampleProvider extends AbstractTimeSampleProvider<GenericMetricSample> {
    /**
     * Stored as metric.getCode(), both in the query filter and in new samples.
     */
    private final MetricSample.Metric metric;

    public GenericMetricSampleProvider(GBDevice device, DaoSession session, MetricSample.Metric metric) {
        super(device, session);
        this.metric = metric;
    }

    /** Whether the device reports the metric. */
    public static boolean supportsMetrics(GBDevice device, MetricSample.Metric metric) {
        // Delegates to the device's coordinator, whose default answers false.
        return device.getDeviceCoordinator().supportsMetric(device, metric);
    }

    /** The latest value of the metric between the times (epoch milliseconds), or null. */
    public static GenericMetricSample getLatestMetricSample(DBHandler handler, GBDevice device, MetricSample.Metric metric, long from, long to) {
        List<GenericMetricSample> samples = getMetricSamples(handler, device, metric, from, to);
        // Loads the whole range and takes the last entry of the ascending list: samples at 10, 20
        // and 30 within the range give the one at 30.
        return samples.isEmpty() ? null : samples.get(samples.size() - 1);
    }

    /** The values of the metric between the times (epoch milliseconds), oldest first. */
    public static List<GenericMetricSample> getMetricSamples(DBHandler handler, GBDevice device, MetricSample.Metric metric, long from, long to) {
        // Fails early if the handler was closed, before its session is used.
        handler.ensureNotClosed();
        return new GenericMetricSampleProvider(device, handler.getDaoSession(), metric).getAllSamples(from, to);
    }

    @Override
    public AbstractDao<GenericMetricSample, ?> getSampleDao() {
        return getSession().getGenericMetricSampleDao();
    }

    @Override
    protected Property getTimestampSampleProperty() {
        return GenericMetricSampleDao.Properties.Timestamp;
    }

    @Override
    protected Property getDeviceIdentifierSampleProperty() {
        return GenericMetricSampleDao.Properties.DeviceId;
    }

    @Override
    public GenericMetricSample createSample() {
        GenericMetricSample sample = new GenericMetricSample();
        // A sample with a different code would never match this provider's query.
        sample.metric = metric.getCode();
        return sample;
    }

    @Override
    public List<GenericMetricSample> getAllSamples(long timestampFrom, long timestampTo) {
        QueryBuilder<GenericMetricSample> qb = query();
        if (qb == null) {
            return Collections.emptyList();
        }
        // The same inclusive bounds as the base class, applied on top of the device and metric
        // filter.
        return qb.where(GenericMetricSampleDao.Properties.Timestamp.ge(timestampFrom),
                        GenericMetricSampleDao.Properties.Timestamp.le(timestampTo))
                .orderAsc(GenericMetricSampleDao.Properties.Timestamp).list();
    }

    @Override
    public GenericMetricSample getLatestSample(long until) {
        QueryBuilder<GenericMetricSample> qb = query();
        if (qb == null) {
            return null;
        }
        // The newest sample at or before until, fetched as a single row.
        List<GenericMetricSample> samples = qb.where(GenericMetricSampleDao.Properties.Timestamp.le(until))
                .orderDesc(GenericMetricSampleDao.Properties.Timestamp).limit(1).list();
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public GenericMetricSample getLatestSample() {
        // Long.MAX_VALUE lets the bound match every timestamp, so the result is the newest sample
        // overall.
        return getLatestSample(Long.MAX_VALUE);
    }

    /** This device's values of this metric, or null when the device was never stored. */
    private QueryBuilder<GenericMetricSample> query() {
        Device dbDevice = DBHelper.findDevice(getDevice(), getSession());
        // With no stored device row there are no samples; callers turn null into an empty list or
        // null.
        if (dbDevice == null) {
            return null;
        }
        // Both conditions must hold, so values from other devices and values of other metrics are
        // both excluded.
        return getSession().getGenericMetricSampleDao().queryBuilder()
                .where(GenericMetricSampleDao.Properties.DeviceId.eq(dbDevice.id),
                        GenericMetricSampleDao.Properties.Metric.eq(metric.getCode()));
    }
}
