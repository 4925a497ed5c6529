/*
 * Builds tone-coloured pill buttons and capsules for Android views, and also holds several
 * standalone helpers: an int array search, string hashing, a time-of-day preference button, status
 * line parsing, watchface metadata checks and widget variant lookup. A Tone's ordinal selects both
 * a background drawable and an ink colour, and applyTone applies the pair to any TextView. The
 * button builders place the visible pill inside a touch area of at least 48dp. capsule tags its
 * label and icon with view ids, and pillOf and updateRowCapsule use those ids to find and recolour
 * them later, so those two work only on views built by capsule.
 */
@file:JvmName("Utils")

package org.mapsforge.core.util

import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.BuildCompat

import java.io.File
import java.net.ProtocolException
import java.util.Locale

import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiFwHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHuaweiWatchfaceAdapter
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons.Tone
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.vitabridge.R

import okhttp3.Protocol
import okhttp3.internal.http.StatusLine

import org.mapsforge.map.datastore.MapReadResult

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
    val hitPx = BuildCompat.Api30Impl.dp(context, hitDp)
    val pillHeightPx = BuildCompat.Api30Impl.dp(context, pillHeightDp.coerceIn(38, 40))
    // The leftover height is split around the pill. With a 126 px touch height and a 105 px pill,
    // the gap is 21, giving 10 on top and 11 at the bottom.
    val verticalInset = (hitPx - pillHeightPx) / 2
    // Bottom takes any odd remainder so ceil/floor never double-count a pixel.
    val verticalBottom = (hitPx - pillHeightPx) - verticalInset
    val padH = BuildCompat.Api30Impl.dp(context, paddingDp)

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
        BuildCompat.Api30Impl.applyRippleForeground(this, 999)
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
fun View.updateRowCapsule(
    text: CharSequence,
    tone: Tone,
    enabled: Boolean = true,
) {
    // pillOf throws IllegalStateException unless this view or a descendant carries the pill id.
    val pill = pillOf()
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
    val pillHeightPx = BuildCompat.Api30Impl.dp(context, heightDp)
    val fixedHorizontalPad = BuildCompat.Api30Impl.dp(context, paddingXDp)
    // The 2dp vertical padding fits inside the pill's min-height, so it only matters when the text
    // grows taller than the pill.
    val visibleInset = BuildCompat.Api30Impl.dp(context, 2)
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
        val iconSize = BuildCompat.Api30Impl.dp(context, 13)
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
        pill.setPadding(BuildCompat.Api30Impl.dp(context, 4), 0, 0, 0)
        pill.minHeight = 0
        pill.minimumHeight = 0
        island.addView(pill)
        content = island
    }

    // The touch-target slot: at least 48dp, with the pill centred inside it.
    val slot = object : FrameLayout(context) {}
    slot.minimumHeight = BuildCompat.Api30Impl.dp(context, 48)
    slot.minimumWidth = BuildCompat.Api30Impl.dp(context, 48)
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
fun View.pillOf(): TextView = findViewById(R.id.vb_button_pill)
    ?: error("View is not a VitaBridgeButtons capsule")

/** Focus outline and a faint pressed wash with [radiusDp] corners; nothing otherwise. */
internal fun quietFeedback(context: Context, radiusDp: Int): StateListDrawable {
    // StateListDrawable uses the first entry whose states all match, so order matters: a pill that
    // is both focused and pressed shows the outline, not the wash.
    val ink = context.getColor(R.color.vb_ink)
    val radius = BuildCompat.Api30Impl.dp(context, radiusDp).toFloat()
    val feedback = StateListDrawable()
    feedback.addState(
        intArrayOf(android.R.attr.state_enabled, android.R.attr.state_focused),
        GradientDrawable().apply {
            cornerRadius = radius
            setColor(Color.TRANSPARENT)
            setStroke(BuildCompat.Api30Impl.dp(context, 1), ink)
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

/**
 * Linear scan that returns on the first match; an empty array gives false.
 */
fun contains(values: IntArray, value: Int): Boolean {
    for (element in values) {
        if (element == value) {
            return true
        }
    }
    return false
}

/** Hash codes of the given strings, in list order. */
fun convertListString(list: ArrayList<String>): IntArray {
    // String.hashCode values are not unique, so different strings can give equal entries, and
    // duplicate strings always do.
    val hashes = IntArray(list.size)
    for (i in 0 until list.size) {
        hashes[i] = list[i].hashCode()
    }
    return hashes
}

/** Adds a time button for the preference [key] to [row]; tapping it picks a new time. */
fun `notificationSchedule$addTime`(
    holder: MapReadResult,
    row: LinearLayout,
    preferences: SharedPreferences,
    context: Context,
    key: String,
    labelRes: Int,
    titleRes: Int,
    defaultHour: Int,
    marginEndDp: Int,
) {
    // Locale.ROOT keeps ASCII digits whatever the device locale. A defaultHour of 7 gives 07:00,
    // which is used while the preference is absent.
    val fallback = String.format(Locale.ROOT, "%02d:00", defaultHour)
    var button: AppCompatButton? = null
    // This read only sets the initial label. The click handler reads the preference again, so the
    // picker opens at the latest saved time.
    val stored = preferences.getString(key, fallback) ?: fallback
    val label = context.getString(R.string.vb_settings_time_value, context.getString(labelRes), stored)
    // Parsing 21:30 gives hour 21 and minute 30. A value without a colon uses the whole string as
    // the hour and 0 as the minute, and an unparsable hour falls back to defaultHour.
    val onClick: () -> Unit = {
        val current = preferences.getString(key, fallback) ?: fallback
        val hour = current.substringBefore(':').toIntOrNull() ?: defaultHour
        val minute = current.substringAfter(':', "0").toIntOrNull() ?: 0
        TimePickerDialog(context, { _, pickedHour, pickedMinute ->
            val value = String.format(Locale.ROOT, "%02d:%02d", pickedHour, pickedMinute)
            // apply() writes asynchronously, so the label is rebuilt from the picked value rather
            // than by reading the preference again.
            preferences.edit().putString(key, value).apply()
            button?.text = context.getString(R.string.vb_settings_time_value, context.getString(labelRes), value)
        }, hour, minute, true).apply { setTitle(titleRes) }.show()
    }
    // The lambda refers to button before the button exists, so button is assigned right after
    // creation. full clamps the requested height of 48 to 40.
    val created = full(holder.ways as Context, label, Tone.SECONDARY, 48, onClick = onClick)
    button = created
    // Zero width with weight 1 makes the buttons in a row share its width equally.
    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
    params.marginEnd = BuildCompat.Api30Impl.dp(holder.ways as Context, marginEndDp)
    row.addView(created, params)
}

@Throws(ProtocolException::class)
fun parse(statusLine: String): StatusLine {
    // Accepts HTTP/1.0 or HTTP/1.1, ICY read as HTTP/1.0, and SOURCETABLE read as HTTP/1.1; any
    // other prefix throws.
    var protocol = Protocol.HTTP_1_0
    val codeStart: Int
    if (statusLine.startsWith("HTTP/1.")) {
        // In HTTP/1.1 200 OK the minor version is at index 7, the space at 8 and the code starts
        // at 9, so a shorter line or a non-space at 8 is rejected.
        if (statusLine.length < 9 || statusLine[8] != ' ') {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        // Only minor versions 0 and 1 pass; HTTP/1.2 throws.
        when (statusLine[7] - '0') {
            0 -> protocol = Protocol.HTTP_1_0
            1 -> protocol = Protocol.HTTP_1_1
            else -> throw ProtocolException("Unexpected status line: $statusLine")
        }
        codeStart = 9
    } else if (statusLine.startsWith("ICY ")) {
        codeStart = 4
    } else if (statusLine.startsWith("SOURCETABLE ")) {
        codeStart = 12
        protocol = Protocol.HTTP_1_1
    } else {
        throw ProtocolException("Unexpected status line: $statusLine")
    }

    // The code is exactly three characters: for ICY 200 OK it is read from indexes 4 to 6.
    if (statusLine.length < codeStart + 3) {
        throw ProtocolException("Unexpected status line: $statusLine")
    }
    // Non-numeric text in those three characters, as in ICY 2x0, throws instead of producing a
    // code.
    val code = statusLine.substring(codeStart, codeStart + 3).toIntOrNull()
        ?: throw ProtocolException("Unexpected status line: $statusLine")

    // An optional reason phrase follows the code after a single space.
    val message = if (statusLine.length > codeStart + 3) {
        // Text right after the code with no space, as in HTTP/1.1 2000, throws. HTTP/1.1 200 with
        // nothing after it gives an empty message.
        if (statusLine[codeStart + 3] != ' ') {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        statusLine.substring(codeStart + 4)
    } else {
        ""
    }
    return StatusLine(protocol, code, message)
}

fun parseWatchfaceMetadata(
    context: Context,
    file: File,
    extension: String,
): VitaBridgeHuaweiWatchfaceAdapter.WatchfaceMetadata {
    // The helper reads the file through a file URI. A fileType other than 1 makes require throw
    // IllegalArgumentException with the invalid-package message.
    val helper = HuaweiFwHelper(context, Uri.fromFile(file))
    require(helper.fileType == 1) { context.getString(R.string.vb_r2_dev_wf_adapter_invalid_package) }
    val description = helper.watchfaceDescription
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_invalid_package))
    // A null flag never equals the Boolean on the right, so the require below also rejects a
    // missing flag, and isHnt!! on the last line cannot throw. Otherwise the flag must be true
    // exactly when the extension is hnt.
    val isHnt = description.lazyCacheControl as Boolean?
    require(isHnt == (extension == "hnt")) {
        context.getString(R.string.vb_r2_dev_wf_compat_ext_mismatch, extension)
    }
    // Title and version must be non-blank strings; null or whitespace-only values raise
    // IllegalStateException with the missing-metadata message.
    val title = (description.method as String?)?.takeIf { !it.isBlank() }
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_missing_meta))
    val version = (description.body as String?)?.takeIf { !it.isBlank() }
        ?: error(context.getString(R.string.vb_r2_dev_wf_adapter_missing_meta))
    return VitaBridgeHuaweiWatchfaceAdapter.WatchfaceMetadata(title, version, isHnt!!)
}

/** The variant with [id], or the widget's first variant. */
fun variant(widget: GBWidget, id: String): WidgetVariant =
    widget.variants.firstOrNull { it.id == id } ?: widget.variants.first()
