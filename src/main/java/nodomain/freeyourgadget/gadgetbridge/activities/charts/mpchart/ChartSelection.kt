package nodomain.freeyourgadget.gadgetbridge.activities.charts.mpchart

/** What a chart shows about the point the user selected: a [title], a spoken [summary] and coloured [rows]. */
data class ChartSelection(val title: String, val summary: String, val rows: List<Row>) {
    data class Row(val color: Int, val text: String)
}
