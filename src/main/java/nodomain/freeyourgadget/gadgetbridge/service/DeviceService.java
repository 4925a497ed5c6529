package nodomain.freeyourgadget.gadgetbridge.service;

/**
 * The app's side of the device service: each request is sent as an intent to
 * {@link DeviceCommunicationService}, for one device or, without one, for every connected device.
 */
public interface DeviceService extends EventHandler {
    String PREFIX = "nodomain.freeyourgadget.gadgetbridge.devices";

    String ACTION_CONNECT = PREFIX + ".action.connect";
    String ACTION_DISCONNECT = PREFIX + ".action.disconnect";
    String ACTION_FETCH_RECORDED_DATA = PREFIX + ".action.fetch_activity_data";
    String ACTION_SEND_CONFIGURATION = PREFIX + ".action.send_configuration";
    String ACTION_SETTIME = PREFIX + ".action.settime";
    String ACTION_SEND_WEATHER = PREFIX + ".action.send_weather";
    String ACTION_FIND_DEVICE = PREFIX + ".action.find_device";
    String ACTION_ENABLE_REALTIME_HEARTRATE_MEASUREMENT = PREFIX + ".action.realtime_hr_measurement";
    String ACTION_REQUEST_APPINFO = PREFIX + ".action.request_appinfo";
    String ACTION_STARTAPP = PREFIX + ".action.startapp";
    String ACTION_DELETEAPP = PREFIX + ".action.deleteapp";
    String ACTION_INSTALL = PREFIX + ".action.install";

    String EXTRA_DEVICE = "device";
    String EXTRA_CONNECT_FIRST_TIME = "connect_first_time";
    String EXTRA_RECORDED_DATA_TYPES = "data_types";
    String EXTRA_CONFIG = "config";
    String EXTRA_FIND_START = "find_start";
    String EXTRA_BOOLEAN_ENABLE = "enable_realtime_hr_measurement";
    String EXTRA_APP_UUID = "app_uuid";
    String EXTRA_APP_START = "app_start";
    String EXTRA_URI = "uri";

    /** Connects; firstTime marks the connection right after pairing. */
    void connect(boolean firstTime);

    void connect();

    void disconnect();
}
