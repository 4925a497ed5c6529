/*
 * Turns a Xiaomi S400 scale's BLE advertisements into body measurements without opening a GATT
 * connection. connect() checks the bindkey and scan permission, then starts a low-power scan
 * filtered to the device's MAC. scanCallback pulls the MiBeacon service data from each
 * advertisement and feeds it to a per-MAC Aggregator until a complete payload exists. It then
 * decrypts that payload with the bindkey and passes the sample, with the stored age, height and
 * gender, to reportMeasurement. The aggregator and pending-flush maps are static, shared by every
 * instance and keyed by MAC; dispose() stops the scan and cancels this device's queued flush.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.collections.CollectionsKt;

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.AbstractBluetoothDeviceSupport;
import nodomain.freeyourgadget.vitabridge.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Xiaomi S400 scale — passive decrypt only (no LE connect).
 *
 * <p>Listens for MiBeacon advertisements of the scale via a BLE scan
 * instead of opening a GATT connection.
 */
public final class XiaomiScaleS400Support extends AbstractBluetoothDeviceSupport {

    public static final Logger LOG = LoggerFactory.getLogger(XiaomiScaleS400Support.class);

    /**
     * Wrapped as a ParcelUuid because ScanRecord.getServiceData looks entries up by ParcelUuid.
     */
    public static final ParcelUuid MIBEACON_PARCEL_UUID =
            new ParcelUuid(XiaomiScaleS400Protocol.SERVICE_UUID_MIBEACON);

    /**
     * Aggregators per device address, keyed by MAC, so frames from
     * several paired scales are not mixed.
     */
    public static final ConcurrentHashMap<String, XiaomiScaleS400Protocol.Aggregator> aggregators =
            new ConcurrentHashMap<>();

    /**
     * Pending flush Runnables per device address, keyed by MAC.
     */
    public static final ConcurrentHashMap<String, Runnable> pendingFlushRunnables = new ConcurrentHashMap<>();
    /**
     * Caller-supplied flush Handlers per device address, keyed by MAC.
     */
    private static final ConcurrentHashMap<String, Handler> flushHandlers = new ConcurrentHashMap<>();
    /**
     * Created once, on first use and under a lock, and bound to the main looper. The same Handler
     * is passed to reportMeasurement to post flushes and used by cancelPendingFlush to remove
     * them, and removeCallbacks only drops Runnables posted to that Handler.
     */
    public static final Lazy<Handler> mainHandler = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            () -> new Handler(Looper.getMainLooper())
    );

    /**
     * Removing the map entry before removeCallbacks means a second call finds nothing; the call
     * does nothing when no flush is pending.
     */
    public static void cancelPendingFlush(@NonNull String deviceAddress) {
        Runnable pending = pendingFlushRunnables.remove(deviceAddress);
        Handler other = flushHandlers.remove(deviceAddress);
        if (pending != null) {
            mainHandler.getValue().removeCallbacks(pending);
            if (other != null) other.removeCallbacks(pending);
        }
    }

    /**
     * Handles the MiBeacon service data of one advertisement of the scale at device's address, as
     * the scan callback does; a missing or bad bind key drops it. A null handler posts to the
     * main thread.
     */
    public static void handleServiceData(Context context, GBDevice device, byte[] serviceData, @Nullable Handler handler) {
        byte[] parsed = XiaomiScaleS400Protocol.parseServiceData(serviceData);
        if (parsed == null) return;
        String deviceAddr = device.getAddress();
        XiaomiScaleS400Protocol.Aggregator aggregator =
                aggregators.computeIfAbsent(deviceAddr, k -> new XiaomiScaleS400Protocol.Aggregator());
        byte[] completePayload = aggregator.accept(parsed);
        byte[] keyBytes = XiaomiScaleS400Protocol.normalizeBindkey(XiaomiScaleS400Protocol.readBindkey(deviceAddr));
        if (completePayload == null || keyBytes == null) return;
        XiaomiScaleS400Protocol.DecodedSample sample = XiaomiScaleS400Protocol.decrypt(completePayload, keyBytes);
        if (sample == null) return;
        XiaomiScaleS400Protocol.GenderIds gender = XiaomiScaleS400Protocol.readGender(deviceAddr);
        if (handler != null) flushHandlers.put(deviceAddr, handler);
        XiaomiScaleS400Protocol.reportMeasurement(
                new XiaomiScaleS400Protocol.ParsedSample(deviceAddr, sample),
                aggregator, XiaomiScaleS400Protocol.readAge(deviceAddr), XiaomiScaleS400Protocol.readHeight(deviceAddr),
                gender.getSex(), gender.getLast(),
                handler != null ? handler : mainHandler.getValue(), pendingFlushRunnables);
    }

    /**
     * Holds the scanner that started the running scan, so stopScan goes to the same scanner with
     * the same callback; null while no scan runs.
     */
    public BluetoothLeScanner scanner;
    public boolean scanActive;
    /**
     * Limits the bad-bindkey pairing error to one report per connect() instead of one per decoded
     * payload.
     */
    public boolean notifiedBadKey;

    @Override
    public boolean useAutoConnect() {
        // connect() only starts a scan and never makes a link, so there is nothing to
        // auto-connect.
        return false;
    }

    @Override
    public boolean connect() {
        // A null result means the stored bindkey is missing or unusable; the device is marked
        // NOT_CONNECTED and a retryable pairing error is shown before returning false.
        byte[] keyBytes = XiaomiScaleS400Protocol.normalizeBindkey(
                XiaomiScaleS400Protocol.readBindkey(getDevice().getAddress()));
        if (keyBytes == null) {
            LOG.warn("Xiaomi S400 missing or invalid 32-char bindkey for {}", getDevice().getAddress());
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
            reportPairingError(
                    getContext().getString(R.string.xiaomi_scale_s400_invalid_bindkey),
                    /*retryable=*/ true);
            return false;
        }

        // The required permission depends on the SDK level; see getRequiredBluetoothPermission.
        if (ContextCompat.checkSelfPermission(getContext(), getRequiredBluetoothPermission())
                != PackageManager.PERMISSION_GRANTED) {
            LOG.warn("Xiaomi S400 missing BLE scan permission");
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
            return false;
        }

        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner nextScanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (nextScanner == null) {
            LOG.warn("BluetoothLeScanner unavailable for Xiaomi S400 {}", getDevice().getAddress());
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
            return false;
        }

        // Stops an earlier scan first, so repeated connect() calls do not leave two scans feeding
        // the same callback; failures here are ignored.
        if (scanActive && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Throwable ignored) {
                // best-effort before restarting a pending scan
            }
        }
        scanActive = false;
        scanner = null;
        // Cleared so a new connection can report a bad bindkey again.
        notifiedBadKey = false;

        // Filtering by this device's address keeps other advertisers from reaching the callback.
        ScanFilter filter = new ScanFilter.Builder()
                .setDeviceAddress(getDevice().getAddress())
                .build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        try {
            nextScanner.startScan(CollectionsKt.listOf(filter), settings, scanCallback);
            // scanner and scanActive are set only after startScan returns, so a throwing start
            // leaves both cleared and dispose() skips stopScan.
            scanner = nextScanner;
            scanActive = true;
            // The device counts as initialized as soon as the listener runs, before any
            // advertisement has arrived.
            getDevice().setState(GBDevice.State.INITIALIZED);
            getDevice().sendDeviceUpdateIntent(getContext());
            LOG.info("Xiaomi S400 passive MiBeacon v5 listener started for {}", getDevice().getAddress());
            return true;
        } catch (SecurityException e) {
            LOG.warn("SecurityException starting Xiaomi S400 BLE scan: {}", e.getMessage());
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
        } catch (Exception e) {
            LOG.warn("Failed starting Xiaomi S400 BLE scan: {}", e.getMessage());
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
        }
        return false;
    }

    @Override
    public void dispose() {
        if (scanActive && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (Throwable ignored) {
                // best-effort cleanup on dispose
            }
        }
        scanActive = false;
        scanner = null;
        // Cancel any pending flush Runnable registered for this device.
        XiaomiScaleS400Support.cancelPendingFlush(getDevice().getAddress());
        getDevice().setState(GBDevice.State.NOT_CONNECTED);
        getDevice().sendDeviceUpdateIntent(getContext());
    }

    /**
     * Receives the scale's MiBeacon advertisements and forwards
     * decrypted samples.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @Nullable ScanResult result) {
            // Drops null results and any result whose address differs from this device's, compared
            // case-insensitively.
            if (result == null || !getDevice().getAddress().equalsIgnoreCase(result.getDevice().getAddress())) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            if (record == null) return;
            byte[] parsed = XiaomiScaleS400Protocol.parseServiceData(
                    record.getServiceData(MIBEACON_PARCEL_UUID));
            if (parsed == null) return;

            // Per-MAC aggregator, so a second paired scale does not
            // mix its impedance frames with this device's.
            String deviceAddr = getDevice().getAddress();
            // computeIfAbsent gives one Aggregator per MAC, created atomically; it is not removed
            // in dispose(), so it outlives the scan.
            XiaomiScaleS400Protocol.Aggregator aggregator =
                    aggregators.computeIfAbsent(deviceAddr, k -> new XiaomiScaleS400Protocol.Aggregator());
            // accept returns null until the received frames form a complete payload; nothing is
            // decrypted before then.
            byte[] completePayload = aggregator.accept(parsed);
            if (completePayload == null) return;

            // The bindkey is read again for each payload, so a changed key takes effect without
            // reconnecting.
            byte[] keyBytes = XiaomiScaleS400Protocol.normalizeBindkey(XiaomiScaleS400Protocol.readBindkey(deviceAddr));
            if (keyBytes == null) {
                if (!notifiedBadKey) {
                    notifiedBadKey = true;
                    reportPairingError(
                            getContext().getString(R.string.xiaomi_scale_s400_invalid_bindkey),
                            /*retryable=*/ true);
                }
                return;
            }

            XiaomiScaleS400Protocol.DecodedSample sample = XiaomiScaleS400Protocol.decrypt(completePayload, keyBytes);
            // A null sample means decryption or decoding failed; the payload is dropped without
            // notice.
            if (sample == null) return;

            // Profile values are read when each measurement arrives, so edits apply to the next
            // weighing.
            int age = XiaomiScaleS400Protocol.readAge(deviceAddr);
            int height = XiaomiScaleS400Protocol.readHeight(deviceAddr);
            XiaomiScaleS400Protocol.GenderIds gender = XiaomiScaleS400Protocol.readGender(deviceAddr);
            // The handler and pendingFlushRunnables map are passed in so reportMeasurement can
            // queue a flush that cancelPendingFlush can later find by MAC.
            XiaomiScaleS400Protocol.reportMeasurement(
                    new XiaomiScaleS400Protocol.ParsedSample(deviceAddr, sample),
                    aggregator, age, height, gender.getSex(), gender.getLast(),
                    mainHandler.getValue(), pendingFlushRunnables);
        }

        @Override
        public void onBatchScanResults(@NonNull List<ScanResult> results) {
            // Batched results go through the same path one at a time, tagged as all-matches
            // callbacks.
            if (results == null) return;
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The platform's error code is only logged; the device is marked NOT_CONNECTED.
            LOG.warn("Xiaomi S400 scan failed: {}", errorCode);
            getDevice().setState(GBDevice.State.NOT_CONNECTED);
            getDevice().sendDeviceUpdateIntent(getContext());
        }
    };

    /**
     * On Android 12 (S) and later the scan needs BLUETOOTH_SCAN; earlier versions need
     * ACCESS_FINE_LOCATION instead.
     */
    private static String getRequiredBluetoothPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
    }

}
