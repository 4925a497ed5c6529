/*
 * Runs a fixed setup sequence on connect and then turns measurement notifications into stored
 * weight samples. initializeDevice queues, in order, a profile frame built from user preferences,
 * a time-sync frame, notification enablement and the start command, then sets the device to
 * initialized even when a characteristic is missing. onCharacteristicChanged validates each frame
 * into a ParsedMeasurement, drops repeats using the two lastSaved fields, writes a
 * GenericWeightSample to the database, then shows a banner and informs the power manager.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.yunmai

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import java.time.LocalDate
import java.time.Period
import kotlin.math.abs
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.WeightUnit
import nodomain.freeyourgadget.gadgetbridge.service.btle.AbstractBTLESingleDeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.btle.TransactionBuilder
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeScaleBanner
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * YunMai scale support: sends the user profile and the current time, subscribes to measurement
 * notifications and persists weight and impedance readings. Autoconnect is disabled.
 */
class YunmaiScaleSupport(logger: Logger) : AbstractBTLESingleDeviceSupport(logger) {

    /**
     * Weight of the last stored reading; initializeDevice sets it to -1 so the first reading of a
     * connection can never match it as a repeat.
     */
    @JvmField
    var lastSavedWeightKg: Float = 0f
    /**
     * Timestamp of the last stored reading in epoch milliseconds, compared with a 2000 ms
     * tolerance.
     */
    @JvmField
    var lastSavedTsMs: Long = 0

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(YunmaiScaleSupport::class.java)
    }

    override fun useAutoConnect(): Boolean = false

    override fun initializeDevice(builder: TransactionBuilder): TransactionBuilder {
        lastSavedWeightKg = -1f
        lastSavedTsMs = 0
        builder.setDeviceState(GBDevice.State.INITIALIZING)

        val prefs = GBApplication.getPrefs()
        prefs.getString("mi_user_alias", "gadgetbridge-user")
        val gender = prefs.getInt("activity_user_gender", 0)
        val heightCm = prefs.getInt("activity_user_height_cm", 175)
        prefs.getInt("activity_user_weight_kg", 70)
        val dateOfBirth = prefs.getLocalDate("activity_user_date_of_birth", "2000-01-01")
        prefs.getInt("activity_user_sleep_duration_minutes", 420)
        prefs.getInt("fitness_goal", 8000)
        prefs.getInt("activity_user_calories_burnt", 350)
        prefs.getInt("activity_user_distance_meters", 5000)
        prefs.getInt("activity_user_activetime_minutes", 60)
        prefs.getInt("activity_user_goal_standing_hours", 12)
        prefs.getInt("activity_user_goal_hydration_ml", 2000)
        prefs.getInt("activity_user_step_length_cm", 0)
        val weightUnitIsKg = GBApplication.getPrefs().weightUnit != WeightUnit.WEIGHT_POUND

        val charCmd = getCharacteristic(YunmaiScaleProtocol.UUID_CHAR_CMD)
        val charMeas = getCharacteristic(YunmaiScaleProtocol.UUID_CHAR_MEAS)

        // 1. Unit / profile frame ----------------------------------------
        if (charCmd != null) {
            // A height below 1 falls back to 175 cm, and the value is clamped to 50..250 before
            // being written as a byte, so 300 becomes 250.
            val hCm = if (heightCm < 1) 175 else heightCm
            // Age is whole years between the stored birth date and today, later clamped to 5..120.
            val age = Period.between(dateOfBirth, LocalDate.now()).years
            // Only gender 1 maps to sex byte 1; every other value, including the default 0, maps
            // to 2.
            val sex = if (gender == 1) 1.toByte() else 2.toByte()
            val unit = if (weightUnitIsKg) 1.toByte() else 2.toByte()
            val payload = ByteArray(18)
            payload[0] = 0x0D
            payload[1] = 0x12
            payload[2] = 0x10
            payload[3] = 0x01
            payload[4] = 0x00
            payload[5] = 0x00
            payload[6] = 0x00
            payload[7] = 0x01
            payload[8] = hCm.coerceIn(50, 250).toByte()
            payload[9] = sex
            payload[10] = age.coerceIn(5, 120).toByte()
            payload[11] = 85
            payload[12] = 90
            payload[13] = 0x00
            payload[14] = 0x00
            payload[15] = unit
            payload[16] = 0x00
            // XOR checksum over bytes 1..16
            var checksum = 0
            // Byte 0 is left out of the XOR and byte 17 receives the result, so any change to
            // bytes 1 through 16 must be made before this loop.
            for (i in 1..16) {
                checksum = checksum xor (payload[i].toInt() and 0xff)
            }
            payload[17] = checksum.toByte()
            builder.write(charCmd, *payload)
        }

        // 2. Time sync ----------------------------------------------------
        if (charCmd != null) {
            // Epoch seconds, clamped at zero, go big-endian into bytes 3 to 6; bytes 7 to 11 stay
            // zero but still enter the XOR stored in byte 12.
            var now = System.currentTimeMillis() / 1000L
            if (now < 0L) now = 0L

            val payload = ByteArray(13)
            payload[0] = 0x0D
            payload[1] = 0x0D
            payload[2] = 0x11
            payload[3] = (now ushr 24).toByte()
            payload[4] = (now ushr 16).toByte()
            payload[5] = (now ushr 8).toByte()
            payload[6] = now.toByte()

            var crc = 0
            for (i in 1..11) {
                crc = crc xor (payload[i].toInt() and 0xff)
            }
            payload[12] = crc.toByte()
            builder.write(charCmd, *payload)
        }

        // Subscribe to measurements, then send the start command ----------
        if (charMeas != null) {
            builder.notify(charMeas, true)
        }
        if (charCmd != null) {
            builder.write(charCmd, *YunmaiScaleProtocol.MAGIC_START)
        }

        builder.setDeviceState(GBDevice.State.INITIALIZED)
        return builder
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ): Boolean {
        // The base class sees every notification first; when it reports the value as handled,
        // parsing is skipped.
        if (super.onCharacteristicChanged(gatt, characteristic, value)) {
            return true
        }
        // Notifications from any other characteristic return false to signal they were not handled
        // here.
        if (characteristic.uuid != YunmaiScaleProtocol.UUID_CHAR_MEAS) {
            return false
        }

        // Phone wall-clock time, read before parsing, replaces a frame timestamp that is unset.
        val nowBleWall = System.currentTimeMillis()
        val parsed = run {
            // Only weight frames for user 1 with a plausible weight are accepted;
            // impedance is null when its word is zero.
            if (value.size < 18 || value[3].toInt() != 0x02) {
                return@run null
            }
            val userId = YunmaiScaleProtocol.u32be(9, value)
            if (userId != 1L) {
                return@run null
            }
            // Bytes 13 and 14 hold hundredths of a kilogram: 0x1C 0x84 is 7300, so 73.00 kg,
            // inside the accepted 2 to 300 kg range.
            val weightKg = YunmaiScaleProtocol.u16be(13, value) / 100f
            if (weightKg < 2f || weightKg > 300f) {
                return@run null
            }
            val rawTsMs = YunmaiScaleProtocol.u32be(5, value) * 1000L
            // Bytes 5 to 8 are seconds; a value below the cutoff is treated as unset and replaced
            // by the phone time.
            val tsMs = if (rawTsMs < 315_532_800_000L) nowBleWall else rawTsMs
            val resistanceWord = YunmaiScaleProtocol.u16be(15, value)
            val resistanceOhm = if (resistanceWord > 0) resistanceWord else null
            val proto = value[1].toInt() and 0xff
            // Byte 1 is read unsigned as the protocol version; from 0x1e with at least 20 bytes,
            // bytes 17 and 18 give body fat in hundredths, kept only between 3 and 75 percent.
            val hasThirdField = proto >= 0x1e && value.size >= 20
            val inlineBodyFatPct: Float? =
                if (hasThirdField) {
                    (YunmaiScaleProtocol.u16be(17, value) / 100f).takeIf { it in 3f..75f }
                } else {
                    null
                }
            YunmaiScaleProtocol.ParsedMeasurement(
                timestampMillis = tsMs,
                userId = userId,
                weightKg = weightKg,
                resistanceOhm = resistanceOhm,
                protocolVersion = proto,
                inlineBodyFatPct = inlineBodyFatPct,
            )
        } ?: return true

        val brainTsMs = parsed.timestampMillis
        val weightKg = parsed.weightKg
        val nowMs = System.currentTimeMillis()
        // A reading is a repeat when it lies within 2000 ms and 0.01 kg of the last stored one, so
        // 73.00 kg at t and again at t plus 1500 ms is saved once.
        if (abs(brainTsMs - lastSavedTsMs) <= 2000L && abs(weightKg - lastSavedWeightKg) <= 0.01f) {
            LOG.debug("Skipping duplicate Yunmai measurement: {} kg", weightKg)
            return true
        }
        lastSavedWeightKg = weightKg
        lastSavedTsMs = brainTsMs

        val impedance = parsed.resistanceOhm
        val tsMillis = brainTsMs.takeIf { it > 0L } ?: nowMs

        try {
            // use closes the database handler when the block ends, including when persisting
            // throws.
            GBApplication.acquireDB().use { handler ->
                handler.ensureNotClosed()
                val session = handler.daoSession
                val provider = GenericWeightSampleProvider(gbDevice, session)

                val sample = GenericWeightSample()
                sample.timestamp = tsMillis
                sample.weightKg = weightKg
                // Impedance is stored only when present and positive; otherwise the sample field
                // is left unset.
                if (impedance != null && impedance > 0) {
                    sample.impedanceOhm = impedance
                }
                provider.persistSamples(context, sample)
            }

            GB.signalActivityDataFinish(gbDevice)

            LOG.info(
                "Saved Yunmai weigh-in: {} kg, resistance={}",
                weightKg,
                impedance,
            )

            // A positive impedance selects the body-composition banner; a weight-only reading
            // shows the banner with its weight.
            if (impedance != null && impedance > 0) {
                VitaBridgeScaleBanner.showBodyCompositionRecorded(context)
            } else {
                VitaBridgeScaleBanner.showWeightRecorded(context, weightKg)
            }
            VitaBridgeScalePowerManager.onScaleReadingRecorded(
                context,
                gbDevice,
            )
        } catch (e: Exception) {
            // Any failure in storing, signalling or the banners is only logged, and the
            // notification still counts as handled.
            LOG.error("Failed to save Yunmai measurement", e)
        }

        return true
    }
}
