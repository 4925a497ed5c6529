/*
 * Stores GarminEstimatedSleepStageSample rows in a table keyed by timestamp and device together,
 * with no single-column key. bindValues writes the four fields into slots 1 to 4 in Properties
 * order, and readEntity reads them back from cursor columns offset to offset+3. Every key hook
 * returns null, so greenDAO's key-based operations have no key to use; a row's identity is its
 * timestamp and device pair.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GarminEstimatedSleepStageSample}, table GARMIN_ESTIMATED_SLEEP_STAGE_SAMPLE. */
public class GarminEstimatedSleepStageSampleDao extends AbstractDao<GarminEstimatedSleepStageSample, Void> {
    public static final String TABLENAME = "GARMIN_ESTIMATED_SLEEP_STAGE_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Stage = new Property(3, int.class, "stage", false, "STAGE");
    }

    public GarminEstimatedSleepStageSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ON CONFLICT REPLACE makes a repeated insert overwrite the old row: storing stage 2 and
        // then stage 3 for timestamp 1000 on device 5 leaves one row with stage 3. USER_ID is not
        // part of the key, so it is replaced along with the stage.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GARMIN_ESTIMATED_SLEEP_STAGE_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"STAGE\" INTEGER NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GARMIN_ESTIMATED_SLEEP_STAGE_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GarminEstimatedSleepStageSample entity) {
        stmt.clearBindings();
        // Bind slots are ordinal+1, so the timestamp goes to slot 1 and the stage to slot 4.
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        stmt.bindLong(4, entity.stage);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // The key type is Void, so this method, getKey and updateKeyAfterInsert all return null,
        // and the SQLite rowId of an insert is discarded.
        return null;
    }

    @Override
    protected GarminEstimatedSleepStageSample readEntity(Cursor cursor, int offset) {
        GarminEstimatedSleepStageSample entity = new GarminEstimatedSleepStageSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GarminEstimatedSleepStageSample entity, int offset) {
        // Every column is NOT NULL, so all four are read without isNull checks.
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.stage = cursor.getInt(offset + 3);
    }

    @Override
    protected Void updateKeyAfterInsert(GarminEstimatedSleepStageSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GarminEstimatedSleepStageSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
