/*
 * Handles three broadcasts: the custom scale-found action, which carries a batch of
 * hardware-filtered BLE scan results, and boot and Bluetooth-on, which only re-arm the hardware
 * scan watch through VitaBridgeScalePowerManager. For a scan batch, each known device that may
 * auto-reconnect first has its advertisement data passed to a parser for its type. Then every
 * address seen in the batch is considered for a connection wake. Wakes are throttled through
 * VitaBridgeScalePowerManager.lastHardwareWakeMs, a static map keyed by address, so the limit
 * holds across receiver instances. Because parsing runs first, advertisement data is handled even
 * when the wake is skipped or throttled.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceManager;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Protocol;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS400Support;
import nodomain.freeyourgadget.gadgetbridge.service.devices.miscale.XiaomiScaleS800Support;
import nodomain.freeyourgadget.gadgetbridge.service.devices.okok.OkOkScaleSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wakes paired body scales from hardware-filtered BLE scan results (API 26+).
 */
public final class VitaBridgeScaleWakeReceiver extends BroadcastReceiver {
    public static final Logger LOG = LoggerFactory.getLogger(VitaBridgeScaleWakeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws a NullPointerException, so a missing action must be
        // dropped here.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "nodomain.freeyourgadget.gadgetbridge.vitabridge.ACTION_SCALE_BLE_FOUND":
                // The scan error and result-list extras come from PendingIntent-based scan
                // delivery, which exists only from API 26, so older platforms ignore this action.
                if (Build.VERSION.SDK_INT >= 26) {
                    handleHardwareAdvertisement(context, intent);
                }
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                VitaBridgeScalePowerManager.syncHardwareScanWatch(context.getApplicationContext());
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Only a change to STATE_ON re-syncs the watch; other states, and a missing extra
                // (read as Integer.MIN_VALUE), fall through.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)
                        == BluetoothAdapter.STATE_ON) {
                    VitaBridgeScalePowerManager.syncHardwareScanWatch(context.getApplicationContext());
                }
                break;
            default:
                break;
        }
    }

    private void handleHardwareAdvertisement(Context context, Intent intent) {
        // The -1 default means no error extra is present; any other value marks a failed scan, and
        // the whole batch is dropped.
        int errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, -1);
        if (errorCode != -1) {
            LOG.warn("Hardware BLE scale scan reported errorCode={}", errorCode);
            return;
        }

        List<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        Context ctx = context.getApplicationContext();
        ParcelUuid mibeaconUuid = new ParcelUuid(XiaomiScaleS400Protocol.SERVICE_UUID_MIBEACON);
        // A LinkedHashSet collapses an address that appears several times in one batch and keeps
        // the first-seen order for the wake loop.
        Set<String> touchedAddresses = new LinkedHashSet<>();
        DeviceManager deviceManager;
        // If the device manager lookup throws, no advertisement is parsed, but addresses are still
        // collected, and the wake loop repeats the lookup for each one.
        try {
            deviceManager = GBApplication.app().getDeviceManagerInstance();
        } catch (Throwable e) {
            deviceManager = null;
        }

        for (ScanResult result : results == null ? Collections.<ScanResult>emptyList() : results) {
            BluetoothDevice btDevice = result.getDevice();
            if (btDevice == null) {
                continue;
            }
            String address = btDevice.getAddress();
            if (address == null) {
                continue;
            }
            // The address is recorded before the known-device check, so the wake loop must filter
            // every address again on its own.
            touchedAddresses.add(address);
            GBDevice device = deviceManager != null ? deviceManager.getDeviceByAddress(address) : null;
            if (device == null || !VitaBridgeScalePowerManager.shouldAllowAutoReconnect(device)) {
                continue;
            }
            // Only these types have advertisement parsers (Picooc's is in
            // VitaBridgeScaleWakeReceiverPicooc, kept out of the build); any other scale type can still be
            // woken by the loop below.
            switch (device.getType()) {
                case XIAOMI_SCALE_S400:
                    handleXiaomiS400Advertisement(ctx, device, result, mibeaconUuid);
                    break;
                case XIAOMI_SCALE_S800:
                    handleXiaomiS800Advertisement(ctx, device, result, mibeaconUuid);
                    break;
                case OKOK_SCALE:
                    handleOkokAdvertisement(ctx, device, result);
                    break;
                default:
                    break;
            }
        }

        ConcurrentHashMap<String, Long> lastHardwareWakeMs = VitaBridgeScalePowerManager.lastHardwareWakeMs;
        for (String address : touchedAddresses) {
            // Wake each scale at most once every 15 seconds
            long now = System.currentTimeMillis();
            Long lastWake = lastHardwareWakeMs.get(address);
            // A missing entry counts as 0, so a first wake always passes; if the last wake was at
            // 100000 ms and now is 110000 ms, the 10000 ms gap is under 15000 and the address is
            // skipped.
            if (now - (lastWake != null ? lastWake : 0L) < 15000L) {
                continue;
            }
            GBDevice device;
            try {
                device = GBApplication.app().getDeviceManagerInstance().getDeviceByAddress(address);
            } catch (Throwable e) {
                device = null;
            }
            // Devices that are not scales, may not auto-reconnect, or are already connected,
            // connecting or initializing are skipped, so no second connect is issued.
            if (device == null
                    || !VitaBridgeScalePowerManager.isScaleDevice(device)
                    || !VitaBridgeScalePowerManager.shouldAllowAutoReconnect(device)
                    || device.isConnected()
                    || device.isConnecting()
                    || device.isInitializing()) {
                continue;
            }
            // The timestamp is stored before connecting, so a connect that throws still counts
            // toward the 15-second throttle.
            lastHardwareWakeMs.put(address, now);
            VitaBridgeScalePowerManager.LOG.info("Hardware BLE filter detected scale {}, waking connection",
                    device.getAliasOrName());
            try {
                GBApplication.deviceService(device).connect(false);
            } catch (Throwable e) {
                // A failed connect is only logged, and the loop moves on to the remaining
                // addresses.
                VitaBridgeScalePowerManager.LOG.warn("Scale hardware-wake connect failed: {}", e.getMessage());
            }
        }
    }

    private void handleXiaomiS400Advertisement(
            Context context,
            GBDevice device,
            ScanResult result,
            ParcelUuid mibeaconUuid) {
        ScanRecord record = result.getScanRecord();
        // Only service data under the MiBeacon UUID is parsed; a missing record or missing data
        // means nothing is handed on.
        byte[] serviceData = record != null ? record.getServiceData(mibeaconUuid) : null;
        if (serviceData == null) {
            return;
        }
        XiaomiScaleS400Support.handleServiceData(context, device, serviceData, null);
    }

    private void handleXiaomiS800Advertisement(
            Context context,
            GBDevice device,
            ScanResult result,
            ParcelUuid mibeaconUuid) {
        ScanRecord record = result.getScanRecord();
        byte[] serviceData = record != null ? record.getServiceData(mibeaconUuid) : null;
        if (serviceData == null) {
            return;
        }
        XiaomiScaleS800Support.handleServiceData(context, device, serviceData, null);
    }

    /**
     * Unlike the Xiaomi paths, the manufacturer data array is passed on even when the scan record
     * is null.
     */
    private void handleOkokAdvertisement(Context context, GBDevice device, ScanResult result) {
        ScanRecord record = result.getScanRecord();
        SparseArray<byte[]> manufacturerData = record != null ? record.getManufacturerSpecificData() : null;
        OkOkScaleSupport.handleManufacturerSparseArray(context, device, manufacturerData);
    }
}
