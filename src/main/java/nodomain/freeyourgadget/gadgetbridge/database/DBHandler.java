package nodomain.freeyourgadget.gadgetbridge.database;

import android.database.sqlite.SQLiteDatabase;

import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;

/** Access to the database for the time between acquiring and closing it. */
public interface DBHandler extends AutoCloseable {
    DaoSession getDaoSession();

    /** The same session as {@link #getDaoSession()}. */
    default DaoSession getSession() {
        return getDaoSession();
    }

    SQLiteDatabase getDatabase();

    /** Throws when this access was closed already. */
    void ensureNotClosed();

    @Override
    void close();
}
