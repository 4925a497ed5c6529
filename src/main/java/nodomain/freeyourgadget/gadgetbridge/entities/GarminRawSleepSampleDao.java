/*
 * Stores GarminRawSleepSample rows keyed by timestamp and device together. bindValues fills slots
 * 1 to 6 in Properties order and leaves the optional heart rate and movement NULL when they are
 * absent. readEntity reads cursor columns offset to offset+5 and restores those NULLs as null. The
 * key hooks return null because the table has no single-column key.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GarminRawSleepSample}, table GARMIN_RAW_SLEEP_SAMPLE. */
public class GarminRawSleepSampleDao extends AbstractDao<GarminRawSleepSample, Void> {
    public static final String TABLENAME = "GARMIN_RAW_SLEEP_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Kind = new Property(3, int.class, "kind", false, "KIND");
        public static final Property HeartRate = new Property(4, Integer.class, "heartRate", false, "HEART_RATE");
        public static final Property Movement = new Property(5, Float.class, "movement", false, "MOVEMENT");
    }

    public GarminRawSleepSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // A second sample for the same timestamp and device replaces the first, so a minute is
        // stored once per device. KIND is required, HEART_RATE and MOVEMENT may be NULL, and
        // MOVEMENT is a floating REAL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GARMIN_RAW_SLEEP_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"KIND\" INTEGER NOT NULL" + "," +
                "\"HEART_RATE\" INTEGER" + "," +
                "\"MOVEMENT\" REAL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GARMIN_RAW_SLEEP_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GarminRawSleepSample entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        stmt.bindLong(4, entity.kind);
        // Null heart rate or movement is skipped, and its slot stays NULL because the bindings
        // were cleared first.
        Integer heartRate = entity.heartRate;
        if (heartRate != null) {
            stmt.bindLong(5, heartRate);
        }
        Float movement = entity.movement;
        if (movement != null) {
            // The Float widens to double for binding, and readEntity narrows it back with
            // getFloat, so a value such as 0.1f reads back as the same float.
            stmt.bindDouble(6, movement);
        }
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert return null, and
        // the insert's rowId is not kept.
        return null;
    }

    @Override
    protected GarminRawSleepSample readEntity(Cursor cursor, int offset) {
        GarminRawSleepSample entity = new GarminRawSleepSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GarminRawSleepSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.kind = cursor.getInt(offset + 3);
        // The isNull checks keep absent values null instead of the 0 or 0.0 that getInt and
        // getFloat return for NULL.
        entity.heartRate = cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4);
        entity.movement = cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5);
    }

    @Override
    protected Void updateKeyAfterInsert(GarminRawSleepSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GarminRawSleepSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
