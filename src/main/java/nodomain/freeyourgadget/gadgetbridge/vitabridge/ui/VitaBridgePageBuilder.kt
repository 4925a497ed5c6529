/*
 * The page pieces of the cloud account screen: a page in the shared chrome whose content column
 * (pois) holds section cards, rows with an optional icon badge and chevron, rows with an action
 * capsule, dividers, and the screen's guard that logs an uncaught error before the app stops.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

class VitaBridgePageBuilder(private val activity: AppCompatActivity, title: String, showEdge: Boolean) {
    val pois: LinearLayout = VitaBridgePageScaffold.attach(activity, title, deferInsetsToCaller = !showEdge).content

    /** Adds a section card, under a title when one is given; returns the card's column. */
    fun section(title: CharSequence? = null, bottomGapDp: Int = 0): LinearLayout {
        if (title != null) {
            pois.addView(VitaBridgeDialogs.label(activity, title, 13f, R.color.vb_ink3, true).apply {
                setPadding(activity.dp(4), activity.dp(18), activity.dp(4), activity.dp(8))
            })
        }
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = activity.dp(18).toFloat()
                setColor(activity.getColor(R.color.vb_surface))
            }
        }
        pois.addView(body, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = if (title == null) activity.dp(12) else 0
            bottomMargin = activity.dp(bottomGapDp)
        })
        return body
    }

    /** A row of a title and an optional subtitle, badge and chevron; a tap runs [onClick] while [enabled]. */
    fun row(
        section: LinearLayout,
        title: CharSequence,
        subtitle: CharSequence? = null,
        badge: VitaBridgeRows.IconBadge? = null,
        enabled: Boolean = true,
        chevron: Boolean = false,
        onClick: (() -> Unit)? = null,
    ): View {
        val view = rowLayout(activity, title, subtitle, enabled).apply {
            badge?.let { addView(VitaBridgeRows.badgeView(activity, it), 0) }
            if (chevron) addView(TextView(activity).apply { text = "›"; textSize = 20f; setTextColor(activity.getColor(R.color.vb_ink3)) })
            if (onClick != null && enabled) {
                setOnClickListener { onClick() }
                applyRippleForeground(18)
            }
        }
        section.addView(view)
        return view
    }
}

object VitaBridgeRows {
    /** A row's leading icon in [ink] on a round [tint] backing. */
    data class IconBadge(val icon: Int, val ink: Int, val tint: Int)

    internal fun badgeView(context: Context, badge: IconBadge) = ImageView(context).apply {
        setImageResource(badge.icon)
        setColorFilter(context.getColor(badge.ink))
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(badge.tint))
        }
        val pad = context.dp(8)
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(context.dp(40), context.dp(40)).apply { marginEnd = context.dp(12) }
    }
}

/** A built row; [root] goes into the section. */
class VitaBridgeRowHandle(val root: LinearLayout, val subtitleView: TextView?)

/** A row whose trailing capsule [actionLabel] runs [onAction]. */
fun actionRow(
    context: Context,
    title: CharSequence,
    actionLabel: CharSequence,
    subtitle: CharSequence? = null,
    tone: VitaBridgeButtons.Tone = VitaBridgeButtons.Tone.SECONDARY,
    enabled: Boolean = true,
    onAction: () -> Unit,
): VitaBridgeRowHandle {
    val root = rowLayout(context, title, subtitle, enabled)
    root.addView(VitaBridgeButtons.rowCapsule(context, actionLabel, tone, onClick = onAction, enabled = enabled))
    return VitaBridgeRowHandle(root, root.findViewWithTag("subtitle"))
}

/** A row with an optional trailing label (or chevron); a tap anywhere runs [onClick]. */
fun row(
    context: Context,
    title: CharSequence,
    subtitle: CharSequence? = null,
    actionLabel: CharSequence? = null,
    chevron: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
): VitaBridgeRowHandle {
    val root = rowLayout(context, title, subtitle, enabled)
    val trailing = actionLabel ?: if (chevron) "›" else null
    trailing?.let { root.addView(VitaBridgeDialogs.label(context, it, 13f, R.color.vb_teal_ink, true)) }
    if (enabled) {
        root.setOnClickListener { onClick() }
        root.applyRippleForeground(18)
    }
    return VitaBridgeRowHandle(root, root.findViewWithTag("subtitle"))
}

private fun rowLayout(context: Context, title: CharSequence, subtitle: CharSequence?, enabled: Boolean) = LinearLayout(context).apply {
    gravity = Gravity.CENTER_VERTICAL
    minimumHeight = context.dp(56)
    setPadding(context.dp(16), context.dp(10), context.dp(12), context.dp(10))
    alpha = if (enabled) 1f else 0.5f
    val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    texts.addView(VitaBridgeDialogs.label(context, title, 15f, R.color.vb_ink, false))
    subtitle?.let { texts.addView(VitaBridgeDialogs.label(context, it, 12.5f, R.color.vb_ink3, false).apply { tag = "subtitle" }) }
    addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
}

/** A hairline between two rows of a section. */
fun LinearLayout.addDivider() {
    addView(View(context).apply { setBackgroundColor(context.getColor(R.color.vb_sunk)) },
        LinearLayout.LayoutParams(-1, 1).apply { marginStart = context.dp(16); marginEnd = context.dp(16) })
}

/**
 * Logs any uncaught error of the app with the screen it happened on before the previous handler
 * (normally the one that stops the app) runs; with [once] a second call keeps the first guard.
 */
fun installVitaBridgeGlobalExceptionBoundary(activity: Activity, once: Boolean) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    if (once && previous is VitaBridgeExceptionBoundary) return
    Thread.setDefaultUncaughtExceptionHandler(VitaBridgeExceptionBoundary(activity.javaClass.simpleName, previous))
}

private class VitaBridgeExceptionBoundary(
    private val screen: String,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        LoggerFactory.getLogger(VitaBridgeExceptionBoundary::class.java).error("Uncaught error on {} in {}", thread.name, screen, error)
        previous?.uncaughtException(thread, error)
    }
}
