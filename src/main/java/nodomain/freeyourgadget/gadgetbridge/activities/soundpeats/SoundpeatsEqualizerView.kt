/*
 * Draws the gains as a line with a dot for each band over a centre line at 0 dB, and turns touches
 * back into gains. x() and y() map a band index and a dB value to pixels, and onTouchEvent inverts
 * y() so a band's point lands where the finger is. Until setGains supplies values, the list is
 * empty and touches are ignored.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.soundpeats

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * The equalizer curve: one point per band from -12 dB (bottom) to +12 dB (top). Dragging moves
 * the nearest band's point in half-dB steps; the new gains go to the listener when the finger
 * lifts.
 */
class SoundpeatsEqualizerView(context: Context) : View(context) {
    private var gains: List<Double> = emptyList()
    private var onGainsChanged: ((List<Double>) -> Unit)? = null
    private val density = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2.5f * density; color = 0xFF1F8A7A.toInt()
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1F8A7A.toInt() }
    private val axis = Paint().apply { color = 0xFFB8BEC6.toInt(); strokeWidth = density }

    /**
     * Copies the list, so later changes by the caller do not reach the drawn curve.
     */
    fun setGains(values: List<Double>) {
        gains = values.toList()
        invalidate()
    }

    fun setOnGainsChanged(listener: (List<Double>) -> Unit) {
        onGainsChanged = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (140 * density).toInt())
    }

    /**
     * Bands sit evenly between points 12 dp in from each edge: at width 1000 px, density 2 and 5
     * bands, x(0) = paddingLeft + 24 and each step is (1000 - 48) / 4 = 238 px. With one band or
     * none, the point sits in the middle.
     */
    private fun x(i: Int) = if (gains.size < 2) width / 2f else paddingLeft + 12 * density + i * (width - 24 * density) / (gains.size - 1)
    /**
     * 0 dB is the vertical centre and ±12 dB lie 8 dp from the edges: at height 280 px and density
     * 2, y(12) = 140 - 124 = 16.
     */
    private fun y(db: Double) = (height / 2f - db / 12.0 * (height / 2f - 8 * density)).toFloat()

    override fun onDraw(canvas: Canvas) {
        canvas.drawLine(0f, height / 2f, width.toFloat(), height / 2f, axis)
        val path = Path()
        gains.forEachIndexed { i, g -> if (i == 0) path.moveTo(x(i), y(g)) else path.lineTo(x(i), y(g)) }
        canvas.drawPath(path, line)
        gains.forEachIndexed { i, g -> canvas.drawCircle(x(i), y(g), 4 * density, dot) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gains.isEmpty()) return false
        val band = gains.indices.minByOrNull { kotlin.math.abs(x(it) - event.x) }!!
        val db = ((height / 2f - event.y) / (height / 2f - 8 * density) * 12.0).coerceIn(-12.0, 12.0)
        // Snaps to half-dB steps: 3.3 dB doubles to 6.6, rounds to 7 and becomes 3.5.
        gains = gains.toMutableList().also { it[band] = (db * 2).roundToInt() / 2.0 }
        invalidate()
        // Moves only redraw; the listener hears the new gains once, on ACTION_UP.
        if (event.action == MotionEvent.ACTION_UP) onGainsChanged?.invoke(gains)
        return true
    }
}
