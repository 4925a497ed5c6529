/*
 * The app's card surfaces. Two levels, SURFACE and NESTED: a card on the page background, and a
 * card inside another surface such as a sheet, drawn sunk in.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.LinearLayout

import com.google.android.material.card.MaterialCardView

import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeSurfaces {
    enum class Level {
        SURFACE,
        NESTED,
    }

    /** An empty card of [level] with rounded corners and no elevation. */
    fun card(context: Context, level: Level, radiusDp: Int = 16): MaterialCardView =
        MaterialCardView(context).apply {
            radius = VitaBridgeUi.dp(context, radiusDp).toFloat()
            cardElevation = 0f
            strokeWidth = 0
            setCardBackgroundColor(context.getColor(if (level == Level.SURFACE) R.color.vb_surface else R.color.vb_sunk))
        }

    /** A card of [level] and the padded vertical column inside it that takes the content. */
    fun cardContainer(context: Context, level: Level): Pair<MaterialCardView, LinearLayout> {
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = VitaBridgeUi.dp(context, 12)
            setPadding(pad, pad, pad, pad)
        }
        val card = card(context, level)
        card.addView(column)
        return card to column
    }
}
