/*
 * A settings page built in code: a content column, pois, that holds titled section cards of rows,
 * toggles, choice, action and segmented rows, dividers and labels. The column is either the shared
 * page chrome of an activity (VitaBridgePageScaffold) or a container that a fragment already has.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.card.MaterialCardView
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgePage(val ways: Context, val pois: LinearLayout) {
    constructor(activity: AppCompatActivity, title: String, deferInsetsToCaller: Boolean) :
        this(activity, VitaBridgePageScaffold.attach(activity, title, deferInsetsToCaller = deferInsetsToCaller).content)

    /** True while the page shows in dark mode. */
    val isWater: Boolean
        get() = ways.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun dp(value: Int): Int = ways.dp(value)

    fun label(text: CharSequence, sizeSp: Float, colorRes: Int, bold: Boolean): TextView =
        VitaBridgeDialogs.label(ways, text, sizeSp, colorRes, bold)

    /**
     * Adds a section card to the page, under [title] when one is given, else [topGapDp] below the
     * previous section; returns the card's column.
     */
    fun section(title: CharSequence? = null, topGapDp: Int = 12): LinearLayout {
        if (title != null) {
            pois.addView(label(title, 13f, R.color.vb_ink3, true).apply {
                setPadding(dp(4), dp(18), dp(4), dp(8))
            })
        }
        val body = LinearLayout(ways).apply { orientation = LinearLayout.VERTICAL }
        val card = VitaBridgeSurfaces.card(ways, VitaBridgeSurfaces.Level.SURFACE, 18)
        card.addView(body, LinearLayout.LayoutParams(-1, -2))
        pois.addView(card, LinearLayout.LayoutParams(-1, -2).apply { if (title == null) topMargin = dp(topGapDp) })
        return body
    }

    fun addDivider(host: LinearLayout) = host.addDivider()

    fun divider(host: LinearLayout) = host.addDivider()

    /** A row of a title, an optional subtitle and a switch; onChange gets every change of the switch. */
    fun toggle(
        host: LinearLayout,
        title: CharSequence,
        checked: Boolean,
        subtitle: CharSequence? = null,
        pinned: Boolean = true,
        onChange: (Boolean) -> Unit,
    ): SwitchCompat {
        val switch = SwitchCompat(ways).apply {
            isChecked = checked
            isEnabled = pinned
            setOnCheckedChangeListener { _, isChecked -> onChange(isChecked) }
        }
        host.addView(rowLayout().apply {
            addView(texts(title, subtitle).first, LinearLayout.LayoutParams(0, -2, 1f))
            addView(switch)
            if (pinned) setOnClickListener { switch.toggle() } else alpha = 0.5f
        })
        return switch
    }

    /** A row of a title, an optional subtitle and trailing view; returns the subtitle view. */
    fun row(
        host: LinearLayout,
        title: CharSequence,
        subtitle: CharSequence? = null,
        trailingView: View? = null,
        showChevron: Boolean = true,
        onClick: (() -> Unit)? = null,
    ): TextView {
        val (texts, subtitleView) = texts(title, subtitle)
        host.addView(rowLayout().apply {
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            trailingView?.let { addView(it) }
            if (onClick != null) {
                if (showChevron) addView(VitaBridgeUi.chevron(ways))
                setOnClickListener { onClick() }
                applyRippleForeground(18)
            }
        })
        return subtitleView
    }

    /** A row whose current value shows on its right; a tap lets the user choose another. Returns the value view. */
    fun choiceRow(
        host: LinearLayout,
        title: CharSequence,
        value: CharSequence,
        subtitle: CharSequence? = null,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): TextView {
        val valueView = label(value, 14f, R.color.vb_teal_ink, true).apply { gravity = Gravity.END }
        host.addView(rowLayout().apply {
            addView(texts(title, subtitle).first, LinearLayout.LayoutParams(0, -2, 1f))
            addView(valueView, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(8) })
            addView(VitaBridgeUi.chevron(ways))
            isEnabled = enabled
            if (enabled) {
                setOnClickListener { onClick() }
                applyRippleForeground(18)
            } else {
                alpha = 0.5f
            }
        })
        return valueView
    }

    /** A row with a summary under its title and a button labelled [actionLabel]; returns the summary view. */
    fun actionRow(
        host: LinearLayout,
        title: CharSequence,
        actionLabel: CharSequence,
        summary: CharSequence,
        enabled: Boolean = true,
        onClick: () -> Unit,
    ): TextView {
        val (texts, summaryView) = texts(title, summary)
        val button = VitaBridgeButtons.rowCapsule(ways, actionLabel, onClick = onClick, enabled = enabled)
        host.addView(rowLayout().apply {
            addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button)
        })
        return summaryView
    }

    /**
     * A row whose options are segments, [selected] highlighted; a tap on a segment selects it and
     * calls onSelect with its index. [stacked] puts the segments under the title. Returns the row.
     */
    fun segmentedRow(
        host: LinearLayout,
        title: CharSequence,
        labels: List<String>,
        selected: Int,
        subtitle: CharSequence?,
        stacked: Boolean,
        onSelect: (Int) -> Unit,
    ): View {
        val segments = LinearLayout(ways).apply {
            setPadding(dp(3), dp(3), dp(3), dp(3))
            setBackgroundResource(R.drawable.vb_bg_pill_sunk_outline)
        }
        val views = labels.map { text -> label(text, 13f, R.color.vb_ink2, true).apply { gravity = Gravity.CENTER } }
        fun highlight(index: Int) = views.forEachIndexed { i, view ->
            if (i == index) view.setBackgroundResource(R.drawable.vb_bg_pill_teal_solid) else view.background = null
            view.setTextColor(ways.getColor(if (i == index) R.color.vb_on_accent else R.color.vb_ink2))
        }
        views.forEachIndexed { index, view ->
            view.setPadding(dp(10), dp(6), dp(10), dp(6))
            view.setOnClickListener {
                highlight(index)
                onSelect(index)
            }
            segments.addView(view, if (stacked) LinearLayout.LayoutParams(0, -2, 1f) else LinearLayout.LayoutParams(-2, -2))
        }
        highlight(selected)
        val row = rowLayout()
        if (stacked) {
            row.orientation = LinearLayout.VERTICAL
            row.gravity = Gravity.NO_GRAVITY
            row.addView(texts(title, subtitle).first)
            row.addView(segments, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        } else {
            row.addView(texts(title, subtitle).first, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(segments)
        }
        host.addView(row)
        return row
    }

    /** Lets the user pick one of [options] (value to label) in a dialog; onPick gets the picked value. */
    fun showChoice(title: CharSequence, options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
        VitaBridgeDialogs.showSingleChoice(
            ways,
            title,
            options.map { VitaBridgeDialogs.ChoiceItem(it.second, null) },
            options.indexOfFirst { it.first == selected },
        ) { index -> onPick(options[index].first) }
    }

    /** Scrolls the page's scroll view to [row] and flashes the row's background. */
    fun reveal(row: View) {
        row.post {
            var parent = row.parent
            var top = row.top
            var child: View = row
            while (parent is View && parent !is ScrollView && parent !is NestedScrollView) {
                child = parent
                top += parent.top
                parent = parent.parent
            }
            when (parent) {
                is NestedScrollView -> parent.smoothScrollTo(0, (top - dp(24)).coerceAtLeast(0))
                is ScrollView -> parent.smoothScrollTo(0, (top - dp(24)).coerceAtLeast(0))
            }
            val tint = ways.getColor(R.color.vb_teal_tint)
            ValueAnimator.ofArgb(tint, Color.TRANSPARENT).apply {
                duration = 1600
                addUpdateListener { row.setBackgroundColor(it.animatedValue as Int) }
                start()
            }
        }
    }

    private fun texts(title: CharSequence, subtitle: CharSequence?): Pair<LinearLayout, TextView> {
        val texts = LinearLayout(ways).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(label(title, 15f, R.color.vb_ink, false))
        val subtitleView = label(subtitle ?: "", 12.5f, R.color.vb_ink3, false)
        if (subtitle == null) subtitleView.visibility = View.GONE
        texts.addView(subtitleView)
        return texts to subtitleView
    }

    private fun rowLayout() = LinearLayout(ways).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(56)
        setPadding(dp(16), dp(10), dp(12), dp(10))
    }

    companion object {
        fun divider(host: LinearLayout) = host.addDivider()
    }
}
