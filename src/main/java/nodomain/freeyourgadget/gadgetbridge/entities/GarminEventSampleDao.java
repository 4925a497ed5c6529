/*
 * Stores GarminEventSample rows keyed by timestamp, device and event code together. Because of
 * this key, different events at the same moment are kept side by side. bindValues and readEntity
 * follow the Properties order, with slots 1 to 6 and cursor columns offset to offset+5. DATA is
 * the only optional value. The key hooks return null because no single-column key exists.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GarminEventSample}, table GARMIN_EVENT_SAMPLE. */
public class GarminEventSampleDao extends AbstractDao<GarminEventSample, Void> {
    public static final String TABLENAME = "GARMIN_EVENT_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Event = new Property(3, int.class, "event", false, "EVENT");
        public static final Property EventType = new Property(4, int.class, "eventType", false, "EVENT_TYPE");
        public static final Property Data = new Property(5, Long.class, "data", false, "DATA");
    }

    public GarminEventSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With EVENT in the key, events 7 and 8 at timestamp 1000 on device 5 are two rows; a
        // second event 7 at that time and device replaces the first, together with its type and
        // data.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GARMIN_EVENT_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"EVENT\" INTEGER NOT NULL" + "," +
                "\"EVENT_TYPE\" INTEGER NOT NULL" + "," +
                "\"DATA\" INTEGER" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\",\"EVENT\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GARMIN_EVENT_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GarminEventSample entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        stmt.bindLong(4, entity.event);
        stmt.bindLong(5, entity.eventType);
        // A null data value is skipped, and slot 6 stays NULL because the bindings were cleared
        // above.
        Long data = entity.data;
        if (data != null) {
            stmt.bindLong(6, data);
        }
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert return null, and
        // the insert's rowId is dropped.
        return null;
    }

    @Override
    protected GarminEventSample readEntity(Cursor cursor, int offset) {
        GarminEventSample entity = new GarminEventSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GarminEventSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.event = cursor.getInt(offset + 3);
        entity.eventType = cursor.getInt(offset + 4);
        // The isNull check keeps a missing data value as null rather than the 0 that getLong
        // returns for NULL.
        entity.data = cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5);
    }

    @Override
    protected Void updateKeyAfterInsert(GarminEventSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GarminEventSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
