package nodomain.freeyourgadget.gadgetbridge.service.devices.garmin.http.interceptors

import java.time.format.DateTimeFormatter

/** Reading of the hydration log entries of a Garmin account. */
object HydrationInterceptor {
    /** The local wall-clock time of an entry, e.g. 2024-05-01T08:30:00.0. */
    @JvmField
    val TIMESTAMP_LOCAL_PARSER: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
}
