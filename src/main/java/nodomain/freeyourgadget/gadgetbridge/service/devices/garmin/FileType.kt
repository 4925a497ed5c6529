package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin

/** The kinds of FIT file that a Garmin device writes, by the file-id message's type field. */
class FileType {
    enum class FILETYPE(val num: Int) {
        ACTIVITY(4),
        MONITOR_DAILY(32),
        METRICS(44),
        SLEEP(49),
        HRV(68),
        SLEEP_DATA(74);

        companion object {
            @JvmStatic
            fun fromNum(num: Int?): FILETYPE? = entries.firstOrNull { it.num == num }
        }
    }
}
