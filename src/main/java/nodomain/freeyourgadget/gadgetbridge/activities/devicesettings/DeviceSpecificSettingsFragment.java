/*
 * Builds a device's settings page and keeps the device in step with it. onCreatePreferences points
 * the preference manager at the device's file and inflates the coordinator's root or sub-screen
 * XMLs into an empty screen. It then attaches change listeners through watch and lets the optional
 * customizer adjust the result. Only the root page is then rearranged by group. The flattened
 * object is filled and read by group, and onDestroy releases the refresh handles it gathered.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractPreferenceFragment;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl.DeviceSettingsRefreshHandle;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDeviceSpecificSettingsGrouper;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeFlattenedSettings;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * The settings of one device, stored in the device's own preferences file. A changed value is
 * sent to the device at once (the device service's send-configuration request with its key).
 */
public class DeviceSpecificSettingsFragment extends AbstractPreferenceFragment {
    /**
     * Read from the arguments in onCreatePreferences; getDevice returns null before that runs.
     */
    private GBDevice device;
    /**
     * Null when the coordinator supplies no customizer, which is why both uses check it first.
     */
    private DeviceSpecificSettingsCustomizer customizer;
    private final VitaBridgeFlattenedSettings flattened = new VitaBridgeFlattenedSettings();

    /**
     * The device travels in the arguments bundle, which the framework restores when it recreates
     * the fragment.
     */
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
        // Set before any XML is inflated, so the inflated preferences read and store their values
        // in this device's file and not in the default one.
        getPreferenceManager().setSharedPreferencesName(GBApplication.DEVICE_SETTINGS_PREFIX + device.getAddress());
        DeviceCoordinator coordinator = device.getDeviceCoordinator();
        DeviceSpecificSettings settings = coordinator.getDeviceSpecificSettings(device);
        customizer = coordinator.getDeviceSpecificSettingsCustomizer(device);
        // addPreferencesFromResource merges into the current screen, so an empty one must be in
        // place first; several XMLs then stack on one page.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
        setPreferenceScreen(screen);
        // A null rootKey means the top page; any other key names a sub-screen, and a key with no
        // registered XMLs leaves the page empty.
        if (rootKey == null) {
            for (int xml : settings.getRootScreens()) {
                addPreferencesFromResource(xml);
            }
        } else if (settings.getSubScreens().containsKey(rootKey)) {
            for (int xml : settings.getSubScreens().get(rootKey)) {
                addPreferencesFromResource(xml);
            }
        }
        // Only top-level entries are walked here; watch recurses into groups itself.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            watch(getPreferenceScreen().getPreference(i));
        }
        // Runs after watch, so a preference the customizer adds gets no change listener unless the
        // customizer calls watch on it.
        if (customizer != null) {
            customizer.customizeSettings(rootKey, this, GBApplication.getDevicePrefs(device));
        }
        // Sub-screens keep their XML layout; only the top page is regrouped.
        if (rootKey == null) {
            group(settings);
        }
    }

    /**
     * Shows the device's settings in sections: small sub-screens are unwrapped into the page,
     * hidden entries go, and the rest is sorted into health, interaction and system cards, with
     * the developer screen last.
     */
    private void group(DeviceSpecificSettings settings) {
        VitaBridgeDeviceSpecificSettingsGrouper grouper = VitaBridgeDeviceSpecificSettingsGrouper.INSTANCE;
        PreferenceScreen screen = getPreferenceScreen();
        grouper.flattenShallowScreens(screen, settings, null, this, Collections.emptySet(),
                grouper.getRETAINED_SCREEN_KEYS(), flattened, screen);
        grouper.removeHiddenKeys(screen);
        // Held apart so it is not sorted into a card and can be added back after the cards.
        Preference developer = grouper.detachByKey(screen);
        // The snapshot is taken before removeAll because these same preferences are then
        // redistributed into the cards.
        List<Preference> children = grouper.children(screen);
        screen.removeAll();
        Map<Integer, List<Preference>> buckets = grouper.partitionPreferences(children,
                preference -> grouper.semanticBucket(preference, flattened));
        // The array index is the bucket number, so bucket 1 gets the interaction title and the key
        // vb_device_settings_card_1.
        int[] titles = {R.string.vb_device_settings_health, R.string.vb_device_settings_interaction, R.string.vb_device_settings_system};
        for (int bucket = 0; bucket < titles.length; bucket++) {
            // A bucket with no members still gets its card, built from an empty list.
            List<Preference> members = buckets.get(bucket);
            grouper.addCard(screen, "vb_device_settings_card_" + bucket, getString(titles[bucket]), bucket,
                    members == null ? Collections.emptyList() : members);
        }
        if (developer != null) {
            // Order 3 follows the bucket numbers 0 to 2 passed to addCard.
            developer.setOrder(titles.length);
            screen.addPreference(developer);
        }
    }

    @Override
    public void onDestroy() {
        // Each handle unregisters a preferences-file listener, so file changes stop reaching this
        // fragment once it is destroyed.
        for (DeviceSettingsRefreshHandle handle : flattened.getRefreshHandles()) {
            handle.cleanup();
        }
        super.onDestroy();
    }

    /** Sends each change of the preference (or of those in the group) to the device. */
    public void watch(Preference preference) {
        // Groups get no listener of their own; only their leaf preferences do.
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
                // The customizer sees the change before the configuration request goes out.
                if (customizer != null) {
                    customizer.onPreferenceChange(changed, this);
                }
                // Only the key is passed; the value itself is taken from the stored preferences.
                GBApplication.deviceService(device).onSendConfiguration(changed.getKey());
            });
            // Returning true accepts the change, so the preference persists the new value.
            return true;
        });
    }
}
