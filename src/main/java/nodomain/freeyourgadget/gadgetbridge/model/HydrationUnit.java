package nodomain.freeyourgadget.gadgetbridge.model;

import android.content.Context;

import java.text.NumberFormat;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.vitabridge.R;

/** The unit a device shows drunk water in; amounts are stored in millilitres. */
public enum HydrationUnit {
    MILLILITER(1.0, R.string.unit_milliliter),
    FLUID_OUNCE(29.5735, R.string.unit_fluid_ounce);

    private final double milliliters;
    private final int symbol;

    HydrationUnit(double milliliters, int symbol) {
        this.milliliters = milliliters;
        this.symbol = symbol;
    }

    /** The unit set in the device's settings ("hydration_unit"), millilitres when unset. */
    public static HydrationUnit forDevice(GBDevice device) {
        String name = GBApplication.getDevicePrefs(device).getString("hydration_unit", MILLILITER.name());
        for (HydrationUnit unit : values()) {
            if (unit.name().equals(name)) {
                return unit;
            }
        }
        return MILLILITER;
    }

    /** The amount in this unit with its symbol, e.g. "250 ml" or "8.5 fl oz". */
    public String format(double milliliters, Context context) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(this == MILLILITER ? 0 : 1);
        return format.format(milliliters / this.milliliters) + " " + context.getString(symbol);
    }
}
