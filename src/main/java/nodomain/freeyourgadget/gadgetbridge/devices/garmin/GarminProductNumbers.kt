package nodomain.freeyourgadget.gadgetbridge.devices.garmin

import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums.FitDevice

/** The device type of each Garmin product number this app knows. */
object GarminProductNumbers {
    @JvmField
    val mProductNumbers: Map<Int, DeviceType> = FitDevice.entries.associate { it.product to DeviceType.GARMIN }
}
