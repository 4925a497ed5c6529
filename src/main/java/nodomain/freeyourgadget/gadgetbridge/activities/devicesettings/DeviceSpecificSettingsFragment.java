package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/**
 * The settings of one device, stored in the device's own preferences file. A changed value is
 * sent to the device at once (the device service's send-configuration request with its key).
 */
public class DeviceSpecificSettingsFragment extends AbstractPreferenceFragment {
    private GBDevice device;
    private DeviceSpecificSettingsCustomizer customizer;

    public static DeviceSpecificSettingsFragment newInstance(GBDevice device) {
        DeviceSpecificSettingsFragment fragment = new DeviceSpecificSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(GBDevice.EXTRA_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    public GBDevice getDevice() {
        return device;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        device = requireArguments().getParcelable(GBDevice.EXTRA_DEVICE);
        getPreferenceManager().setSharedPreferencesName(GBApplication.DEVICE_SETTINGS_PREFIX + device.getAddress());
        DeviceCoordinator coordinator = device.getDeviceCoordinator();
        DeviceSpecificSettings settings = coordinator.getDeviceSpecificSettings(device);
        customizer = coordinator.getDeviceSpecificSettingsCustomizer(device);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        setPreferenceScreen(screen);
        if (rootKey == null) {
            for (int xml : settings.getRootScreens()) {
                addPreferencesFromResource(xml);
            }
        } else if (settings.getSubScreens().containsKey(rootKey)) {
            for (int xml : settings.getSubScreens().get(rootKey)) {
                addPreferencesFromResource(xml);
            }
        }
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            watch(getPreferenceScreen().getPreference(i));
        }
        if (customizer != null) {
            customizer.customizeSettings(rootKey, this, GBApplication.getDevicePrefs(device));
        }
    }

    private void watch(Preference preference) {
        if (preference instanceof androidx.preference.PreferenceGroup) {
            androidx.preference.PreferenceGroup group = (androidx.preference.PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                watch(group.getPreference(i));
            }
            return;
        }
        preference.setOnPreferenceChangeListener((changed, newValue) -> {
            // Posted, so it runs after the value is stored and the device reads the new value.
            requireView().post(() -> {
                if (customizer != null) {
                    customizer.onPreferenceChange(changed, this);
                }
                GBApplication.deviceService(device).onSendConfiguration(changed.getKey());
            });
            return true;
        });
    }
}
