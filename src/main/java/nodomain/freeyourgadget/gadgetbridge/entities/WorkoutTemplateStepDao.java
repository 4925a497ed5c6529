/*
 * Maps WorkoutTemplateStep objects to WORKOUT_TEMPLATE_STEP through greenDAO's AbstractDao. Each
 * row holds one step as JSON text in DATA together with TEMPLATE_ID, the id of the WorkoutTemplate
 * it belongs to, and its POSITION; the key is the Long ID that SQLite assigns on insert and
 * updateKeyAfterInsert writes back.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link WorkoutTemplateStep}, table WORKOUT_TEMPLATE_STEP. */
public class WorkoutTemplateStepDao extends AbstractDao<WorkoutTemplateStep, Long> {
    public static final String TABLENAME = "WORKOUT_TEMPLATE_STEP";

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "ID");
        public static final Property TemplateId = new Property(1, long.class, "templateId", false, "TEMPLATE_ID");
        public static final Property Position = new Property(2, int.class, "position", false, "POSITION");
        public static final Property Data = new Property(3, String.class, "data", false, "DATA");
    }

    public WorkoutTemplateStepDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only ID is constrained beyond NOT NULL, so the order of a template's steps rests on the
        // POSITION values the writer stores; DATA alone may be NULL.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"WORKOUT_TEMPLATE_STEP\" (" +
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT," +
                "\"TEMPLATE_ID\" INTEGER NOT NULL," +
                "\"POSITION\" INTEGER NOT NULL," +
                "\"DATA\" TEXT);");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WorkoutTemplateStep entity) {
        // Clears the reused statement first so a step with null data binds NULL at parameter 4
        // instead of the previous step's JSON.
        stmt.clearBindings();
        if (entity.id != null) {
            stmt.bindLong(1, entity.id);
        }
        // templateId and position are primitives and bound unconditionally; position goes in as a
        // long at parameter 3.
        stmt.bindLong(2, entity.templateId);
        stmt.bindLong(3, entity.position);
        if (entity.data != null) {
            stmt.bindString(4, entity.data);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected WorkoutTemplateStep readEntity(Cursor cursor, int offset) {
        WorkoutTemplateStep entity = new WorkoutTemplateStep();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, WorkoutTemplateStep entity, int offset) {
        entity.id = cursor.isNull(offset) ? null : cursor.getLong(offset);
        entity.templateId = cursor.getLong(offset + 1);
        entity.position = cursor.getInt(offset + 2);
        // Column offset + 3 is DATA; a NULL there becomes a null data string rather than an empty
        // one.
        entity.data = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
    }

    @Override
    protected Long updateKeyAfterInsert(WorkoutTemplateStep entity, long rowId) {
        entity.id = rowId;
        return rowId;
    }

    @Override
    protected Long getKey(WorkoutTemplateStep entity) {
        return entity != null ? entity.id : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
