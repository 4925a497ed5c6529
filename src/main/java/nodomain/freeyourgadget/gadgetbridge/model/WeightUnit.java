package nodomain.freeyourgadget.gadgetbridge.model;

import android.content.Context;

import java.util.Locale;

import nodomain.freeyourgadget.vitabridge.R;

/** The unit the user reads weights in, as the `unit_weight` preference stores it. */
public enum WeightUnit {
    WEIGHT_KILOGRAM("kilogram", 1.0),
    WEIGHT_POUND("pound", 2.20462262),
    WEIGHT_STONE("stone", 2.20462262 / 14.0),
    WEIGHT_JIN("jin", 2.0);

    public final String prefValue;
    private final double perKilogram;

    WeightUnit(String prefValue, double perKilogram) {
        this.prefValue = prefValue;
        this.perKilogram = perKilogram;
    }

    public static WeightUnit fromPrefValue(String value) {
        for (WeightUnit unit : values()) {
            if (unit.prefValue.equals(value)) {
                return unit;
            }
        }
        return WEIGHT_KILOGRAM;
    }

    public static double convertWeight(double weightKg, WeightUnit unit) {
        return weightKg * unit.perKilogram;
    }

    /** The converted value as text; stone is shown as whole stones and the pounds left over. */
    public static String formatConvertedWeight(Context context, double value, WeightUnit unit) {
        if (unit == WEIGHT_STONE) {
            int stones = (int) Math.floor(value);
            double pounds = (value - stones) * 14.0;
            return context.getString(R.string.weight_stone_format, stones, pounds);
        }
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
