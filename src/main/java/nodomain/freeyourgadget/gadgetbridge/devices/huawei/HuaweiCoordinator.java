/*
 * Describes Huawei watches to the device layer: which advertised names belong to them, their label
 * and icon, that they are watches with watch face management, and how a support object bound to
 * the Huawei service is built for a connection.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.huawei;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiSupport;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * A Huawei watch: the app manages its watch faces itself (installs .hwt packages made for its
 * screen, lists, switches and removes the installed faces).
 */
public class HuaweiCoordinator extends AbstractBLEDeviceCoordinator {
    /**
     * Names must begin with HUAWEI WATCH in any case, so "Huawei Watch GT 4" matches and "HUAWEI
     * Band 8" does not.
     */
    private static final Pattern NAME = Pattern.compile("^HUAWEI WATCH.*$", Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "Huawei";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_huawei_watch;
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
    public boolean supportsWatchfaceManagement(GBDevice device) {
        return true;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        HuaweiSupport support = new HuaweiSupport();
        support.addSupportedService(HuaweiSupport.UUID_SERVICE);
        return support;
    }
}
