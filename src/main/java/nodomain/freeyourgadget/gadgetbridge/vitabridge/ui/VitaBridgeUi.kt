/*
 * Small view helpers shared by the VitaBridge screens: dp to pixel conversion and the ripple
 * press feedback that buttons and rows draw over their own background.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View

import com.google.android.material.color.MaterialColors

import kotlin.math.roundToInt

object VitaBridgeUi {
    /** Pixels for [value] dp on this context's display. */
    @JvmStatic
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /** Draws the theme's press ripple over [view], clipped to corners of [radiusDp]. */
    @JvmStatic
    fun applyRippleForeground(view: View, radiusDp: Int) {
        val mask = GradientDrawable().apply {
            cornerRadius = dp(view.context, radiusDp).toFloat()
            setColor(Color.WHITE)
        }
        val highlight = MaterialColors.getColor(view, android.R.attr.colorControlHighlight)
        view.foreground = RippleDrawable(ColorStateList.valueOf(highlight), null, mask)
    }
}

/** Pixels for [value] dp on this context's display. */
fun Context.dp(value: Int): Int = VitaBridgeUi.dp(this, value)
