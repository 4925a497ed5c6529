package nodomain.freeyourgadget.gadgetbridge.util;

import android.content.SharedPreferences;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The settings of one device, kept in that device's own preferences file. */
public class DevicePrefs extends Prefs {
    private final GBDevice device;

    public DevicePrefs(SharedPreferences preferences, GBDevice device) {
        super(preferences);
        this.device = device;
    }

    public GBDevice getDevice() {
        return device;
    }
}
