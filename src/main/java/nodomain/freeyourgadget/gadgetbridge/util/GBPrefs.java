/*
 * Reads the app-wide settings the screens use from the application's preferences. It goes through
 * the lenient typed getters of Prefs, with a fixed default for each key.
 */
package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.SharedPreferences;

import nodomain.freeyourgadget.gadgetbridge.model.DistanceUnit;
import nodomain.freeyourgadget.gadgetbridge.model.WeightUnit;

/**
 * The application's own preferences, with the app-wide settings the screens read.
 */
public class GBPrefs extends Prefs {
    /**
     * These are the stored preference names, so renaming one leaves values that users already
     * saved unread.
     */
    public static final String REFRESH_ON_SWIPE = "refresh_on_swipe";
    public static final String UNIT_DISTANCE = "unit_distance";
    public static final String UNIT_WEIGHT = "unit_weight";
    public static final String EXPERIMENTAL_METRICS = "experimental_metrics";

    public GBPrefs(SharedPreferences preferences) {
        super(preferences);
    }

    public boolean refreshOnSwipe() {
        return getBoolean(REFRESH_ON_SWIPE, true);
    }

    public DistanceUnit getDistanceUnit() {
        // With nothing stored, the metric unit's own pref value goes through fromPrefValue. The
        // default and a stored value therefore take the same path, and the weight unit works the
        // same way.
        return DistanceUnit.fromPrefValue(getString(UNIT_DISTANCE, DistanceUnit.METRIC.prefValue));
    }

    public WeightUnit getWeightUnit() {
        return WeightUnit.fromPrefValue(getString(UNIT_WEIGHT, WeightUnit.WEIGHT_KILOGRAM.prefValue));
    }

    public boolean experimentalMetrics() {
        return getBoolean(EXPERIMENTAL_METRICS, false);
    }
}
