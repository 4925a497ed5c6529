/*
 * Checks the text that SleepStagesSelectionFormatter builds for a tapped time on the sleep-stage
 * chart. formatter sets stage boundaries at 0, 1200, 2400 and 3600 with stages 0, 1, 1 and 2, plus
 * a name and colour per stage and a heart-rate overlay. Calling it with a time returns a
 * ChartSelection, whose title, rows and summary the test compares.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.charts.sleep

import nodomain.freeyourgadget.gadgetbridge.activities.charts.mpchart.ChartSelection
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartValueFormat
import org.junit.Assert.assertEquals
import org.junit.Test

class SleepStagesSelectionFormatterTest {
    /**
     * Heart-rate samples at 0 and 1800 with colour 7; 600 is the overlay's gap, so the sample at
     * 1800 covers times up to 2400.
     */
    private val heartRate = SleepStagesChartData.Overlay(
        "HR", 7, arrayListOf(ChartPoint(0.0, 60.0), ChartPoint(1800.0, 52.0)), 600.0, 40.0, 80.0, null,
        format = ChartValueFormat.DECIMAL, valueText = { "${it.toInt()} bpm" },
    )

    /**
     * Times print as t followed by the raw value, and a duration prints as seconds divided by 60.
     */
    private fun formatter(segments: Boolean) = SleepStagesSelectionFormatter(
        { "t$it" }, longArrayOf(0, 1200, 2400, 3600), intArrayOf(0, 1, 1, 2), segments,
        arrayOf("Light", "Deep", "REM"), { "${it / 60} min" }, intArrayOf(10, 11, 12), heartRate,
    )

    @Test
    fun selectionNamesTheStageSegmentAroundTheTimeAndTheOverlayValueWithinItsGap() {
        val selection = formatter(true)(2000.0) as ChartSelection
        assertEquals("t2000", selection.title)
        // At 2000 the boundaries at 1200 and 2400 both hold stage 1, so the segment runs from 1200
        // to the next change at 3600. That is 2400 s, shown as 40 min in Deep's colour 11. The
        // 1800 sample is 200 earlier, inside the gap, so 52 bpm follows.
        assertEquals(listOf(ChartSelection.Row(11, "Deep t1200 – t3600 (40 min)"), ChartSelection.Row(7, "52 bpm")), selection.rows)
        // The summary joins the title and each row text with full stops.
        assertEquals("t2000. Deep t1200 – t3600 (40 min). 52 bpm.", selection.summary)
        // Past the overlay's gap and without segment timing only the stage is named
        assertEquals(listOf(ChartSelection.Row(12, "REM")), (formatter(false)(3700.0) as ChartSelection).rows)
    }
}
