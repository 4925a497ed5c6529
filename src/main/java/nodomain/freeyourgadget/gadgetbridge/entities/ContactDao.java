/*
 * Maps Contact objects to rows of one SQLite table through greenDAO, keyed by the contact's string
 * id; the property ordinals, bind positions (ordinal plus one) and cursor offsets follow one
 * column order.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for {@link Contact}, table CONTACT. */
public class ContactDao extends AbstractDao<Contact, String> {
    public static final String TABLENAME = "CONTACT";

    public static class Properties {
        public static final Property ContactId = new Property(0, String.class, "contactId", true, "CONTACT_ID");
        public static final Property DeviceId = new Property(1, long.class, "deviceId", false, "DEVICE_ID");
        public static final Property UserId = new Property(2, long.class, "userId", false, "USER_ID");
        public static final Property Name = new Property(3, String.class, "name", false, "NAME");
        public static final Property Number = new Property(4, String.class, "number", false, "NUMBER");
    }

    public ContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // CONTACT_ID is TEXT PRIMARY KEY NOT NULL. A contact with a null id leaves slot 1 unbound
        // and is rejected, and a plain insert with an id already in the table fails on the primary
        // key.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CONTACT\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL" + "," +
                "\"DEVICE_ID\" INTEGER NOT NULL" + "," +
                "\"USER_ID\" INTEGER NOT NULL" + "," +
                "\"NAME\" TEXT" + "," +
                "\"NUMBER\" TEXT" + ");");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CONTACT\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Cleared because the statement is reused, so a null name or number binds NULL instead of
        // the previous contact's value.
        stmt.clearBindings();
        String contactId = entity.contactId;
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
        stmt.bindLong(2, entity.deviceId);
        stmt.bindLong(3, entity.userId);
        String name = entity.name;
        if (name != null) {
            stmt.bindString(4, name);
        }
        String number = entity.number;
        if (number != null) {
            stmt.bindString(5, number);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Returns null when the key column is NULL at this offset; the table's NOT NULL rule keeps
        // that from happening for stored rows.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    protected Contact readEntity(Cursor cursor, int offset) {
        Contact entity = new Contact();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Contact entity, int offset) {
        entity.contactId = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        // deviceId and userId are read without a null check because their columns are NOT NULL.
        entity.deviceId = cursor.getLong(offset + 1);
        entity.userId = cursor.getLong(offset + 2);
        entity.name = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.number = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
    }

    @Override
    protected String updateKeyAfterInsert(Contact entity, long rowId) {
        // The key is the string id, not SQLite's rowid, so rowId is ignored and the id the caller
        // set is returned unchanged.
        return entity.contactId;
    }

    @Override
    protected String getKey(Contact entity) {
        return entity != null ? entity.contactId : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
