/*
 * Maps NotificationAppEntry objects to rows of NOTIFICATION_APP_ENTRY through greenDAO's
 * AbstractDao. bindValues fills a statement from the fields, readEntity fills an object from a
 * cursor row, and the key methods tie the row id to the entity's id. The column order in
 * Properties, CREATE TABLE, the bind indices (ordinal plus one) and the cursor offsets (offset
 * plus ordinal) must stay in step.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link NotificationAppEntry}, table NOTIFICATION_APP_ENTRY (one row per package). */
public class NotificationAppEntryDao extends AbstractDao<NotificationAppEntry, Long> {
    public static final String TABLENAME = "NOTIFICATION_APP_ENTRY";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property PackageName = new Property(1, String.class, "packageName", false, "PACKAGE_NAME");
        public static final Property Config = new Property(2, String.class, "config", false, "CONFIG");
    }

    public NotificationAppEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // PACKAGE_NAME is UNIQUE, so a second row for a package that already has one fails to
        // insert; a null id lets SQLite pick the next id.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"NOTIFICATION_APP_ENTRY\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"PACKAGE_NAME\" TEXT NOT NULL UNIQUE," +
                "\"CONFIG\" TEXT NOT NULL);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION_APP_ENTRY\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, NotificationAppEntry entity) {
        // The statement is reused across entities; clearing it makes an unbound id go in as NULL
        // instead of the previous entity's id.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // Both strings are bound without a null check, so packageName and config must be set; the
        // columns are NOT NULL as well.
        stmt.bindString(2, entity.packageName);
        stmt.bindString(3, entity.config);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected NotificationAppEntry readEntity(Cursor cursor, int offset) {
        NotificationAppEntry entity = new NotificationAppEntry();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, NotificationAppEntry entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.packageName = cursor.getString(offset + 1);
        entity.config = cursor.getString(offset + 2);
    }

    @Override
    protected Long updateKeyAfterInsert(NotificationAppEntry entity, long rowId) {
        // Writes the id SQLite assigned back into the entity, so a later update or delete of the
        // same object finds its row.
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(NotificationAppEntry entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
