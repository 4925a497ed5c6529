/*
 * Draws a tile's MiniChart into the view's bounds: thin bars (progress, composition, zones), bar
 * charts, stacked and range bars, and lines with their bands. NaN values are left out.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.google.android.material.color.MaterialColors
import nodomain.freeyourgadget.gadgetbridge.widgets.Band
import nodomain.freeyourgadget.gadgetbridge.widgets.MiniChart
import nodomain.freeyourgadget.vitabridge.R

/**
 * Each onDraw paints the whole chart from the current chart value. Callers change the chart
 * through setChart, which also invalidates the view.
 */
class MiniChartView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    private val rect = RectF()
    private val trackColor = MaterialColors.getColor(context, R.attr.gauge_track, context.getColor(R.color.gauge_line_color))
    /**
     * Pixels per dp. Line widths, corner radii and dot sizes are given in dp and multiplied by
     * this.
     */
    private val density = resources.displayMetrics.density

    var chart: MiniChart? = null
        /**
         * The private setter gets a different JVM name so it does not clash with the explicit
         * setChart below.
         */
        @JvmName("assignChart") private set

    fun setChart(chart: MiniChart?) {
        this.chart = chart
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        when (val c = chart) {
            null -> Unit
            is MiniChart.Progress -> {
                thinBar(canvas, 0f, w, trackColor)
                // A fraction above 1 fills the whole width, and zero or less leaves only the
                // track.
                if (c.fraction > 0f) thinBar(canvas, 0f, w * c.fraction.coerceAtMost(1f), c.color)
            }
            is MiniChart.Composition -> {
                // Each value gets its share of the width. For example, values 1 and 3 on a 100 px
                // view give parts of 25 and 75 px, drawn left to right. A zero total leaves only
                // the track.
                val total = c.values.sum()
                var x = 0f
                thinBar(canvas, 0f, w, trackColor)
                if (total > 0f) c.values.forEachIndexed { i, v ->
                    val part = w * v / total
                    thinBar(canvas, x, x + part, c.colors.getOrElse(i) { trackColor })
                    x += part
                }
            }
            is MiniChart.ZoneBar -> {
                // Shares are taken of the segments' sum. When the sum is zero or less it falls
                // back to 1, which avoids dividing by zero.
                val total = c.segments.sum().takeIf { it > 0f } ?: 1f
                var x = 0f
                c.segments.forEachIndexed { i, v ->
                    val part = w * v / total
                    thinBar(canvas, x, x + part, c.colors.getOrElse(i) { trackColor })
                    x += part
                }
                if (c.marker >= 0f) {
                    fill.color = MaterialColors.getColor(this, R.attr.colorOnSurface)
                    // The dot is as tall as the bar and is centred on the marker, clamped to 0..1.
                    canvas.drawCircle(w * c.marker.coerceIn(0f, 1f), h / 2f, h / 2f, fill)
                }
            }
            is MiniChart.Bars -> {
                // The band is drawn first so the bars cover it. Each bar rises from the yMin
                // baseline to its value, and a NaN value leaves its slot empty.
                c.band?.let { drawBand(canvas, it, c.values.size.toFloat(), c.yMin, c.yMax) }
                bars(canvas, c.values.size) { i ->
                    val v = c.values[i]
                    if (!v.isNaN()) {
                        fill.color = c.colors.getOrElse(i) { trackColor }
                        barRect(i, c.values.size, y(c.yMin, c.yMin, c.yMax), y(v, c.yMin, c.yMax))
                        canvas.drawRoundRect(rect, density, density, fill)
                    }
                }
            }
            is MiniChart.StackedBars -> bars(canvas, c.bottom.size) { i ->
                if (i < c.count) {
                    val bottom = c.bottom[i]
                    val top = c.top.getOrElse(i) { 0f }
                    fill.color = c.bottomColor
                    barRect(i, c.bottom.size, y(0f, 0f, c.max), y(bottom, 0f, c.max))
                    canvas.drawRect(rect, fill)
                    fill.color = c.topColor
                    // The top part starts where the bottom part ends, on the shared 0..max scale.
                    barRect(i, c.bottom.size, y(bottom, 0f, c.max), y(bottom + top, 0f, c.max))
                    canvas.drawRect(rect, fill)
                }
            }
            is MiniChart.RangeBars -> c.series.forEach { series ->
                bars(canvas, series.low.size) { i ->
                    val low = series.low[i]
                    // A missing high reads as NaN, so that bar is skipped just like a bar with a
                    // NaN low.
                    val high = series.high.getOrElse(i) { Float.NaN }
                    if (!low.isNaN() && !high.isNaN()) {
                        fill.color = series.color
                        barRect(i, series.low.size, y(low, c.yMin, c.yMax), y(high, c.yMin, c.yMax))
                        canvas.drawRoundRect(rect, density, density, fill)
                    }
                }
            }
            is MiniChart.Line -> {
                // The draw order puts the bands under the reference line, the secondary line above
                // those, and the main line on top.
                c.bands.forEach { drawBand(canvas, it, c.xMax, c.yMin, c.yMax) }
                c.band?.let { drawBand(canvas, it, c.xMax, c.yMin, c.yMax) }
                c.referenceY?.let {
                    line.color = c.referenceColor
                    line.strokeWidth = density
                    canvas.drawLine(0f, y(it, c.yMin, c.yMax), w, y(it, c.yMin, c.yMax), line)
                }
                c.secondary?.let { drawLine(canvas, it, c.xMax, c.yMin, c.yMax, c.secondaryColor, 1.5f) }
                drawLine(canvas, c.points, c.xMax, c.yMin, c.yMax, c.color, if (c.large) 2.5f else 2f)
            }
        }
    }

    private fun thinBar(canvas: Canvas, from: Float, to: Float, color: Int) {
        fill.color = color
        rect.set(from, 0f, to, height.toFloat())
        canvas.drawRoundRect(rect, height / 2f, height / 2f, fill)
    }

    /**
     * An empty series returns here, before barRect would divide the width by zero.
     */
    private inline fun bars(canvas: Canvas, count: Int, draw: (Int) -> Unit) {
        if (count == 0) return
        canvas.save()
        for (i in 0 until count) draw(i)
        canvas.restore()
    }

    private fun barRect(index: Int, count: Int, bottom: Float, top: Float) {
        // Each bar gets an equal slot minus a 20% gap split between both sides. For example, width
        // 100 and count 5 give 20 px slots, so bar 1 spans 22 to 38. Using minOf and maxOf lets
        // callers pass bottom and top in either order.
        val slot = width.toFloat() / count
        val gap = slot * 0.2f
        rect.set(index * slot + gap / 2f, minOf(top, bottom), (index + 1) * slot - gap / 2f, maxOf(top, bottom))
    }

    /**
     * A non-positive max puts every point at the left edge.
     */
    private fun x(value: Float, max: Float) = if (max <= 0f) 0f else width * value / max

    /**
     * Larger values sit higher, because canvas y grows downward, and values outside min..max are
     * clamped to the edges. For example, height 100, range 0..50 and value 25 give y 50. An empty
     * or negative span is treated as 1.
     */
    private fun y(value: Float, min: Float, max: Float): Float {
        val span = (max - min).takeIf { it > 0f } ?: 1f
        return height - height * ((value - min) / span).coerceIn(0f, 1f)
    }

    private fun drawBand(canvas: Canvas, band: Band, xMax: Float, yMin: Float, yMax: Float) {
        fill.color = band.color
        val xs = band.x
        // Without x positions, the band is a full-width strip between its first high value and its
        // first low value.
        if (xs == null) {
            rect.set(0f, y(band.high[0], yMin, yMax), width.toFloat(), y(band.low[0], yMin, yMax))
            canvas.drawRect(rect, fill)
            return
        }
        if (xs.isEmpty()) return
        val path = Path()
        // The outline runs along the highs from left to right, then back along the lows, which
        // encloses the area between them.
        xs.forEachIndexed { i, xv -> if (i == 0) path.moveTo(x(xv, xMax), y(band.high[i], yMin, yMax)) else path.lineTo(x(xv, xMax), y(band.high[i], yMin, yMax)) }
        for (i in xs.indices.reversed()) path.lineTo(x(xs[i], xMax), y(band.low[i], yMin, yMax))
        path.close()
        canvas.drawPath(path, fill)
    }

    private fun drawLine(canvas: Canvas, points: List<PointF>, xMax: Float, yMin: Float, yMax: Float, color: Int, widthDp: Float) {
        line.color = color
        line.strokeWidth = widthDp * density
        val path = Path()
        // A NaN y ends the current piece, so the next valid point starts a new piece with moveTo
        // instead of joining across the gap.
        var open = false
        for (p in points) {
            if (p.y.isNaN()) {
                open = false
                continue
            }
            if (open) path.lineTo(x(p.x, xMax), y(p.y, yMin, yMax)) else path.moveTo(x(p.x, xMax), y(p.y, yMin, yMax))
            open = true
        }
        canvas.drawPath(path, line)
        // A single valid point makes a path with only a moveTo, which draws nothing. That point is
        // therefore drawn as a dot with a radius equal to the line width.
        if (points.count { !it.y.isNaN() } == 1) {
            val p = points.first { !it.y.isNaN() }
            fill.color = color
            canvas.drawCircle(x(p.x, xMax), y(p.y, yMin, yMax), widthDp * density, fill)
        }
    }
}
