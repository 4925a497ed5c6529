package nodomain.freeyourgadget.gadgetbridge.util.permissions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/**
 * Remembers which of a device's permissions were missing when the user last left its permission
 * screen, so that permissions missing since then can be told apart.
 */
public class MissingPermissions {
    private static final String PREF_MISSING = "missing_permissions";

    public static void save(Context context, GBDevice device) {
        Set<String> missing = new HashSet<>();
        for (DevicePermission permission : ((AbstractDeviceCoordinator) device.getDeviceCoordinator()).getPermissions(device)) {
            if (permission.getPermission().isAvailable(context) && !permission.getPermission().isGranted(context)) {
                missing.add(permission.getPermission().name());
            }
        }
        GBApplication.getDeviceSpecificSharedPrefs(device.getAddress()).edit().putStringSet(PREF_MISSING, missing).apply();
    }

    /** The permissions missing at the last save, or null when none was saved. */
    public static Set<GBPermission> getSaved(GBDevice device) {
        SharedPreferences prefs = GBApplication.getDeviceSpecificSharedPrefs(device.getAddress());
        Set<String> names = prefs.getStringSet(PREF_MISSING, null);
        if (names == null) {
            return null;
        }
        Set<GBPermission> saved = EnumSet.noneOf(GBPermission.class);
        for (GBPermission permission : GBPermission.values()) {
            if (names.contains(permission.name())) {
                saved.add(permission);
            }
        }
        return saved;
    }
}
