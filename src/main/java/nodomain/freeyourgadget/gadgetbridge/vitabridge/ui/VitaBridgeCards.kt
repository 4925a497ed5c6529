/*
 * Card and row helpers of the screens built in code: a surface card, a row with a switch, and a
 * hairline between rows.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.card.MaterialCardView

/** An empty card of [level] across the width, with [pad] dp of space below it. */
fun card(context: Context, level: VitaBridgeSurfaces.Level = VitaBridgeSurfaces.Level.SURFACE, pad: Int = 0): MaterialCardView =
    VitaBridgeSurfaces.card(context, level).apply {
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = context.dp(pad) }
    }

/** A row with a title, an optional subtitle and a switch; a tap anywhere flips it and calls [onChange]. */
fun switchRow(
    context: Context,
    title: CharSequence,
    checked: Boolean,
    subtitle: CharSequence? = null,
    onChange: (Boolean) -> Unit,
): VitaBridgeRowHandle {
    val switch = SwitchCompat(context).apply {
        isChecked = checked
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }
    val handle = row(context, title, subtitle, chevron = false) { switch.toggle() }
    handle.root.addView(switch)
    return handle
}

/** A hairline between two rows of [host]. */
fun addDivider(host: LinearLayout) = host.addDivider()
