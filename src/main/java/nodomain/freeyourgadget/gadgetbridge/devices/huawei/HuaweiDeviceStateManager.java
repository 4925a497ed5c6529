package nodomain.freeyourgadget.gadgetbridge.devices.huawei;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** What a connected Huawei watch told the app about itself, kept by the device's address. */
public class HuaweiDeviceStateManager {
    /** The screen a watch face must be made for, in pixels. */
    public static class WatchfaceDeviceParams {
        public final int width;
        public final int height;

        public WatchfaceDeviceParams(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private static final Map<String, HuaweiDeviceStateManager> STATES = new ConcurrentHashMap<>();

    /** Null until the watch has reported its screen on this or an earlier connection. */
    public volatile WatchfaceDeviceParams watchfaceDeviceParams;

    public static HuaweiDeviceStateManager get(GBDevice device) {
        return STATES.computeIfAbsent(device.getAddress(), address -> new HuaweiDeviceStateManager());
    }
}
