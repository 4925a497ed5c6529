package nodomain.freeyourgadget.gadgetbridge.service.devices.nxwear

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.UUID
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.GenericActivitySample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * The connection to an NX Wear B8 band. The configuration "nx_wear_b8_measure" writes the measure
 * command (0xB8 0x01); the band answers 0xB8 0x81 with heart rate (bpm), blood oxygen (%), systolic
 * and diastolic pressure (mmHg), one unsigned byte each. The result is stored as text in the
 * device preference "nx_wear_b8_measurement_result", which the measurement dialog shows, and its
 * heart rate is broadcast as a realtime sample for the live heart-rate cards. Switching realtime
 * heart rate on measures once.
 */
class NxWearB8Support : AbstractBTLESingleDeviceSupport(LOG) {
    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        builder.notify(UUID_NOTIFY, true)
        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun onSendConfiguration(config: String) {
        if (config != "nx_wear_b8_measure") return
        createTransactionBuilder("measure").write(UUID_WRITE, byteArrayOf(0xB8.toByte(), 0x01)).queue()
    }

    override fun onEnableRealtimeHeartRateMeasurement(enable: Boolean) {
        if (enable) onSendConfiguration("nx_wear_b8_measure")
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (characteristic.uuid != UUID_NOTIFY) return false
        if (value.size == 6 && value[0] == 0xB8.toByte() && value[1] == 0x81.toByte()) {
            val v = (2 until 6).map { value[it].toInt() and 0xFF }
            val text = GBApplication.getContext().getString(R.string.nx_wear_b8_result, v[0], v[1], v[2], v[3])
            GBApplication.getDeviceSpecificSharedPrefs(device.address).edit().putString("nx_wear_b8_measurement_result", text).apply()
            val sample = GenericActivitySample().apply { timestamp = (System.currentTimeMillis() / 1000).toInt(); heartRate = v[0] }
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent(VitaBridgeTodayFragment.ACTION_REALTIME_SAMPLES).putExtra("realtime_sample", sample)
            )
        }
        return true
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(NxWearB8Support::class.java)
        @JvmField
        val UUID_SERVICE: UUID = UUID.fromString("0000feb8-0000-1000-8000-00805f9b34fb")
        val UUID_WRITE: UUID = UUID.fromString("0000b801-0000-1000-8000-00805f9b34fb")
        val UUID_NOTIFY: UUID = UUID.fromString("0000b802-0000-1000-8000-00805f9b34fb")
    }
}
