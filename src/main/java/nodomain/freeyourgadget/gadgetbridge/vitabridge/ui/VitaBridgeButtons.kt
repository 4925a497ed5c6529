/*
 * Builds tone-coloured pill buttons and capsules for Android views. A Tone's ordinal selects both
 * a background drawable and an ink colour, and applyTone applies the pair to any TextView. The
 * button builders place the visible pill inside a touch area of at least 48dp. capsule tags its
 * label and icon with view ids, and pillOf and updateRowCapsule use those ids to find and recolour
 * them later, so those two work only on views built by capsule.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeButtons {
    enum class Tone { PRIMARY, TONAL, SECONDARY, DANGER_SOLID, DANGER_TONAL }


    /**
     * Picks the background by the tone's declaration position, not its name. Ordinals 0 to 4 each have
     * a drawable and any later ordinal throws, so a new Tone constant needs a branch here and in
     * inkRes.
     */
    fun backgroundRes(tone: Tone): Int = when (tone.ordinal) {
        0 -> R.drawable.vb_bg_pill_teal_solid
        1 -> R.drawable.vb_bg_pill_teal_tint
        2 -> R.drawable.vb_bg_pill_sunk_outline
        3 -> R.drawable.vb_bg_pill_coral_solid
        4 -> R.drawable.vb_bg_pill_coral_tint
        else -> throw NoWhenBranchMatchedException()
    }

    /**
     * Uses the same ordinals as backgroundRes, so position n in both tables describes one style, and
     * reordering the Tone constants changes both together.
     */
    fun inkRes(tone: Tone): Int = when (tone.ordinal) {
        0 -> R.color.vb_on_accent
        1 -> R.color.vb_teal_ink
        2 -> R.color.vb_ink2
        3 -> R.color.vb_on_danger
        4 -> R.color.vb_coral
        else -> throw NoWhenBranchMatchedException()
    }

    /** Paint the pill ink + background field for [tone]. */
    fun TextView.applyTone(tone: Tone) {
        // Both values come from the same ordinal, so the text and fill of a pill always match.
        setTextColor(context.getColor(inkRes(tone)))
        setBackgroundResource(backgroundRes(tone))
    }

    /**
     * The visible pill height is clamped to 38–40 dp inside a 48dp minimum touch area: a pillHeightDp
     * of 48 becomes 40 and 20 becomes 38. Without onClick, no listener is attached.
     */
    fun full(context: Context, text: CharSequence, tone: Tone = Tone.PRIMARY, pillHeightDp: Int = 38, paddingDp: Int = 18, onClick: (() -> Unit)? = null): AppCompatButton {
        val hitDp = 48
        val hitPx = VitaBridgeUi.dp(context, hitDp)
        val pillHeightPx = VitaBridgeUi.dp(context, pillHeightDp.coerceIn(38, 40))
        // The leftover height is split around the pill. With a 126 px touch height and a 105 px pill,
        // the gap is 21, giving 10 on top and 11 at the bottom.
        val verticalInset = (hitPx - pillHeightPx) / 2
        // Bottom takes any odd remainder so ceil/floor never double-count a pixel.
        val verticalBottom = (hitPx - pillHeightPx) - verticalInset
        val padH = VitaBridgeUi.dp(context, paddingDp)

        return AppCompatButton(context, null, 0).apply {
            this.text = text
            isAllCaps = false
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END

            // Drop the platform button tint, animator and elevation so the tone
            // background owns the fill and ink.
            supportBackgroundTintList = null
            stateListAnimator = null
            elevation = 0f
            // TextView and View each keep their own minimum size, so both are set to hold the 48dp
            // touch size.
            minWidth = hitPx
            this.minimumWidth = hitPx
            minHeight = hitPx
            minimumHeight = hitPx

            // Must run before the wrap below, because it installs the tone drawable that InsetDrawable
            // then takes as its inner drawable.
            applyTone(tone)
            // The pill occupies a centred band of the 48dp touch area; the insets
            // and padding keep the ink visually inside the pill.
            background = InsetDrawable(background, 0, verticalInset, 0, verticalBottom)
            setPadding(padH, verticalInset, padH, verticalBottom)
            // The ripple foreground is installed first so the next line can wrap it in the same insets
            // as the background, which limits press feedback to the pill band.
            VitaBridgeUi.applyRippleForeground(this, 999)
            foreground = InsetDrawable(foreground, 0, verticalInset, 0, verticalBottom)

            if (onClick != null) {
                setOnClickListener { onClick() }
            }
        }
    }

    /**
     * Compact row capsule: a 32dp pill centred in a touch slot of at least 48×48 dp.
     * [enabled] = false disables the slot itself, not just the ink.
     */
    fun rowCapsule(
        context: Context,
        text: CharSequence,
        tone: Tone = Tone.TONAL,
        paddingXDp: Int = 14,
        onClick: (() -> Unit)? = null,
        iconRes: Int? = null,
        enabled: Boolean = true,
    ): FrameLayout {
        // Fixes the compact metrics of a 32dp pill and 12.5sp text, and passes every other choice
        // through to capsule.
        return capsule(
            context = context,
            text = text,
            tone = tone,
            heightDp = 32,
            textSizeSp = 12.5f,
            paddingXDp = paddingXDp,
            onClick = onClick,
            iconRes = iconRes,
            enabled = enabled,
        )
    }

    /**
     * Recolour an existing row capsule in place: new label and tone, and the
     * enabled state of the whole capsule (disabled capsules are dimmed).
     */
    fun updateRowCapsule(
        pill: View,
        text: CharSequence,
        tone: Tone,
        enabled: Boolean = true,
    ) = with(pill) {
        // pillOf throws IllegalStateException unless this view or a descendant carries the pill id.
        val pill = pillOf(this)
        pill.text = text
        val island = pill.parent
        val ink = context.getColor(inkRes(tone))
        // The label's parent tells the two layouts apart. capsule puts the label inside a LinearLayout
        // only when an icon was given; otherwise the label sits directly in the slot FrameLayout.
        if (island is LinearLayout) {
            // Icon+text capsule: the row carries the tone background, the label stays transparent.
            island.setBackgroundResource(backgroundRes(tone))
            pill.setTextColor(ink)
            pill.setBackgroundColor(Color.TRANSPARENT)
        } else {
            pill.applyTone(tone)
        }
        // The icon is optional: a missing view yields null and the filter is skipped.
        findViewById<ImageView>(R.id.vb_button_icon)?.setColorFilter(ink)
        contentDescription = text
        this.isEnabled = enabled
        // At 45% opacity and without focus or clickability, a disabled slot drops out of touch and
        // keyboard navigation. Passing enabled = true restores full opacity.
        alpha = if (enabled) 1f else 0.45f
        isFocusable = enabled
        isClickable = enabled
    }

    /**
     * The shared pill builder behind [rowCapsule]. [heightDp] sets the visible
     * pill's min-height; the returned slot is at least 48×48 dp and is the click target.
     * With [iconRes] set, the icon and label sit on one row that carries the tone background.
     */
    fun capsule(
        context: Context,
        text: CharSequence,
        tone: Tone,
        heightDp: Int,
        textSizeSp: Float,
        paddingXDp: Int,
        onClick: (() -> Unit)?,
        iconRes: Int?,
        enabled: Boolean,
    ): FrameLayout {
        // Unlike full, this does not clamp the pill height, and the 48dp minimum comes from a
        // surrounding FrameLayout rather than from insets.
        val pillHeightPx = VitaBridgeUi.dp(context, heightDp)
        val fixedHorizontalPad = VitaBridgeUi.dp(context, paddingXDp)
        // The 2dp vertical padding fits inside the pill's min-height, so it only matters when the text
        // grows taller than the pill.
        val visibleInset = VitaBridgeUi.dp(context, 2)
        val ink = context.getColor(inkRes(tone))

        val pill = TextView(context).apply {
            id = R.id.vb_button_pill
            this.text = text
            this.textSize = textSizeSp
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            minWidth = 0
            this.minimumWidth = 0
            minHeight = pillHeightPx
            this.minimumHeight = pillHeightPx
            setPadding(fixedHorizontalPad, visibleInset, fixedHorizontalPad, visibleInset)
            applyTone(tone)
        }

        var content: View = pill
        // With an icon, the fill moves from the label to a horizontal row holding a 13dp icon and the
        // label, so the background spans both.
        if (iconRes != null) {
            val island = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                minimumHeight = pillHeightPx
                setPadding(fixedHorizontalPad, visibleInset, fixedHorizontalPad, visibleInset)
                setBackgroundResource(backgroundRes(tone))
            }
            val iconSize = VitaBridgeUi.dp(context, 13)
            val icon = ImageView(context).apply {
                id = R.id.vb_button_icon
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                setImageResource(iconRes)
                setColorFilter(ink)
                // Accessibility skips the icon; the slot's contentDescription carries the label
                // instead.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            island.addView(icon)
            // The row paints the fill; the label only keeps its text.
            pill.setBackgroundColor(Color.TRANSPARENT)
            // The label keeps only a 4dp gap from the icon and no min-height, so the row's padding and
            // min-height size the pill.
            pill.setPadding(VitaBridgeUi.dp(context, 4), 0, 0, 0)
            pill.minHeight = 0
            pill.minimumHeight = 0
            island.addView(pill)
            content = island
        }

        // The touch-target slot: at least 48dp, with the pill centred inside it.
        val slot = FilterChipView(context)
        slot.minimumHeight = VitaBridgeUi.dp(context, 48)
        slot.minimumWidth = VitaBridgeUi.dp(context, 48)
        // Accessibility services focus on the slot, so the slot repeats the label as its description;
        // updateRowCapsule refreshes it.
        slot.contentDescription = text
        slot.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ),
        )
        // Pressed/focused state comes from the slot but is drawn on the visible pill.
        content.isDuplicateParentStateEnabled = true
        // Content copies the slot's state through the flag above. A tap anywhere in the 48dp slot
        // therefore switches this feedback on the smaller pill.
        content.foreground = quietFeedback(context, 999)

        // The listener re-checks isEnabled at click time, so a slot disabled after creation ignores
        // clicks even when a click is performed in code.
        if (onClick != null) slot.setOnClickListener { if (slot.isEnabled) onClick() }
        slot.isEnabled = enabled
        slot.isFocusable = enabled
        // A slot without onClick stays unclickable, so it never enters the pressed state or shows the
        // wash.
        slot.isClickable = enabled && onClick != null
        return slot
    }

    /**
     * Searches this view and its descendants for the label id; any other view raises
     * IllegalStateException.
     */
    fun pillOf(capsule: View): TextView = capsule.findViewById(R.id.vb_button_pill)
        ?: error("View is not a VitaBridgeButtons capsule")

    /** Focus outline and a faint pressed wash with [radiusDp] corners; nothing otherwise. */
    internal fun quietFeedback(context: Context, radiusDp: Int): StateListDrawable {
        // StateListDrawable uses the first entry whose states all match, so order matters: a pill that
        // is both focused and pressed shows the outline, not the wash.
        val ink = context.getColor(R.color.vb_ink)
        val radius = VitaBridgeUi.dp(context, radiusDp).toFloat()
        val feedback = StateListDrawable()
        feedback.addState(
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
            GradientDrawable().apply {
                cornerRadius = radius
                setColor(Color.TRANSPARENT)
                setStroke(VitaBridgeUi.dp(context, 1), ink)
            },
        )
        feedback.addState(
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed),
            GradientDrawable().apply {
                cornerRadius = radius
                // The wash is the ink colour at alpha 20 out of 255, about 8% opacity.
                setColor(Color.argb(20, Color.red(ink), Color.green(ink), Color.blue(ink)))
            },
        )
        // An empty state set matches every state, so as the last entry it catches unfocused, unpressed
        // and disabled views and draws nothing.
        feedback.addState(
            IntArray(0),
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
            },
        )
        return feedback
    }
}
