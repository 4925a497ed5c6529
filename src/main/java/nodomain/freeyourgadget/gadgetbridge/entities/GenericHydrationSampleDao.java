/*
 * Stores GenericHydrationSample rows keyed by timestamp and device together. bindValues writes the
 * five fields into slots 1 to 5 in Properties order, and readEntity reads them back from cursor
 * columns offset to offset+4. Every field is primitive and every column NOT NULL, so no value is
 * skipped or null-checked. The key hooks return null because there is no single-column key.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericHydrationSample}, table GENERIC_HYDRATION_SAMPLE. */
public class GenericHydrationSampleDao extends AbstractDao<GenericHydrationSample, Void> {
    public static final String TABLENAME = "GENERIC_HYDRATION_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Day = new Property(3, int.class, "day", false, "DAY");
        public static final Property VolumeMl = new Property(4, double.class, "volumeMl", false, "VOLUME_ML");
    }

    public GenericHydrationSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DAY is not part of the key, so two entries with the same timestamp and device replace
        // each other even when their day differs: 250.0 ml and then 300.0 ml at timestamp 1000 on
        // device 5 leave only the 300.0 ml row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_HYDRATION_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"DAY\" INTEGER NOT NULL" + "," +
                "\"VOLUME_ML\" REAL NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_HYDRATION_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericHydrationSample entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // The day is bound as a long and the volume as a double, matching the INTEGER and REAL
        // columns that readEntity reads with getInt and getDouble.
        stmt.bindLong(4, entity.day);
        stmt.bindDouble(5, entity.volumeMl);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert return null, and
        // the insert's rowId is not stored.
        return null;
    }

    @Override
    protected GenericHydrationSample readEntity(Cursor cursor, int offset) {
        GenericHydrationSample entity = new GenericHydrationSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericHydrationSample entity, int offset) {
        // All columns are NOT NULL, so the values are read straight from offset plus their
        // ordinal.
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.day = cursor.getInt(offset + 3);
        entity.volumeMl = cursor.getDouble(offset + 4);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericHydrationSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericHydrationSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
