/*
 * Maps GenericWeightSample objects to and from rows of a SQLite table through greenDAO's
 * AbstractDao. It has the same key scheme as the sleep stage table: a composite of timestamp and
 * device, a Void key type, and null from every key hook. Weight is stored as REAL. Impedance is
 * the only nullable column, so bindValues and readEntity both handle the null case for it.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link GenericWeightSample}, table GENERIC_WEIGHT_SAMPLE. */
public class GenericWeightSampleDao extends AbstractDao<GenericWeightSample, Void> {
    public static final String TABLENAME = "GENERIC_WEIGHT_SAMPLE";

    public static class Properties {
        public static final Property Timestamp = new Property(0, long.class, "timestamp", false, "TIMESTAMP");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property WeightKg = new Property(3, float.class, "weightKg", false, "WEIGHT_KG");
        public static final Property ImpedanceOhm = new Property(4, Integer.class, "impedanceOhm", false, "IMPEDANCE_OHM");
    }

    public GenericWeightSampleDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IMPEDANCE_OHM is the only column without NOT NULL. A second weigh-in with the same
        // timestamp for the same device replaces the earlier row.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GENERIC_WEIGHT_SAMPLE\" (" +
                "\"TIMESTAMP\" INTEGER NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"WEIGHT_KG\" REAL NOT NULL" + "," +
                "\"IMPEDANCE_OHM\" INTEGER" + "," +
                "PRIMARY KEY (\"TIMESTAMP\",\"DEVICE_ID\") ON CONFLICT REPLACE" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GENERIC_WEIGHT_SAMPLE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GenericWeightSample entity) {
        // Clearing is what keeps parameter 5 NULL when impedance is missing, because the binding
        // below is skipped in that case.
        stmt.clearBindings();
        stmt.bindLong(1, entity.timestamp);
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        // The float is widened to a double for binding, and readEntity narrows it back with
        // getFloat.
        stmt.bindDouble(4, entity.weightKg);
        Integer impedanceOhm = entity.impedanceOhm;
        // When impedance is null, nothing is bound at index 5, and the cleared parameter is stored
        // as SQL NULL.
        if (impedanceOhm != null) {
            stmt.bindLong(5, impedanceOhm);
        }
    }

    @Override
    protected Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    protected GenericWeightSample readEntity(Cursor cursor, int offset) {
        GenericWeightSample entity = new GenericWeightSample();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, GenericWeightSample entity, int offset) {
        entity.timestamp = cursor.getLong(offset + 0);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.weightKg = cursor.getFloat(offset + 3);
        // Checking isNull first makes a stored NULL come back as a null Integer instead of a
        // number such as 0.
        entity.impedanceOhm = cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4);
    }

    @Override
    protected Void updateKeyAfterInsert(GenericWeightSample entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(GenericWeightSample entity) {
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
