/*
 * Maps BaseActivitySummary objects to rows of one SQLite table through greenDAO: createTable
 * builds the columns, bindValues writes an object's fields into a statement, and readEntity fills
 * an object from a cursor. The Properties ordinals, the statement's parameter positions (ordinal
 * plus one) and the cursor offsets all follow one column order. A column added in one place must
 * therefore be added at the same position in all three.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link BaseActivitySummary}, table BASE_ACTIVITY_SUMMARY. */
public class BaseActivitySummaryDao extends AbstractDao<BaseActivitySummary, Long> {
    public static final String TABLENAME = "BASE_ACTIVITY_SUMMARY";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property StartTime = new Property(2, java.util.Date.class, "startTime", false, "START_TIME");
        public static final Property EndTime = new Property(3, java.util.Date.class, "endTime", false, "END_TIME");
        public static final Property ActivityKind = new Property(4, int.class, "activityKind", false, "ACTIVITY_KIND");
        public static final Property SummaryData = new Property(5, String.class, "summaryData", false, "SUMMARY_DATA");
        public static final Property DeviceId = new Property(6, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(7, long.class, "userId", false, "USER_ID");
    }

    public BaseActivitySummaryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ID is AUTOINCREMENT, so a row inserted with no id gets a new rowid that is not reused.
        // The times, the kind and both ids are NOT NULL, while NAME and SUMMARY_DATA may be null.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BASE_ACTIVITY_SUMMARY\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                "\"NAME\" TEXT" + "," +
                "\"START_TIME\" INTEGER NOT NULL" + "," +
                "\"END_TIME\" INTEGER NOT NULL" + "," +
                "\"ACTIVITY_KIND\" INTEGER NOT NULL" + "," +
                "\"SUMMARY_DATA\" TEXT" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BASE_ACTIVITY_SUMMARY\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BaseActivitySummary entity) {
        // Clearing first matters because the statement is reused: a null field is skipped below,
        // and without this it would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
        Long id = entity.id;
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.name;
        if (name != null) {
            stmt.bindString(2, name);
        }
        java.util.Date startTime = entity.startTime;
        // A null start or end leaves its slot unbound, so the NOT NULL column rejects the insert.
        if (startTime != null) {
            stmt.bindLong(3, startTime.getTime());
        }
        java.util.Date endTime = entity.endTime;
        if (endTime != null) {
            stmt.bindLong(4, endTime.getTime());
        }
        stmt.bindLong(5, entity.activityKind);
        String summaryData = entity.summaryData;
        if (summaryData != null) {
            stmt.bindString(6, summaryData);
        }
        stmt.bindLong(7, entity.deviceId);
        stmt.bindLong(8, entity.userId);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so they can follow other
        // columns in a wider query.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected BaseActivitySummary readEntity(Cursor cursor, int offset) {
        BaseActivitySummary entity = new BaseActivitySummary();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, BaseActivitySummary entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        // Dates are rebuilt from the epoch milliseconds that bindValues stored with getTime.
        entity.startTime = cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2));
        entity.endTime = cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3));
        entity.activityKind = cursor.getInt(offset + 4);
        entity.summaryData = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.deviceId = cursor.getLong(offset + 6);
        entity.userId = cursor.getLong(offset + 7);
    }

    @Override
    protected Long updateKeyAfterInsert(BaseActivitySummary entity, long rowId) {
        // Writes the new rowid into the object, so a later update or delete of that object finds
        // the same row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(BaseActivitySummary entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected void attachEntity(BaseActivitySummary entity) {
        super.attachEntity(entity);
        // Each attach runs one more load, through the same session's DeviceDao and keyed by
        // deviceId; device is null when no device row has that id.
        entity.device = ((DaoSession) getSession()).getDeviceDao().load(entity.deviceId);
    }
}
