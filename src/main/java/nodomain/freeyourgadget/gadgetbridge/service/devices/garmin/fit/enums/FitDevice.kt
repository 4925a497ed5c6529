package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.fit.enums

/** Devices by the manufacturer and product numbers of their FIT files (manufacturer 1 is Garmin). */
enum class FitDevice(val manufacturer: Short, val product: Int) {
    FORERUNNER_935(1, 2691),
    FENIX_5(1, 2697),
    FORERUNNER_245(1, 3076),
    FORERUNNER_945(1, 3113),
}
