/*
 * Maps GenericMetricSample objects to and from rows of a SQLite table through greenDAO's
 * AbstractDao base class. createTable and dropTable manage the schema. bindValues writes an
 * entity's five fields into a prepared statement, and readEntity reads them back from a cursor,
 * both in the column order given by the Properties indices. Rows are identified by a composite of
 * timestamp, device and metric, so the DAO's key type is Void and every key hook returns null.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericMetricSample}, table GENERIC_METRIC_SAMPLE. */
public class GenericMetricSampleDao extends AbstractDao<GenericMetricSample, Void> {
    public static final String TABLENAME = "GENERIC_METRIC_SAMPLE";

    public static class Properties {
        /**
         * The first Property argument is the column position that readEntity adds to its cursor
         * offset, and bindValues uses that position plus one, so these indices must match the
         * CREATE TABLE column order.
         */
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Metric = new Property(3, int.class, "metric", false, "METRIC");
        public static final Property MetricScore = new Property(4, double.class, "metricScore", false, "METRIC_SCORE");
    }

    public GenericMetricSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ON CONFLICT REPLACE means that inserting a sample with the same timestamp, device id and
        // metric as an existing row replaces that row. USER_ID is not part of the key, so a sample
        // for another user at the same key also overwrites it.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_METRIC_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"METRIC\" INTEGER NOT NULL" + "," +
                "\"METRIC_SCORE\" REAL NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\",\"METRIC\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_METRIC_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericMetricSample entity) {
        // The statement is reused across entities, so earlier bindings are cleared before the five
        // new values are set.
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // metric is an int widened to a long for binding; readEntity narrows it back with getInt.
        stmt.bindLong(4, entity.metric);
        stmt.bindDouble(5, entity.metricScore);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // There is no single key column to read, so no key is returned and greenDAO cannot look
        // this entity up by key.
        return null;
    }

    @Override
    protected GenericMetricSample readEntity(Cursor cursor, int offset) {
        GenericMetricSample entity = new GenericMetricSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericMetricSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.metric = cursor.getInt(offset + 3);
        entity.metricScore = cursor.getDouble(offset + 4);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericMetricSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericMetricSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
