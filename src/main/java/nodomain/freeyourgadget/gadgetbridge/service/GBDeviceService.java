/*
 * Turns each app request into an intent for DeviceCommunicationService and starts the service with
 * it. The device given to the constructor, if any, is attached to every intent, so the service
 * routes the request to that device alone. A null device addresses all of them instead. Arguments
 * travel as extras under the DeviceService keys, which the service reads back in its handle
 * method.
 */
package nodomain.freeyourgadget.gadgetbridge.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/** Sends the app's requests to {@link DeviceCommunicationService}, addressed to one device or to all. */
public class GBDeviceService implements DeviceService {
    private final Context context;
    /**
     * Null means connect addresses every device the manager knows, and every other request
     * addresses every connected support.
     */
    private final GBDevice device;

    public GBDeviceService(Context context, GBDevice device) {
        this.context = context;
        this.device = device;
    }

    private Intent createIntent(String action) {
        Intent intent = new Intent(context, DeviceCommunicationService.class);
        intent.setAction(action);
        if (device != null) {
            intent.putExtra(EXTRA_DEVICE, device);
        }
        return intent;
    }

    private void invokeService(Intent intent) {
        // The call returns at once; the request is handled later, in the service's onStartCommand.
        context.startService(intent);
    }

    @Override
    public void connect() {
        // A plain connect is marked as not the first one after pairing.
        connect(false);
    }

    @Override
    public void connect(boolean firstTime) {
        invokeService(createIntent(ACTION_CONNECT).putExtra(EXTRA_CONNECT_FIRST_TIME, firstTime));
    }

    @Override
    public void disconnect() {
        invokeService(createIntent(ACTION_DISCONNECT));
    }

    @Override
    public void onFetchRecordedData(int dataTypes) {
        invokeService(createIntent(ACTION_FETCH_RECORDED_DATA).putExtra(EXTRA_RECORDED_DATA_TYPES, dataTypes));
    }

    @Override
    public void onSendConfiguration(String config) {
        invokeService(createIntent(ACTION_SEND_CONFIGURATION).putExtra(EXTRA_CONFIG, config));
    }

    @Override
    public void onSetTime() {
        invokeService(createIntent(ACTION_SETTIME));
    }

    @Override
    public void onSendWeather() {
        invokeService(createIntent(ACTION_SEND_WEATHER));
    }

    @Override
    public void onFindDevice(boolean start) {
        invokeService(createIntent(ACTION_FIND_DEVICE).putExtra(EXTRA_FIND_START, start));
    }

    @Override
    public void onEnableRealtimeHeartRateMeasurement(boolean enable) {
        invokeService(createIntent(ACTION_ENABLE_REALTIME_HEARTRATE_MEASUREMENT).putExtra(EXTRA_BOOLEAN_ENABLE, enable));
    }

    @Override
    public void onAppInfoReq() {
        invokeService(createIntent(ACTION_REQUEST_APPINFO));
    }

    @Override
    public void onAppStart(UUID uuid, boolean start) {
        // UUID is Serializable and Uri is Parcelable, so both fit into the intent as extras.
        invokeService(createIntent(ACTION_STARTAPP).putExtra(EXTRA_APP_UUID, uuid).putExtra(EXTRA_APP_START, start));
    }

    @Override
    public void onAppDelete(UUID uuid) {
        invokeService(createIntent(ACTION_DELETEAPP).putExtra(EXTRA_APP_UUID, uuid));
    }

    @Override
    public void onInstallApp(Uri uri) {
        invokeService(createIntent(ACTION_INSTALL).putExtra(EXTRA_URI, uri));
    }
}
