/*
 * A settings page built in code: the shared page chrome (VitaBridgePageScaffold) whose content
 * column, pois, holds titled section cards of rows, toggles, dividers and labels.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgePage(private val activity: AppCompatActivity, title: String, deferInsetsToCaller: Boolean) {
    val pois: LinearLayout = VitaBridgePageScaffold.attach(activity, title, deferInsetsToCaller = deferInsetsToCaller).content

    fun dp(value: Int): Int = activity.dp(value)

    fun label(text: CharSequence, sizeSp: Float, colorRes: Int, bold: Boolean): TextView =
        VitaBridgeDialogs.label(activity, text, sizeSp, colorRes, bold)

    /** Adds a section title and its card to the page; returns the card's column. */
    fun section(title: CharSequence): LinearLayout {
        pois.addView(label(title, 13f, R.color.vb_ink3, true).apply {
            setPadding(dp(4), dp(18), dp(4), dp(8))
        })
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(activity.getColor(R.color.vb_surface))
            }
        }
        pois.addView(body, LinearLayout.LayoutParams(-1, -2))
        return body
    }

    fun addDivider(host: LinearLayout) {
        host.addView(View(activity).apply { setBackgroundColor(activity.getColor(R.color.vb_sunk)) },
            LinearLayout.LayoutParams(-1, 1).apply { marginStart = dp(16); marginEnd = dp(16) })
    }

    /** A row of a title and switch; onChange gets every change of the switch. */
    fun toggle(host: LinearLayout, title: CharSequence, checked: Boolean, onChange: (Boolean) -> Unit): SwitchCompat {
        val switch = SwitchCompat(activity).apply {
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        }
        host.addView(rowLayout().apply {
            addView(label(title, 15f, R.color.vb_ink, false), LinearLayout.LayoutParams(0, -2, 1f))
            addView(switch)
            setOnClickListener { switch.toggle() }
        })
        return switch
    }

    /** A row of a title, an optional subtitle and trailing view; returns the subtitle view. */
    fun row(
        host: LinearLayout,
        title: CharSequence,
        subtitle: CharSequence? = null,
        trailingView: View? = null,
        onClick: (() -> Unit)? = null,
    ): TextView? {
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(label(title, 15f, R.color.vb_ink, false))
        val subtitleView = subtitle?.let { label(it, 12.5f, R.color.vb_ink3, false) }
        subtitleView?.let { texts.addView(it) }
        host.addView(rowLayout().apply {
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            trailingView?.let { addView(it) }
            if (onClick != null) {
                setOnClickListener { onClick() }
                applyRippleForeground(18)
            }
        })
        return subtitleView
    }

    private fun rowLayout() = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        setPadding(dp(16), dp(10), dp(12), dp(10))
    }
}
