/*
 * Persists HealthConnectWorkoutSyncFailure rows through greenDAO's AbstractDao, with an
 * autoincrement ID as the entity key. The schema allows only one row per SUMMARY_ID, and MESSAGE
 * may be null. bindValues skips binding null fields, and readEntity restores them as nulls.
 * Together with updateKeyAfterInsert and getKey, this lets an inserted entity be updated or
 * deleted by its assigned id.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link HealthConnectWorkoutSyncFailure}, table HEALTH_CONNECT_WORKOUT_SYNC_FAILURE (one row per workout). */
public class HealthConnectWorkoutSyncFailureDao extends AbstractDao<HealthConnectWorkoutSyncFailure, Long> {
    public static final String TABLENAME = "HEALTH_CONNECT_WORKOUT_SYNC_FAILURE";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property SummaryId = new Property(1, long.class, "summaryId", false, "SUMMARY_ID");
        public static final Property Message = new Property(2, String.class, "message", false, "MESSAGE");
    }

    public HealthConnectWorkoutSyncFailureDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // SUMMARY_ID is UNIQUE with no conflict clause, so inserting a second failure for the same
        // summary raises a constraint error. To record a new message, the existing row has to be
        // updated.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"HEALTH_CONNECT_WORKOUT_SYNC_FAILURE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"SUMMARY_ID\" INTEGER NOT NULL UNIQUE," +
                "\"MESSAGE\" TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HEALTH_CONNECT_WORKOUT_SYNC_FAILURE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HealthConnectWorkoutSyncFailure entity) {
        stmt.clearBindings();
        // A null id leaves the parameter NULL, and SQLite assigns a new autoincrement value.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        stmt.bindLong(2, entity.summaryId);
        // A null message is left unbound and stored as SQL NULL, because bindString would reject a
        // null value.
        if (entity.message != null) {
            stmt.bindString(3, entity.message);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected HealthConnectWorkoutSyncFailure readEntity(Cursor cursor, int offset) {
        HealthConnectWorkoutSyncFailure entity = new HealthConnectWorkoutSyncFailure();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, HealthConnectWorkoutSyncFailure entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.summaryId = cursor.getLong(offset + 1);
        // The isNull check keeps a stored NULL message as null when it is read back.
        entity.message = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
    }

    @Override
    protected Long updateKeyAfterInsert(HealthConnectWorkoutSyncFailure entity, long rowId) {
        // The new row id is copied into the entity so that later updates and deletes find this
        // row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(HealthConnectWorkoutSyncFailure entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
