package nodomain.freeyourgadget.gadgetbridge.activities.charts.spec

/** How a chart's values are written. */
enum class ChartValueFormat {
    DECIMAL,
}
