/*
 * Decides whether a workout's device actions can be offered: a workout from the local database
 * whose recording device is still known gives that device, anything else hides the actions.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

object VitaBridgeWorkoutDeviceResolver {
    sealed class Decision {
        data class DEVICE_FOUND(val device: GBDevice) : Decision()

        object HIDDEN : Decision()
    }

    /** Matches [deviceAddress] against [devices] by [addressOf], ignoring letter case. */
    fun resolve(
        isLocalDb: Boolean,
        summaryId: Long?,
        deviceAddress: String?,
        devices: List<GBDevice>,
        addressOf: (GBDevice) -> String?,
    ): Decision {
        if (!isLocalDb || summaryId == null || deviceAddress == null) return Decision.HIDDEN
        val wanted = deviceAddress.lowercase(Locale.ROOT)
        val device = devices.firstOrNull { addressOf(it)?.lowercase(Locale.ROOT) == wanted } ?: return Decision.HIDDEN
        return Decision.DEVICE_FOUND(device)
    }
}
