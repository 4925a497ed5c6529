/*
 * OKOK / Chipsea scales send each weigh-in in the manufacturer data of their advertisements, so no
 * GATT connection is made: connect starts a low-power scan filtered on the device address and
 * marks the device initialized, and each result's manufacturer data goes to
 * handleManufacturerSparseArray (which the scale wake receiver also calls). The data after the
 * company id (0x20CA, 0x11CA, 0xF0FF or any id with low byte 0xC0) holds the weight in 0.01 kg
 * (2 bytes BE), the impedance in 0.1 ohm (2 bytes BE, 0 for none), two reserved bytes, a flags
 * byte whose bit 0 marks the settled reading, then the scale's MAC (6 bytes) in the 0x..C0 form.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.okok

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
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.AbstractBluetoothDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeScaleBanner
import org.slf4j.LoggerFactory

class OkOkScaleSupport : AbstractBluetoothDeviceSupport() {
    private var scanner: BluetoothLeScanner? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null || !gbDevice.address.equals(result.device.address, ignoreCase = true)) return
            handleManufacturerSparseArray(context, gbDevice, result.scanRecord?.manufacturerSpecificData)
        }
    }

    override fun useAutoConnect(): Boolean = false

    @SuppressLint("MissingPermission")
    override fun connect(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION
        val s = btAdapter?.bluetoothLeScanner
        if (s == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            gbDevice.state = GBDevice.State.NOT_CONNECTED
            gbDevice.sendDeviceUpdateIntent(context)
            return false
        }
        scanner?.stopScan(scanCallback)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        s.startScan(listOf(ScanFilter.Builder().setDeviceAddress(gbDevice.address).build()), settings, scanCallback)
        scanner = s
        gbDevice.state = GBDevice.State.INITIALIZED
        gbDevice.sendDeviceUpdateIntent(context)
        return true
    }

    @SuppressLint("MissingPermission")
    override fun dispose() {
        runCatching { scanner?.stopScan(scanCallback) }
        scanner = null
        gbDevice.state = GBDevice.State.NOT_CONNECTED
        gbDevice.sendDeviceUpdateIntent(context)
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(OkOkScaleSupport::class.java)
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        /** The last stored weight and when it came, per address, to drop repeated advertisements. */
        private val lastReadings = ConcurrentHashMap<String, Pair<Float, Long>>()

        @JvmStatic
        fun handleManufacturerSparseArray(context: Context, device: GBDevice, manufacturerData: SparseArray<ByteArray>?) {
            if (manufacturerData == null) return
            for (i in 0 until manufacturerData.size()) {
                val companyId = manufacturerData.keyAt(i)
                val data = manufacturerData.valueAt(i)
                if (companyId !in setOf(0x20CA, 0x11CA, 0xF0FF) && companyId and 0xFF != 0xC0) continue
                if (data == null || data.size < 7 || data[6].toInt() and 0x01 == 0) continue
                val weightKg = u16be(data, 0) / 100f
                val impedanceOhm = Math.round(u16be(data, 2) / 10f)
                if (weightKg < 2f || weightKg > 300f) continue
                val now = System.currentTimeMillis()
                val last = lastReadings[device.address]
                // The scale repeats a settled reading for as long as the user stands on it
                if (last != null && abs(last.first - weightKg) <= 0.05f && now - last.second < 60_000L) continue
                lastReadings[device.address] = weightKg to now
                mainHandler.post { store(context.applicationContext, device, now, weightKg, impedanceOhm.takeIf { it > 0 }) }
                return
            }
        }

        private fun store(context: Context, device: GBDevice, timestamp: Long, weightKg: Float, impedanceOhm: Int?) {
            GBApplication.acquireDB().use { handler ->
                val sample = GenericWeightSample()
                sample.timestamp = timestamp
                sample.weightKg = weightKg
                sample.impedanceOhm = impedanceOhm
                GenericWeightSampleProvider(device, handler.daoSession).persistSamples(context, sample)
            }
            LOG.info("Saved OKOK weigh-in for {}: {} kg, impedance {}", device.address, weightKg, impedanceOhm)
            GB.signalActivityDataFinish(device)
            if (impedanceOhm != null) {
                VitaBridgeScaleBanner.showBodyCompositionRecorded(context)
            } else {
                VitaBridgeScaleBanner.showWeightRecorded(context, weightKg)
            }
            VitaBridgeScalePowerManager.onScaleReadingRecorded(context, device)
        }

        private fun u16be(data: ByteArray, offset: Int): Int =
            ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }
}
