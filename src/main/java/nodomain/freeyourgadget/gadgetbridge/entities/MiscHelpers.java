/*
 * Static helpers with no shared state, so calls can come in any order. Most map a 1-based int
 * selector to a byte code, int, preference key, format string, view resource id or name, and throw
 * a NullPointerException (via throw null) for any selector they don't handle. The rest bundle
 * short call sequences: two map puts, four class registrations, a write followed by a queue, a
 * protobuf merge, appending an exception message, and running SQL before starting a new builder.
 */
package nodomain.freeyourgadget.gadgetbridge.entities;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import kotlin.text.StringsKt;

import nodomain.freeyourgadget.vitabridge.R;


import org.json.JSONException;
import org.slf4j.Logger;

public abstract class /* synthetic */ MiscHelpers {
    /**
     * Keys are autoboxed to Integer in the raw map; if firstKey equals secondKey, the second put
     * overwrites the first value.
     */
    public static void putPair(int firstKey, HashMap map, String firstValue, int secondKey, String secondValue) {
        map.put(firstKey, firstValue);
        map.put(secondKey, secondValue);
    }

    /**
     * Registers the classes in argument order, first to fourth, each with its own registerDaoClass
     * call.
     */
    public static void registerDaoClasses(DaoMaster cacheStrategy, Class firstDao, Class secondDao, Class thirdDao, Class fourthDao) {
        cacheStrategy.registerDaoClass(firstDao);
        cacheStrategy.registerDaoClass(secondDao);
        cacheStrategy.registerDaoClass(thirdDao);
        cacheStrategy.registerDaoClass(fourthDao);
    }

    /**
     * Only side 1 picks the left key; any other side value, including 0 or 2, falls through to the
     * right key. Both branches accept i from 1 to 4 and throw for anything else.
     */
    public static final String _getPreferenceKey(int i, int side) {
        if (side == 1) {
            return getLeftKey(i);
        }
        return getRightKey(i);
    }

    /**
     * Maps 1, 2, 3, 4 to 2, 3, 7, 9; for example i = 3 skips the first test, enters the i != 2
     * branch and returns 7.
     */
    public static byte getCode(int i) {
        if (i == 1) {
            return 2;
        }
        if (i != 2) {
            if (i == 3) {
                return 7;
            }
            if (i != 4) {
                throw null;
            }
            return 9;
        }
        return 3;
    }

    /**
     * Maps 1, 2, 3, 4 to 4, 1, 2, 3.
     */
    public static byte getCode1(int i) {
        if (i == 1) {
            return 4;
        }
        if (i != 2) {
            if (i == 3) {
                return 2;
            }
            if (i != 4) {
                throw null;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Maps 1, 2, 3 to 1, 0, 2, so selector 2 is the only one that yields 0.
     */
    public static byte getCode2(int i) {
        if (i == 1) {
            return 1;
        }
        if (i != 2) {
            if (i != 3) {
                throw null;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Shares the 1 to 7 range with getTextViewResource and getVariableName; for example 3 gives
     * "%.0fmAh", which formats 12.6 as "13mAh". Cases 6 and 7 append a degree sign and an ohm
     * sign.
     */
    public static String getFormatString(int i) {
        switch (i) {
            case 1:
                return "%.3fV";
            case 2:
                return "%.4fA";
            case 3:
                return "%.0fmAh";
            case 4:
                return "%.3fW";
            case 5:
                return "%.3fWh";
            case 6:
                return "%.0f\u00b0";
            case 7:
                return "%.1f\u03a9";
            default:
                throw null;
        }
    }

    /**
     * Maps 1 to 10 onto 0 to 9, then 11 to 255, 12 to -1 and 13 to -6. The result is an int, so
     * 255 stays positive and is not wrapped to a byte.
     */
    public static int getId(int i) {
        if (i == 1) {
            return 0;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 3) {
            return 2;
        }
        if (i == 4) {
            return 3;
        }
        if (i == 5) {
            return 4;
        }
        if (i == 6) {
            return 5;
        }
        if (i == 7) {
            return 6;
        }
        if (i == 8) {
            return 7;
        }
        if (i == 9) {
            return 8;
        }
        if (i == 10) {
            return 9;
        }
        if (i == 11) {
            return 255;
        }
        if (i == 12) {
            return -1;
        }
        if (i == 13) {
            return -6;
        }
        throw null;
    }

    /**
     * Selector 1 is handled by the outer else path; 2, 3 and 4 give the double, triple and
     * long-tap left keys.
     */
    public static String getLeftKey(int i) {
        if (i != 1) {
            if (i == 2) {
                return "pref_redmi_buds_control_double_tap_left";
            }
            if (i == 3) {
                return "pref_redmi_buds_control_triple_tap_left";
            }
            if (i != 4) {
                throw null;
            }
            return "pref_redmi_buds_control_long_tap_mode_left";
        }
        return "pref_redmi_buds_control_single_tap_left";
    }

    /**
     * Returns the selector minus one for 1 to 3, so 2 gives 1; 0 and values above 3 throw.
     */
    public static byte getNum(int i) {
        if (i == 1) {
            return 0;
        }
        if (i != 2) {
            if (i != 3) {
                throw null;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Same selector rules as getLeftKey, so a key pair can be built from one selector by changing
     * only the side.
     */
    public static String getRightKey(int i) {
        if (i != 1) {
            if (i == 2) {
                return "pref_redmi_buds_control_double_tap_right";
            }
            if (i == 3) {
                return "pref_redmi_buds_control_triple_tap_right";
            }
            if (i != 4) {
                throw null;
            }
            return "pref_redmi_buds_control_long_tap_mode_right";
        }
        return "pref_redmi_buds_control_single_tap_right";
    }

    /**
     * Uses the same 1 to 7 selector as getFormatString; for example 7 gives the cable resistance
     * view id.
     */
    public static int getTextViewResource(int i) {
        switch (i) {
            case 1:
                return R.id.um25_text_voltage;
            case 2:
                return R.id.um25_text_current;
            case 3:
                return R.id.um25_text_current_sum;
            case 4:
                return R.id.um25_text_wattage;
            case 5:
                return R.id.um25_text_wattage_sum;
            case 6:
                return R.id.um25_text_temperature;
            case 7:
                return R.id.um25_cable_resistance;
            default:
                throw null;
        }
    }

    /**
     * Returns the name for the same 1 to 7 selector; for example 6 gives "temperatureCelcius",
     * spelled exactly as in the code.
     */
    public static String getVariableName(int i) {
        switch (i) {
            case 1:
                return "voltage";
            case 2:
                return "current";
            case 3:
                return "chargedCurrent";
            case 4:
                return "wattage";
            case 5:
                return "chargedWattage";
            case 6:
                return "temperatureCelcius";
            case 7:
                return "cableResistance";
            default:
                throw null;
        }
    }

    /**
     * valueOf below reverses this mapping: name1(4) is "APP_GENERIC" and valueOf("APP_GENERIC") is
     * 4.
     */
    public static String name1(int i) {
        switch (i) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "WATCHFACE";
            case 3:
                return "WATCHFACE_SYSTEM";
            case 4:
                return "APP_GENERIC";
            case 5:
                return "APP_ACTIVITYTRACKER";
            case 6:
                return "APP_SYSTEM";
            default:
                throw null;
        }
    }

    /**
     * Maps 1 to 4 to UPRIGHT, SITTING, SWIMMING and OTHER.
     */
    public static String name2(int i) {
        if (i == 1) {
            return "UPRIGHT";
        }
        if (i == 2) {
            return "SITTING";
        }
        if (i == 3) {
            return "SWIMMING";
        }
        if (i != 4) {
            throw null;
        }
        return "OTHER";
    }

    /**
     * Unlike the other selector methods, it does not throw for an unknown selector: anything
     * outside 1 to 38 returns the four-character string "null", not a null reference.
     */
    public static String stringValueOf1(int i) {
        switch (i) {
            case 1:
                return "SUNNY";
            case 2:
                return "CLOUDY";
            case 3:
                return "OVERCAST";
            case 4:
                return "SHOWERS";
            case 5:
                return "THUNDERSTORMS";
            case 6:
                return "THUNDER_AND_HAIL";
            case 7:
                return "SLEET";
            case 8:
                return "LIGHT_RAIN";
            case 9:
                return "RAIN";
            case 10:
                return "HEAVY_RAIN";
            case 11:
                return "RAIN_STORM";
            case 12:
                return "HEAVY_RAIN_STORMS";
            case 13:
                return "SEVERE_RAIN_STORMS";
            case 14:
                return "SNOW_FLURRIES";
            case 15:
                return "LIGHT_SNOW";
            case 16:
                return "SNOW";
            case 17:
                return "HEAVY_SNOW";
            case 18:
                return "SNOWSTORMS";
            case 19:
                return "FOG";
            case 20:
                return "FREEZING_RAIN";
            case 21:
                return "DUST_STORM";
            case 22:
                return "LIGHT_TO_MODERATE_RAIN";
            case 23:
                return "MODERATE_TO_HEAVY_RAIN";
            case 24:
                return "HEAVY_TO_SEVERE_RAIN";
            case 25:
                return "HEAVY_TO_TORRENTIAL_RAIN";
            case 26:
                return "SEVERE_TO_TORRENTIAL_RAIN";
            case 27:
                return "LIGHT_TO_MODERATE_SNOW";
            case 28:
                return "MODERATE_TO_HEAVY_SNOW";
            case 29:
                return "HEAVY_SNOW_TO_BLIZZARD";
            case 30:
                return "DUST";
            case 31:
                return "SAND";
            case 32:
                return "SANDSTORMS";
            case 33:
                return "FREEZING";
            case 34:
                return "HOT";
            case 35:
                return "COLD";
            case 36:
                return "WINDY";
            case 37:
                return "HAZY";
            case 38:
                return "UNKNOWN";
            default:
                return "null";
        }
    }

    /**
     * Compares names exactly and is case-sensitive, so "watchface" matches nothing.
     */
    public static int valueOf(String str) {
        if (str != null) {
            if (str.equals("UNKNOWN")) {
                return 1;
            }
            if (str.equals("WATCHFACE")) {
                return 2;
            }
            if (str.equals("WATCHFACE_SYSTEM")) {
                return 3;
            }
            if (str.equals("APP_GENERIC")) {
                return 4;
            }
            if (str.equals("APP_ACTIVITYTRACKER")) {
                return 5;
            }
            if (str.equals("APP_SYSTEM")) {
                return 6;
            }
            // The unknown name is appended to the message.
            throw new IllegalArgumentException("No enum constant nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceApp.Type.".concat(str));
        } else {
            throw new NullPointerException("Name is null");
        }
    }

    /**
     * Maps 1 to 4 onto 0 to 3, then jumps: 5, 6 and 7 give 10, 11 and 12.
     */
    public static byte getId2(int i) {
        if (i == 1) {
            return 0;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 3) {
            return 2;
        }
        if (i == 4) {
            return 3;
        }
        if (i == 5) {
            return 10;
        }
        if (i == 6) {
            return 11;
        }
        if (i == 7) {
            return 12;
        }
        throw null;
    }

    public static String trimText(String checked, String text) {
        // throws if checked is null
        checked.getClass();
        // Only text is trimmed; checked serves just the null check above. For example "  ab "
        // becomes "ab".
        return StringsKt.trim(text).toString();
    }

    // writeAndQueue, mergeUuids and mergeFormattableStrings stand in MiscHelpersOtherOwners.java.

    /**
     * The message is appended to whatever the caller already put in the builder, and the whole
     * builder contents are returned.
     */
    public static String appendExceptionMessage(IOException exception, StringBuilder builder) {
        builder.append(exception.getLocalizedMessage());
        return builder.toString();
    }

    /**
     * Logs at info level even though the input is an exception; the builder keeps the appended
     * message afterwards.
     */
    public static void logJsonException(JSONException exception, StringBuilder builder, Logger logger) {
        builder.append(exception.getLocalizedMessage());
        logger.info(builder.toString());
    }

    /**
     * The three SQL parts are joined with no separator, so the caller must include any spaces. A
     * failing statement throws before the new builder is created; on success the returned builder
     * is fresh and seeded with builderStart.
     */
    public static StringBuilder execSqlThenNewBuilder(String sqlStart, String sqlMiddle, String sqlEnd, SQLiteDatabase database, String builderStart) {
        database.execSQL(new StringBuilder(sqlStart).append(sqlMiddle).append(sqlEnd).toString());
        return new StringBuilder(builderStart);
    }
}
