/*
 * Receives a finished watchface preview, clears the file's loading mark, caches the result in the
 * activity's preview map and redraws the activity unless it is destroyed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.io.File

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver.PreviewCallback
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfacePreviewResolver.PreviewResult

internal class VitaBridgeWatchfaceActivityPreviewCallback(private var activity: VitaBridgeWatchfaceActivity, private var file: File): PreviewCallback {
    override fun onResult(result: PreviewResult) {
        activity.loadingPreviews.remove(file)
        // Only cache the preview while the watchface file still exists
        if (file.isFile) activity.previews[file] = result
        // Skipping render once destroyed avoids drawing a torn-down activity.
        if (!activity.isDestroyed) activity.render()
    }
}
