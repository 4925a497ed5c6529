/*
 * Holds dialog helpers, including a scroll view that limits its own height to a fraction of the
 * screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.View
import android.widget.ScrollView
import androidx.core.os.BuildCompat
import kotlin.math.min

object VitaBridgeDialogs {

    /**
     * A [ScrollView] whose height is capped at [screenFraction] of the screen height,
     * or at the offered height if that is smaller.
     */
    internal class CappedScrollView(context: Context) : ScrollView(context) {
        /**
         * It stays 0 until set, and a fraction of 0 gives a maximum height of 0, so callers must
         * set it before the first measure.
         */
        var screenFraction = 0f

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val screenHeight = BuildCompat.Api30Impl.dp(context, resources.configuration.screenHeightDp)
            val maxHeight = (screenHeight * screenFraction).toInt()
            // Both branches produce an AT_MOST spec, so even an EXACTLY parent size becomes an
            // upper limit. For example, a 2000 px screen with fraction 0.6 and an offered 800 px
            // gives AT_MOST 800.
            val cappedHeightSpec = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
            } else {
                View.MeasureSpec.makeMeasureSpec(min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec)), View.MeasureSpec.AT_MOST)
            }
            super.onMeasure(widthMeasureSpec, cappedHeightSpec)
        }
    }
}
