package nodomain.freeyourgadget.gadgetbridge.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;

/**
 * Talks to one connected device: connects, answers the app's requests and reports the device's
 * state through its GBDevice.
 */
public interface DeviceSupport extends EventHandler {
    void setContext(GBDevice device, BluetoothAdapter adapter, Context context);

    GBDevice getDevice();

    BluetoothAdapter getBluetoothAdapter();

    Context getContext();

    /** Starts connecting; false when it cannot even start. */
    boolean connect();

    boolean useAutoConnect();

    void setAutoReconnect(boolean enable);

    boolean getAutoReconnect();

    /** Closes the connection and frees what the support holds. */
    void dispose();
}
