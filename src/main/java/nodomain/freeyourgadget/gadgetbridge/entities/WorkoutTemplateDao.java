/*
 * Maps WorkoutTemplate objects to WORKOUT_TEMPLATE through greenDAO's AbstractDao. ID is the Long
 * key SQLite assigns when an entity with a null id is inserted, and updateKeyAfterInsert copies it
 * back so later updates find the row. The nullable NAME and NOTE are skipped when binding and
 * checked with isNull when reading, while DEVICE_ID and ACTIVITY_KIND are primitives and always
 * present.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link WorkoutTemplate}, table WORKOUT_TEMPLATE. */
public class WorkoutTemplateDao extends AbstractDao<WorkoutTemplate, Long> {
    public static final String TABLENAME = "WORKOUT_TEMPLATE";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property Name = new Property(2, String.class, "name", false, "NAME");
        public static final Property ActivityKind = new Property(3, int.class, "activityKind", false, "ACTIVITY_KIND");
        public static final Property Note = new Property(4, String.class, "note", false, "NOTE");
    }

    public WorkoutTemplateDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // DEVICE_ID ties a template to one device; NAME and NOTE are the only columns that may be
        // NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"WORKOUT_TEMPLATE\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"DEVICE_ID\" INTEGER NOT NULL," +
                "\"NAME\" TEXT," +
                "\"ACTIVITY_KIND\" INTEGER NOT NULL," +
                "\"NOTE\" TEXT);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WorkoutTemplate entity) {
        // The statement is reused for each entity, so without clearing, a template with a null
        // note stored after one with note "legs" would still get "legs" in parameter 5.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // Parameters follow the property ordinals plus one: DEVICE_ID 2, NAME 3, ACTIVITY_KIND 4,
        // NOTE 5.
        stmt.bindLong(2, entity.deviceId);
        if (entity.name != null) {
            stmt.bindString(3, entity.name);
        }
        stmt.bindLong(4, entity.activityKind);
        if (entity.note != null) {
            stmt.bindString(5, entity.note);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected WorkoutTemplate readEntity(Cursor cursor, int offset) {
        WorkoutTemplate entity = new WorkoutTemplate();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, WorkoutTemplate entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.deviceId = cursor.getLong(offset + 1);
        entity.name = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.activityKind = cursor.getInt(offset + 3);
        entity.note = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected Long updateKeyAfterInsert(WorkoutTemplate entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(WorkoutTemplate entity) {
        // Null for a null entity as well as for one whose id has not been assigned yet.
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
