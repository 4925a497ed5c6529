/*
 * Small view helpers shared by the VitaBridge screens: dp to pixel conversion, the ripple press
 * feedback that buttons and rows draw over their own background, clipping and status bar insets,
 * card outlines for contrasting surfaces, and the chevron of rows that open another page.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.preference.PreferenceManager

import com.google.android.material.card.MaterialCardView

import com.google.android.material.color.MaterialColors

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettingsDataSource
import nodomain.freeyourgadget.vitabridge.R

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

    /** Lets the children of [view], and of every group nested in it, draw outside their bounds. */
    @JvmStatic
    fun disableClippingRecursively(view: View) {
        if (view !is ViewGroup) return
        view.clipChildren = false
        view.clipToPadding = false
        for (i in 0 until view.childCount) disableClippingRecursively(view.getChildAt(i))
    }

    /** Adds the status bar height to the top padding of [view] whenever insets are applied. */
    @JvmStatic
    fun applySystemTopPadding(view: View) {
        val top = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.statusBars()).top)
            insets
        }
    }

    /**
     * Whether cards get an outline against the page: the user's choice, or by default while the app
     * shows in dark mode.
     */
    @JvmStatic
    fun isContrastingSurfaces(context: Context): Boolean =
        ThemeSettingsDataSource(PreferenceManager.getDefaultSharedPreferences(context)).read().contrastingSurfaces
            ?: (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)

    /** Outlines every card in [view]'s tree while contrasting surfaces are on, and removes the outline otherwise. */
    @JvmStatic
    fun applyContrastingCardStrokes(view: View) {
        if (view is MaterialCardView) {
            view.strokeWidth = if (isContrastingSurfaces(view.context)) dp(view.context, 1) else 0
            view.strokeColor = view.context.getColor(R.color.vb_hair)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) applyContrastingCardStrokes(view.getChildAt(i))
    }

    /** A right-pointing chevron in the secondary text colour; decorative for accessibility. */
    @JvmStatic
    fun chevron(context: Context): ImageView = ImageView(context).apply {
        setImageResource(com.google.android.material.R.drawable.material_ic_keyboard_arrow_right_black_24dp)
        setColorFilter(MaterialColors.getColor(this, android.R.attr.textColorSecondary))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}

/** Pixels for [value] dp on this context's display. */
fun Context.dp(value: Int): Int = VitaBridgeUi.dp(this, value)

/** Pixels for [value] dp on [context]'s display. */
@JvmName("dpOf")
fun dp(context: Context, value: Int): Int = VitaBridgeUi.dp(context, value)

/** Adds the status bar height to this view's top padding whenever insets are applied. */
fun View.applySystemTopPadding() = VitaBridgeUi.applySystemTopPadding(this)

/** Draws the theme's press ripple over this view, clipped to corners of [radiusDp]. */
fun View.applyRippleForeground(radiusDp: Int) = VitaBridgeUi.applyRippleForeground(this, radiusDp)

/** Draws the theme's press ripple over [view], clipped to corners of [radiusDp]. */
@JvmName("applyRippleForegroundOf")
fun applyRippleForeground(view: View, radiusDp: Int) = VitaBridgeUi.applyRippleForeground(view, radiusDp)

/** A one-pixel hairline, inset by [start] dp at its start. */
fun Context.divider(start: Int = 0): View = View(this).apply {
    setBackgroundColor(getColor(nodomain.freeyourgadget.vitabridge.R.color.vb_hair))
    layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply { marginStart = dp(start) }
}

/** A surface card of the app's look. */
fun Context.card(): com.google.android.material.card.MaterialCardView =
    VitaBridgeSurfaces.card(this, VitaBridgeSurfaces.Level.SURFACE)
