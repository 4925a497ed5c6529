/*
 * Turns a chart x position, read as a timestamp, into a ChartSelection listing the sleep stage in
 * effect there and, if an overlay is given, its value at that point. The stage lookup
 * binary-searches the sorted timestamps, which pair index by index with stages. With segment
 * timing on, it widens to the run of equal stages around that index and reports the run's span.
 * The overlay adds the last point at or before x. Each row feeds both the row list and a
 * sentence-style summary.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts.sleep

import nodomain.freeyourgadget.gadgetbridge.activities.charts.mpchart.ChartSelection

internal class SleepStagesSelectionFormatter(
    private val formatInstant: (Long) -> String,
    private val timestamps: LongArray,
    private val stages: IntArray,
    private val stageSegmentTiming: Boolean,
    private val stageNames: Array<String>,
    private val formatDuration: (Long) -> String,
    private val stageColors: IntArray,
    private val overlay: SleepStagesChartData.Overlay?,
) : (Double) -> Any? {
    override fun invoke(x: Double): Any? {
        val timestamp = Math.round(x)
        val timeText = formatInstant(timestamp)
        val rows = mutableListOf<ChartSelection.Row>()
        // Index of the last timestamp at or before the selected one
        val nearestIndex = timestamps.asList().binarySearch(timestamp).let { if (it < 0) -it - 2 else it }
        // A negative index means the selection lies before the first timestamp, so no stage row is
        // added.
        if (nearestIndex >= 0) {
            val stageIndex = stages[nearestIndex]
            // Walks back and forward while neighbours share the same stage, to find the whole
            // segment containing the selection.
            val segmentTime = if (stageSegmentTiming) {
                var start = nearestIndex
                while (start > 0 && stages[start - 1] == stages[nearestIndex]) {
                    start--
                }
                var end = nearestIndex + 1
                while (end < stages.size && stages[end] == stages[nearestIndex]) {
                    end++
                }
                // End is the first index of the next stage, clamped to the last timestamp; e.g.
                // stages [1,1,2] selected at index 0 give timestamps[0] to timestamps[2].
                timestamps[start] to timestamps[minOf(end, timestamps.size - 1)]
            } else {
                null
            }
            val stageText = if (segmentTime == null) {
                stageNames[stageIndex]
            } else {
                val (start, end) = segmentTime
                val startText = formatInstant(start)
                val endText = formatInstant(end)
                val duration = formatDuration(end - start)
                "${stageNames[stageIndex]} $startText – $endText ($duration)"
            }
            rows += ChartSelection.Row(stageColors[stageIndex], stageText)
        }
        overlay?.let { option ->
            val point = option.points.findLast { it.x <= x }
            // Points further away than the allowed gap are not shown
            val value = point?.takeIf { option.maxGap == null || !(x - it.x > option.maxGap) }?.y
            value?.let { rows += ChartSelection.Row(option.color, option.valueText(it)) }
        }
        // The summary joins time and row texts, e.g. "01:00" with row "Deep" becomes "01:00.
        // Deep.".
        return ChartSelection(
            timeText,
            (listOf(timeText) + rows.map { it.text }).joinToString(separator = ". ", postfix = "."),
            rows,
        )
    }
}
