/*
 * Base of the tabs that show their content as a column of cards: builds one compact card from its
 * texts and the spacing between cards.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView

import nodomain.freeyourgadget.vitabridge.R

abstract class VitaBridgeCardBlockFragment : Fragment() {
    /** A tappable card with the title, the value in large type and the subtitle, in that order. */
    protected fun cardBlock(context: Context, spec: VitaBridgeTodayFragmentCompactCardSpec): MaterialCardView {
        val (card, column) = VitaBridgeSurfaces.cardContainer(context, VitaBridgeSurfaces.Level.SURFACE)
        column.addView(TextView(context).apply {
            text = spec.title
            textSize = 13f
            setTextColor(context.getColor(R.color.vb_ink2))
        })
        column.addView(TextView(context).apply {
            text = spec.valueSpannable
            textSize = 24f
            setTypeface(null, Typeface.BOLD)
            setTextColor(context.getColor(R.color.vb_ink))
        })
        column.addView(TextView(context).apply {
            text = spec.subtitle
            textSize = 12f
            setTextColor(context.getColor(R.color.vb_ink3))
        })
        card.isClickable = true
        card.isFocusable = true
        VitaBridgeUi.applyRippleForeground(card, 16)
        return card
    }

    /** Full width with a gap below each card. */
    protected fun cardParams(context: Context) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = VitaBridgeUi.dp(context, 10) }
}
