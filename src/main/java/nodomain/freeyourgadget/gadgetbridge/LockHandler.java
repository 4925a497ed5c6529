package nodomain.freeyourgadget.gadgetbridge;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.locks.Lock;

import nodomain.freeyourgadget.gadgetbridge.database.DBHandler;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;

/**
 * One acquired access to the app's database session. A writing access holds the database lock
 * until it is closed, so writers take turns; closing never closes the database itself.
 */
public class LockHandler implements DBHandler {
    private final DaoSession session;
    private final Lock lock;
    private boolean closed;

    public LockHandler(DaoSession session, Lock lock) {
        this.session = session;
        this.lock = lock;
        if (lock != null) {
            lock.lock();
        }
    }

    @Override
    public DaoSession getDaoSession() {
        return session;
    }

    public DaoSession getSession() {
        return session;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return (SQLiteDatabase) session.getDatabase();
    }

    @Override
    public void ensureNotClosed() {
        if (closed) {
            throw new IllegalStateException("the database access was closed already");
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
