package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSummary

/**
 * Renders the route basemap once the view has a real size, then gives it to the canvas. The
 * listener removes itself on its first callback, so it runs at most once. It skips zero-sized
 * layouts. It renders on the activity's lifecycle scope and applies the bitmap only if the
 * activity is still alive and still shows the same TrackSummary object.
 */
class VitaBridgeWorkoutDetailActivityBasemapLayoutListener(
    private val activity: VitaBridgeWorkoutDetailActivity,
    private val summary: TrackSummary,
    private val canvasView: VitaBridgeRouteCanvasView
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The listener is removed before the size check, so a first layout with zero width or
        // height ends the listener without rendering.
        view.removeOnLayoutChangeListener(this)
        val width = view.width
        val height = view.height
        if (width <= 0 || height <= 0) return
        activity.lifecycleScope.launch {
            val bitmap = VitaBridgeRouteCanvasView.renderOptionalBasemap(width, height, summary, activity)
            // Skip if the activity is gone or a different track is shown by now.
            if (bitmap != null &&
                !activity.isFinishing &&
                !activity.isDestroyed &&
                activity.currentTrackSummary === summary
            ) {
                canvasView.setTrackSummary(summary, bitmap)
            }
        }
    }
}
