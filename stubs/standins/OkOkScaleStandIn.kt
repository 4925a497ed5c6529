/*
 * Stands in for an OKOK / Chipsea body scale, which sends its readings in the manufacturer data of
 * its Bluetooth LE advertisements (name "Chipsea-BLE", company id 0x20CA): weight in 0.01 kg and
 * impedance in 0.1 ohm (2 bytes each, big-endian), two reserved bytes, a flags byte whose bit 0
 * marks the settled reading, and the scale's MAC. While the user steps on it advertises changing
 * unsettled weights, then the settled one several times. The bytes go out through
 * BluetoothRadioStandIn.
 */
package standins

class OkOkScaleStandIn(val address: String, val companyId: Int = 0x20CA) {
    fun weigh(kg: Float, ohm: Float?) {
        advertise(kg - 1.3f, null, settled = false)
        advertise(kg - 0.2f, null, settled = false)
        repeat(3) { advertise(kg, ohm, settled = true) }
    }

    private fun advertise(kg: Float, ohm: Float?, settled: Boolean) {
        val weight = Math.round(kg * 100)
        val impedance = Math.round((ohm ?: 0f) * 10)
        val mac = address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        val data = byteArrayOf(
            (weight shr 8).toByte(), weight.toByte(), (impedance shr 8).toByte(), impedance.toByte(),
            0, 0, if (settled) 1 else 0,
        ) + mac
        BluetoothRadioStandIn.advertise(
            address,
            BluetoothRadioStandIn.structure(0xFF, byteArrayOf(companyId.toByte(), (companyId shr 8).toByte()), data),
            BluetoothRadioStandIn.name("Chipsea-BLE"),
        )
    }
}
