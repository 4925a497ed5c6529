/*
 * Draws a workout route: the simplified track fitted into the view (north up, longitudes scaled by
 * the latitude), a dot at each kilometre, green start and red finish dots, over an optional
 * basemap bitmap. renderOptionalBasemap draws the plain basemap: the canvas colour with a grid of
 * one-kilometre squares in the same projection as the route.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSummary
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeRouteCanvasView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var summary: TrackSummary? = null
    private var basemap: Bitmap? = null
    private val route = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.dp(3).toFloat()
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        color = context.getColor(R.color.vb_teal)
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setTrackSummary(summary: TrackSummary, basemap: Bitmap?) {
        this.summary = summary
        this.basemap = basemap
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        basemap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        val track = summary ?: return
        val projection = Projection(track, width, height, context.dp(16).toFloat())
        val path = Path()
        track.simplifiedPoints.forEachIndexed { i, p ->
            val (x, y) = projection.xy(p.lat, p.lon)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, route)
        val radius = context.dp(4).toFloat()
        dot.color = context.getColor(R.color.vb_teal_ink)
        for (index in track.kmMarkerIndices) {
            val p = track.validPoints.getOrNull(index) ?: continue
            val (x, y) = projection.xy(p.lat, p.lon)
            canvas.drawCircle(x, y, radius * 0.75f, dot)
        }
        val start = track.validPoints.first()
        val end = track.validPoints.last()
        dot.color = context.getColor(R.color.vb_leaf)
        projection.xy(start.lat, start.lon).let { (x, y) -> canvas.drawCircle(x, y, radius * 1.5f, dot) }
        dot.color = context.getColor(R.color.vb_coral)
        projection.xy(end.lat, end.lon).let { (x, y) -> canvas.drawCircle(x, y, radius * 1.5f, dot) }
    }

    /** Equirectangular projection of the track's bounds into the view, keeping the aspect ratio. */
    private class Projection(track: TrackSummary, width: Int, height: Int, pad: Float) {
        private val lonScale = cos(Math.toRadians((track.minLat + track.maxLat) / 2))
        private val spanX = ((track.maxLon - track.minLon) * lonScale).coerceAtLeast(1e-6)
        private val spanY = (track.maxLat - track.minLat).coerceAtLeast(1e-6)
        private val scale = minOf((width - 2 * pad) / spanX, (height - 2 * pad) / spanY)
        private val offsetX = (width - spanX * scale) / 2
        private val offsetY = (height - spanY * scale) / 2
        private val minLon = track.minLon
        private val maxLat = track.maxLat
        val metersPerPixel = 111_320.0 / scale

        fun xy(lat: Double, lon: Double): Pair<Float, Float> =
            (offsetX + (lon - minLon) * lonScale * scale).toFloat() to (offsetY + (maxLat - lat) * scale).toFloat()
    }

    companion object {
        /** Whether offline map files are installed to draw routes on; this program holds none. */
        fun hasOfflineMaps(context: Context): Boolean = false

        /** The basemap for [summary] at the view size, or null for an empty view. */
        suspend fun renderOptionalBasemap(width: Int, height: Int, summary: TrackSummary, context: Context): Bitmap? =
            withContext(Dispatchers.Default) {
                if (width <= 0 || height <= 0) return@withContext null
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(context.getColor(R.color.vb_sunk))
                val grid = Paint().apply {
                    color = context.getColor(R.color.vb_hair)
                    strokeWidth = context.dp(1).toFloat()
                }
                val step = (1000.0 / Projection(summary, width, height, context.dp(16).toFloat()).metersPerPixel).toFloat()
                if (step >= context.dp(12)) {
                    var x = 0f
                    while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), grid); x += step }
                    var y = 0f
                    while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, grid); y += step }
                }
                bitmap
            }
    }
}
