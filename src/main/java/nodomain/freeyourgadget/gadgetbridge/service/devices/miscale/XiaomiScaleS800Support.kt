/*
 * Tracks the scale through a BLE scan instead of a connection. connect checks the bindkey, the
 * scan permission and the scanner, then starts a low-power scan filtered on the device address and
 * marks the device initialized. dispose stops that scan and marks the device disconnected.
 * scanActive and scanner record the running scan, so either method can stop it before clearing
 * state.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.AbstractBluetoothDeviceSupport
import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Xiaomi S800 / S200: readings come from MiBeacon advertisements picked up by a BLE scan
 * filtered on the device address, not from a GATT connection.
 */
class XiaomiScaleS800Support : AbstractBluetoothDeviceSupport() {

    /**
     * Reset to false on every connect, so each scan session starts with it cleared.
     */
    var notifiedBadKey = false
    /**
     * True only between a successful startScan and the next dispose or reconnect. It guards
     * stopScan so that stopScan is only called while a scan is running.
     */
    var scanActive = false
    var scanner: BluetoothLeScanner? = null
    /**
     * The same callback instance must be passed to startScan and stopScan, because the scanner
     * identifies a scan by its callback.
     */
    val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null || !gbDevice.address.equals(result.device.address, ignoreCase = true)) return
            val data = result.scanRecord?.getServiceData(MIBEACON_PARCEL_UUID) ?: return
            handleServiceData(context, gbDevice, data) {
                if (!notifiedBadKey) {
                    notifiedBadKey = true
                    reportPairingError(context.getString(R.string.xiaomi_scale_s800_invalid_bindkey), true)
                }
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun connect(): Boolean {
        // A null result covers both a missing key and a malformed key. The device is set
        // NOT_CONNECTED and a pairing error is reported before returning false.
        val bindkey = XiaomiScaleS400Protocol.normalizeBindkey(XiaomiScaleS400Protocol.readBindkey(gbDevice.address))
        if (bindkey == null) {
            LOG.warn(
                "Xiaomi S800/S200 missing or invalid 32-char bindkey for {}",
                gbDevice.address,
            )
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            reportPairingError(context.getString(R.string.xiaomi_scale_s800_invalid_bindkey), true)
            return false
        }

        // From API level S onward, BLUETOOTH_SCAN is a runtime permission. Without it no scan
        // starts and the device stays NOT_CONNECTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            return false
        }

        // A null adapter or a null LE scanner also ends in NOT_CONNECTED without scanning.
        val s = btAdapter?.bluetoothLeScanner
        if (s == null) {
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            return false
        }

        // Stops any scan left over from an earlier connect, so repeated connect calls do not stack
        // scans. runCatching swallows failures from stopScan.
        if (scanActive) {
            runCatching { scanner?.stopScan(scanCallback) }
        }
        scanActive = false
        scanner = null
        notifiedBadKey = false

        val address = gbDevice.address
        // Only advertisements from this address reach the callback. Low-power mode favours battery
        // over how quickly advertisements are seen.
        val filter = ScanFilter.Builder().setDeviceAddress(address).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        return try {
            s.startScan(listOf(filter), settings, scanCallback)
            // scanner and scanActive are set only after startScan returns, so a start that throws
            // leaves them cleared.
            scanner = s
            scanActive = true
            // INITIALIZED here means the scan is running, not that a link to the scale exists.
            gbDevice.state = GBDevice.State.INITIALIZED
            gbDevice.sendDeviceUpdateIntent(context)
            true
        } catch (e: SecurityException) {
            LOG.warn("Xiaomi S800/S200 startScan denied", e)
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            false
        } catch (e: Exception) {
            LOG.warn("Xiaomi S800/S200 startScan failed", e)
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            false
        }
    }

    @SuppressLint("MissingPermission")
    override fun dispose() {
        // Uses the same stop-and-clear sequence as connect. The device is then reported
        // NOT_CONNECTED even if no scan was running.
        if (scanActive) {
            runCatching { scanner?.stopScan(scanCallback) }
        }
        scanActive = false
        scanner = null
        gbDevice.state = GBDevice.State.NOT_CONNECTED
        gbDevice.sendDeviceUpdateIntent(context)
    }

    /**
     * No GATT connection is made, so readings only arrive while the scan is active.
     */
    override fun useAutoConnect(): Boolean = false

    data class DedupState(
        val lastWeightKg: Float,
        val lastReceivedMs: Long,
        val lastDeviceTsSec: Long?,
    )

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(XiaomiScaleS800Support::class.java)
        val MIBEACON_PARCEL_UUID: ParcelUuid =
            ParcelUuid(XiaomiScaleS400Protocol.SERVICE_UUID_MIBEACON)
        /**
         * These maps belong to the companion, so all instances share them and entries outlive any
         * single support object. ConcurrentHashMap allows access from several threads.
         */
        val cachedFrameMacs = ConcurrentHashMap<String, Any>()
        val dedupStates = ConcurrentHashMap<String, DedupState>()

        /**
         * Handles the MiBeacon service data of one advertisement of the scale at device's address:
         * a new frame with a new reading is stored; a missing or bad bind key calls onBadKey.
         */
        @JvmStatic
        fun handleServiceData(context: Context, device: GBDevice, serviceData: ByteArray, onBadKey: (() -> Unit)?) {
            val address = device.address
            val reading = when (val result = XiaomiScaleS800Protocol.parse(serviceData, XiaomiScaleS400Protocol.readBindkey(address))) {
                is XiaomiScaleS800Protocol.ParseResult.Parsed -> result.reading
                XiaomiScaleS800Protocol.ParseResult.Ignored -> return
                else -> return onBadKey?.invoke() ?: Unit
            }
            // Each frame is advertised many times; only its first copy counts
            if (cachedFrameMacs.put(address, reading.frameCounter) == reading.frameCounter) return
            val now = System.currentTimeMillis()
            val last = dedupStates[address]
            // The same scale clock, or the same weight within a minute, is the same weigh-in
            if (last != null && (reading.deviceTimestampSeconds != null && reading.deviceTimestampSeconds == last.lastDeviceTsSec ||
                    abs(reading.weightKg - last.lastWeightKg) <= 0.05f && now - last.lastReceivedMs < 60_000L)
            ) return
            dedupStates[address] = DedupState(reading.weightKg, now, reading.deviceTimestampSeconds)
            val timestamp = reading.deviceTimestampSeconds?.times(1000L)?.takeIf { it <= now } ?: now
            XiaomiScaleS400Support.mainHandler.value.post {
                XiaomiScaleS400Protocol.store(address, XiaomiScaleS400Protocol.CompletedWeighIn(timestamp, reading.weightKg, null, null, null))
            }
        }
    }
}
