/*
 * Maps GenericSleepStageSample objects to and from rows of a SQLite table through greenDAO's
 * AbstractDao. createTable builds the table with a composite key of timestamp and device.
 * bindValues and readEntity copy the five fields in one shared column order: timestamp, device id,
 * user id, stage and duration. Because that key spans two columns, the DAO's key type is Void and
 * readKey, getKey and updateKeyAfterInsert all return null.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericSleepStageSample}, table GENERIC_SLEEP_STAGE_SAMPLE. */
public class GenericSleepStageSampleDao extends AbstractDao<GenericSleepStageSample, Void> {
    public static final String TABLENAME = "GENERIC_SLEEP_STAGE_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Stage = new Property(3, int.class, "stage", false, "STAGE");
        public static final Property Duration = new Property(4, int.class, "duration", false, "DURATION");
    }

    public GenericSleepStageSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The key leaves out STAGE, unlike the metric table, which keys on METRIC. A second sample
        // with the same timestamp for the same device replaces the first one, whatever its stage
        // or duration.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_SLEEP_STAGE_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"STAGE\" INTEGER NOT NULL" + "," +
                "\"DURATION\" INTEGER NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_SLEEP_STAGE_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericSleepStageSample entity) {
        // Clearing first keeps values bound for a previous entity out of this statement.
        stmt.clearBindings();
        // Statement parameters are 1-based, while readEntity's cursor offsets start at 0, so the
        // field at Properties index n is bound at n + 1.
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        stmt.bindLong(4, entity.stage);
        // duration is an int bound as a long; readEntity reads it back with getInt.
        stmt.bindLong(5, entity.duration);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    protected GenericSleepStageSample readEntity(Cursor cursor, int offset) {
        GenericSleepStageSample entity = new GenericSleepStageSample();
        readEntity(cursor, entity, offset);
        // The two-argument readEntity fills a newly created entity, so the column-reading logic
        // exists only once.
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericSleepStageSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.stage = cursor.getInt(offset + 3);
        entity.duration = cursor.getInt(offset + 4);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericSleepStageSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericSleepStageSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
