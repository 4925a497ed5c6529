/*
 * A placeholder coordinator for a stored device whose type is not recognised. It matches no
 * scanned candidate, names itself Unknown, uses a generic icon and builds no support object.
 */
package nodomain.freeyourgadget.gadgetbridge.devices;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.vitabridge.R;

/** Stands for a stored device whose type this version does not know; it supports nothing. */
public class UnknownDeviceCoordinator extends AbstractDeviceCoordinator {
    @Override
    public boolean supports(GBDeviceCandidate candidate) {
        // This is always false, so discovery never picks this coordinator for a new device.
        return false;
    }

    @Override
    public String getManufacturer() {
        return "Unknown";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_unknown;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        return null;
    }
}
