package nodomain.freeyourgadget.gadgetbridge.vitabridge

/**
 * When a scale may connect: always, only inside the daily time windows, or only when woken by
 * hand. prefValue is the stored form.
 */
enum class ScalePowerMode(val prefValue: String) {
    ALWAYS_LISTEN("always_listen"),
    SCHEDULED_DAILY("scheduled_daily"),
    MANUAL("manual"),
}
