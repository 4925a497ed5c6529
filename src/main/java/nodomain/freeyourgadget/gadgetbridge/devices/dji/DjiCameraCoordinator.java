/*
 * Describes DJI cameras to the device layer: which advertised names belong to them, how they are
 * labelled and drawn, that they count as cameras, and how a support object is built for a
 * connection.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.dji;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.dji.DjiCameraSupport;
import nodomain.freeyourgadget.vitabridge.R;

/** A DJI action camera, whose photos and videos the gallery shows (GalleryActivity). */
public class DjiCameraCoordinator extends AbstractBLEDeviceCoordinator {
    /**
     * Matches names that start with Osmo Action, OsmoAction or DJI in any case, such as "DJI
     * Action 2" or "osmoaction 4". A name with DJI only in the middle does not match.
     */
    private static final Pattern NAME = Pattern.compile("^(Osmo ?Action|DJI).*$", Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "DJI";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_dji_camera;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.CAMERA;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        // A new support object is made on each call and registered for the DJI service UUID before
        // it is returned.
        DjiCameraSupport support = new DjiCameraSupport();
        support.addSupportedService(DjiCameraSupport.UUID_SERVICE);
        return support;
    }
}
