/*
 * A NestedScrollView whose measured height never exceeds maxPreviewHeightPx. onMeasure turns the
 * height spec into AT_MOST of the smaller limit: an UNSPECIFIED spec with a 500px cap gives
 * AT_MOST 500, and EXACTLY 300 gives AT_MOST 300.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.core.widget.NestedScrollView

class SetupPreviewScrollView(
    activity: VitaBridgeDataOutletsActivity,
    private val maxPreviewHeightPx: Int,
) : NestedScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cappedHeightSpec = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            MeasureSpec.makeMeasureSpec(maxPreviewHeightPx, MeasureSpec.AT_MOST)
        } else {
            MeasureSpec.makeMeasureSpec(
                minOf(maxPreviewHeightPx, MeasureSpec.getSize(heightMeasureSpec)),
                MeasureSpec.AT_MOST,
            )
        }
        super.onMeasure(widthMeasureSpec, cappedHeightSpec)
    }
}
