package nodomain.freeyourgadget.gadgetbridge.devices.garmin;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Garmin watches. This app talks no Garmin protocol: a Garmin device holds what the account
 * export importer (GarminVendorDataImporter) stores for it, hydration included.
 */
public class GarminCoordinator extends AbstractBLEDeviceCoordinator {
    /** The device preference holding the names of the capabilities the watch reported. */
    public static final String PREF_CAPABILITIES = "garmin_capabilities";
    private static final Pattern NAME = Pattern.compile("^(Forerunner|fenix|vivoactive|Venu|Instinct).*$", Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "Garmin";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_garmin;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.WATCH;
    }

    @Override
    public boolean supportsHydration(GBDevice device) {
        return true;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        return null;
    }

    /** Connect IQ app files (.prg) go to the watch through GarminPrgInstallHandler. */
    @Override
    public GarminPrgInstallHandler findInstallHandlerV2(Context context, List<Uri> files) {
        return GarminPrgInstallHandler.Companion.accepts(files) ? new GarminPrgInstallHandler(context) : null;
    }

    public static boolean supports(GBDevice device, GarminCapability capability) {
        return GBApplication.getDevicePrefs(device).getStringSet(PREF_CAPABILITIES, Collections.emptySet()).contains(capability.name());
    }
}
