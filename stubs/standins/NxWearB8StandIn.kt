/*
 * Stands in for an NX Wear B8 band reached over GATT: service 0xFEB8 with the write characteristic
 * 0xB801 and the notify characteristic 0xB802. On the measure command (0xB8 0x01) it measures and,
 * while notifications are on, answers 0xB8 0x81 with its heart rate, blood oxygen, systolic and
 * diastolic pressure, one byte each.
 */
package standins

import android.bluetooth.BluetoothGatt
import java.util.UUID

class NxWearB8StandIn(address: String, name: String = "NX Wear B8") :
    WriteNotifyGattStandIn(address, name, uuid(0xFEB8), uuid(0xB801), uuid(0xB802)) {
    /** What the band measures now: heart rate (bpm), blood oxygen (%), systolic/diastolic (mmHg). */
    var heartRate = 72
    var spo2 = 98
    var systolic = 118
    var diastolic = 76
    var measurements = 0
        private set

    override fun received(g: BluetoothGatt, frame: ByteArray) {
        if (!frame.contentEquals(byteArrayOf(0xB8.toByte(), 0x01))) return
        measurements++
        answer(g, byteArrayOf(0xB8.toByte(), 0x81.toByte(), heartRate.toByte(), spo2.toByte(), systolic.toByte(), diastolic.toByte()))
    }

    private companion object {
        fun uuid(short: Int) = UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short))
    }
}
