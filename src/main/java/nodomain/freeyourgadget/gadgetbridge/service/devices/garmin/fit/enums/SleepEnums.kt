package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums

/** The sleep level of a FIT sleep_level message. */
enum class SleepLevel(val num: Int) {
    UNMEASURABLE(0),
    AWAKE(1),
    LIGHT(2),
    DEEP(3),
    REM(4),
}

/** The type of a FIT event message: events 74 (sleep) start and stop a sleep session. */
enum class EventType(val num: Short) {
    START(0),
    STOP(1),
}
