/*
 * Opens one device's settings page. start passes the device in the intent; newFragment recovers
 * it, titles the activity with its alias or name and hands it to the settings fragment.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings;

import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractSettingsActivityV2;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** The settings screen of one device, opened with the device or its address. */
public class DeviceSettingsActivity extends AbstractSettingsActivityV2 {
    public static void start(Context context, GBDevice device) {
        context.startActivity(new Intent(context, DeviceSettingsActivity.class).putExtra(GBDevice.EXTRA_DEVICE, device));
    }

    @Override
    protected PreferenceFragmentCompat newFragment() {
        GBDevice device = getIntent().getParcelableExtra(GBDevice.EXTRA_DEVICE);
        // A parcelled device wins; the address extra is only the fallback for intents that carry
        // no device object.
        if (device == null) {
            device = GBApplication.deviceFromString(getIntent().getStringExtra(GBDevice.EXTRA_DEVICE_ADDRESS));
        }
        // device is used here without a null check, so one of the two extras must identify a
        // device.
        setTitle(device.getAliasOrName());
        return DeviceSpecificSettingsFragment.newInstance(device);
    }
}
