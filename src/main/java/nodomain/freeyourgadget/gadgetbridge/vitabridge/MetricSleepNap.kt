/*
 * One nap with millisecond bounds, a separately stored minute duration and an optional source.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

data class MetricSleepNap(
    val startMillis: Long,
    val endMillis: Long,
    val durationMinutes: Int,
    val source: String? = null
)
