/*
 * Receives each request as a started-service intent and routes it by action. A connect request
 * resolves its target device, or takes every device the device manager knows when none is named.
 * For each target it disposes any old support, builds a fresh one from the device's coordinator,
 * wires it up and starts connecting. Every other action looks up the support for the named
 * device's address, or takes all current supports, and handle calls the matching EventHandler
 * method with the intent's extras. The support map keyed by address is the only state, and
 * destroying the service disposes every support in it.
 */
package nodomain.freeyourgadget.gadgetbridge.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics;

/**
 * Keeps the connections to the devices: a connect request creates the device's support from its
 * coordinator and starts it; every other request goes to the support of the addressed device, or
 * of every connected device when the request names none.
 */
public class DeviceCommunicationService extends Service {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceCommunicationService.class);

    /**
     * Supports by device address. An entry is added just before connecting and stays until the
     * connect fails to start, a disconnect arrives, or a new connect for the same address replaces
     * it.
     */
    private final Map<String, DeviceSupport> supports = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; requests arrive only as start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service it may deliver a null intent, so null or
        // action-less intents are ignored. Every return is START_STICKY, which asks the system to
        // restart the service if it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        GBDevice requested = intent.getParcelableExtra(DeviceService.EXTRA_DEVICE);
        // The device manager's own object is the one the screens show, so the support works on it.
        GBDevice device = requested;
        if (requested != null) {
            // When the manager does not know the address, the parcelled copy from the intent is
            // used as it is.
            GBDevice known = GBApplication.app().getDeviceManager().getDeviceByAddress(requested.getAddress());
            if (known != null) {
                device = known;
            }
        }
        String action = intent.getAction();
        if (DeviceService.ACTION_CONNECT.equals(action)) {
            List<GBDevice> targets = new ArrayList<>();
            if (device != null) {
                targets.add(device);
            } else {
                // Without a device extra, connect targets every known device, not only the ones
                // already connected.
                targets.addAll(GBApplication.app().getDeviceManager().getDevices());
            }
            for (GBDevice target : targets) {
                connect(target);
            }
            return START_STICKY;
        }
        List<DeviceSupport> targets = new ArrayList<>();
        if (device != null) {
            // A request for a device without a support, one never connected or whose connect
            // failed to start, is dropped without a log entry.
            DeviceSupport support = supports.get(device.getAddress());
            if (support != null) {
                targets.add(support);
            }
        } else {
            targets.addAll(supports.values());
        }
        for (DeviceSupport support : targets) {
            handle(action, intent, support);
        }
        return START_STICKY;
    }

    private void connect(GBDevice device) {
        // The old support is disposed first so its connection is closed before a new one is opened
        // for the same address.
        DeviceSupport old = supports.remove(device.getAddress());
        if (old != null) {
            old.dispose();
        }
        // A null support means the coordinator offers none for this device. The failure is
        // recorded in the diagnostics as a driver stage, and the device state is left as it was.
        DeviceSupport support = device.getDeviceCoordinator().createDeviceSupport(device);
        if (support == null) {
            LOG.warn("No support for {}", device);
            VitaBridgeDiagnostics.INSTANCE.record(VitaBridgeDiagnostics.Stage.DRIVER, VitaBridgeDiagnostics.Outcome.FAILED, device.getAddress());
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Without the Bluetooth system service the adapter is null;
        // AbstractBTLEDeviceSupport.connect then returns false and the cleanup below runs.
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        support.setContext(device, adapter, this);
        // Seeds the reconnect flag from the support's own auto-connect choice, which is false
        // unless a subclass overrides useAutoConnect.
        support.setAutoReconnect(support.useAutoConnect());
        // Stored before connect so that requests sent while the link is being set up already reach
        // this support.
        supports.put(device.getAddress(), support);
        device.setState(GBDevice.State.CONNECTING);
        device.sendDeviceUpdateIntent(this);
        // False means connecting could not even start, so the entry is dropped again. The state is
        // reset, and an update is broadcast only if the support had not already reported
        // NOT_CONNECTED.
        if (!support.connect()) {
            LOG.info("Connecting {} failed", device);
            supports.remove(device.getAddress());
            if (device.getState() != GBDevice.State.NOT_CONNECTED) {
                device.setState(GBDevice.State.NOT_CONNECTED);
                device.sendDeviceUpdateIntent(this);
            }
        }
    }

    private void handle(String action, Intent intent, DeviceSupport support) {
        switch (action) {
            case DeviceService.ACTION_DISCONNECT:
                // Removed before dispose so the map stops listing it. Dispose closes the GATT
                // client, so the state is set here instead of being left to a disconnect callback.
                supports.remove(support.getDevice().getAddress());
                support.dispose();
                support.getDevice().setState(GBDevice.State.NOT_CONNECTED);
                support.getDevice().sendDeviceUpdateIntent(this);
                break;
            case DeviceService.ACTION_FETCH_RECORDED_DATA:
                // Missing extras fall back to defaults: 0 data types here, false for find and
                // heart rate, and true for starting an app.
                support.onFetchRecordedData(intent.getIntExtra(DeviceService.EXTRA_RECORDED_DATA_TYPES, 0));
                break;
            case DeviceService.ACTION_SEND_CONFIGURATION:
                support.onSendConfiguration(intent.getStringExtra(DeviceService.EXTRA_CONFIG));
                break;
            case DeviceService.ACTION_SETTIME:
                support.onSetTime();
                break;
            case DeviceService.ACTION_SEND_WEATHER:
                support.onSendWeather();
                break;
            case DeviceService.ACTION_FIND_DEVICE:
                support.onFindDevice(intent.getBooleanExtra(DeviceService.EXTRA_FIND_START, false));
                break;
            case DeviceService.ACTION_ENABLE_REALTIME_HEARTRATE_MEASUREMENT:
                support.onEnableRealtimeHeartRateMeasurement(intent.getBooleanExtra(DeviceService.EXTRA_BOOLEAN_ENABLE, false));
                break;
            case DeviceService.ACTION_REQUEST_APPINFO:
                support.onAppInfoReq();
                break;
            case DeviceService.ACTION_STARTAPP:
                // A missing UUID extra reaches the support as null.
                support.onAppStart((UUID) intent.getSerializableExtra(DeviceService.EXTRA_APP_UUID), intent.getBooleanExtra(DeviceService.EXTRA_APP_START, true));
                break;
            case DeviceService.ACTION_DELETEAPP:
                support.onAppDelete((UUID) intent.getSerializableExtra(DeviceService.EXTRA_APP_UUID));
                break;
            case DeviceService.ACTION_INSTALL:
                support.onInstallApp(intent.getParcelableExtra(DeviceService.EXTRA_URI));
                break;
            default:
                LOG.warn("Unknown request {}", action);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Every live connection is disposed before the map is cleared, so no support outlives the
        // service.
        for (DeviceSupport support : supports.values()) {
            support.dispose();
        }
        supports.clear();
        super.onDestroy();
    }
}
