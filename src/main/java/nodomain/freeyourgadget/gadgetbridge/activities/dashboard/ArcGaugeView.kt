/*
 * The gauge of a tile: a 240-degree arc open at the bottom, drawn either as one progress over the
 * track or as coloured zone sections with a marker dot.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.google.android.material.color.MaterialColors
import nodomain.freeyourgadget.vitabridge.R

class ArcGaugeView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** One zone of the arc from [start] to [end] (0..1), coloured by colors[[index]]. */
    data class Section(val start: Float, val end: Float, val index: Int, val first: Boolean, val last: Boolean)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()
    private val trackColor = MaterialColors.getColor(context, R.attr.gauge_track, context.getColor(R.color.gauge_line_color))
    private var maxGaugeWidth = Int.MAX_VALUE
    private var progressColor = 0
    private var progress = -1f

    var colors: IntArray = IntArray(0)
    var sections: List<Section> = emptyList()
    var marker: Float = -1f
    var markerColor: Int = 0

    fun setMaxGaugeWidth(px: Int) {
        maxGaugeWidth = px
        requestLayout()
    }

    /** One progress in [color] filled to [fraction]; a negative fraction leaves the track empty. */
    fun setProgress(color: Int, fraction: Float) {
        progressColor = color
        progress = fraction
        sections = emptyList()
        marker = -1f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = minOf(MeasureSpec.getSize(widthMeasureSpec), maxGaugeWidth)
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        val stroke = size * 0.09f
        paint.strokeWidth = stroke
        oval.set(
            (width - size) / 2f + stroke, (height - size) / 2f + stroke,
            (width + size) / 2f - stroke, (height + size) / 2f - stroke,
        )
        paint.color = trackColor
        canvas.drawArc(oval, START, SWEEP, false, paint)
        if (sections.isNotEmpty()) {
            for (section in sections) {
                paint.color = colors.getOrElse(section.index) { trackColor }
                canvas.drawArc(oval, START + section.start * SWEEP, (section.end - section.start) * SWEEP, false, paint)
            }
            if (marker >= 0f) {
                val angle = Math.toRadians((START + marker * SWEEP).toDouble())
                val cx = oval.centerX() + oval.width() / 2f * Math.cos(angle).toFloat()
                val cy = oval.centerY() + oval.height() / 2f * Math.sin(angle).toFloat()
                paint.style = Paint.Style.FILL
                paint.color = markerColor
                canvas.drawCircle(cx, cy, stroke * 0.9f, paint)
                paint.style = Paint.Style.STROKE
            }
        } else if (progress > 0f) {
            paint.color = progressColor
            canvas.drawArc(oval, START, progress.coerceAtMost(1f) * SWEEP, false, paint)
        }
    }

    companion object {
        private const val START = 150f
        private const val SWEEP = 240f

        /** The zone of [segments] (shares of the arc) that [marker] falls into, or null without a marker. */
        fun zoneAt(segments: FloatArray, marker: Float): Int? {
            if (marker < 0f) return null
            var end = 0f
            for (index in segments.indices) {
                end += segments[index]
                if (segments[index] > 0f && marker <= end) return index
            }
            return segments.indexOfLast { it > 0f }.takeIf { it >= 0 }
        }
    }
}
