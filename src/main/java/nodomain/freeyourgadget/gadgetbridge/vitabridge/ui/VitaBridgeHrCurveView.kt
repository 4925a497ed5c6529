/*
 * The heart-rate curve of a workout: the series drawn left to right over the view's width and
 * scaled between its lowest and highest value, with the area under the line tinted.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import nodomain.freeyourgadget.vitabridge.R

/**
 * Draws a list of beats per minute as a line across the view's full width, scaled between the
 * series' lowest and highest value. The area under the line is filled with a tint. setSeries swaps
 * the data, updates the accessibility description and asks for a redraw.
 */
class VitaBridgeHrCurveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var series: List<Int> = emptyList()
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(2).toFloat()
        color = context.getColor(R.color.vb_coral)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.vb_coral_tint) }

    fun setSeries(bpms: List<Int>) {
        series = bpms
        // An empty list clears the description; otherwise it gives the range, such as 58–142 bpm.
        contentDescription = if (bpms.isEmpty()) null else "${bpms.min()}–${bpms.max()} bpm"
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A line needs two points, and nothing is drawn before the view has a width.
        if (series.size < 2 || width == 0) return
        val low = series.min() - 5f
        // There are five bpm of room on either side: values 60 to 120 give a low of 55 and a span
        // of 70, so 60 sits 5/70 of the height above the bottom.
        val span = (series.max() + 5f - low).coerceAtLeast(1f)
        val pad = line.strokeWidth
        val h = height - 2 * pad
        val path = Path()
        series.forEachIndexed { i, bpm ->
            val x = i * width.toFloat() / (series.size - 1)
            val y = pad + h - (bpm - low) / span * h
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // A copy of the line, closed along the bottom edge, forms the tinted area; it is filled
        // first so the line is drawn over it.
        val area = Path(path).apply {
            lineTo(width.toFloat(), height.toFloat())
            lineTo(0f, height.toFloat())
            close()
        }
        canvas.drawPath(area, fill)
        canvas.drawPath(path, line)
    }
}
