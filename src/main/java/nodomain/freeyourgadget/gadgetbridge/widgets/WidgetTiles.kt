/*
 * The parts a tile is drawn from besides its gauge: the charts under the value, the status line,
 * stats and legend rows, and the colours the goal tiles share.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import android.graphics.Color
import android.graphics.PointF

/** A chart of a tile. Values that are NaN are gaps. */
sealed class MiniChart {
    /** A thin bar filled to [fraction] (negative: empty). */
    data class Progress(val color: Int, val fraction: Float) : MiniChart()

    /** A thin bar split into [values] in proportion, in [colors]. */
    data class Composition(val colors: IntArray, val values: FloatArray) : MiniChart()

    /** A thin bar of coloured zones ([segments], shares 0..1) with a marker at [marker] (negative: none). */
    data class ZoneBar(val colors: IntArray, val segments: FloatArray, val marker: Float) : MiniChart()

    /** One bar per value from [yMin] to [yMax], each in its colour, with an optional [band] behind. */
    data class Bars(
        val values: FloatArray,
        val colors: IntArray,
        val yMin: Float = 0f,
        val yMax: Float,
        val band: Band? = null,
    ) : MiniChart()

    /** Bars of [bottom] with [top] stacked on them, scaled to [max]; only the first [count] are drawn. */
    data class StackedBars(
        val bottom: FloatArray,
        val top: FloatArray,
        val bottomColor: Int,
        val topColor: Int,
        val max: Float,
        val count: Int,
    ) : MiniChart()

    /** Bars from a low to a high value, one series per colour. */
    data class RangeBars(val series: List<Range>, val yMin: Float, val yMax: Float) : MiniChart() {
        data class Range(val low: FloatArray, val high: FloatArray, val color: Int)
    }

    /**
     * A line through [points] over x 0..[xMax] and y [yMin]..[yMax]; a [secondary] line, a
     * [band] that follows x, constant [bands] and a horizontal reference line at [referenceY].
     */
    data class Line(
        val points: List<PointF>,
        val xMax: Float,
        val yMin: Float,
        val yMax: Float,
        val color: Int,
        val secondary: List<PointF>? = null,
        val secondaryColor: Int = Color.GRAY,
        val band: Band? = null,
        val bands: List<Band> = emptyList(),
        val referenceY: Float? = null,
        val referenceColor: Int = Color.GRAY,
        val large: Boolean = false,
    ) : MiniChart()
}

/**
 * A shaded area between [low] and [high] in [color]: at the x positions [x] when given, else the
 * one [low]..[high] across the whole chart.
 */
class Band(val x: FloatArray?, val low: FloatArray, val high: FloatArray, val color: Int) {
    constructor(low: Float, high: Float, color: Int) : this(null, floatArrayOf(low), floatArrayOf(high), color)
}

/** The line under a tile's value: plain text, or a chip with a coloured dot. */
sealed class StatusLine {
    data class Text(val text: CharSequence) : StatusLine()
    data class Chip(val color: Int, val text: CharSequence) : StatusLine()
}

/** A value with its label. */
data class Stat(val value: CharSequence, val label: CharSequence)

/** One row of a legend: a dot (or square) in [color], the [name] and the [value]. */
data class LegendRow(
    val color: Int,
    val value: CharSequence,
    val name: CharSequence,
    val warn: Boolean = false,
    val labelFirst: Boolean = false,
    val square: Boolean = false,
)

/** The colours the goal tiles share. */
object WidgetColors {
    val activity = Color.rgb(0x1E, 0x88, 0xE5)
    val activeTime = Color.rgb(0x43, 0xA0, 0x47)
    val distance = Color.rgb(0x00, 0x89, 0x7B)
}
