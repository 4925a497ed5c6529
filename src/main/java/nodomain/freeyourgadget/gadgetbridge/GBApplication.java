package nodomain.freeyourgadget.gadgetbridge;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import dagger.hilt.internal.GeneratedComponentManager;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceManager;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoMaster;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceService;
import nodomain.freeyourgadget.gadgetbridge.service.GBDeviceService;
import nodomain.freeyourgadget.gadgetbridge.util.DevicePrefs;
import nodomain.freeyourgadget.gadgetbridge.util.GB;
import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepositoryImpl;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeDeviceSyncTracker;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeNotificationBuilder;
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetUpdateTriggers;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeScaleBanner;

/**
 * The application: holds the process-wide preferences and the other singletons that the
 * screens, workers and device code reach statically: the database, the device list and the
 * device service.
 */
public class GBApplication extends Application implements Configuration.Provider, GeneratedComponentManager<Object> {
    public static final Logger LOG = LoggerFactory.getLogger(GBApplication.class);
    public static final String DATABASE_NAME = "VitaBridge";
    public static final String DEVICE_SETTINGS_PREFIX = "devicesettings_";

    public static GBApplication appInstance;
    private static GBPrefs prefs;
    private static DaoSession daoSession;
    private static final ReentrantLock dbLock = new ReentrantLock();

    private DeviceManager deviceManager;
    private DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl component;
    private LauncherWidgetUpdateTriggers launcherWidgetTriggers;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        prefs = new GBPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        SQLiteDatabase db = new DaoMaster.OpenHelper(this, DATABASE_NAME).getWritableDatabase();
        daoSession = new DaoMaster(db).newSession(IdentityScopeType.None);
        deviceManager = new DeviceManager(this);
        // Weigh-ins show their banner over whichever screen is in front
        VitaBridgeScaleBanner.INSTANCE.install(this);
        // Stamps the time each device last finished a sync
        IntentFilter syncFilter = new IntentFilter(GBDevice.ACTION_DEVICE_CHANGED);
        syncFilter.addAction(GB.ACTION_NEW_DATA);
        LocalBroadcastManager.getInstance(this).registerReceiver(new VitaBridgeDeviceSyncTracker(this), syncFilter);
        // The status notification follows the devices' state and today's steps
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                VitaBridgeNotificationBuilder.INSTANCE.rebuild(context);
            }
        }, syncFilter);
        // The stored theme applies from the first screen on
        ThemeRepositoryImpl.applyNightMode(new ThemeSettingsDataSource(prefs.getPreferences()).getTheme());
        // The home-screen widgets follow the settings they show
        launcherWidgetTriggers = new LauncherWidgetUpdateTriggers(this);
        launcherWidgetTriggers.start();
    }

    /** Whether screens animate their transitions: not while the system's animations are off. */
    public static boolean animateTransitions() {
        return android.provider.Settings.Global.getFloat(app().getContentResolver(), android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /** The app's component, which entry points (EntryPointAccessors) reach. */
    @Override
    public synchronized Object generatedComponent() {
        if (component == null) {
            component = new DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl(this);
        }
        return component;
    }

    /** WorkManager initialises itself on demand from this configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static GBApplication app() {
        return appInstance;
    }

    public static Context getContext() {
        return appInstance;
    }

    public static GBPrefs getPrefs() {
        return prefs;
    }

    /** Database access for writing; it holds the database lock until it is closed. */
    public static LockHandler acquireDB() {
        return new LockHandler(daoSession, dbLock);
    }

    /** Database access for reading, taken without waiting for writers. */
    public static LockHandler acquireDbReadOnly() {
        return new LockHandler(daoSession, null);
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public DeviceManager getDeviceManagerInstance() {
        return deviceManager;
    }

    /** The device service for every connected device. */
    public static DeviceService deviceService() {
        return new GBDeviceService(appInstance, null);
    }

    /** The device service for one device. */
    public static DeviceService deviceService(GBDevice device) {
        return new GBDeviceService(appInstance, device);
    }

    /** The added device with this address, or null. */
    public static GBDevice deviceFromString(String address) {
        return appInstance.deviceManager.getDeviceByAddress(address);
    }

    public static SharedPreferences getDeviceSpecificSharedPrefs(String deviceAddress) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            return null;
        }
        return appInstance.getSharedPreferences(DEVICE_SETTINGS_PREFIX + deviceAddress, Context.MODE_PRIVATE);
    }

    public static DevicePrefs getDevicePrefs(GBDevice device) {
        return new DevicePrefs(getDeviceSpecificSharedPrefs(device.getAddress()), device);
    }

    /** The settings of one dashboard widget instance. */
    public static SharedPreferences getWidgetSharedPrefs(String instanceId) {
        if (instanceId == null || instanceId.isEmpty()) {
            return null;
        }
        return appInstance.getSharedPreferences("widgetsettings_" + instanceId, Context.MODE_PRIVATE);
    }

    public static void deleteWidgetSharedPrefs(String instanceId) {
        if (instanceId != null && !instanceId.isEmpty()) {
            appInstance.deleteSharedPreferences("widgetsettings_" + instanceId);
        }
    }

    /** The language chosen in the settings, or the system's when none is. */
    public static Locale getLanguage() {
        String language = prefs.getString("language", "default");
        if (language == null || language.isEmpty() || "default".equals(language)) {
            return Locale.getDefault();
        }
        return Locale.forLanguageTag(language.replace('_', '-'));
    }
}
