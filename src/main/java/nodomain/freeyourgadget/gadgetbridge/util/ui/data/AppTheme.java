/*
 * Converts each theme to and from the string that the theme preference stores.
 */
package nodomain.freeyourgadget.gadgetbridge.util.ui.data;

/** The app's appearance, as the `pref_key_theme` preference stores it. */
public enum AppTheme {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
    DYNAMIC("dynamic");

    public final String prefValue;

    AppTheme(String prefValue) {
        this.prefValue = prefValue;
    }

    public static AppTheme fromPrefValue(String value) {
        for (AppTheme theme : values()) {
            if (theme.prefValue.equals(value)) {
                return theme;
            }
        }
        // An unknown or null stored value falls back to SYSTEM, because equals never matches null.
        return SYSTEM;
    }
}
