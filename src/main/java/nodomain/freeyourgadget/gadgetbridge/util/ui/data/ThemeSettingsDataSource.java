/*
 * Keeps three keys in the given SharedPreferences: read() combines them into one ThemeSettings,
 * while each setter writes a single key through apply(), which updates the in-memory values at
 * once and writes them to disk in the background.
 */
package nodomain.freeyourgadget.gadgetbridge.util.ui.data;

import android.content.SharedPreferences;

/** Reads and writes the theme settings in the app's default preferences. */
public class ThemeSettingsDataSource {
    public static final String PREF_THEME = "pref_key_theme";
    public static final String PREF_AMOLED_BLACK = "pref_key_theme_amoled_black";
    public static final String PREF_CONTRASTING_SURFACES = "pref_key_theme_contrasting_surfaces";

    public final SharedPreferences prefs;

    public ThemeSettingsDataSource(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public AppTheme getTheme() {
        // A missing or unrecognised stored string gives SYSTEM.
        return AppTheme.fromPrefValue(prefs.getString(PREF_THEME, AppTheme.SYSTEM.prefValue));
    }

    public void setTheme(AppTheme theme) {
        prefs.edit().putString(PREF_THEME, theme.prefValue).apply();
    }

    public ThemeSettings read() {
        // contains() is checked first so an unset key stays null rather than false.
        Boolean contrasting = prefs.contains(PREF_CONTRASTING_SURFACES)
                ? prefs.getBoolean(PREF_CONTRASTING_SURFACES, false)
                : null;
        return new ThemeSettings(getTheme(), prefs.getBoolean(PREF_AMOLED_BLACK, false), contrasting);
    }

    public void setContrastingSurfaces(boolean enabled) {
        prefs.edit().putBoolean(PREF_CONTRASTING_SURFACES, enabled).apply();
    }
}
