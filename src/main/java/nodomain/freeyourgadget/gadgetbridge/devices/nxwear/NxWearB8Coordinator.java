/*
 * Describes the NX Wear B8 band to the device layer: the names it advertises, its label and icon,
 * that it is a fitness band, the realtime heart-rate mode it reports, and how a support object
 * bound to its service is built for a connection.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.nxwear;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.RealtimeHeartRateMode;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.nxwear.NxWearB8Support;
import nodomain.freeyourgadget.vitabridge.R;

/** The NX Wear B8 band, which measures heart rate, blood oxygen and blood pressure on request. */
public class NxWearB8Coordinator extends AbstractBLEDeviceCoordinator {
    /**
     * The NX Wear prefix is optional, with or without its space, and case is ignored: "B8",
     * "nxwear b8" and "NX Wear B8 Pro" match, and "NX Wear B9" does not. Any name that simply
     * starts with B8 matches as well.
     */
    private static final Pattern NAME = Pattern.compile("^(?:NX ?Wear )?B8.*$", Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getSupportedDeviceName() {
        return NAME;
    }

    @Override
    public String getManufacturer() {
        return "NX Wear";
    }

    @Override
    public int getDeviceNameResource() {
        return R.string.devicetype_nx_wear_b8;
    }

    @Override
    public int getDefaultIconResource() {
        return R.drawable.ic_devices_wearables;
    }

    @Override
    public DeviceKind getDeviceKind(GBDevice device) {
        return DeviceKind.FITNESS_BAND;
    }

    /** Each realtime request measures once; the live card's transport sends it (see NxWearB8Support). */
    @Override
    public RealtimeHeartRateMode getRealtimeHeartRateMode(GBDevice device) {
        // The mode is fixed and does not depend on the device passed in.
        return RealtimeHeartRateMode.CONTINUOUS_STREAM;
    }

    @Override
    public DeviceSupport createDeviceSupport(GBDevice device) {
        NxWearB8Support support = new NxWearB8Support();
        support.addSupportedService(NxWearB8Support.UUID_SERVICE);
        return support;
    }
}
