/*
 * Maps Device objects to rows of the DEVICE table and back through greenDAO's AbstractDao hooks.
 * createTable fixes the column order, and Properties numbers each column in that same order.
 * bindValues writes an entity into statement slot ordinal+1, and readEntity reads cursor column
 * offset+ordinal. ID is an autoincrement key, so a new Device is inserted without an id and
 * receives it through updateKeyAfterInsert.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link Device}, table DEVICE. */
public class DeviceDao extends AbstractDao<Device, Long> {
    public static final String TABLENAME = "DEVICE";

    /**
     * The first constructor argument is the column ordinal and must match the column's place in
     * createTable, because binding and reading both depend on that position; only Id is flagged as
     * the primary key.
     */
    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property Name = new Property(1, String.class, "name", false, "NAME");
        public static final Property Manufacturer = new Property(2, String.class, "manufacturer", false, "MANUFACTURER");
        public static final Property Identifier = new Property(3, String.class, "identifier", false, "IDENTIFIER");
        public static final Property TypeName = new Property(4, String.class, "typeName", false, "TYPE_NAME");
        public static final Property Model = new Property(5, String.class, "model", false, "MODEL");
        public static final Property Alias = new Property(6, String.class, "alias", false, "ALIAS");
    }

    public DeviceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // NAME, IDENTIFIER and TYPE_NAME are NOT NULL, so an entity with any of them null fails on
        // insert; the other text columns accept null.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"DEVICE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT" + "," +
                "\"NAME\" TEXT NOT NULL" + "," +
                "\"MANUFACTURER\" TEXT" + "," +
                "\"IDENTIFIER\" TEXT NOT NULL" + "," +
                "\"TYPE_NAME\" TEXT NOT NULL" + "," +
                "\"MODEL\" TEXT" + "," +
                "\"ALIAS\" TEXT" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Device entity) {
        // The statement is reused across entities; clearing it first makes every field skipped
        // below bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.id;
        // A null id stays unbound, so the insert passes NULL and SQLite assigns the next key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String name = entity.name;
        if (name != null) {
            stmt.bindString(2, name);
        }
        String manufacturer = entity.manufacturer;
        if (manufacturer != null) {
            stmt.bindString(3, manufacturer);
        }
        String identifier = entity.identifier;
        if (identifier != null) {
            stmt.bindString(4, identifier);
        }
        String typeName = entity.typeName;
        if (typeName != null) {
            stmt.bindString(5, typeName);
        }
        String model = entity.model;
        if (model != null) {
            stmt.bindString(6, model);
        }
        String alias = entity.alias;
        if (alias != null) {
            stmt.bindString(7, alias);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected Device readEntity(Cursor cursor, int offset) {
        Device entity = new Device();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Device entity, int offset) {
        // Columns are read at offset plus their ordinal, so a row can start partway into a wider
        // cursor; the isNull check keeps a NULL ID as null rather than the 0 that getLong would
        // give.
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        entity.name = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.manufacturer = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.identifier = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.typeName = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.model = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        entity.alias = cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6);
    }

    @Override
    protected Long updateKeyAfterInsert(Device entity, long rowId) {
        // For an INTEGER PRIMARY KEY column SQLite's rowid is the ID value itself, so copying
        // rowId gives the entity its stored key.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(Device entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
