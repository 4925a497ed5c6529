/*
 * Builds one DAO per entity over a shared SQLite database and keeps them for the session's life.
 * For each entity, the constructor clones the config DaoMaster registered, gives the clone an
 * identity scope of the requested type and records it in configs. It then creates the DAO with
 * this session and registers it under the entity class. clear later walks configs to empty those
 * scopes, and the getters hand the DAOs to callers such as BaseActivitySummaryDao, which reaches
 * the DeviceDao through its session.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/** The session over the app's database: one DAO per entity. */
public class DaoSession extends AbstractDaoSession {
    /**
     * Every cloned config, in the order the constructor adds them. clear reaches the identity
     * scopes only through this list, so a DAO whose config is not added here keeps its cached
     * entities after clear.
     */
    private final java.util.List<DaoConfig> configs = new java.util.ArrayList<>();
    /**
     * Each DAO field is final and set once in the constructor, so the getters never return null
     * after construction.
     */
    private final DeviceDao deviceDao;
    private final UserDao userDao;
    private final ContactDao contactDao;
    private final BaseActivitySummaryDao baseActivitySummaryDao;
    private final GenericWeightSampleDao genericWeightSampleDao;
    private final GenericHeartRateSampleDao genericHeartRateSampleDao;
    private final GenericSleepStageSampleDao genericSleepStageSampleDao;
    private final Stratos4ProStepsSampleDao stratos4ProStepsSampleDao;
    private final GenericHydrationSampleDao genericHydrationSampleDao;
    private final GenericMetricSampleDao genericMetricSampleDao;
    private final GenericGlucoseSampleDao genericGlucoseSampleDao;
    private final GarminEventSampleDao garminEventSampleDao;
    private final GarminRawSleepSampleDao garminRawSleepSampleDao;
    private final GarminEstimatedSleepStageSampleDao garminEstimatedSleepStageSampleDao;
    private final HealthConnectSyncStateDao healthConnectSyncStateDao;
    private final NotificationAppEntryDao notificationAppEntryDao;
    private final HealthConnectWorkoutSyncFailureDao healthConnectWorkoutSyncFailureDao;
    private final WorkoutTemplateDao workoutTemplateDao;
    private final WorkoutTemplateStepDao workoutTemplateStepDao;

    /**
     * daoConfigMap comes from DaoMaster, and each get below needs its DAO class to be registered
     * there, or clone is called on null. type is applied to every DAO alike.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloned so that initIdentityScope on the next line sets up a scope for this session
        // alone, rather than changing the config that every session from the same DaoMaster
        // shares.
        DaoConfig deviceDaoConfig = daoConfigMap.get(DeviceDao.class).clone();
        // With IdentityScopeType.Session, loading one key twice in this session returns the same
        // object. With IdentityScopeType.None, no scope is made and getIdentityScope stays null,
        // which clear checks for.
        deviceDaoConfig.initIdentityScope(type);
        configs.add(deviceDaoConfig);
        // The DAO keeps this session, which is how BaseActivitySummaryDao.attachEntity reaches
        // getDeviceDao.
        deviceDao = new DeviceDao(deviceDaoConfig, this);
        // Maps the entity class to its DAO, so the session's generic calls that take an entity or
        // its class, such as insert or load, are routed to this DAO.
        registerDao(Device.class, deviceDao);
        // The same five steps repeat for every entity below. A new entity needs all five, plus a
        // field and a getter; otherwise it is missing from clear, from the generic calls or from
        // the getters.
        DaoConfig userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);
        configs.add(userDaoConfig);
        userDao = new UserDao(userDaoConfig, this);
        registerDao(User.class, userDao);
        DaoConfig contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);
        configs.add(contactDaoConfig);
        contactDao = new ContactDao(contactDaoConfig, this);
        registerDao(Contact.class, contactDao);
        // BaseActivitySummaryDao.attachEntity calls getDeviceDao on this session; no summary can
        // be loaded before this constructor returns, by which time deviceDao is set.
        DaoConfig baseActivitySummaryDaoConfig = daoConfigMap.get(BaseActivitySummaryDao.class).clone();
        baseActivitySummaryDaoConfig.initIdentityScope(type);
        configs.add(baseActivitySummaryDaoConfig);
        baseActivitySummaryDao = new BaseActivitySummaryDao(baseActivitySummaryDaoConfig, this);
        registerDao(BaseActivitySummary.class, baseActivitySummaryDao);
        // The lookups go by class key, so construction order does not matter to them. This list
        // mirrors DaoMaster's registration list, and the two must name the same DAO classes.
        DaoConfig genericWeightSampleDaoConfig = daoConfigMap.get(GenericWeightSampleDao.class).clone();
        genericWeightSampleDaoConfig.initIdentityScope(type);
        configs.add(genericWeightSampleDaoConfig);
        genericWeightSampleDao = new GenericWeightSampleDao(genericWeightSampleDaoConfig, this);
        registerDao(GenericWeightSample.class, genericWeightSampleDao);
        DaoConfig genericHeartRateSampleDaoConfig = daoConfigMap.get(GenericHeartRateSampleDao.class).clone();
        genericHeartRateSampleDaoConfig.initIdentityScope(type);
        configs.add(genericHeartRateSampleDaoConfig);
        genericHeartRateSampleDao = new GenericHeartRateSampleDao(genericHeartRateSampleDaoConfig, this);
        registerDao(GenericHeartRateSample.class, genericHeartRateSampleDao);
        DaoConfig genericSleepStageSampleDaoConfig = daoConfigMap.get(GenericSleepStageSampleDao.class).clone();
        genericSleepStageSampleDaoConfig.initIdentityScope(type);
        configs.add(genericSleepStageSampleDaoConfig);
        genericSleepStageSampleDao = new GenericSleepStageSampleDao(genericSleepStageSampleDaoConfig, this);
        registerDao(GenericSleepStageSample.class, genericSleepStageSampleDao);
        DaoConfig stratos4ProStepsSampleDaoConfig = daoConfigMap.get(Stratos4ProStepsSampleDao.class).clone();
        stratos4ProStepsSampleDaoConfig.initIdentityScope(type);
        configs.add(stratos4ProStepsSampleDaoConfig);
        stratos4ProStepsSampleDao = new Stratos4ProStepsSampleDao(stratos4ProStepsSampleDaoConfig, this);
        registerDao(Stratos4ProStepsSample.class, stratos4ProStepsSampleDao);
        DaoConfig genericHydrationSampleDaoConfig = daoConfigMap.get(GenericHydrationSampleDao.class).clone();
        genericHydrationSampleDaoConfig.initIdentityScope(type);
        configs.add(genericHydrationSampleDaoConfig);
        genericHydrationSampleDao = new GenericHydrationSampleDao(genericHydrationSampleDaoConfig, this);
        registerDao(GenericHydrationSample.class, genericHydrationSampleDao);
        DaoConfig genericMetricSampleDaoConfig = daoConfigMap.get(GenericMetricSampleDao.class).clone();
        genericMetricSampleDaoConfig.initIdentityScope(type);
        configs.add(genericMetricSampleDaoConfig);
        genericMetricSampleDao = new GenericMetricSampleDao(genericMetricSampleDaoConfig, this);
        registerDao(GenericMetricSample.class, genericMetricSampleDao);
        DaoConfig genericGlucoseSampleDaoConfig = daoConfigMap.get(GenericGlucoseSampleDao.class).clone();
        genericGlucoseSampleDaoConfig.initIdentityScope(type);
        configs.add(genericGlucoseSampleDaoConfig);
        genericGlucoseSampleDao = new GenericGlucoseSampleDao(genericGlucoseSampleDaoConfig, this);
        registerDao(GenericGlucoseSample.class, genericGlucoseSampleDao);
        DaoConfig garminEventSampleDaoConfig = daoConfigMap.get(GarminEventSampleDao.class).clone();
        garminEventSampleDaoConfig.initIdentityScope(type);
        configs.add(garminEventSampleDaoConfig);
        garminEventSampleDao = new GarminEventSampleDao(garminEventSampleDaoConfig, this);
        registerDao(GarminEventSample.class, garminEventSampleDao);
        DaoConfig garminRawSleepSampleDaoConfig = daoConfigMap.get(GarminRawSleepSampleDao.class).clone();
        garminRawSleepSampleDaoConfig.initIdentityScope(type);
        configs.add(garminRawSleepSampleDaoConfig);
        garminRawSleepSampleDao = new GarminRawSleepSampleDao(garminRawSleepSampleDaoConfig, this);
        registerDao(GarminRawSleepSample.class, garminRawSleepSampleDao);
        DaoConfig garminEstimatedSleepStageSampleDaoConfig = daoConfigMap.get(GarminEstimatedSleepStageSampleDao.class).clone();
        garminEstimatedSleepStageSampleDaoConfig.initIdentityScope(type);
        configs.add(garminEstimatedSleepStageSampleDaoConfig);
        garminEstimatedSleepStageSampleDao = new GarminEstimatedSleepStageSampleDao(garminEstimatedSleepStageSampleDaoConfig, this);
        registerDao(GarminEstimatedSleepStageSample.class, garminEstimatedSleepStageSampleDao);
        DaoConfig healthConnectSyncStateDaoConfig = daoConfigMap.get(HealthConnectSyncStateDao.class).clone();
        healthConnectSyncStateDaoConfig.initIdentityScope(type);
        configs.add(healthConnectSyncStateDaoConfig);
        healthConnectSyncStateDao = new HealthConnectSyncStateDao(healthConnectSyncStateDaoConfig, this);
        registerDao(HealthConnectSyncState.class, healthConnectSyncStateDao);
        DaoConfig notificationAppEntryDaoConfig = daoConfigMap.get(NotificationAppEntryDao.class).clone();
        notificationAppEntryDaoConfig.initIdentityScope(type);
        configs.add(notificationAppEntryDaoConfig);
        notificationAppEntryDao = new NotificationAppEntryDao(notificationAppEntryDaoConfig, this);
        registerDao(NotificationAppEntry.class, notificationAppEntryDao);
        DaoConfig healthConnectWorkoutSyncFailureDaoConfig = daoConfigMap.get(HealthConnectWorkoutSyncFailureDao.class).clone();
        healthConnectWorkoutSyncFailureDaoConfig.initIdentityScope(type);
        configs.add(healthConnectWorkoutSyncFailureDaoConfig);
        healthConnectWorkoutSyncFailureDao = new HealthConnectWorkoutSyncFailureDao(healthConnectWorkoutSyncFailureDaoConfig, this);
        registerDao(HealthConnectWorkoutSyncFailure.class, healthConnectWorkoutSyncFailureDao);
        DaoConfig workoutTemplateDaoConfig = daoConfigMap.get(WorkoutTemplateDao.class).clone();
        workoutTemplateDaoConfig.initIdentityScope(type);
        configs.add(workoutTemplateDaoConfig);
        workoutTemplateDao = new WorkoutTemplateDao(workoutTemplateDaoConfig, this);
        registerDao(WorkoutTemplate.class, workoutTemplateDao);
        DaoConfig workoutTemplateStepDaoConfig = daoConfigMap.get(WorkoutTemplateStepDao.class).clone();
        workoutTemplateStepDaoConfig.initIdentityScope(type);
        configs.add(workoutTemplateStepDaoConfig);
        workoutTemplateStepDao = new WorkoutTemplateStepDao(workoutTemplateStepDaoConfig, this);
        // Last of the registrations; after it, every entity class in the list has its DAO.
        registerDao(WorkoutTemplateStep.class, workoutTemplateStepDao);
    }

    /** Forgets the entities that the DAOs' identity scopes hold. */
    public void clear() {
        // Each config's scope is cleared separately. For example, with Session scope, loading
        // Device 5 twice returns one object; call clear between the loads, and the second load
        // reads the row again and returns a new object. Objects handed out earlier are left as
        // they are.
        for (DaoConfig config : configs) {
            // Null when the session was made with IdentityScopeType.None, which has no cache to
            // clear.
            if (config.getIdentityScope() != null) {
                config.getIdentityScope().clear();
            }
        }
    }

    /**
     * Each getter returns the same DAO instance for the session's whole life.
     */
    public DeviceDao getDeviceDao() {
        return deviceDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public BaseActivitySummaryDao getBaseActivitySummaryDao() {
        return baseActivitySummaryDao;
    }

    public GenericWeightSampleDao getGenericWeightSampleDao() {
        return genericWeightSampleDao;
    }

    public GenericHeartRateSampleDao getGenericHeartRateSampleDao() {
        return genericHeartRateSampleDao;
    }

    public GenericSleepStageSampleDao getGenericSleepStageSampleDao() {
        return genericSleepStageSampleDao;
    }

    public Stratos4ProStepsSampleDao getStratos4ProStepsSampleDao() {
        return stratos4ProStepsSampleDao;
    }

    public GenericHydrationSampleDao getGenericHydrationSampleDao() {
        return genericHydrationSampleDao;
    }

    public GenericMetricSampleDao getGenericMetricSampleDao() {
        return genericMetricSampleDao;
    }

    public GenericGlucoseSampleDao getGenericGlucoseSampleDao() {
        return genericGlucoseSampleDao;
    }

    public GarminEventSampleDao getGarminEventSampleDao() {
        return garminEventSampleDao;
    }

    public GarminRawSleepSampleDao getGarminRawSleepSampleDao() {
        return garminRawSleepSampleDao;
    }

    public GarminEstimatedSleepStageSampleDao getGarminEstimatedSleepStageSampleDao() {
        return garminEstimatedSleepStageSampleDao;
    }

    public HealthConnectSyncStateDao getHealthConnectSyncStateDao() {
        return healthConnectSyncStateDao;
    }

    public NotificationAppEntryDao getNotificationAppEntryDao() {
        return notificationAppEntryDao;
    }

    public HealthConnectWorkoutSyncFailureDao getHealthConnectWorkoutSyncFailureDao() {
        return healthConnectWorkoutSyncFailureDao;
    }

    public WorkoutTemplateDao getWorkoutTemplateDao() {
        return workoutTemplateDao;
    }

    public WorkoutTemplateStepDao getWorkoutTemplateStepDao() {
        return workoutTemplateStepDao;
    }
}
