/*
 * Stands in for the Xiaomi S400 body scale and the Xiaomi S800/S200 scale, which are heard only in
 * their Bluetooth LE advertisements: MiBeacon v5 service data under UUID 0xFE95, every frame
 * encrypted with AES-CCM under the scale's 16-byte bind key (nonce: MAC reversed, product id,
 * frame counter, 3-byte extended counter; associated data 0x11; 4-byte MIC). A weigh-in on the
 * S400 sends a "low" frame (weight, heart rate, low-frequency impedance) and then a "high" frame
 * (weight, high-frequency impedance) in object 0x6E16; the S800 sends its weight and clock in
 * object 0x6E1A. Each frame is advertised several times, as the scales repeat them. The frames go
 * out through BluetoothRadioStandIn.
 */
package standins

import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

open class MiBeaconScaleStandIn(val address: String, val name: String, val productId: Int, bindKeyHex: String) {
    private val key = ByteArray(16) { bindKeyHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private var frameCounter = 0
    private var extendedCounter = 0x000100

    /** Advertises one encrypted object, repeated as the scale repeats each frame. */
    protected fun sendObject(type: Int, value: ByteArray, repeats: Int = 3) {
        frameCounter = (frameCounter + 1) and 0xFF
        extendedCounter++
        val macReversed = address.split(":").reversed().map { it.toInt(16).toByte() }.toByteArray()
        val pid = le(productId, 2)
        val ext = le(extendedCounter, 3)
        val header = le(0x5058, 2) + pid + byteArrayOf(frameCounter.toByte()) + macReversed
        val ccm = CCMBlockCipher.newInstance(AESEngine.newInstance())
        ccm.init(true, AEADParameters(KeyParameter(key), 32, macReversed + pid + byteArrayOf(frameCounter.toByte()) + ext, byteArrayOf(0x11)))
        val plain = le(type, 2) + byteArrayOf(value.size.toByte()) + value
        val sealed = ByteArray(ccm.getOutputSize(plain.size))
        ccm.doFinal(sealed, ccm.processBytes(plain, 0, plain.size, sealed, 0))
        // The MIC follows the extended counter in the frame
        val frame = header + sealed.copyOfRange(0, plain.size) + ext + sealed.copyOfRange(plain.size, sealed.size)
        repeat(repeats) {
            BluetoothRadioStandIn.advertise(
                address,
                BluetoothRadioStandIn.structure(0x16, byteArrayOf(0x95.toByte(), 0xFE.toByte()), frame),
                BluetoothRadioStandIn.name(name),
            )
        }
    }

    protected fun le(value: Int, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }
}

class XiaomiS400StandIn(address: String, bindKeyHex: String) :
    MiBeaconScaleStandIn(address, "Xiaomi Body Composition Scale S400", 0x3A13, bindKeyHex) {

    /** The user steps on: the low frame, then the high frame, which is missing when the user steps off early. */
    fun weigh(kg: Float, heartRate: Int, lowOhm: Float, highOhm: Float?, profile: Int = 1) {
        sendObject(0x6E16, byteArrayOf(profile.toByte()) + word(kg, heartRate - 50, lowOhm))
        highOhm?.let { sendObject(0x6E16, byteArrayOf(profile.toByte()) + word(kg, 0, it)) }
    }

    private fun word(kg: Float, hrField: Int, ohm: Float): ByteArray {
        val w = Math.round(kg * 10).toLong() or (hrField.toLong() shl 11) or (Math.round(ohm * 10).toLong() shl 18)
        return ByteArray(4) { (w shr (8 * it)).toByte() }
    }
}

class XiaomiS800StandIn(address: String, bindKeyHex: String) :
    MiBeaconScaleStandIn(address, "MIJIA SCALE S800", 20962, bindKeyHex) {

    /** The user steps on: one frame with the weight and the scale's clock. */
    fun weigh(kg: Float, clockSeconds: Long = System.currentTimeMillis() / 1000) {
        sendObject(0x6E1A, le(Math.round(kg * 100), 2) + le(clockSeconds.toInt(), 4))
    }
}
