package nodomain.freeyourgadget.gadgetbridge;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs;

/**
 * The application: holds the process-wide preferences and the other singletons that the
 * screens, workers and device code reach statically.
 */
public class GBApplication extends Application implements Configuration.Provider {
    public static final Logger LOG = LoggerFactory.getLogger(GBApplication.class);

    public static GBApplication appInstance;
    private static GBPrefs prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        prefs = new GBPrefs(PreferenceManager.getDefaultSharedPreferences(this));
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
}
