/*
 * Stands in for the phone's Bluetooth radio, and for the user who allows the app to use it: turns
 * the adapter on, grants the Bluetooth permissions, and carries a device's advertisement to the
 * app's running LE scans the way the Bluetooth stack delivers it: to each scan whose filters match,
 * through its ScanCallback, or through its PendingIntent with the results in
 * BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT. Robolectric's scanner shadow keeps the app's scans;
 * the stand-in devices (Xiaomi, OKOK, Yunmai scales) send their bytes through here.
 */
package standins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object BluetoothRadioStandIn {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    val adapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    fun install(context: Context) {
        shadowOf(context.applicationContext as android.app.Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(adapter).setEnabled(true)
    }

    /** One advertising structure: its length, type and data. */
    fun structure(type: Int, vararg data: ByteArray): ByteArray {
        val body = data.fold(ByteArray(0)) { all, part -> all + part }
        return byteArrayOf((body.size + 1).toByte(), type.toByte()) + body
    }

    fun name(name: String) = structure(0x09, name.toByteArray())

    /** Sends one advertisement from the device at this address to every matching running scan. */
    fun advertise(address: String, vararg structures: ByteArray) {
        val bytes = ByteArrayOutputStream().apply { write(structure(0x01, byteArrayOf(0x06))); structures.forEach { write(it) } }.toByteArray()
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, bytes),
        )
        val result = ScanResult(adapter.getRemoteDevice(address), record, -58, SystemClock.elapsedRealtimeNanos())
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans.toList()) {
            val filters = scan.scanFilters()
            if (filters != null && filters.isNotEmpty() && filters.none { it.matches(result) }) continue
            scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            scan.pendingIntent()?.send(
                context, 0,
                Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result))
                    .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES),
            )
        }
    }
}
