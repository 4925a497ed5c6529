package nodomain.freeyourgadget.gadgetbridge.devices.garmin

/** What a Garmin watch says it can do when it connects (stored under GarminCoordinator.PREF_CAPABILITIES). */
enum class GarminCapability {
    CONNECTIQ_APP_MANAGEMENT,
}
