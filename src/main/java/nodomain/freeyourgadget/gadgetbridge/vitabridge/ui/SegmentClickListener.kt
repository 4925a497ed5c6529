/*
 * Click handler fixed to one segment index. A tap passes the shared track, segment list, slide
 * flag and context to applySelection, then reports the index.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View

import java.util.ArrayList

/** Applies the selection for the tapped segment, then reports its index. */
class SegmentClickListener(
    private val index: Int,
    private val onSelected: (Int) -> Unit,
    private val track: VitaBridgeSegmentedControl.SlidingTrack,
    private val segments: ArrayList<View>,
    private val slideSelection: Boolean,
    private val context: Context,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        VitaBridgeSegmentedControl.applySelection(track, segments, slideSelection, context, index)
        // This runs second, so a callback that reads the track or segments sees them after
        // applySelection has run.
        onSelected(index)
    }
}
