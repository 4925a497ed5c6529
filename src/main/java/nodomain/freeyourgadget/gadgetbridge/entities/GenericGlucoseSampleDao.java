/*
 * Stores GenericGlucoseSample rows keyed by timestamp and device together. bindValues writes the
 * four fields into slots 1 to 4 in Properties order, and readEntity reads them back from cursor
 * columns offset to offset+3. All columns are NOT NULL and every field is primitive, so nothing is
 * skipped or null-checked. The key hooks return null because there is no single-column key.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericGlucoseSample}, table GENERIC_GLUCOSE_SAMPLE. */
public class GenericGlucoseSampleDao extends AbstractDao<GenericGlucoseSample, Void> {
    public static final String TABLENAME = "GENERIC_GLUCOSE_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property ValueMgDl = new Property(3, double.class, "valueMgDl", false, "VALUE_MG_DL");
    }

    public GenericGlucoseSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ON CONFLICT REPLACE keeps one reading per timestamp and device: inserting 95.0 and then
        // 110.0 at timestamp 1000 on device 5 leaves only 110.0.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_GLUCOSE_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"VALUE_MG_DL\" REAL NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_GLUCOSE_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericGlucoseSample entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // The value is a primitive double and is always bound, so VALUE_MG_DL never receives NULL
        // from this DAO.
        stmt.bindDouble(4, entity.valueMgDl);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert return null, and
        // the rowId from an insert is dropped.
        return null;
    }

    @Override
    protected GenericGlucoseSample readEntity(Cursor cursor, int offset) {
        GenericGlucoseSample entity = new GenericGlucoseSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericGlucoseSample entity, int offset) {
        // Every column is NOT NULL, so the values are read directly at offset plus their ordinal.
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.valueMgDl = cursor.getDouble(offset + 3);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericGlucoseSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericGlucoseSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
