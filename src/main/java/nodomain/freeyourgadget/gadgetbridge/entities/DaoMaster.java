/*
 * Sets up the app's database for greenDAO: createAllTables builds every table, and the constructor
 * registers each DAO class, which fills daoConfigMap. newSession then hands that map to a
 * DaoSession, which clones one config per DAO. OpenHelper opens the file and runs createAllTables.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** Creates the schema and the sessions over one open database. */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the master and to SQLiteOpenHelper; raising it makes SQLiteOpenHelper call
     * onUpgrade on existing databases.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, a table that already exists raises an SQLite error; with true,
        // that table is skipped.
        DeviceDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        BaseActivitySummaryDao.createTable(db, ifNotExists);
        GenericWeightSampleDao.createTable(db, ifNotExists);
        GenericHeartRateSampleDao.createTable(db, ifNotExists);
        GenericSleepStageSampleDao.createTable(db, ifNotExists);
        Stratos4ProStepsSampleDao.createTable(db, ifNotExists);
        GenericHydrationSampleDao.createTable(db, ifNotExists);
        GenericMetricSampleDao.createTable(db, ifNotExists);
        GenericGlucoseSampleDao.createTable(db, ifNotExists);
        GarminEventSampleDao.createTable(db, ifNotExists);
        GarminRawSleepSampleDao.createTable(db, ifNotExists);
        GarminEstimatedSleepStageSampleDao.createTable(db, ifNotExists);
        HealthConnectSyncStateDao.createTable(db, ifNotExists);
        NotificationAppEntryDao.createTable(db, ifNotExists);
        HealthConnectWorkoutSyncFailureDao.createTable(db, ifNotExists);
        WorkoutTemplateDao.createTable(db, ifNotExists);
        WorkoutTemplateStepDao.createTable(db, ifNotExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Every DAO class that DaoSession looks up must be registered here. A missing one makes
        // daoConfigMap.get return null there, and the session constructor fails on clone.
        registerDaoClass(DeviceDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(BaseActivitySummaryDao.class);
        registerDaoClass(GenericWeightSampleDao.class);
        registerDaoClass(GenericHeartRateSampleDao.class);
        registerDaoClass(GenericSleepStageSampleDao.class);
        registerDaoClass(Stratos4ProStepsSampleDao.class);
        registerDaoClass(GenericHydrationSampleDao.class);
        registerDaoClass(GenericMetricSampleDao.class);
        registerDaoClass(GenericGlucoseSampleDao.class);
        registerDaoClass(GarminEventSampleDao.class);
        registerDaoClass(GarminRawSleepSampleDao.class);
        registerDaoClass(GarminEstimatedSleepStageSampleDao.class);
        registerDaoClass(HealthConnectSyncStateDao.class);
        registerDaoClass(NotificationAppEntryDao.class);
        registerDaoClass(HealthConnectWorkoutSyncFailureDao.class);
        registerDaoClass(WorkoutTemplateDao.class);
        registerDaoClass(WorkoutTemplateStepDao.class);
    }

    /** Declared here so that the entities package (MiscHelpers.registerDaoClasses) may call it. */
    @Override
    protected void registerDaoClass(Class<? extends AbstractDao<?, ?>> daoClass) {
        super.registerDaoClass(daoClass);
    }

    @Override
    public DaoSession newSession() {
        // Session scope: within one session, loading the same key again returns the object already
        // in memory.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Opens the database file and creates the tables on first use. */
    public static class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, null, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A new file has no tables, so the plain CREATE TABLE form is used.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Creates only the tables that are missing. Existing tables keep their columns and
            // rows unchanged, so a new column in an existing table is not added by this step.
            createAllTables(db, true);
        }
    }
}
