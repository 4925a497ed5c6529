/*
 * Stores GenericHeartRateSample rows keyed by timestamp and device together. bindValues writes the
 * four fields into slots 1 to 4 in Properties order, and readEntity reads them back from cursor
 * columns offset to offset+3. All values are primitive and their columns NOT NULL, so no field is
 * skipped or null-checked. The key hooks return null because the table has no single-column key.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericHeartRateSample}, table GENERIC_HEART_RATE_SAMPLE. */
public class GenericHeartRateSampleDao extends AbstractDao<GenericHeartRateSample, Void> {
    public static final String TABLENAME = "GENERIC_HEART_RATE_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property HeartRate = new Property(3, int.class, "heartRate", false, "HEART_RATE");
    }

    public GenericHeartRateSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // A repeated timestamp and device replaces the stored reading: heart rates 60 and then 72
        // at timestamp 1000 on device 5 leave one row with 72.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_HEART_RATE_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"HEART_RATE\" INTEGER NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_HEART_RATE_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericHeartRateSample entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // The int widens to long for binding, and readEntity narrows it back with getInt.
        stmt.bindLong(4, entity.heartRate);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert return null, and
        // the insert's rowId is discarded.
        return null;
    }

    @Override
    protected GenericHeartRateSample readEntity(Cursor cursor, int offset) {
        GenericHeartRateSample entity = new GenericHeartRateSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericHeartRateSample entity, int offset) {
        // Each column is NOT NULL, so the values are read at offset plus their ordinal without
        // isNull checks.
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.heartRate = cursor.getInt(offset + 3);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericHeartRateSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericHeartRateSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
