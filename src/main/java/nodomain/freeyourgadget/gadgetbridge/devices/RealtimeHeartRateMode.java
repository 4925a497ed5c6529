package nodomain.freeyourgadget.gadgetbridge.devices;

/** How a device can give a live heart rate. */
public enum RealtimeHeartRateMode {
    UNSUPPORTED,
    ONE_SHOT,
    CONTINUOUS_STREAM,
    DEVICE_MANAGED
}
