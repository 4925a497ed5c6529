package nodomain.freeyourgadget.gadgetbridge.adapter;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** Finds the device that a device card's quick control acts on. */
public class QuickControlBinder {
    /** The added device with this address, or null. */
    public static GBDevice findDevice(String address) {
        return GBApplication.app().getDeviceManager().getDeviceByAddress(address);
    }
}
