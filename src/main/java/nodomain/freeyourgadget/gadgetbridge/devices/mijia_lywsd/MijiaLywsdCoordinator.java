/*
 * Describes Mijia LYWSD thermometers to the device layer: the names they advertise, their label
 * and icon, that they are thermometers, how their support object is built, and the extra comfort
 * settings screen with the customizer that goes with it.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.mijia_lywsd;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettings;
import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettingsCustomizer;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.mijia_lywsd.MijiaLywsdSupport;
import nodomain.freeyourgadget.vitabridge.R;

/** Xiaomi Mijia LYWSD thermometers and hygrometers, whose comfort range the app sets. */
public class MijiaLywsdCoordinator extends AbstractBLEDeviceCoordinator {
    /**
     * The match is case-sensitive. LYWSD02 or LYWSD03 followed by anything, such as LYWSD03MMC,
     * matches, while lywsd03mmc and LYWSD01 do not.
     */
    private static final Pattern NAME = Pattern.compile("^LYWSD0[23].*$");

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "Xiaomi";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_mijia_lywsd;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.THERMOMETER;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        MijiaLywsdSupport support = new MijiaLywsdSupport();
        support.addSupportedService(MijiaLywsdSupport.UUID_SERVICE);
        return support;
    }

    @Override
    public DeviceSpecificSettings getDeviceSpecificSettings(GBDevice device) {
        // The inherited settings are built first, so the comfort screen is added after any screens
        // the base class sets up.
        DeviceSpecificSettings settings = super.getDeviceSpecificSettings(device);
        settings.addRootScreen(R.xml.devicesettings_mijia_lywsd_comfort);
        return settings;
    }

    @Override
    public DeviceSpecificSettingsCustomizer getDeviceSpecificSettingsCustomizer(GBDevice device) {
        // A new customizer is made on each call; it goes with the comfort screen added above.
        return new MijiaLywsdSettingsCustomizer();
    }
}
