/*
 * Wraps one SharedPreferences and reads it with getters that tolerate a value stored with another
 * type. The boolean and number getters first try the typed read. A ClassCastException means the
 * value was stored differently, so they read it again as a string and parse it. GBPrefs and
 * DevicePrefs build their own keys on top of these getters.
 */
package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Set;

/**
 * Typed reads over a SharedPreferences file. Numbers that were stored as strings (as preference
 * screens store numbers typed into text fields) are parsed; one that can't be read gives the
 * default.
 */
public class Prefs {
    public final SharedPreferences preferences;

    public Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return preferences.getStringSet(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return preferences.getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            // parseBoolean gives true only for "true" in any case, so a stored "1" or "yes" reads
            // as false rather than the default.
            return Boolean.parseBoolean(preferences.getString(key, String.valueOf(defaultValue)));
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                // A text field that stored " 42 " reads as 42 after the trim, while "abc" gives
                // the default. The inner ClassCastException covers a value that is neither an int
                // nor a string, such as a long, which also gives the default.
                return Integer.parseInt(preferences.getString(key, String.valueOf(defaultValue)).trim());
            } catch (NumberFormatException | ClassCastException e2) {
                return defaultValue;
            }
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                // A value stored as an int is not widened: getLong and getString both throw
                // ClassCastException, so the default is returned.
                return Long.parseLong(preferences.getString(key, String.valueOf(defaultValue)).trim());
            } catch (NumberFormatException | ClassCastException e2) {
                return defaultValue;
            }
        }
    }

    public float getFloat(String key, float defaultValue) {
        try {
            return preferences.getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                // A string such as "3" parses to 3.0.
                return Float.parseFloat(preferences.getString(key, String.valueOf(defaultValue)).trim());
            } catch (NumberFormatException | ClassCastException e2) {
                return defaultValue;
            }
        }
    }

    /** A date stored as yyyy-MM-dd; a missing or unreadable value gives the default date. */
    public LocalDate getLocalDate(String key, String defaultValue) {
        String value = getString(key, defaultValue);
        try {
            // A null stored value falls back to the default text. The trim accepts surrounding
            // spaces.
            return LocalDate.parse(value == null ? defaultValue : value.trim());
        } catch (DateTimeParseException e) {
            // The default itself must be a valid yyyy-MM-dd date, or this parse throws out of the
            // method.
            return LocalDate.parse(defaultValue);
        }
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
