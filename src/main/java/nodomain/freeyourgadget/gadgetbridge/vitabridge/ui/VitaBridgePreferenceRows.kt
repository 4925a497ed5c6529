/*
 * Styles preference rows inside a RecyclerView as grouped cards. The row path starts at styleRow,
 * which asks isPositionCategory and computeGroupFlags about neighbouring items, classifies the row
 * into a RowSpec, tightens controls with tightenInteractiveControls and then adds or removes a
 * trailing widget. Those row helpers share one piece of view state, the child tagged
 * "vb_pref_trailing_widget", which they find, reuse or remove.
 */
@file:JvmName("VitaBridgePreferenceRows")

package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.DialogPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.SeekBarPreference
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePreferenceStyler.ActionVerb
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePreferenceStyler.RowKind
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePreferenceStyler.RowSpec
import nodomain.freeyourgadget.vitabridge.R

/**
 * Whether the item at [position] is the first and the last row of its group.
 */
fun RecyclerView.computeGroupFlags(position: Int): Pair<Boolean, Boolean> {
    // Returns (isFirst, isLast) for a row's visual group, where groups are runs of rows separated
    // by category headers. With no adapter, the row is treated as standing alone.
    val adapterCount = adapter?.itemCount ?: return true to true
    // Out-of-range positions, including RecyclerView.NO_POSITION (-1), count as both first and
    // last, so styleRow rounds all four corners of such a row.
    if (position < 0 || position >= adapterCount) return true to true
    // Position 5 after a header at 4 is first; if 6 is also a header, it is last as well.
    val isTopGroup = position == 0 || isPositionCategory(position - 1)
    val isBottomGroup = position == adapterCount - 1 || isPositionCategory(position + 1)
    return isTopGroup to isBottomGroup
}

/**
 * Whether the item at [position] is a [PreferenceCategory] header.
 */
fun RecyclerView.isPositionCategory(position: Int): Boolean {
    // For a preference adapter, the answer comes from the item type. For any other adapter, it is
    // guessed from the bound row view.
    val rvAdapter = adapter
    // A missing adapter or an out-of-range position answers false, which computeGroupFlags reads
    // as no header next to the row.
    if (rvAdapter == null || position < 0 || position >= rvAdapter.itemCount) return false
    if (rvAdapter is PreferenceGroupAdapter) {
        val pref = rvAdapter.getItem(position)
        if (pref is PreferenceCategory) return true
    } else {
        // Only rows currently bound to a view holder can be checked this way, so an off-screen
        // neighbour yields false.
        val viewHolder = findViewHolderForAdapterPosition(position)
        val child = viewHolder?.itemView ?: return false
        // A row with no widget frame that also ignores clicks is taken to be a header.
        if (child.findViewById<View?>(android.R.id.widget_frame) == null && !child.isClickable) {
            return true
        }
    }
    return false
}

/**
 * Removes the first view under root that has the trailing-widget tag, if any. Other rows are
 * unaffected because the search is limited to root.
 */
fun removeTrailingWidget(root: View) {
    root.findViewWithTag<View?>("vb_pref_trailing_widget")?.let { tagged ->
        (tagged.parent as? ViewGroup)?.removeView(tagged)
    }
}

/**
 * Shows a tonal pill with label in widgetFrame, in the danger tone when danger is true. It reuses
 * the current tagged pill when possible, so rebinding a row does not build a new view.
 */
fun setTrailingActionPill(
    context: Context,
    widgetFrame: ViewGroup,
    label: String,
    danger: Boolean,
) {
    widgetFrame.visibility = View.VISIBLE
    val tone = if (danger) VitaBridgeButtons.Tone.DANGER_TONAL else VitaBridgeButtons.Tone.TONAL
    val existing = widgetFrame.findViewWithTag<View?>("vb_pref_trailing_widget")
    // Reuse requires the tagged view to be a FrameLayout that holds R.id.vb_button_pill. A chevron
    // ImageView left from a navigation binding fails this test and is replaced.
    if (existing is FrameLayout && existing.findViewById<View?>(R.id.vb_button_pill) != null) {
        // Fast path: update in-place, no inflate.
        VitaBridgeButtons.updateRowCapsule(existing, label, tone)
    } else {
        // Rebuild path.
        if (existing != null) widgetFrame.removeView(existing)
        // The tag is set on the new view so later calls, removeTrailingWidget and
        // tightenInteractiveControls can find it or skip it.
        widgetFrame.addView(VitaBridgeButtons.rowCapsule(context, label, tone).apply { tag = "vb_pref_trailing_widget" })
    }
    // This runs on both paths, so a reused pill ends up in the same state as a fresh one.
    widgetFrame.findViewWithTag<View>("vb_pref_trailing_widget")?.apply {
        visibility = View.VISIBLE
        // The pill takes no clicks or focus itself, which leaves interaction to the row it sits
        // in.
        isClickable = false
        isFocusable = false
        isEnabled = false
        alpha = 1f
        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_VERTICAL
    }
}

/**
 * Restyles one bound preference row, root, as a card inside rv. The style depends on whether the
 * row is a header and, if not, on a RowSpec built from the Preference and the views. It must run
 * after binding because it reads the current title, summary, icon drawable, clickability and
 * enabled state. Both branches reset background, padding and alpha, so a recycled view takes on
 * its new kind.
 */
fun styleRow(context: Context, rv: RecyclerView, root: View) {
    val pos = rv.getChildAdapterPosition(root)
    // The Preference is looked up only for a preference adapter and an index inside
    // mVisiblePreferences. Otherwise pref stays null and later steps fall back to view heuristics.
    val pref = if (pos != RecyclerView.NO_POSITION) {
        (rv.adapter as? PreferenceGroupAdapter)
            ?.takeIf { pos in 0 until it.itemCount }
            ?.getItem(pos)
    } else {
        null
    }
    // A known Preference decides directly. Without one, an attached row uses isPositionCategory,
    // and a detached row applies the same no-widget-frame, not-clickable test to root itself.
    val isCategory = pref?.let { it is PreferenceCategory }
        ?: if (pos != RecyclerView.NO_POSITION) rv.isPositionCategory(pos)
        else (root.findViewById<View?>(android.R.id.widget_frame) == null && !root.isClickable)
    val titleView = root.findViewById<TextView?>(android.R.id.title)
    val summaryView = root.findViewById<TextView?>(android.R.id.summary)
    // Sizes below are written as N.dp() through VitaBridgeUi.dp. The same toPx is passed
    // to tightenInteractiveControls.
    val toPx: (Int) -> Int = { VitaBridgeUi.dp(context, it) }
    fun Int.dp(): Int = toPx(this)

    // ── Category headers ─────────────────────────────────────────────────────
    if (isCategory) {
        // Headers drop the card background, ripple, elevation and clipping that a recycled view
        // may still carry from a regular row.
        root.background = null
        root.foreground = null
        root.elevation = 0f
        root.clipToOutline = false
        root.alpha = 1f
        root.minimumHeight = 0
        root.findViewById<View?>(R.id.icon_frame)?.visibility = View.GONE
        root.findViewById<View?>(android.R.id.icon_frame)?.visibility = View.GONE
        // The first header gets less top padding (6 instead of 12) because nothing sits above it.
        root.setPadding(2.dp(), if (pos == 0) 6.dp() else 12.dp(), 2.dp(), 6.dp())

        val catText = titleView?.parent as? View
        // The container is reset only when it is a separate view and not root, so the padding just
        // set on root is kept.
        if (catText != null && catText !== root) {
            catText.setPaddingRelative(0, 0, 0, 0)
            (catText.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.marginStart = 0
                it.marginEnd = 0
                catText.layoutParams = it
            }
        }
        titleView?.apply {
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            setTextColor(context.getColor(R.color.vb_ink2))
            setPaddingRelative(0, 0, 0, 0)
            alpha = 1f
        }
        summaryView?.apply {
            textSize = 12f
            setTextColor(context.getColor(R.color.vb_ink3))
            setPaddingRelative(0, 2.dp(), 0, 0)
            alpha = 1f
        }
        // A header never shows a trailing widget, so one left from a previous binding is removed
        // before returning.
        removeTrailingWidget(root)
        return
    }

    // ── Regular rows: classify the row ──────────────────────────────────────
    val widgetFrame = root.findViewById<ViewGroup?>(android.R.id.widget_frame)
    // A visible checkable or nested view group in the widget frame, other than the tagged trailing
    // widget, marks the row as carrying its own control.
    val hasAttachedCompoundControl = widgetFrame != null && (0 until widgetFrame.childCount).any { i ->
        val child = widgetFrame.getChildAt(i)
        child.tag != "vb_pref_trailing_widget" && child.visibility == View.VISIBLE &&
            (child is Checkable || child is ViewGroup)
    }
    val clickable = root.isClickable
    // Without a Preference, only the views are available: an own control wins, then clickability,
    // else the row is informational.
    val spec = if (pref == null) {
        when {
            hasAttachedCompoundControl -> RowSpec(RowKind.INTERACTIVE)
            clickable -> RowSpec(RowKind.NAVIGATION)
            else -> RowSpec(RowKind.INFO)
        }
    } else {
        // Rows that open something, whether a screen, a dialog, a fragment or an intent, count as
        // expandable.
        val isExpandable = pref is PreferenceScreen || pref is DialogPreference ||
            !pref.fragment.isNullOrBlank() || pref.intent != null
        val isAttachedControl =
            hasAttachedCompoundControl || pref is TwoStatePreference || pref is SeekBarPreference
        val isSelectableRow = pref.isSelectable && clickable
        val persistent = pref.isPersistent
        // Key, title and dependency are lowercased with Locale.ROOT so the substring tests below
        // do not vary with the device language. Null values become empty strings, which fail every
        // substring test below.
        val key = (pref.key ?: "").lowercase(Locale.ROOT)
        val title = (pref.title?.toString() ?: "").lowercase(Locale.ROOT)
        val dependency = (pref.dependency ?: "").lowercase(Locale.ROOT)
        // Branches are tried in order and the first match wins. A switch or seek bar whose key
        // contains "delete" stays INTERACTIVE, and a non-selectable row is INFO even if it opens a
        // screen.
        when {
            pref is PreferenceCategory -> RowSpec(RowKind.CATEGORY)
            isAttachedControl -> RowSpec(RowKind.INTERACTIVE)
            !isSelectableRow -> RowSpec(RowKind.INFO)
            isExpandable -> RowSpec(RowKind.NAVIGATION)
            // Destructive actions, recognised by dependency or key
            dependency == "dangerous_actions" ||
                listOf("factory_reset", "delete", "empty_", "wipe", "reboot").any { key.contains(it) } ||
                key.endsWith("_reset") ||
                key.contains("clear_cache") || key.contains("clear_data") -> {
                // The verb is chosen in the order reboot, empty, delete, clear, then RESET. With a
                // plain title, key "pref_factory_reset" matches none and gets RESET, while
                // "empty_trash" gives EMPTY. Escaped title strings are compared as written.
                val verb = when {
                    key.contains("reboot") || title.contains("reboot") ||
                        title.contains("\u91cd\u542f") -> ActionVerb.REBOOT
                    key.contains("empty") || title.contains("empty") ||
                        title.contains("\u6e05\u7a7a") -> ActionVerb.EMPTY
                    key.contains("delete") || title.contains("delete") ||
                        title.contains("\u5220\u9664") -> ActionVerb.DELETE
                    key.contains("clear") || title.contains("clear") ||
                        title.contains("\u6e05\u9664") -> ActionVerb.CLEAR
                    else -> ActionVerb.RESET
                }
                RowSpec(RowKind.DANGER_ACTION, verb)
            }
            // Selectable, non-expandable rows whose keys name debug activities or these feature
            // areas become NAVIGATION.
            key.startsWith("pref_debug_activity_") ||
                listOf(
                    "browse", "world_clock", "contact", "widget", "calendar", "canned",
                    "music_management", "workout_template", "icon_upload",
                ).any { key.contains(it) } -> RowSpec(RowKind.NAVIGATION)
            // One-shot actions, recognised by key or (for non-persistent rows) title
            (!persistent && key.startsWith("pref_debug_")) ||
                listOf(
                    "_send", "create_test", "add_test", "share_log", "log_restart", "_fetch",
                    "vacuum", "set_time", "trigger_", "calibrate", "export_", "import_",
                ).any { key.contains(it) } ||
                (!persistent && listOf(
                    "send ", "\u53d1\u9001", "create test", "\u6d4b\u8bd5", "fetch ", "\u83b7\u53d6",
                    "share ", "\u5206\u4eab", "add ", "\u6dfb\u52a0", "set ", "defragment",
                ).any { title.startsWith(it) }) -> {
                // The verb order is send, test, share, fetch, add, restart, set, else RUN. With a
                // title that matches nothing, "pref_debug_send_log" gives SEND, "add_test_entry"
                // reaches the test branch first and becomes ADD there, and "vacuum_db" gets RUN.
                val verb = when {
                    key.contains("send") ||
                        (key.contains("notification") && !key.contains("create_test") && title.contains("send")) ||
                        title.startsWith("send ") || title.startsWith("\u53d1\u9001") -> ActionVerb.SEND
                    key.contains("test") || title.contains("test") || title.contains("\u6d4b\u8bd5") ->
                        if (key.contains("add_test") || title.startsWith("add ") || title.contains("\u6dfb\u52a0")) {
                            ActionVerb.ADD
                        } else {
                            ActionVerb.TEST
                        }
                    key.contains("share") || title.contains("share") ||
                        title.contains("\u5206\u4eab") -> ActionVerb.SHARE
                    key.contains("fetch") || title.startsWith("fetch") ||
                        title.contains("\u83b7\u53d6") -> ActionVerb.FETCH
                    key.contains("add") || title.startsWith("add ") ||
                        title.contains("\u6dfb\u52a0") -> ActionVerb.ADD
                    // Restart wording maps to the RETRY verb.
                    key.contains("restart") || title.contains("restart") ||
                        title.contains("\u91cd\u542f") -> ActionVerb.RETRY
                    key.contains("set_") || title.startsWith("set ") -> ActionVerb.SET
                    else -> ActionVerb.RUN
                }
                RowSpec(RowKind.ACTION, verb)
            }
            else -> RowSpec(RowKind.NAVIGATION)
        }
    }
    // A detached row has pos NO_POSITION, which computeGroupFlags treats as first and last, so all
    // four of its corners are rounded.
    val edges = rv.computeGroupFlags(pos)
    val topCorner = if (edges.first) 20.dp().toFloat() else 0f
    val bottomCorner = if (edges.second) 20.dp().toFloat() else 0f
    val contrastingSurfaces = VitaBridgeUi.isContrastingSurfaces(context)
    root.background = GradientDrawable().apply {
        setColor(context.getColor(R.color.vb_sheet))
        // cornerRadii takes x and y radii for top-left, top-right, bottom-right and bottom-left.
        // The first four values round the top and the last four the bottom, so a middle row gets
        // all zeros and the rows of a group join into one card.
        cornerRadii = floatArrayOf(
            topCorner, topCorner, topCorner, topCorner,
            bottomCorner, bottomCorner, bottomCorner, bottomCorner,
        )
        // The hairline stroke is drawn only when VitaBridgeUi.isContrastingSurfaces
        // returns true, and it is never thinner than one pixel.
        if (contrastingSurfaces) setStroke(1.dp().coerceAtLeast(1), context.getColor(R.color.vb_hair))
    }
    // Clipping to the background outline keeps children and the ripple inside the rounded corners.
    root.outlineProvider = ViewOutlineProvider.BACKGROUND
    root.clipToOutline = true
    root.elevation = 1.dp().toFloat()

    titleView?.parent.let { p ->
        val texts = p as? View
        // The title's parent is the text container. Root itself is skipped so its own padding is
        // kept, and the end margin of 8 keeps the text off the widget frame.
        if (texts != null && texts !== root) {
            // Reset the title/summary container's padding and margins.
            texts.setPaddingRelative(0, 0, 0, 0)
            (texts.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.marginStart = 0
                it.marginEnd = 8.dp()
                it.topMargin = 0
                it.bottomMargin = 0
                texts.layoutParams = it
            }
        }
    }

    val danger = spec.kind == RowKind.DANGER_ACTION
    // Prefer R.id.icon_frame, falling back to android.R.id.icon_frame
    val iconFrame = root.findViewById<View>(R.id.icon_frame)
        ?: root.findViewById<View>(android.R.id.icon_frame)
    val iconView = root.findViewById<ImageView?>(android.R.id.icon)
    // The icon box is styled only when an icon is actually shown. Otherwise the frame and the icon
    // are both hidden.
    if (iconFrame != null && iconView?.drawable != null && iconView.visibility == View.VISIBLE) {
        iconFrame.visibility = View.VISIBLE
        // Give the icon frame explicit dimensions
        val frameBoxDp = 36.dp()
        iconFrame.minimumWidth = frameBoxDp
        iconFrame.minimumHeight = frameBoxDp
        // Remove old padding
        iconFrame.setPadding(0, 0, 0, 0)
        iconFrame.setPaddingRelative(0, 0, 0, 0)
        if (iconFrame is android.widget.LinearLayout) {
            iconFrame.gravity = android.view.Gravity.CENTER
        }
        // Rounded-square background
        iconFrame.backgroundTintList = null
        val iconBackground = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 12.dp().toFloat()
            // Danger rows use the coral tint for the box and coral for the icon. Other rows use
            // neutral colours.
            setColor(context.getColor(if (danger) R.color.vb_coral_tint else R.color.vb_sunk))
        }
        iconFrame.background = iconBackground
        iconFrame.outlineProvider = ViewOutlineProvider.BACKGROUND
        iconFrame.clipToOutline = true
        (iconFrame.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.width = frameBoxDp
            it.height = frameBoxDp
            it.marginStart = 0
            // Relative and absolute end margins are both set, so the 12 gap holds in either layout
            // direction.
            it.marginEnd = 12.dp()
            it.leftMargin = 0
            it.rightMargin = 12.dp()
            it.topMargin = 0
            it.bottomMargin = 0
            if (it is android.widget.LinearLayout.LayoutParams) {
                it.gravity = android.view.Gravity.CENTER_VERTICAL
            }
            iconFrame.layoutParams = it
        }
        // Reset icon view padding/min settings + unify to FIT_CENTER
        iconView.scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        iconView.setPadding(0, 0, 0, 0)
        iconView.setPaddingRelative(0, 0, 0, 0)
        val iconPx = 18.dp()
        iconView.maxWidth = iconPx
        iconView.maxHeight = iconPx
        // The colour filter paints the icon in a single colour, replacing its own colours.
        iconView.setColorFilter(
            context.getColor(if (danger) R.color.vb_coral else R.color.vb_ink2)
        )
        // Width and height are set for any layout params type, but margins and gravity only where
        // the type supports them. The params are assigned back so the view picks up the changes.
        iconView.layoutParams?.apply {
            if (this is ViewGroup.MarginLayoutParams) {
                width = iconPx
                height = iconPx
                setMargins(0, 0, 0, 0)
                marginStart = 0
                marginEnd = 0
                if (this is android.widget.FrameLayout.LayoutParams) {
                    gravity = android.view.Gravity.CENTER
                }
                if (this is android.widget.LinearLayout.LayoutParams) {
                    gravity = android.view.Gravity.CENTER
                }
            } else {
                width = iconPx
                height = iconPx
            }
        }?.let { iconView.layoutParams = it }
    } else {
        iconFrame?.visibility = View.GONE
        iconView?.visibility = View.GONE
    }

    val summaryVisible = summaryView != null &&
        summaryView.visibility == View.VISIBLE &&
        !summaryView.text.isNullOrBlank()
    // A row with a visible, non-blank summary gets a taller minimum (56 instead of 48).
    root.minimumHeight = if (summaryVisible) 56.dp() else 48.dp()
    root.setPaddingRelative(16.dp(), 11.dp(), 14.dp(), 11.dp())
    // Only rows that react to taps get a ripple. INFO rows and disabled rows get no foreground.
    if (root.isClickable && root.isEnabled && spec.kind != RowKind.INFO) {
        VitaBridgeUi.applyRippleForeground(root, 0)
    } else {
        root.foreground = null
    }
    root.alpha =
        if (root.isEnabled && (titleView == null || titleView.isEnabled)) 1f else 0.42f
    if (titleView != null) {
        titleView.textSize = 15f
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setTextColor(
            context.getColor(if (spec.kind == RowKind.DANGER_ACTION) R.color.vb_ink else R.color.vb_ink)
        )
        titleView.setPaddingRelative(0, 0, 0, 0)
    }
    summaryView?.apply {
        textSize = 12f
        setTextColor(context.getColor(R.color.vb_ink3))
        setPaddingRelative(0, 2.dp(), 0, 0)
    }

    // ── Tighten attached interactive controls ───────────────────────────────
    if (widgetFrame != null) {
        (widgetFrame.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.marginStart = 0; it.marginEnd = 0; it.leftMargin = 0; it.rightMargin = 0
            widgetFrame.layoutParams = it
        }
        widgetFrame.minimumWidth = 0
        // After the margins are cleared, a start padding of 8 separates the control from the text.
        widgetFrame.setPaddingRelative(8.dp(), 0, 0, 0)
        tightenInteractiveControls(widgetFrame, toPx)
    }

    // ── Trailing affordance from the RowKind ────────────────────────────────
    if (widgetFrame == null) {
        // Without a widget frame there is nowhere to place a trailing widget, so only a leftover
        // one is removed.
        removeTrailingWidget(root)
        return
    }
    when (spec.kind) {
        // INTERACTIVE rows keep their own control, so any chevron or pill from an earlier binding
        // is removed.
        RowKind.CATEGORY, RowKind.INFO, RowKind.INTERACTIVE -> removeTrailingWidget(root)
        RowKind.NAVIGATION -> {
            widgetFrame.visibility = View.VISIBLE
            val existing = widgetFrame.findViewWithTag<View?>("vb_pref_trailing_widget")
            // An ImageView under the tag is taken to be the chevron from an earlier binding and is
            // reused; anything else, such as a pill, is replaced.
            if (existing is ImageView) {
                existing.visibility = View.VISIBLE
            } else {
                if (existing != null) widgetFrame.removeView(existing)
                widgetFrame.addView(VitaBridgeUi.chevron(context).apply {
                    tag = "vb_pref_trailing_widget"
                    layoutParams = LinearLayout.LayoutParams(
                        VitaBridgeUi.dp(context, 16),
                        VitaBridgeUi.dp(context, 16),
                    ).apply {
                        gravity = Gravity.CENTER_VERTICAL
                    }
                })
            }
        }
        RowKind.ACTION -> {
            val verb = spec.actionVerb
            // The label comes from the verb's labelRes. A spec without a verb shows the run label
            // here, and the danger branch falls back to the reset label.
            setTrailingActionPill(
                context,
                widgetFrame,
                context.getString(verb?.labelRes ?: R.string.vb_pref_action_run),
                danger = false,
            )
        }
        RowKind.DANGER_ACTION -> {
            val verb = spec.actionVerb
            setTrailingActionPill(
                context,
                widgetFrame,
                context.getString(verb?.labelRes ?: R.string.vb_pref_action_reset),
                danger = true,
            )
        }
    }
}

/**
 * Walks group depth-first and lowers the minimum height of every CompoundButton found. It skips
 * the tagged trailing widget together with its subtree and leaves other views, such as plain
 * TextViews, unchanged.
 */
fun tightenInteractiveControls(group: ViewGroup, dp: (Int) -> Int) {
    for (i in 0 until group.childCount) {
        val child = group.getChildAt(i)
        if (child.tag == "vb_pref_trailing_widget") continue
        when (child) {
            is CompoundButton -> {
                // Drop the default minimum height; keep a 36dp minimum.
                child.minHeight = 0
                // minHeight belongs to TextView and minimumHeight to View, and both limit the
                // measured height. With the first cleared above, this value alone sets the floor.
                child.minimumHeight = dp(36)
            }
            is ViewGroup -> tightenInteractiveControls(child, dp)
        }
    }
}
