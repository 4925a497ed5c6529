/*
 * Stores Stratos4ProStepsSample objects in STRATOS4_PRO_STEPS_SAMPLE through greenDAO's
 * AbstractDao. The table has no single id column: the pair (TIMESTAMP, DEVICE_ID) is its primary
 * key, so the DAO's key type is Void and every key method returns null. bindValues and readEntity
 * walk the six columns in the order of Properties.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link Stratos4ProStepsSample}, table STRATOS4_PRO_STEPS_SAMPLE. */
public class Stratos4ProStepsSampleDao extends AbstractDao<Stratos4ProStepsSample, Void> {
    public static final String TABLENAME = "STRATOS4_PRO_STEPS_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Steps = new Property(3, int.class, "steps", false, "STEPS");
        public static final Property DistanceCm = new Property(4, int.class, "distanceCm", false, "DISTANCE_CM");
        public static final Property ActiveCalories = new Property(5, int.class, "activeCalories", false, "ACTIVE_CALORIES");
    }

    public Stratos4ProStepsSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ON CONFLICT REPLACE makes a second sample with the same timestamp and device overwrite
        // the first instead of failing, so a re-sent interval keeps only its latest values;
        // USER_ID is not part of the key.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"STRATOS4_PRO_STEPS_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"STEPS\" INTEGER NOT NULL" + "," +
                "\"DISTANCE_CM\" INTEGER NOT NULL" + "," +
                "\"ACTIVE_CALORIES\" INTEGER NOT NULL" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"STRATOS4_PRO_STEPS_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Stratos4ProStepsSample entity) {
        // Every column is a NOT NULL primitive, so all six are bound each time; clearBindings
        // drops what the reused statement held from the previous entity.
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // Ints are bound as longs; the index is the property ordinal plus one, e.g. Steps (ordinal
        // 3) goes to parameter 4 and is read back from offset + 3.
        stmt.bindLong(4, entity.steps);
        stmt.bindLong(5, entity.distanceCm);
        stmt.bindLong(6, entity.activeCalories);
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        // No single-column key exists, so none is read; rows are matched by their (TIMESTAMP,
        // DEVICE_ID) pair in SQL instead.
        return null;
    }

    @Override
    protected Stratos4ProStepsSample readEntity(Cursor cursor, int offset) {
        Stratos4ProStepsSample entity = new Stratos4ProStepsSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Stratos4ProStepsSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.steps = cursor.getInt(offset + 3);
        entity.distanceCm = cursor.getInt(offset + 4);
        entity.activeCalories = cursor.getInt(offset + 5);
    }

    @Override
    protected Void updateKeyAfterInsert(Stratos4ProStepsSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(Stratos4ProStepsSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
