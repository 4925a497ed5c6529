/*
 * Decides whether a scanned Bluetooth LE device is this scale and reports its fixed traits: weight
 * measurement, impedance calibration, charts, no battery and an experimental state. supports first
 * parses the raw advertising record into manufacturer-specific fields keyed by company id. It
 * accepts a device when a known local name comes with a known company id. It also accepts a device
 * when the advertised data carries its MAC address. Every other case defers to the base class.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.okok

import java.util.regex.Pattern
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate
import nodomain.freeyourgadget.gadgetbridge.model.WeightSample
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport
import nodomain.freeyourgadget.gadgetbridge.service.devices.okok.OkOkScaleSupport
import nodomain.freeyourgadget.vitabridge.R

class OkOkScaleCoordinator : AbstractBLEDeviceCoordinator() {

    companion object {
        /**
         * Case-insensitive: either Chipsea-BLE or any name starting with Yoda0 or Yoda1.
         */
        @JvmField
        val NAME_PATTERN: Pattern = Pattern.compile("(?:Chipsea-BLE|Yoda[01].*)", Pattern.CASE_INSENSITIVE)
    }
    override fun getSupportedDeviceName(): Pattern? {
        return NAME_PATTERN
    }

    override fun supports(candidate: GBDeviceCandidate): Boolean {
        val name = candidate.name
        val macAddress = candidate.macAddress

        // Manufacturer specific data fields of the scan record, keyed by company id
        val manufacturerData = candidate.scanRecord?.let { scanRecord ->
            if (scanRecord.size < 4) return@let emptyMap<Int, ByteArray>()

            // Each advertising structure holds a length byte, then a type byte and length-1 data
            // bytes. For example, 05 FF CA 20 01 02 gives length 5, type 0xFF, company id 0x20CA
            // (little-endian) and data 01 02.
            buildMap<Int, ByteArray> {
                var i = 0

                while (i < scanRecord.size) {
                    val length = scanRecord[i].toInt() and 0xFF
                    // Length 0 is padding, so let's stop parsing here
                    if (length == 0) break

                    val fieldEnd = i + 1 + length
                    // A truncated last field stops parsing instead of reading past the end of the
                    // array.
                    if (fieldEnd > scanRecord.size) break

                    val type = scanRecord[i + 1].toInt() and 0xFF

                    // length >= 3 keeps both company-id bytes inside the field; a repeated company
                    // id keeps only the data of its last field.
                    if (type == 0xFF && length >= 3) {
                        val companyId = (scanRecord[i + 2].toInt() and 0xFF) or
                                ((scanRecord[i + 3].toInt() and 0xFF) shl 8)

                        put(companyId, scanRecord.copyOfRange(i + 4, fieldEnd))
                    }

                    i = fieldEnd
                }
            }
        }.orEmpty()

        if (manufacturerData.isNotEmpty()) {
            // A null name becomes empty. ADV and Chipsea-BLE must match exactly, including case,
            // while the Yoda prefixes ignore case.
            val trimmedName = name?.trim().orEmpty()
            val hasSupportedLocalName = trimmedName.equals("ADV") ||
                    trimmedName.equals("Chipsea-BLE") ||
                    trimmedName.startsWith("Yoda0", ignoreCase = true) ||
                    trimmedName.startsWith("Yoda1", ignoreCase = true)
            // Only the low byte of the company id is checked, so 0x12C0 qualifies just as 0x00C0
            // does.
            val claimsMoesboyIdentityBit = manufacturerData.keys.any { companyId ->
                (companyId and 0xFF) == 0xC0
            }
            // A device with no name is accepted on this low-byte marker alone.
            val hasSupportedLocalNameOrSuffix = hasSupportedLocalName ||
                    (trimmedName.isEmpty() && claimsMoesboyIdentityBit)

            if (hasSupportedLocalNameOrSuffix) {
                // With an accepted name, any of these company ids, or the marker, is enough to
                // claim the device.
                if (
                    manufacturerData.containsKey(0x20CA) ||
                    manufacturerData.containsKey(0x11CA) ||
                    manufacturerData.containsKey(0xF0FF) ||
                    claimsMoesboyIdentityBit
                ) {
                    return true
                }
            }
        }

        var manufacturerDataBytes: ByteArray? = null

        // Takes the first qualifying field in the order it was parsed from the record.
        for ((companyId, data) in manufacturerData) {
            if ((companyId and 0xFF) == 0xC0) {
                manufacturerDataBytes = data
                break
            }
        }

        val bytes = manufacturerDataBytes ?: return super.supports(candidate)

        // At least 13 bytes are needed so that indices 7 to 12 exist.
        if (bytes.size < 13) return super.supports(candidate)

        // A null address yields one empty part and falls back. With limit 6, extra colons stay in
        // the last part, which then fails hex parsing.
        val mac = macAddress?.trim().orEmpty().split(":", limit = 6)
        if (mac.size != 6) return super.supports(candidate)

        // Bytes 7..12 of this manufacturer data must carry the device's MAC address
        val matchesMacSuffix = mac.indices.all { index ->
            val macByte = mac[index].toIntOrNull(16) ?: return@all false
            // For AA:BB:CC:DD:EE:FF, bytes 7 to 12 must read 0xAA to 0xFF in order; any non-hex
            // part fails the whole match.
            val advertisedByte = bytes[7 + index].toInt() and 0xFF
            macByte == advertisedByte
        }

        // A mismatch does not reject the device outright; the base class still gets to decide.
        return if (matchesMacSuffix) true else super.supports(candidate)
    }

    override fun getDefaultIconResource(): Int {
        return R.drawable.ic_device_miscale
    }

    override fun getDeviceNameResource(): Int {
        return R.string.devicetype_okok_scale
    }

    override fun getDeviceKind(device: GBDevice): DeviceCoordinator.DeviceKind {
        return DeviceCoordinator.DeviceKind.SCALE
    }

    override fun createDeviceSupport(device: GBDevice): DeviceSupport {
        return OkOkScaleSupport()
    }

    override fun getManufacturer(): String {
        return "OKOK / Chipsea"
    }

    override fun supportsWeightMeasurement(device: GBDevice): Boolean {
        return true
    }

    override fun isExperimental(): Boolean {
        return true
    }

    override fun getBondingStyle(): Int {
        return 0
    }

    override fun getBatteryCount(device: GBDevice): Int {
        return 0
    }

    override fun supportsStandardImpedanceCalibration(device: GBDevice): Boolean {
        return true
    }

    override fun supportsCharts(device: GBDevice): Boolean {
        return true
    }

    override fun getWeightSampleProvider(
        device: GBDevice,
        session: DaoSession
    ): TimeSampleProvider<out WeightSample> {
        // Weight samples are read through the generic provider for this device and session.
        return GenericWeightSampleProvider(device, session)
    }
}
