/*
 * Gives each sample table one shared set of reads and writes, all limited to one device. A
 * subclass names its DAO plus its timestamp and device-id columns. Every read starts from query(),
 * which looks up the device's stored row and filters by its id. The single-sample lookups add a
 * bound and an order to that query and pass it to first(), which fetches one row. Writes all go
 * through addSamples, which fills in missing device and user ids and inserts the batch in one
 * transaction.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import nodomain.freeyourgadget.gadgetbridge.database.DBHelper;
import nodomain.freeyourgadget.gadgetbridge.entities.AbstractTimeSample;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.entities.Device;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/**
 * Stores and reads one device's samples of one table. A sample added without its device and
 * user gets those of this provider; reads see only this device's samples.
 */
public abstract class AbstractTimeSampleProvider<T extends AbstractTimeSample> implements TimeSampleProvider<T> {
    private final GBDevice device;
    private final DaoSession session;

    protected AbstractTimeSampleProvider(GBDevice device, DaoSession session) {
        this.device = device;
        this.session = session;
    }

    public GBDevice getDevice() {
        return device;
    }

    public DaoSession getSession() {
        return session;
    }

    /**
     * Each subclass returns its own table's DAO from the shared session; both queries and inserts
     * go through it.
     */
    public abstract AbstractDao<T, ?> getSampleDao();

    /**
     * The column that every range bound and ordering uses; its unit is whatever the subclass's
     * table stores.
     */
    protected abstract Property getTimestampSampleProperty();

    /**
     * The column compared with the stored device's row id, which keeps other devices' samples out
     * of every read.
     */
    protected abstract Property getDeviceIdentifierSampleProperty();

    /** A query over this device's samples, or null when the device was never stored. */
    private QueryBuilder<T> query() {
        // When findDevice returns null, each reader returns an empty list or null instead of
        // querying.
        Device dbDevice = DBHelper.findDevice(device, session);
        if (dbDevice == null) {
            return null;
        }
        return getSampleDao().queryBuilder().where(getDeviceIdentifierSampleProperty().eq(dbDevice.id));
    }

    @Override
    public List<T> getAllSamples(long timestampFrom, long timestampTo) {
        QueryBuilder<T> qb = query();
        if (qb == null) {
            return Collections.emptyList();
        }
        // Both bounds are inclusive: with from 100 and to 200, samples at 100 and at 200 are both
        // returned, oldest first.
        return qb.where(getTimestampSampleProperty().ge(timestampFrom), getTimestampSampleProperty().le(timestampTo))
                .orderAsc(getTimestampSampleProperty()).list();
    }

    @Override
    public void addSample(T sample) {
        // A single insert takes the same path, so id filling and the transaction apply to it too.
        addSamples(Collections.singletonList(sample));
    }

    @Override
    public void addSamples(List<T> samples) {
        // Ids are looked up lazily, at most once per call: a batch of 500 samples missing their
        // device id costs one device lookup, and a batch where every sample already has both ids
        // costs none.
        Long deviceId = null;
        Long userId = null;
        for (T sample : samples) {
            // A value of 0 means unset; any other id the caller set is kept as it is.
            if (sample.deviceId == 0) {
                if (deviceId == null) {
                    deviceId = DBHelper.getDevice(device, session).id;
                }
                sample.deviceId = deviceId;
            }
            if (sample.userId == 0) {
                if (userId == null) {
                    userId = DBHelper.getUser(session).id;
                }
                sample.userId = userId;
            }
        }
        // insertOrReplace replaces a row that collides on a unique key instead of failing; an
        // empty list inserts nothing.
        getSampleDao().insertOrReplaceInTx(samples);
    }

    @Override
    public void persistSamples(Context context, T sample) {
        // The context is not used; both persist overloads just add.
        addSample(sample);
    }

    @Override
    public void persistSamples(Context context, List<T> samples) {
        addSamples(samples);
    }

    private T first(QueryBuilder<T> qb) {
        if (qb == null) {
            return null;
        }
        // limit(1) makes the database return at most the one row needed; an empty result becomes
        // null.
        List<T> samples = qb.limit(1).list();
        return samples.isEmpty() ? null : samples.get(0);
    }

    @Override
    public T getLatestSample() {
        QueryBuilder<T> qb = query();
        return first(qb == null ? null : qb.orderDesc(getTimestampSampleProperty()));
    }

    @Override
    public T getLatestSample(long until) {
        QueryBuilder<T> qb = query();
        // until is inclusive, so a sample exactly at until is returned.
        return first(qb == null ? null : qb.where(getTimestampSampleProperty().le(until)).orderDesc(getTimestampSampleProperty()));
    }

    @Override
    public T getFirstSample() {
        QueryBuilder<T> qb = query();
        return first(qb == null ? null : qb.orderAsc(getTimestampSampleProperty()));
    }

    @Override
    public T getNextSampleAfter(long timestamp) {
        QueryBuilder<T> qb = query();
        // Strictly after: a sample exactly at timestamp is skipped, unlike in
        // getLatestSample(until).
        return first(qb == null ? null : qb.where(getTimestampSampleProperty().gt(timestamp)).orderAsc(getTimestampSampleProperty()));
    }

    @Override
    public T getLastSampleBefore(long timestamp) {
        QueryBuilder<T> qb = query();
        // Strictly before, the mirror of getNextSampleAfter.
        return first(qb == null ? null : qb.where(getTimestampSampleProperty().lt(timestamp)).orderDesc(getTimestampSampleProperty()));
    }
}
