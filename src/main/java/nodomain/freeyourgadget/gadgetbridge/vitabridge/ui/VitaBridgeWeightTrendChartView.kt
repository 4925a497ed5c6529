/*
 * Draws a weight plot above a body-fat plot, both mapped onto one time span taken from window or
 * else from the data's first and last timestamps, and lets a finger drag across them to pick the
 * nearest reading. Callers assign weights, weightTrend, fat, readings and window; these are plain
 * properties, so assigning them does not itself redraw the view. onDraw recomputes the whole
 * layout on every pass and stores the plot area in scrubBounds, which onTouchEvent reads to decide
 * whether a press starts scrubbing. updateScrub sets activeReading and the next draw paints a
 * crosshair and info bubble for it; stopScrubbing and size changes clear it. One Paint is shared
 * by every drawing helper, so each helper sets the color, alpha, style and stroke it needs before
 * drawing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View

import androidx.core.graphics.ColorUtils

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.BodyFatSeries
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.Point
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeightTrendMath.Reading
import nodomain.freeyourgadget.vitabridge.R

import nodomain.freeyourgadget.gadgetbridge.vitabridge.bodyFat

// Trend chart for weight and body fat, drawn as two separate plots sharing one time axis.
class VitaBridgeWeightTrendChartView(context: VitaBridgeWeightDetailActivity) : View(context) {
    private val weightColor = context.getColor(R.color.vb_leaf)
    private val fatColor = context.getColor(R.color.vb_sky)
    private val sheet = context.getColor(R.color.vb_sheet)
    private val hair = context.getColor(R.color.vb_hair)
    private val ink = context.getColor(R.color.vb_ink3)
    /**
     * Shared by every helper below; its color, alpha, style, stroke and shader are changed in
     * place, so each drawing step must set what it relies on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labels = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        textSize = resources.getDimension(R.dimen.vb_detail_stat_label)
        fontFeatureSettings = "tnum"
    }
    /**
     * Uses the default locale and keeps at most one fraction digit, e.g. 72.46 becomes "72.5".
     */
    private val numberFormat = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }
    /**
     * Instants can only be formatted with a zone attached, so both date formats use the system
     * zone.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("M/d").withZone(ZoneId.systemDefault())
    private val scrubDateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
    private val weightLabel = context.getString(R.string.vb_detail_weight_axis)
    private val fatLabel = context.getString(R.string.vb_detail_fat_axis)
    private val measuredLabel = context.getString(R.string.vb_detail_fat_measured)
    private val carriedLabel = context.getString(R.string.vb_detail_fat_carried)
    private val emptyLabel = context.getString(R.string.vb_detail_fat_empty)
    /**
     * ascent is negative, so this is the full line height used to space every text row.
     */
    private val labelHeight = labels.descent() - labels.ascent()
    /**
     * Each legend entry draws its text 11dp after the entry start and the next entry begins 19dp
     * after the text, so a legend starting at width minus this value ends 5dp short of the right
     * edge.
     */
    private val legendWidth = labels.measureText(measuredLabel) +
        labels.measureText(carriedLabel) + dp(35)
    /**
     * onDraw takes the first and last entries as the time range and rings the last one, so the
     * list is read as if it were in ascending time order.
     */
    var weights: List<Point> = emptyList()
    var weightTrend: List<Point> = emptyList()
    var fat: BodyFatSeries = bodyFat(emptyList())
    /**
     * Scrubbing chooses among these; without a window their first and last weight timestamps give
     * the time range.
     */
    var readings: List<Reading> = emptyList()
    /**
     * When set, first and last are the millisecond bounds of the shared time axis instead of the
     * data's own extent.
     */
    var window: LongRange? = null
    /**
     * Written by onDraw; while empty, every press falls outside it and is not claimed.
     */
    private val scrubBounds = RectF()
    private var activeReading: Reading? = null

    /**
     * Converts density-independent pixels to pixels for the current display.
     */
    private fun dp(value: Number) = value.toFloat() * resources.displayMetrics.density

    // Whether the legend has to move to its own line below the body-fat label at this width.
    private fun legendOnSeparateLine(width: Int) =
        labels.measureText(fatLabel) + dp(12) + legendWidth > width

    /**
     * The old bounds belong to the old layout, so scrubbing ends and presses are ignored until the
     * next draw sets new bounds.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        stopScrubbing()
        scrubBounds.setEmpty()
    }

    /**
     * Height is 204dp of fixed gaps and plot space plus three text rows (weight title, body-fat
     * title with legend, date axis), or four when the legend needs its own row at this width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desired = dp(280).toInt()
        val width = resolveSize(desired, widthMeasureSpec)
        val extra = dp(204) + labelHeight * if (legendOnSeparateLine(width)) 4 else 3
        val height = resolveSize(ceil(extra).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    /**
     * A press is claimed only inside the plots and only if it lands on a reading; the parent is
     * then told not to intercept, so a drag inside a scrolling container stays with the chart.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> if (!scrubBounds.contains(event.x, event.y)) false else {
            updateScrub(event.x)
            (activeReading != null).also { if (it) parent?.requestDisallowInterceptTouchEvent(true) }
        }
        // Moves are ignored unless a scrub is already running.
        MotionEvent.ACTION_MOVE -> if (activeReading == null) false
            else { updateScrub(event.x); true }
        MotionEvent.ACTION_UP -> stopScrubbing()
        // actionIndex 0 means the first pointer, whose x drives the scrub, went up, so scrubbing
        // ends; other pointers lifting leave it running.
        MotionEvent.ACTION_POINTER_UP -> if (event.actionIndex == 0) stopScrubbing() else activeReading != null
        MotionEvent.ACTION_CANCEL -> stopScrubbing()
        else -> activeReading != null
    }

    /**
     * Returns whether a scrub was running, so it can serve directly as the touch result.
     */
    private fun stopScrubbing(): Boolean {
        if (activeReading == null) return false
        activeReading = null
        parent?.requestDisallowInterceptTouchEvent(false)
        invalidate()
        return true
    }

    /**
     * Example: bounds from 40 to 240 and x = 140 give 0.5; with empty bounds the width is zero,
     * the quotient is not finite, and nothing is picked.
     */
    private fun updateScrub(x: Float) {
        val fraction = ((x - scrubBounds.left) / scrubBounds.width()).takeIf { it.isFinite() }
            ?: return
        // The range resolves the same way as in onDraw when a window is set; otherwise it comes
        // from the readings.
        val startMs = window?.first ?: readings.firstOrNull()?.weight?.timestampMs ?: return
        val endMs = window?.last ?: readings.lastOrNull()?.weight?.timestampMs ?: return
        // Clamping makes a drag past either edge select the first or last reading instead of none.
        val target = fraction.coerceIn(0f, 1f)
        fun relativePosition(reading: Reading) =
            if (startMs == endMs) 0.5f
            else ((reading.weight.timestampMs - startMs).toDouble() / (endMs - startMs)).toFloat()
        // Picks the reading whose position on the time axis is closest to the touch.
        val nearest = readings.minByOrNull { abs(relativePosition(it) - target) } ?: return
        // Redraws only when the selection changes, not on every move event.
        if (nearest != activeReading) {
            activeReading = nearest
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no weights nothing is drawn at all, including the body-fat plot.
        val visibleWeights = weights.takeIf { it.isNotEmpty() } ?: return
        val startMs = window?.first ?: visibleWeights.first().timestampMs
        val endMs = window?.last ?: visibleWeights.last().timestampMs
        // Pads the range, then rounds outward to whole numbers: values 71.2 to 73.9 give
        // floor(70.6) = 70 and ceil(74.5) = 75.
        val weightScale = weights.scale(0.6f)
        // The body-fat plot needs at least one measured value; carried values then widen its range
        // but cannot create a plot alone.
        val fatScale = fat.measured.takeIf { it.isNotEmpty() }
            ?.let { (fat.measured + fat.carried).scale(0.5f) }
        // The axis column is as wide as the widest min or max label of either scale, so both plots
        // share one left edge.
        val maximumLabelWidth = listOfNotNull(weightScale, fatScale).maxOf {
            maxOf(
                labels.measureText(numberFormat.format(it.min)),
                labels.measureText(numberFormat.format(it.max)),
            )
        }
        val leftAxis = dp(10) + maximumLabelWidth
        val right = width - dp(6).toFloat()
        // Too narrow to hold the axis labels and a plot, so nothing further is drawn.
        if (right <= leftAxis) return

        // A 100dp-tall plot placed below the weight title row.
        val weightRect = RectF(leftAxis, dp(12) + labelHeight, right, dp(12) + labelHeight + dp(100))
        val legendBaseline = weightRect.bottom + dp(24)
        val stacked = legendOnSeparateLine(width)
        // Starts the body-fat plot 5dp below the legend line's ascent-adjusted baseline; a stacked
        // legend pushes it down one more row.
        val fatTop = legendBaseline - labels.ascent() + dp(5)
        val fatRect = RectF(
            leftAxis,
            fatTop + if (stacked) labelHeight else 0f,
            right,
            height - labelHeight - dp(13),
        )
        // Covers both plots so a drag anywhere over either one scrubs.
        scrubBounds.set(leftAxis, weightRect.top, right, maxOf(weightRect.bottom, fatRect.bottom))

        // Both plots share left and right edges, so this one mapping serves both. Example: a
        // 10-day range puts day 5 at half the width; a zero-length range centres every point.
        fun x(timestampMs: Long): Float {
            val relative = if (startMs == endMs) .5f
                else ((timestampMs - startMs).toDouble() / (endMs - startMs)).toFloat()
            return leftAxis + weightRect.width() * relative
        }
        fun point(point: Point) = PointF(x(point.timestampMs), weightScale.y(point.value, weightRect))
        canvas.drawText(weightLabel, 0f, -labels.ascent(), labels)
        drawScale(canvas, weightRect, weightScale, withMiddle = true)
        // Weight trend is drawn fully opaque with a gradient fill beneath.
        drawTrend(canvas, weightTrend.map(::point), weightRect, weightColor, dp(2.8f), 255, fill = true)
        // Every raw weight gets a faint dot under the trend.
        weights.forEach { drawDot(canvas, point(it), dp(2.6f), weightColor, alpha = 97) }
        // The final entry is drawn larger and ringed to mark the latest weighing.
        drawDot(canvas, point(weights.last()), dp(4.5f), weightColor, ringed = true)

        // Body-fat label, then the legend for measured and carried values.
        canvas.drawText(fatLabel, 0f, legendBaseline, labels)
        // Stacked legends start at the left on the next row; otherwise the legend ends near the
        // right edge on the title row.
        var legendX = if (stacked) 0f else width.toFloat() - legendWidth
        val legendY = if (stacked) legendBaseline + labelHeight else legendBaseline
        // Adding half of descent plus ascent (a negative sum) lifts the dot to the text's vertical
        // centre.
        val dotY = legendY + (labels.descent() + labels.ascent()) / 2f
        listOf(measuredLabel to false, carriedLabel to true).forEach { (text, ringed) ->
            drawDot(canvas, PointF(legendX + dp(4), dotY), dp(3.6f), fatColor, ringed)
            canvas.drawText(text, legendX + dp(11), legendY, labels)
            legendX += labels.measureText(text) + dp(19)
        }

        // Without measured values, a message is centred in the plot area, shortened with an
        // ellipsis if wider than the view.
        if (fatScale == null) {
            canvas.drawText(
                TextUtils.ellipsize(
                    emptyLabel,
                    TextPaint(labels),
                    width.toFloat(),
                    TextUtils.TruncateAt.END,
                ).toString(),
                maxOf(0f, (width - labels.measureText(emptyLabel)) / 2f),
                fatRect.centerY() - (labels.descent() + labels.ascent()) / 2f,
                labels,
            )
        } else {
            drawScale(canvas, fatRect, fatScale, withMiddle = false)
            fun fatPoint(point: Point) = PointF(x(point.timestampMs), fatScale.y(point.value, fatRect))
            // The body-fat trend is a thinner, semi-transparent line with no fill.
            drawTrend(canvas, fat.trend.map(::fatPoint), fatRect, fatColor, dp(2.0f), 140, false)
            // Carried dots go first so measured dots are drawn on top of them where they overlap.
            fat.carried.forEach { drawDot(canvas, fatPoint(it), dp(3.6f), fatColor, ringed = true) }
            fat.measured.forEach { drawDot(canvas, fatPoint(it), dp(3.6f), fatColor) }
        }

        val axisBaseline = height - dp(5) - labels.descent()
        val start = dateFormat.format(Instant.ofEpochMilli(startMs))
        // The midpoint is computed in Long milliseconds before conversion to an instant.
        val middle = dateFormat.format(Instant.ofEpochMilli(startMs + (endMs - startMs) / 2))
        val end = dateFormat.format(Instant.ofEpochMilli(endMs))
        val middleX = weightRect.centerX() - labels.measureText(middle) / 2f
        // Start and end can format to the same day even when the timestamps differ, so one centred
        // label is drawn instead of two identical ones.
        if (start == end) {
            canvas.drawText(middle, middleX, axisBaseline, labels)
        } else {
            val endX = weightRect.right - labels.measureText(end)
            canvas.drawText(start, weightRect.left, axisBaseline, labels)
            canvas.drawText(end, endX, axisBaseline, labels)
            // The middle date appears only if it differs from both ends and fits with at least 4dp
            // clear of each end label.
            if (middle != start && middle != end &&
                middleX > weightRect.left + labels.measureText(start) + dp(4) &&
                middleX + labels.measureText(middle) + dp(4) < endX
            ) {
                canvas.drawText(middle, middleX, axisBaseline, labels)
            }
        }

        // The scrub overlay is drawn last so it sits on top of both plots.
        activeReading?.let { reading ->
            val fatPoint = reading.bodyFat
            val point = point(reading.weight)
            paint.color = ink
            paint.strokeWidth = dp(1)
            canvas.drawLine(point.x, weightRect.top, point.x, weightRect.bottom, paint)
            drawDot(canvas, point, dp(5), weightColor, ringed = true)
            if (fatScale != null) {
                paint.color = ink
                paint.strokeWidth = dp(1)
                canvas.drawLine(point.x, fatRect.top, point.x, fatRect.bottom, paint)
                // The body-fat marker uses the weight's x position and is ringed when the value
                // was carried rather than measured.
                fatPoint?.let {
                    drawDot(
                        canvas,
                        PointF(point.x, fatScale.y(it.point.value, fatRect)),
                        dp(5),
                        fatColor,
                        ringed = !it.isMeasured,
                    )
                }
            }

            // Produces, for example, "23.4%", with the carried label appended after a middle dot
            // when the value was not measured.
            val sourceLabel = fatPoint?.let {
                buildString {
                    append(numberFormat.format(it.point.value)).append('%')
                    if (!it.isMeasured) append(" · ").append(carriedLabel)
                }
            }
            // The bubble holds the date, the weight in kg and, when present, the body-fat text.
            val bubbleLines = listOfNotNull(
                scrubDateFormat.format(Instant.ofEpochMilli(reading.weight.timestampMs)),
                "${numberFormat.format(reading.weight.value)} kg",
                sourceLabel,
            )
            val padding = dp(6)
            // Bubble width is capped at the view width and its left edge clamped so the bubble
            // never runs off either side.
            bubbleLines.let { lines ->
                val bubbleWidth = (lines.maxOf { labels.measureText(it) } + padding * 2f)
                    .coerceAtMost(width.toFloat())
                val bubbleHeight = labelHeight * lines.size + padding * 2f
                val left = (point.x - bubbleWidth / 2f).coerceIn(
                    0f,
                    maxOf(0f, width - bubbleWidth),
                )
                // The bubble goes to the half of the weight plot away from the selected point, so
                // it does not cover it.
                val top = if (point.y < weightRect.centerY()) weightRect.bottom - bubbleHeight
                    else weightRect.top
                paint.color = sheet
                canvas.drawRoundRect(left, top, left + bubbleWidth, top + bubbleHeight,
                    padding, padding, paint)
                // Each line is ellipsized to the bubble's inner width, which matters once the
                // width cap applies.
                lines.forEachIndexed { index, line ->
                    canvas.drawText(
                        TextUtils.ellipsize(
                            line,
                            TextPaint(labels),
                            maxOf(0f, bubbleWidth - padding * 2f),
                            TextUtils.TruncateAt.END,
                        ).toString(),
                        left + padding,
                        index * labelHeight + (top + padding - labels.ascent()),
                        labels,
                    )
                }
            }
        }
    }

    /**
     * Maps max to rect.top and min to rect.bottom. Example: min 70, max 75, top 20, height 100 put
     * 72.5 at y = 70. Lists built by scale always have max at least one above min, so the division
     * is never by zero.
     */
    private data class Scale(val min: Float, val max: Float) {
        fun y(value: Float, rect: RectF) =
            rect.top + rect.height() * ((max - value) / (max - min))
    }

    /**
     * minOf and maxOf require a non-empty list; onDraw calls this only after checking for weights
     * or measured body fat.
     */
    private fun List<Point>.scale(padding: Float) = Scale(
        floor(minOf { point -> point.value } - padding),
        ceil(maxOf { point -> point.value } + padding),
    )

    /**
     * Draws a hairline and its value at each tick, with labels in the left axis column, vertically
     * centred on their line.
     */
    private fun drawScale(canvas: Canvas, rect: RectF, scale: Scale, withMiddle: Boolean) {
        val values = if (withMiddle) listOf(scale.max, (scale.max + scale.min) / 2f, scale.min)
            else listOf(scale.max, scale.min)
        paint.color = hair
        paint.strokeWidth = dp(1)
        values.forEach { value ->
            val y = scale.y(value, rect)
            canvas.drawLine(rect.left, y, rect.right, y, paint)
            val text = numberFormat.format(value)
            canvas.drawText(text, 0f, y - (labels.descent() + labels.ascent()) / 2f, labels)
        }
    }

    /**
     * Joins points with cubic segments whose control points share the midpoint x and keep each
     * end's y, so every segment stays between its two y values and never overshoots them. Fewer
     * than two points draw nothing.
     */
    private fun drawTrend(
        canvas: Canvas,
        points: List<PointF>,
        rect: RectF,
        color: Int,
        width: Float,
        alpha: Int,
        fill: Boolean,
    ) {
        val first = points.takeIf { it.size >= 2 }?.first() ?: return
        val last = points.last()
        val curve = Path().apply {
            moveTo(first.x, first.y)
            for (index in 0 until points.lastIndex) {
                val a = points[index]
                val b = points[index + 1]
                val control = (a.x + b.x) / 2f
                cubicTo(control, a.y, control, b.y, b.x, b.y)
            }
        }
        // The fill closes the curve down to the plot bottom and fades from a light tint at the top
        // to fully transparent; alpha is set to full so it does not dim the gradient.
        if (fill) {
            paint.style = Paint.Style.FILL
            paint.alpha = 255
            paint.shader = LinearGradient(
                0f, rect.top, 0f, rect.bottom,
                ColorUtils.setAlphaComponent(color, 42),
                ColorUtils.setAlphaComponent(color, 0),
                Shader.TileMode.CLAMP,
            )
            val fillPath = Path(curve).apply {
                lineTo(last.x, rect.bottom)
                lineTo(first.x, rect.bottom)
                close()
            }
            canvas.drawPath(fillPath, paint)
            // Without clearing the shader, later lines and dots would be painted with the
            // gradient.
            paint.shader = null
        }
        paint.color = color
        paint.alpha = alpha
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = width
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawPath(curve, paint)
        // Leaves the paint in fill style, which drawDot and the bubble background rely on.
        paint.style = Paint.Style.FILL
    }

    /**
     * A ringed dot is filled with the sheet color and outlined in the given color; a plain dot is
     * filled with the color at the given alpha.
     */
    private fun drawDot(
        canvas: Canvas,
        point: PointF,
        radius: Float,
        color: Int,
        ringed: Boolean = false,
        alpha: Int = 255,
    ) {
        // Setting color also resets alpha, which is why alpha is set again right after, replacing
        // any value left by earlier drawing.
        paint.color = if (ringed) sheet else color
        paint.alpha = alpha
        canvas.drawCircle(point.x, point.y, radius, paint)
        if (ringed) {
            // Setting the color again gives the outline the color's own alpha rather than the
            // alpha argument.
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp(1.5f)
            canvas.drawCircle(point.x, point.y, radius, paint)
            paint.style = Paint.Style.FILL
        }
    }
}
