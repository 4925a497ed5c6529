/*
 * The Xiaomi S400 scale's side of the MiBeacon v5 protocol: the scale advertises service data
 * under UUID 0xFE95, each frame encrypted with AES-CCM under the 16-byte bind key. A frame is
 * frame control (2 bytes LE), product id (2 LE), frame counter (1), the MAC reversed (6), the
 * encrypted objects, a 3-byte extended counter and a 4-byte MIC; the nonce is MAC + product id +
 * frame counter + extended counter, the associated data the byte 0x11. The weigh-in object 0x6E16
 * holds a profile id byte and a 32-bit LE word: weight in 0.1 kg (bits 0-10), heart rate - 50
 * (bits 11-17, 0 or 127 for none) and impedance in 0.1 ohm (bits 18-31). A frame with a heart
 * rate is the "low" packet (low-frequency impedance), one without it the "high" packet;
 * reportMeasurement pairs them, stores the weigh-in and tells the app.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.miscale

import android.os.Handler
import java.time.LocalDate
import java.time.Period
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.util.BodyCompositionCalculator
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeScaleBanner
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.CCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.slf4j.LoggerFactory

object XiaomiScaleS400Protocol {
    private val LOG = LoggerFactory.getLogger(XiaomiScaleS400Protocol::class.java)

    @JvmField
    val SERVICE_UUID_MIBEACON: UUID = UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb")

    @JvmField
    val ALL_S400_PRODUCT_IDS: Set<Int> = setOf(0x3A13, 0x3A14, 0x4F2B, 0x55B1)

    /** Device setting holding the bind key, as the auth key screen stores it. */
    const val PREF_BINDKEY = "authkey"
    const val OBJECT_WEIGH_IN = 0x6E16
    private const val FLAG_ENCRYPTED = 0x08
    private const val FLAG_MAC = 0x10
    private const val FLAG_OBJECT = 0x40
    private const val HEADER_LENGTH = 11
    private const val TRAILER_LENGTH = 7

    /** The service data of the MiBeacon UUID in a raw advertisement, or null. */
    @JvmStatic
    fun extractMiBeaconServiceData(scanRecord: ByteArray?): ByteArray? {
        if (scanRecord == null) return null
        var i = 0
        while (i < scanRecord.size) {
            val length = scanRecord[i].toInt() and 0xFF
            if (length == 0 || i + 1 + length > scanRecord.size) return null
            // Type 0x16 is service data with a 16-bit UUID, 0xFE95 little-endian
            if (length >= 3 && scanRecord[i + 1].toInt() == 0x16 &&
                (scanRecord[i + 2].toInt() and 0xFF) == 0x95 && (scanRecord[i + 3].toInt() and 0xFF) == 0xFE
            ) {
                return scanRecord.copyOfRange(i + 4, i + 1 + length)
            }
            i += 1 + length
        }
        return null
    }

    @JvmStatic
    fun extractProductId(serviceData: ByteArray?): Int? =
        if (serviceData == null || serviceData.size < 4) null else leU16(serviceData, 2)

    /** The 16 key bytes of a 32-digit hex bind key (spaces, dashes and colons allowed), or null. */
    @JvmStatic
    fun normalizeBindkey(bindkey: String?): ByteArray? {
        val hex = bindkey?.replace(Regex("[\\s:-]"), "") ?: return null
        if (!hex.matches(Regex("[0-9a-fA-F]{32}"))) return null
        return ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    @JvmStatic
    fun readBindkey(address: String?): String? =
        GBApplication.getDeviceSpecificSharedPrefs(address)?.getString(PREF_BINDKEY, null)

    /** The frame when it is an encrypted v5 frame with the MAC and an object, else null. */
    @JvmStatic
    fun parseServiceData(serviceData: ByteArray?): ByteArray? {
        if (serviceData == null || serviceData.size < HEADER_LENGTH + TRAILER_LENGTH + 3) return null
        val control = leU16(serviceData, 0)
        val required = FLAG_ENCRYPTED or FLAG_MAC or FLAG_OBJECT
        return if (control and required == required && control shr 12 == 5) serviceData else null
    }

    /** The decrypted objects of a frame; null when the bind key or the frame is wrong. */
    @JvmStatic
    fun decryptPayload(frame: ByteArray, key: ByteArray, aad: ByteArray = byteArrayOf(0x11)): ByteArray? {
        val nonce = frame.copyOfRange(5, 11) + frame.copyOfRange(2, 5) +
            frame.copyOfRange(frame.size - TRAILER_LENGTH, frame.size - 4)
        val cipherText = frame.copyOfRange(HEADER_LENGTH, frame.size - TRAILER_LENGTH) +
            frame.copyOfRange(frame.size - 4, frame.size)
        return try {
            val ccm = CCMBlockCipher.newInstance(AESEngine.newInstance())
            ccm.init(false, AEADParameters(KeyParameter(key), 32, nonce, aad))
            val out = ByteArray(ccm.getOutputSize(cipherText.size))
            val n = ccm.processBytes(cipherText, 0, cipherText.size, out, 0)
            ccm.doFinal(out, n)
            out
        } catch (e: Exception) {
            LOG.debug("MiBeacon frame did not decrypt: {}", e.message)
            null
        }
    }

    /** Decrypts a frame with the bind key; null when the key or the frame is wrong. */
    @JvmStatic
    fun decrypt(frame: ByteArray, key: ByteArray): DecodedSample? {
        val plain = decryptPayload(frame, key) ?: return null
        if (plain.size < 8 || leU16(plain, 0) != OBJECT_WEIGH_IN || plain[2].toInt() != 5) return null
        val word = (plain[4].toLong() and 0xFF) or ((plain[5].toLong() and 0xFF) shl 8) or
            ((plain[6].toLong() and 0xFF) shl 16) or ((plain[7].toLong() and 0xFF) shl 24)
        val weightKg = (word and 0x7FF) / 10f
        val hrField = ((word shr 11) and 0x7F).toInt()
        val impedance = (word shr 18) / 10f
        if (weightKg <= 0f) return null
        return DecodedSample(
            productId = leU16(frame, 2),
            frameCounter = frame[4].toInt() and 0xFF,
            profileId = plain[3].toInt() and 0xFF,
            weightKg = weightKg,
            heartRateBpm = if (hrField in 1..126) hrField + 50 else null,
            impedanceOhm = impedance.takeIf { it > 0f },
        )
    }

    @JvmStatic
    fun readAge(address: String?): Int =
        Period.between(ActivityUser().activityUserDateOfBirth, LocalDate.now()).years

    @JvmStatic
    fun readHeight(address: String?): Int = ActivityUser().heightCm

    /** The user's gender as the body-composition formula takes it, and as the profile stores it. */
    @JvmStatic
    fun readGender(address: String?): GenderIds {
        val stored = ActivityUser().activityUserGender
        val sex = when (stored) {
            ActivityUser.GENDER_MALE -> BodyCompositionCalculator.GENDER_MALE
            ActivityUser.GENDER_FEMALE -> BodyCompositionCalculator.GENDER_FEMALE
            else -> -1
        }
        return GenderIds(sex, stored)
    }

    /**
     * Turns a decoded frame into a packet and hands it to the address's packet aggregator. A
     * completed weigh-in is stored at once; a low packet gets a flush that stores its weight alone
     * when no high packet follows within the pairing window.
     */
    @JvmStatic
    fun reportMeasurement(
        parsed: ParsedSample,
        aggregator: Aggregator,
        age: Int,
        heightCm: Int,
        sex: Int,
        last: Int,
        handler: Handler,
        pendingFlushes: ConcurrentHashMap<String, Runnable>,
    ) {
        val s = parsed.sample
        val now = System.currentTimeMillis()
        val packet = if (s.heartRateBpm != null) {
            ParsedPacket.WeightLow(s.weightKg, s.heartRateBpm, s.impedanceOhm ?: 0f, s.profileId)
        } else {
            val composition = s.impedanceOhm?.let { BodyCompositionCalculator.compute(sex, age, heightCm, s.weightKg, it) }
            ParsedPacket.WeightHigh(s.weightKg, s.impedanceOhm ?: 0f, composition, s.profileId, composition != null)
        }
        LOG.debug("S400 {} packet {} (profile gender {})", parsed.address, packet, last)
        pendingFlushes.remove(parsed.address)?.let { handler.removeCallbacks(it) }
        val weighIn = aggregator.packets.accept(packet, now)
        if (packet is ParsedPacket.WeightLow) {
            val flush = Runnable {
                pendingFlushes.remove(parsed.address)
                aggregator.packets.discardPendingLow()
                store(parsed.address, CompletedWeighIn(now, packet.weightKg, packet.impedanceLowOhm.takeIf { it > 0f }, packet.heartRateBpm, null))
            }
            pendingFlushes[parsed.address] = flush
            handler.postDelayed(flush, 12_000L)
        } else if (weighIn != null) {
            handler.post { store(parsed.address, weighIn) }
        }
    }

    /** Stores a weigh-in of the scale at this address and tells the app and the power manager. */
    fun store(address: String, weighIn: CompletedWeighIn) {
        val device: GBDevice = GBApplication.app().deviceManager.getDeviceByAddress(address) ?: return
        GBApplication.acquireDB().use { handler ->
            val sample = GenericWeightSample()
            sample.timestamp = weighIn.timestampMillis
            sample.weightKg = weighIn.weightKg
            sample.impedanceOhm = weighIn.effectiveImpedanceOhm?.let { Math.round(it) }
            GenericWeightSampleProvider(device, handler.daoSession).persistSamples(GBApplication.getContext(), sample)
        }
        LOG.info("Saved scale weigh-in for {}: {} kg, impedance {}", address, weighIn.weightKg, weighIn.effectiveImpedanceOhm)
        val context = GBApplication.getContext()
        GB.signalActivityDataFinish(device)
        if (weighIn.bodyComposition != null) {
            VitaBridgeScaleBanner.showBodyCompositionRecorded(context)
        } else {
            VitaBridgeScaleBanner.showWeightRecorded(context, weighIn.weightKg)
        }
        VitaBridgeScalePowerManager.onScaleReadingRecorded(context, device)
    }

    fun mergePacketsBestEffort(
        lowPacket: ParsedPacket.WeightLow,
        highPacket: ParsedPacket.WeightHigh,
        timestampMillis: Long,
    ): CompletedWeighIn = CompletedWeighIn(
        timestampMillis,
        highPacket.weightKg,
        highPacket.impedanceHighOhm.takeIf { it > 0f } ?: lowPacket.impedanceLowOhm.takeIf { it > 0f },
        lowPacket.heartRateBpm,
        highPacket.bodyComposition.takeIf { highPacket.hasBodyComposition },
    )

    fun completedWeighIn(
        weightKg: Float,
        impedanceHighOhm: Float,
        bodyComposition: BodyCompositionCalculator.BodyComposition?,
        timestampMillis: Long,
        hasBodyComposition: Boolean,
    ): CompletedWeighIn = CompletedWeighIn(
        timestampMillis,
        weightKg,
        impedanceHighOhm.takeIf { it > 0f },
        null,
        bodyComposition.takeIf { hasBodyComposition },
    )

    fun leU16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * One scale's frames: an advertisement repeats each frame many times, so a frame counter
     * already seen yields nothing, and the packet aggregator pairs the frames that remain.
     */
    class Aggregator {
        val packets = XiaomiScaleS400Aggregator()
        private var lastCounter = -1

        fun accept(frame: ByteArray): ByteArray? {
            val counter = frame[4].toInt() and 0xFF
            if (counter == lastCounter) return null
            lastCounter = counter
            packets.acceptFrameCounter(counter, System.currentTimeMillis())
            return frame
        }
    }

    data class DecodedSample(
        val productId: Int,
        val frameCounter: Int,
        val profileId: Int,
        val weightKg: Float,
        val heartRateBpm: Int?,
        val impedanceOhm: Float?,
    )

    data class ParsedSample(val address: String, val sample: DecodedSample)

    data class GenderIds(val sex: Int, val last: Int)

    sealed class ParsedPacket {
        data class WeightLow(
            val weightKg: Float,
            val heartRateBpm: Int?,
            val impedanceLowOhm: Float,
            val profileId: Int,
        ) : ParsedPacket()

        data class WeightHigh(
            val weightKg: Float,
            val impedanceHighOhm: Float,
            val bodyComposition: BodyCompositionCalculator.BodyComposition?,
            val profileId: Int,
            val hasBodyComposition: Boolean,
        ) : ParsedPacket()
    }

    data class CompletedWeighIn(
        val timestampMillis: Long,
        val weightKg: Float,
        val effectiveImpedanceOhm: Float?,
        val heartRateBpm: Int?,
        val bodyComposition: BodyCompositionCalculator.BodyComposition?,
    )
}
