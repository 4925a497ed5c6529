/*
 * Describes the Stratos 4 Pro to the app: which advertised names it matches, what it is called and
 * shown as, and which data it records. The app asks it for a Stratos4ProSupport to talk to the
 * watch and for a Stratos4ProActivitySampleProvider to read stored samples through a DaoSession.
 * It also adds a lights settings screen to the inherited settings and one device-card action per
 * light.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.DeviceSpecificSettings;
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCardAction;
import nodomain.freeyourgadget.gadgetbridge.devices.SampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample;
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.Stratos4ProLights;
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.Stratos4ProSupport;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * The Zeblaze Stratos 4 Pro watch: steps, heart rate and sleep in its activity samples, and the
 * white and red lights switched from the device card.
 */
public class Stratos4ProCoordinator extends AbstractBLEDeviceCoordinator {
    /**
     * Case-insensitive and anchored, with the Zeblaze prefix optional: "Stratos 4 Pro" and
     * "zeblaze stratos 4 pro X" match, while "Stratos 4" and "My Stratos 4 Pro" do not.
     */
    private static final Pattern NAME = Pattern.compile("^(?:Zeblaze )?Stratos 4 Pro.*$", Pattern.CASE_INSENSITIVE);

    /** Whether the device is a Stratos 4 Pro, whose lights the app can switch. */
    public static boolean supportsLights(GBDevice device) {
        return device.getType() == DeviceType.ZEBLAZE_STRATOS_4_PRO;
    }

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "Zeblaze";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_zeblaze_stratos_4_pro;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.SMARTWATCH;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        // A new support object is made per call, and the service UUID from Stratos4ProLights is
        // added to it before it is handed back.
        Stratos4ProSupport support = new Stratos4ProSupport();
        support.addSupportedService(Stratos4ProLights.Companion.getUUID_SERVICE_LOG());
        return support;
    }

    @Override
    public DeviceSpecificSettings getDeviceSpecificSettings(GBDevice device) {
        // Starts from the inherited settings, so the lights screen is added to them rather than
        // replacing them.
        DeviceSpecificSettings settings = super.getDeviceSpecificSettings(device);
        settings.addRootScreen(R.xml.devicesettings_stratos4pro_lights);
        return settings;
    }

    @Override
    public List<DeviceCardAction> getCardActions(GBDevice device) {
        // A new list each call, with one action per Light entry in the enum's order; adding an
        // entry to Light adds a card action with no change here.
        List<DeviceCardAction> actions = new ArrayList<>();
        for (Stratos4ProLights.Light light : Stratos4ProLights.Light.getEntries()) {
            actions.add(new Stratos4ProLightAction(light));
        }
        return actions;
    }

    /**
     * This flag and the capability flags below return true for every device this coordinator
     * handles, whatever the argument.
     */
    @Override
    public boolean supportsStepCounter(GBDevice device) {
        return true;
    }

    @Override
    public boolean supportsActiveCalories(GBDevice device) {
        return true;
    }

    @Override
    public boolean supportsHeartRateMeasurement(GBDevice device) {
        return true;
    }

    @Override
    public boolean supportsSleepMeasurement(GBDevice device) {
        return true;
    }

    @Override
    public boolean supportsCharts(GBDevice device) {
        return true;
    }

    @Override
    public SampleProvider<? extends ActivitySample> getSampleProvider(GBDevice device, DaoSession session) {
        // A fresh provider per call, bound to the given device and session.
        return new Stratos4ProActivitySampleProvider(device, session);
    }
}
