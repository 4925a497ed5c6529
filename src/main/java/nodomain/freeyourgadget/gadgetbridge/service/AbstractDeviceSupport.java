/*
 * Holds the device, adapter and context that the service hands over through setContext, and gives
 * every app request an empty default. A subclass therefore overrides only the requests its device
 * handles. The getters and getDevicePrefs read those fields, so they return null, or look up a
 * null device, until setContext has run. Auto-connect is off by default. The auto-reconnect flag
 * is plain stored state, which DeviceCommunicationService seeds from useAutoConnect right after
 * setContext.
 */
package nodomain.freeyourgadget.gadgetbridge.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.util.DevicePrefs;

/** The parts every device support shares; requests a device does not handle are ignored. */
public abstract class AbstractDeviceSupport implements DeviceSupport {
    public static final String ACTION_PAIRING_ERROR = "nodomain.freeyourgadget.gadgetbridge.service.action.pairing_error";

    /**
     * Set only by setContext; reportPairingError and getDevicePrefs both dereference or pass it,
     * so they need setContext to have run first.
     */
    protected GBDevice gbDevice;
    protected BluetoothAdapter btAdapter;
    protected Context context;
    private boolean autoReconnect;

    @Override
    public void setContext(GBDevice device, BluetoothAdapter adapter, Context context) {
        this.gbDevice = device;
        this.btAdapter = adapter;
        this.context = context;
    }

    @Override
    public GBDevice getDevice() {
        return gbDevice;
    }

    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return btAdapter;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /** The device's own settings. */
    public DevicePrefs getDevicePrefs() {
        return GBApplication.getDevicePrefs(gbDevice);
    }

    /**
     * Subclasses return true to ask for the platform's auto-connect; AbstractBTLEDeviceSupport
     * passes this value straight to connectGatt.
     */
    @Override
    public boolean useAutoConnect() {
        return false;
    }

    @Override
    public void setAutoReconnect(boolean enable) {
        autoReconnect = enable;
    }

    @Override
    public boolean getAutoReconnect() {
        return autoReconnect;
    }

    /** Tells the pairing screen that pairing failed, and whether a wrong auth key is the likely cause. */
    public void reportPairingError(String message, boolean hintWrongAuthKey) {
        // The address comes from gbDevice, so this must not be called before setContext.
        Intent intent = new Intent(ACTION_PAIRING_ERROR);
        intent.putExtra("pairing_error_address", gbDevice.getAddress());
        intent.putExtra("pairing_error_message", message);
        intent.putExtra("pairing_error_auth_key", hintWrongAuthKey);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get the intent.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The defaults from here on accept the request and do nothing, so a device without that
     * feature drops it silently instead of failing.
     */
    @Override
    public void onFetchRecordedData(int dataTypes) {
    }

    @Override
    public void onSendConfiguration(String config) {
    }

    @Override
    public void onSetTime() {
    }

    @Override
    public void onSendWeather() {
    }

    @Override
    public void onFindDevice(boolean start) {
    }

    @Override
    public void onEnableRealtimeHeartRateMeasurement(boolean enable) {
    }

    @Override
    public void onAppInfoReq() {
    }

    @Override
    public void onAppStart(UUID uuid, boolean start) {
    }

    @Override
    public void onAppDelete(UUID uuid) {
    }

    @Override
    public void onInstallApp(Uri uri) {
    }
}
