/*
 * The views the welcome pages are built from: a card column, a feature row (icon tile, title and
 * detail), text labels, a tinted icon tile and the flow's buttons; and the theme choice the intro
 * page offers.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.AppTheme
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.dp
import nodomain.freeyourgadget.vitabridge.R

/** One theme the intro offers, with its label. */
data class ThemeOption(val theme: AppTheme, val label: Int)

/** A vertical card column on the page background, with rounded corners and inner padding. */
fun card(context: Context): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply {
        cornerRadius = context.dp(16).toFloat()
        setColor(context.getColor(R.color.vb_surface))
    }
    setPadding(context.dp(14), context.dp(12), context.dp(14), context.dp(12))
}

/** A text label from a string resource. */
fun label(context: Context, textRes: Int, sizeSp: Int, colorRes: Int, bold: Boolean): TextView =
    VitaBridgeDialogs.label(context, context.getText(textRes), sizeSp.toFloat(), colorRes, bold)

@JvmName("labelOf")
fun Context.label(textRes: Int, sizeSp: Int, colorRes: Int, bold: Boolean): TextView = label(this, textRes, sizeSp, colorRes, bold)

/** An icon on a rounded square of [tintRes], its corners [radiusDp] round. */
fun iconTile(context: Context, iconRes: Int, tintRes: Int, radiusDp: Int): ImageView = ImageView(context).apply {
    setImageResource(iconRes)
    imageTintList = ColorStateList.valueOf(context.getColor(R.color.vb_teal_ink))
    scaleType = ImageView.ScaleType.CENTER
    background = GradientDrawable().apply {
        cornerRadius = context.dp(radiusDp).toFloat()
        setColor(context.getColor(tintRes))
    }
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/** A row with an icon tile, a bold title and a detail line under it. */
fun feature(context: Context, iconRes: Int, titleRes: Int, detailRes: Int): LinearLayout = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, context.dp(8), 0, context.dp(8))
    addView(iconTile(context, iconRes, R.color.vb_teal_tint, 12), LinearLayout.LayoutParams(context.dp(40), context.dp(40)))
    addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(context, titleRes, 15, R.color.vb_ink, true))
        addView(label(context, detailRes, 13, R.color.vb_ink2, false))
    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = context.dp(12) })
}

/** A button of the welcome flow: PRIMARY filled, OUTLINE outlined, QUIET as bare text. */
fun welcomeButton(context: Context, textRes: Int, style: WelcomeButtonStyle, onClick: () -> Unit): AppCompatButton =
    when (style) {
        WelcomeButtonStyle.PRIMARY -> VitaBridgeButtons.full(context, context.getText(textRes), VitaBridgeButtons.Tone.PRIMARY, onClick = onClick)
        WelcomeButtonStyle.OUTLINE -> VitaBridgeButtons.full(context, context.getText(textRes), VitaBridgeButtons.Tone.SECONDARY, onClick = onClick)
        WelcomeButtonStyle.QUIET -> VitaBridgeButtons.full(context, context.getText(textRes), VitaBridgeButtons.Tone.TONAL, onClick = onClick).apply {
            background = null
        }
    }

/** Where the start page's links point: the project's repository and its documents folder. */
object Constants {
    val URI_VITABRIDGE_REPOSITORY: Uri = Uri.parse("https://git.example/vitabridge/VitaBridge/src/branch/main")
    const val DOCUMENTS_FOLDER = "docs"
}
