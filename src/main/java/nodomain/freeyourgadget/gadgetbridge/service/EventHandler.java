package nodomain.freeyourgadget.gadgetbridge.service;

import android.net.Uri;

import java.util.UUID;

/** The requests the app sends to a device. */
public interface EventHandler {
    /** Fetches the data the device recorded; dataTypes is a bit set of RecordedDataTypes. */
    void onFetchRecordedData(int dataTypes);

    /** Sends the changed setting stored under the preference key to the device. */
    void onSendConfiguration(String config);

    void onSetTime();

    void onSendWeather();

    void onFindDevice(boolean start);

    void onEnableRealtimeHeartRateMeasurement(boolean enable);

    void onAppInfoReq();

    void onAppStart(UUID uuid, boolean start);

    void onAppDelete(UUID uuid);

    /** Installs the file (a watch face, an app) behind uri on the device. */
    void onInstallApp(Uri uri);
}
