package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.SharedPreferences;

/**
 * The application's own preferences, with the app-wide settings the screens read.
 */
public class GBPrefs extends Prefs {
    public static final String REFRESH_ON_SWIPE = "refresh_on_swipe";

    public GBPrefs(SharedPreferences preferences) {
        super(preferences);
    }

    public boolean refreshOnSwipe() {
        return getBoolean(REFRESH_ON_SWIPE, true);
    }
}
