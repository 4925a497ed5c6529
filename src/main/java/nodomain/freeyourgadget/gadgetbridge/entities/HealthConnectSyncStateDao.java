/*
 * Persists HealthConnectSyncState rows through greenDAO's AbstractDao, using an autoincrement ID
 * as the entity key. createTable also creates a unique index, so there is at most one row for each
 * device address and data type pair. On insert, bindValues leaves a null id unbound so that SQLite
 * assigns one, and updateKeyAfterInsert then copies the new row id back into the entity. Later
 * updates and deletes find the row through getKey.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link HealthConnectSyncState}, table HEALTH_CONNECT_SYNC_STATE. */
public class HealthConnectSyncStateDao extends AbstractDao<HealthConnectSyncState, Long> {
    public static final String TABLENAME = "HEALTH_CONNECT_SYNC_STATE";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property DeviceAddress = new Property(1, String.class, "deviceAddress", false, "DEVICE_ADDRESS");
        public static final Property DataType = new Property(2, String.class, "dataType", false, "DATA_TYPE");
        public static final Property LastSyncedTimestamp = new Property(3, long.class, "lastSyncedTimestamp", false, "LAST_SYNCED_TIMESTAMP");
    }

    public HealthConnectSyncStateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DEVICE_ADDRESS, DATA_TYPE and LAST_SYNCED_TIMESTAMP are NOT NULL, so an entity missing
        // the address or data type cannot be stored.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"HEALTH_CONNECT_SYNC_STATE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"DEVICE_ADDRESS\" TEXT NOT NULL," +
                "\"DATA_TYPE\" TEXT NOT NULL," +
                "\"LAST_SYNCED_TIMESTAMP\" INTEGER NOT NULL);");
        // The unique index has no ON CONFLICT clause, so inserting a second row for an existing
        // address and data type pair fails with a constraint error instead of replacing the row.
        // SQLite drops the index together with the table in dropTable.
        db.execSQL("CREATE UNIQUE INDEX " + (ifNotExists ? "IF NOT EXISTS " : "") +
                "IDX_HEALTH_CONNECT_SYNC_STATE ON \"HEALTH_CONNECT_SYNC_STATE\" (\"DEVICE_ADDRESS\",\"DATA_TYPE\");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HEALTH_CONNECT_SYNC_STATE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, HealthConnectSyncState entity) {
        stmt.clearBindings();
        // A null id leaves parameter 1 as NULL, which makes SQLite pick the next autoincrement
        // value. A set id targets that specific row.
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // Android's bindString throws IllegalArgumentException for a null value, so deviceAddress
        // and dataType must be set before the entity is inserted or updated.
        stmt.bindString(2, entity.deviceAddress);
        stmt.bindString(3, entity.dataType);
        stmt.bindLong(4, entity.lastSyncedTimestamp);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column at the given offset; a NULL ID yields a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected HealthConnectSyncState readEntity(Cursor cursor, int offset) {
        HealthConnectSyncState entity = new HealthConnectSyncState();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, HealthConnectSyncState entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.deviceAddress = cursor.getString(offset + 1);
        entity.dataType = cursor.getString(offset + 2);
        entity.lastSyncedTimestamp = cursor.getLong(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(HealthConnectSyncState entity, long rowId) {
        // Writing the row id back gives a freshly inserted entity its key. Without it, getKey
        // would keep returning null for this entity.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(HealthConnectSyncState entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
