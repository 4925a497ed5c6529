package nodomain.freeyourgadget.gadgetbridge.widgets

/** The time window the dashboard shows, in epoch seconds. */
data class DashboardQuery(val timestampFrom: Int, val timestampTo: Int) {
    val timeFrom: Long get() = timestampFrom.toLong()
    val timeTo: Long get() = timestampTo.toLong()
}
