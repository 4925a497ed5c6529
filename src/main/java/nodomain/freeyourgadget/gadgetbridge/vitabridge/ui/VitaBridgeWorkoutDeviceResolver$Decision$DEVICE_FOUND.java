/*
 * Wraps one device object as a value: equal when the devices are equal, hashed like the device,
 * and printed as DEVICE_FOUND(device=…).
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import okhttp3.Handshake$Companion;

public final class VitaBridgeWorkoutDeviceResolver$Decision$DEVICE_FOUND extends Handshake$Companion {
    public final Object device;

    public VitaBridgeWorkoutDeviceResolver$Decision$DEVICE_FOUND(Object device) {
        this.device = device;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VitaBridgeWorkoutDeviceResolver$Decision$DEVICE_FOUND)) {
            return false;
        }
        VitaBridgeWorkoutDeviceResolver$Decision$DEVICE_FOUND found = (VitaBridgeWorkoutDeviceResolver$Decision$DEVICE_FOUND)other;
        // Requires a non-null device, since both equals and hashCode call methods on it and the
        // constructor does not check it.
        if (!this.device.equals(found.device)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.device.hashCode();
    }

    @Override
    public final String toString() {
        return "DEVICE_FOUND(device=" + device + ")";
    }
}
