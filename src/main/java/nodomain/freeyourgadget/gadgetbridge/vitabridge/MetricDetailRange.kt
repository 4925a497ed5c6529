/*
 * The periods a metric detail screen shows: the last week, the last 30 days or the last 12 months.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

enum class MetricDetailRange {
    WEEK,
    MONTH,
    YEAR,
}
