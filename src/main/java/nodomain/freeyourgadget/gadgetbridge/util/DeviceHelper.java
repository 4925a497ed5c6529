package nodomain.freeyourgadget.gadgetbridge.util;

import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate;
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType;

/** Turns scan candidates into devices of a supported type. */
public class DeviceHelper {
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The first supported type whose coordinator claims the candidate, else UNKNOWN. With
     * considerKnown, a device already added keeps the type it was added with.
     */
    public DeviceType resolveDeviceType(GBDeviceCandidate candidate, boolean considerKnown) {
        if (considerKnown) {
            GBDevice known = GBApplication.app().getDeviceManager().getDeviceByAddress(candidate.macAddress);
            if (known != null) {
                return known.getType();
            }
        }
        for (DeviceType type : DeviceType.values()) {
            if (type != DeviceType.UNKNOWN && type.getDeviceCoordinator().supports(candidate)) {
                return type;
            }
        }
        return DeviceType.UNKNOWN;
    }

    /** A new device for the candidate, of the type that claims it. */
    public GBDevice toSupportedDevice(GBDeviceCandidate candidate) {
        return new GBDevice(candidate.macAddress, candidate.name, null, resolveDeviceType(candidate, false));
    }

    /** The devices the user added. */
    public List<GBDevice> getAvailableDevices() {
        return GBApplication.app().getDeviceManager().getDevices();
    }
}
