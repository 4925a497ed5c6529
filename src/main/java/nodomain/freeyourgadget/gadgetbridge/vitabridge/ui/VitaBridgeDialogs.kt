/*
 * Builds the app's dialogs in code. A Builder lays out a card (title, subtitle, content, choice
 * rows, then the action row) that a DirectionDialog shows in place of the AlertDialog layout; the
 * helpers below build the usual kinds (single choice, action list, confirmation, detail). Field
 * wraps an EditText from an InputFieldSpec, and CappedScrollView limits its own height to a
 * fraction of the screen.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.preference.PreferenceManager
import com.google.android.material.card.MaterialCardView
import java.text.DateFormatSymbols
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeDialogs {
    /**
     * Intent for the watchface screen. Both extras are always set (a null address names no device), and library selects which
     * variant the receiver opens.
     */
    @JvmStatic
    fun intent(context: Context, address: String?, library: Boolean): Intent =
        Intent(context, VitaBridgeWatchfaceActivity::class.java)
            .putExtra("address", address)
            .putExtra("library", library)


    /**
     * A [ScrollView] whose height is capped at [screenFraction] of the screen height,
     * or at the offered height if that is smaller.
     */
    internal class CappedScrollView(context: Context) : ScrollView(context) {
        /**
         * It stays 0 until set, and a fraction of 0 gives a maximum height of 0, so callers must
         * set it before the first measure.
         */
        var screenFraction = 0f

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val screenHeight = context.dp(resources.configuration.screenHeightDp)
            val maxHeight = (screenHeight * screenFraction).toInt()
            // Both branches produce an AT_MOST spec, so even an EXACTLY parent size becomes an
            // upper limit. For example, a 2000 px screen with fraction 0.6 and an offered 800 px
            // gives AT_MOST 800.
            val cappedHeightSpec = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
            } else {
                View.MeasureSpec.makeMeasureSpec(min(maxHeight, View.MeasureSpec.getSize(heightMeasureSpec)), View.MeasureSpec.AT_MOST)
            }
            super.onMeasure(widthMeasureSpec, cappedHeightSpec)
        }
    }

    data class ChoiceItem(
        val title: CharSequence,
        val subtitle: CharSequence? = null,
    )

    enum class ChoiceKind {
        SINGLE,
        MULTI,
        ACTION,
    }

    /**
     * The defaults give an unlabelled, single-line plain-text field with empty text and no hint or
     * validator, since TYPE_CLASS_TEXT carries no multi-line flag.
     */
    data class InputFieldSpec(
        val label: CharSequence? = null,
        val hint: CharSequence? = null,
        val initialText: String = "",
        val inputType: Int = InputType.TYPE_CLASS_TEXT,
        val monospace: Boolean = false,
        val selectAllOnFocus: Boolean = false,
        val validator: ((String) -> CharSequence?)? = null,
    )

    /**
     * A vb_bg_input_field EditText with an optional visible label above it, a clear button
     * beside it and an error line below it.
     */
    class Field(context: Context, val spec: InputFieldSpec, idIn: Int, allowAutofill: Boolean) {

        /**
         * Framed row holding the EditText and the clear button; it takes on its children's
         * drawable states so its background can follow the field's focus, and showError swaps that
         * background.
         */
        val entry: LinearLayout = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setAddStatesFromChildren(true)
            setBackgroundResource(R.drawable.vb_bg_input_field)
        }

        val edit: AppCompatEditText = AppCompatEditText(context, null, 0).apply {
            // NO_ID (-1) turns off state saving; a labelled field still gets a generated id
            // so the label can point at it.
            val suppliedId = idIn
            id = if (suppliedId == View.NO_ID && !spec.label.isNullOrEmpty()) View.generateViewId() else suppliedId
            isSaveEnabled = suppliedId != View.NO_ID
            hint = spec.hint
            // Autofill is turned off only when the caller forbids it and the API level has the
            // setting (O and later); otherwise the platform default stays.
            if (!allowAutofill && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }
            // Single-line mode follows the spec: a type without TYPE_TEXT_FLAG_MULTI_LINE gives a
            // one-line field, and a type with it lets the text wrap.
            setSingleLine((spec.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
            setInputType(spec.inputType)
            if (spec.monospace) typeface = Typeface.MONOSPACE
            setTextColor(context.getColor(R.color.vb_ink))
            setHintTextColor(context.getColor(R.color.vb_ink3))
            // The field draws no frame of its own; the entry row's background is the visible
            // frame.
            background = null
            textSize = 15f
            minimumHeight = context.dp(48)
            setPadding(context.dp(12), context.dp(8), 0, context.dp(8))
            // The initial text is set before the clear-button watcher exists, which is why init
            // sets the button's visibility by hand; the cursor then goes to the end, e.g. position
            // 5 for five characters, or 0 when empty.
            setText(spec.initialText)
            setSelection(text?.length ?: 0)
            setSelectAllOnFocus(spec.selectAllOnFocus)
        }

        /**
         * Current text, never null: a null Editable reads as an empty string.
         */
        val value: String get() = edit.text?.toString().orEmpty()

        val error: TextView = TextView(context).apply {
            text = ""
            textSize = 12f
            setTextColor(context.getColor(R.color.vb_coral))
            visibility = View.GONE
            // Polite live region, so accessibility services announce a new error without cutting
            // off current speech.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

        /**
         * Shows msg under the field and switches the frame to the error background, or hides the
         * line and restores the normal frame when msg is null.
         */
        fun showError(msg: CharSequence?) {
            // Nothing to do when the shown state already matches.
            if (error.isVisible == (msg != null) && (msg == null || error.text == msg)) return
            // Example: null while the line is hidden returns early, and the same message twice in
            // a row returns early the second time; a different message, or null after a message,
            // redraws.
            error.text = msg
            error.isVisible = msg != null
            entry.setBackgroundResource(
                if (msg == null) R.drawable.vb_bg_input_field else R.drawable.vb_bg_input_field_error,
            )
        }

        /**
         * Outer column with the optional bold label, the entry row, then the error line; the label
         * is only added for a non-empty label and points at edit.id for accessibility.
         */
        val root: LinearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            if (!spec.label.isNullOrEmpty()) {
                addView(TextView(context).apply {
                    text = spec.label
                    textSize = 13f
                    setTextColor(context.getColor(R.color.vb_ink2))
                    setTypeface(null, Typeface.BOLD)
                    labelFor = edit.id
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = context.dp(4) })
            }
            addView(entry, LinearLayout.LayoutParams(-1, -2))
            addView(error, LinearLayout.LayoutParams(-1, -2).apply { marginStart = context.dp(2); topMargin = context.dp(4) })
        }

        init {
            // Zero width with weight 1 lets the EditText take all the width left after the 48dp
            // clear button.
            entry.addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
            val clear = AppCompatImageButton(context).apply {
                contentDescription = context.getText(R.string.vb_dialog_clear_input)
                setImageResource(R.drawable.ic_close)
                setColorFilter(context.getColor(R.color.vb_ink2))
                background = null
                scaleType = ImageView.ScaleType.FIT_CENTER
                val pad = context.dp(15)
                setPadding(pad, pad, pad, pad)
                // Clearing goes through setText, so the watcher below hides this button, and any
                // other text watcher on the field sees the change too.
                setOnClickListener { edit.setText("") }
                applyRippleForeground(22)
            }
            entry.addView(
                clear,
                LinearLayout.LayoutParams(context.dp(48), context.dp(48)),
            )
            // The clear button only shows while the field has text.
            clear.visibility = if (value.isEmpty()) View.INVISIBLE else View.VISIBLE
            // INVISIBLE rather than GONE keeps the button's 48dp slot, so the text area keeps its
            // width as text comes and goes.
            edit.doAfterTextChanged { text ->
                clear.visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            }
        }
    }

    /**
     * Holds a ready-built card as its whole content; hasInput decides in onStart whether the
     * window takes the soft keyboard.
     */
    class DirectionDialog(context: Context, val card: LinearLayout, var hasInput: Boolean) : AlertDialog(context) {
        /**
         * Optional picker hooks: savePicker supplies the selection stored under vbPickerSelection,
         * and restorePicker receives it back after recreation; leaving either null skips that
         * step.
         */
        var restorePicker: ((IntArray) -> Unit)? = null
        var savePicker: (() -> IntArray)? = null

        init {
            setCanceledOnTouchOutside(true)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Wraps the card in an 8dp frame with clipToPadding off, so the card may draw into the
            // padding; setContentView then replaces the layout AlertDialog set up, which is why
            // getButton reads from the card.
            val framed = FrameLayout(context).apply {
                context.dp(8).let { pad -> setPadding(pad, pad, pad, pad) }
                clipToPadding = false
                addView(card, FrameLayout.LayoutParams(-1, -2))
            }
            setContentView(framed)
        }

        override fun onRestoreInstanceState(savedInstanceState: Bundle) {
            super.onRestoreInstanceState(savedInstanceState)
            // Restores only when the bundle holds the key and restorePicker is set.
            savedInstanceState.getIntArray("vbPickerSelection")?.let { flags -> restorePicker?.invoke(flags) }
        }

        override fun onSaveInstanceState(): Bundle = super.onSaveInstanceState().apply {
            savePicker?.invoke()?.let { flags -> putIntArray("vbPickerSelection", flags) }
        }

        override fun onStart() {
            super.onStart()
            val screenDp = context.resources.configuration.screenWidthDp
            val w = window ?: return
            // A transparent window background leaves only the card visible, with the rest of the
            // screen dimmed by 0.36.
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0.36f)
            w.setWindowAnimations(R.style.Animation_VitaBridge_Dialog)
            // Screen width minus a 24dp margin per side, capped at 400dp, plus the frame's 8dp padding per side.
            val floor = screenDp - 48
            // Example: a 360dp-wide screen gives 312, plus 16 makes 328dp; a 600dp screen caps at
            // 400, giving 416dp; a screen 48dp or narrower still gets 1 + 16 = 17dp.
            w.setLayout(w.context.dp(floor.coerceIn(1, 400) + 16), ViewGroup.LayoutParams.WRAP_CONTENT)
            if (hasInput) {
                // Let the field take the IME and bring the keyboard up with the dialog.
                w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
        }

        /** The card's own button1/button2 stand in for the AlertDialog buttons. */
        override fun getButton(which: Int): Button? = when (which) {
            // findViewById gives null when the card has no such button, and any other which, such
            // as BUTTON_NEUTRAL, also gets null.
            DialogInterface.BUTTON_POSITIVE -> card.findViewById<Button>(android.R.id.button1)
            DialogInterface.BUTTON_NEGATIVE -> card.findViewById<Button>(android.R.id.button2)
            else -> null
        }
    }

    /**
     * Lays out a dialog card top to bottom in call order: the header from the constructor, then
     * content and choice rows, then the action row, which goes last. [dialog] shows the card.
     */
    class Builder(
        val context: Context,
        title: CharSequence?,
        subtitle: CharSequence? = null,
        icon: Drawable? = null,
        destructive: Boolean = false,
    ) {
        private val destructive = destructive
        val card: LinearLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(context.dp(20), context.dp(20), context.dp(20), context.dp(16))
            background = GradientDrawable().apply {
                cornerRadius = context.dp(24).toFloat()
                setColor(context.getColor(R.color.vb_surface))
            }
        }
        val dialog: DirectionDialog = DirectionDialog(context, card, false)

        init {
            if (icon != null) {
                card.addView(ImageView(context).apply { setImageDrawable(icon) },
                    LinearLayout.LayoutParams(context.dp(28), context.dp(28)).apply { bottomMargin = context.dp(10) })
            }
            if (!title.isNullOrEmpty()) card.addView(label(context, title, 18f, R.color.vb_ink, true))
            if (!subtitle.isNullOrEmpty()) {
                card.addView(label(context, subtitle, 13.5f, R.color.vb_ink2, false),
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(6) })
            }
        }

        fun addContent(view: View, gapDp: Int) {
            card.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(gapDp) })
        }

        /**
         * One row per item. SINGLE rows show their selected state, MULTI rows a check box that a
         * tap toggles, ACTION rows nothing; [checkedAt] gives each row's starting state and
         * [badges] a trailing text per index. Returns the rows in item order.
         */
        fun addChoices(
            items: List<ChoiceItem>,
            kind: ChoiceKind,
            checkedAt: (Int) -> Boolean?,
            badges: Map<Int, CharSequence>,
            onToggle: (Int, Boolean) -> Unit,
        ): List<View> {
            val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            val rows = items.mapIndexed { index, item ->
                val box = if (kind == ChoiceKind.MULTI) CheckBox(context).apply {
                    isChecked = checkedAt(index) == true
                    isClickable = false
                } else null
                LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    minimumHeight = context.dp(48)
                    setPadding(context.dp(12), context.dp(8), context.dp(12), context.dp(8))
                    background = StateListDrawable().apply {
                        addState(intArrayOf(android.R.attr.state_selected), GradientDrawable().apply {
                            cornerRadius = context.dp(12).toFloat()
                            setColor(context.getColor(R.color.vb_teal_tint))
                        })
                    }
                    isSelected = kind == ChoiceKind.SINGLE && checkedAt(index) == true
                    val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                    texts.addView(label(context, item.title, 15f, R.color.vb_ink, false))
                    item.subtitle?.let { texts.addView(label(context, it, 12.5f, R.color.vb_ink3, false)) }
                    addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
                    badges[index]?.let { addView(label(context, it, 12.5f, R.color.vb_ink3, false)) }
                    box?.let { addView(it) }
                    setOnClickListener {
                        box?.toggle()
                        onToggle(index, box?.isChecked ?: true)
                    }
                }.also { list.addView(it) }
            }
            addContent(list, 12)
            return rows
        }

        fun addChoices(
            items: List<ChoiceItem>,
            kind: ChoiceKind,
            isChecked: (Int) -> Boolean?,
            badges: Map<Int, CharSequence>,
            onSelect: (Int) -> Unit,
        ): List<View> = addChoices(items, kind, isChecked, badges) { index: Int, _: Boolean -> onSelect(index) }

        /**
         * One field per spec, then cancel and positive buttons. The positive button checks every
         * field (its validator, and emptiness unless [allowEmpty]) and keeps the dialog open with
         * the errors shown; when all pass the dialog closes and [onSubmit] gets the values in spec
         * order. Typing in a field clears its error; [selectionIndex] picks the field that takes
         * focus first.
         */
        fun addInputs(
            specs: List<InputFieldSpec>,
            positiveText: CharSequence,
            cancelText: CharSequence,
            selectionIndex: Int = 0,
            allowEmpty: Boolean = false,
            neutralAction: Pair<CharSequence, () -> Unit>? = null,
            onCancel: (() -> Unit)? = null,
            onSubmit: (List<String>) -> Unit,
        ) {
            val fields = ArrayList(specs.map { spec ->
                Field(context, spec, View.NO_ID, true).also { field -> addContent(field.root, 12) }
            })
            fields.getOrNull(selectionIndex)?.edit?.requestFocus()
            // The fields take the IME, so onStart lets the keyboard show with the dialog.
            dialog.hasInput = true
            val row = LinearLayout(context).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            neutralAction?.let { (text, action) ->
                row.addView(VitaBridgeButtons.full(context, text, VitaBridgeButtons.Tone.SECONDARY) {
                    dialog.dismiss()
                    action()
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            row.addView(VitaBridgeButtons.full(context, cancelText, VitaBridgeButtons.Tone.SECONDARY) {
                dialog.cancel()
                onCancel?.invoke()
            }.apply { id = android.R.id.button2 })
            val positive = VitaBridgeButtons.full(context, positiveText, VitaBridgeButtons.Tone.PRIMARY) {
                var valid = true
                for (field in fields) {
                    val error = field.spec.validator?.invoke(field.value)
                        ?: if (!allowEmpty && field.value.isBlank()) context.getText(R.string.vb_dialog_input_required) else null
                    field.showError(error)
                    if (error != null) valid = false
                }
                if (valid) {
                    dialog.dismiss()
                    onSubmit(fields.map { it.value })
                }
            }.apply { id = android.R.id.button1 }
            row.addView(positive, LinearLayout.LayoutParams(-2, -2).apply { marginStart = context.dp(8) })
            addContent(row, 16)
            // Typing in a field clears its error.
            for (field in fields) {
                field.edit.addTextChangedListener(VitaBridgeDialogsInputWatcher(false, field, fields, positive, !allowEmpty))
            }
        }

        /**
         * The action row: a negative button (android.R.id.button2) that cancels and a positive
         * one (android.R.id.button1); either is left out when its text is null. Both close the
         * dialog, the positive one unless [dismissOnPositive] is false. Returns the positive
         * button, or null without one.
         */
        fun addActions(
            negativeText: CharSequence?,
            positiveText: CharSequence?,
            onCancel: (() -> Unit)? = null,
            dismissOnPositive: Boolean = true,
            onPositive: (() -> Unit)? = null,
        ): View? {
            val row = LinearLayout(context).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            if (negativeText != null) {
                row.addView(VitaBridgeButtons.full(context, negativeText, VitaBridgeButtons.Tone.SECONDARY) {
                    dialog.cancel()
                    onCancel?.invoke()
                }.apply { id = android.R.id.button2 })
            }
            val positive = positiveText?.let {
                val tone = if (destructive) VitaBridgeButtons.Tone.DANGER_SOLID else VitaBridgeButtons.Tone.PRIMARY
                VitaBridgeButtons.full(context, it, tone).apply {
                    id = android.R.id.button1
                    // The card's button runs the action and closes the dialog; a form that checks
                    // its input first keeps the dialog open itself.
                    if (dismissOnPositive) setOnClickListener(VitaBridgeDialogsDismissClickListener(onPositive, this@Builder, 0))
                    else setOnClickListener { onPositive?.invoke() }
                }
            }
            positive?.let { row.addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginStart = context.dp(8) }) }
            addContent(row, 16)
            return positive
        }

        companion object {
            /**
             * Checks every field (its validator, and emptiness when [showErrorWhenEmpty]), shows each
             * field's error and enables [positive] only when all pass.
             */
            @JvmStatic
            fun refreshValidity(fields: List<Field>, positive: Button, showErrorWhenEmpty: Boolean) {
                var valid = true
                for (field in fields) {
                    val error = field.spec.validator?.invoke(field.value)
                        ?: if (showErrorWhenEmpty && field.value.isBlank()) field.edit.context.getText(R.string.vb_dialog_input_required) else null
                    field.showError(error)
                    if (error != null) valid = false
                }
                positive.isEnabled = valid
            }
        }
    }

    @JvmStatic
    fun createSingleChoiceDialog(
        context: Context,
        title: CharSequence?,
        items: List<ChoiceItem>,
        selectedIndex: Int,
        subtitle: CharSequence?,
        negativeText: CharSequence,
        icon: Drawable?,
        listener: DialogInterface.OnClickListener,
        positiveText: CharSequence?,
    ): DirectionDialog {
        val builder = Builder(context, title, subtitle, icon)
        // Holds the current choice across taps. With the default -1 nothing is selected yet.
        var selected = selectedIndex
        var positiveButton: View? = null
        // Declared before assignment so the click lambda can reach the rows that addChoices
        // returns. It is only read on taps, after the assignment has completed.
        var choiceRows: List<View>? = null
        choiceRows = builder.addChoices(
            items,
            ChoiceKind.SINGLE,
            { index -> index == selected },
            emptyMap(),
        ) { index ->
            selected = index
            if (positiveText == null) {
                // Without a confirm button a tap commits the choice right away.
                listener.onClick(builder.dialog, index)
                builder.dialog.dismiss()
            } else {
                // Only in confirm mode: moves the selected state to the tapped row and enables
                // confirming.
                choiceRows?.forEachIndexed { rowIndex, row -> row.isSelected = rowIndex == index }
                positiveButton?.isEnabled = true
            }
        }
        // The view that addActions returns is treated as the positive button. It is null-checked
        // everywhere, so a dialog without a positive action works.
        positiveButton = builder.addActions(
            negativeText,
            positiveText,
            onPositive = { listener.onClick(builder.dialog, selected) },
        )
        // The confirm button starts disabled when the preselection is outside the list, for
        // example -1 with three items, and is enabled by the first tap.
        positiveButton?.isEnabled = selected in items.indices
        return builder.dialog
    }

    /**
     * Plain TextView factory. Passing false for bold leaves the default typeface and does not
     * clear bold.
     */
    @JvmStatic
    fun label(context: Context, text: CharSequence, sizeSp: Float, colorRes: Int, bold: Boolean): TextView =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(context.getColor(colorRes))
            if (bold) setTypeface(null, Typeface.BOLD)
        }

    /**
     * Action list with no selection state. A tap dismisses the dialog before onSelect runs, so the
     * callback may open another dialog.
     */
    @JvmStatic
    fun showActionList(
        context: Context,
        title: CharSequence,
        items: List<ChoiceItem>,
        cancelText: CharSequence = context.getText(android.R.string.cancel),
        onSelect: (Int) -> Unit,
    ) {
        val builder = Builder(context, title)
        builder.addChoices(items, ChoiceKind.ACTION, { false }, emptyMap()) { index ->
            builder.dialog.dismiss()
            onSelect(index)
        }
        builder.addActions(cancelText, null)
        builder.dialog.show()
    }

    /** A dialog with one text field; onSubmit gets the text once the field validates. */
    @JvmStatic
    fun createTextInputDialog(
        context: Context,
        title: CharSequence?,
        spec: InputFieldSpec,
        selectionIndex: Int,
        positiveText: CharSequence,
        negativeText: CharSequence,
        allowEmpty: Boolean,
        onSubmit: (String) -> Unit,
    ): DirectionDialog {
        val builder = Builder(context, title)
        builder.addInputs(
            listOf(spec),
            positiveText,
            negativeText,
            selectionIndex,
            allowEmpty,
            onSubmit = { values -> onSubmit(values.first()) },
        )
        return builder.dialog
    }

    /**
     * Shows a confirmation right away and returns it. Destructive dialogs default to a trash icon,
     * and passing null for iconRes shows no icon. A null cancelText is passed on to addActions as
     * it is.
     */
    @JvmStatic
    fun showConfirm(
        context: Context,
        title: CharSequence?,
        message: CharSequence? = null,
        confirmText: CharSequence,
        cancelText: CharSequence? = context.getText(android.R.string.cancel),
        destructive: Boolean = false,
        iconRes: Int? = if (destructive) R.drawable.ic_vb_trash else null,
        onCancel: (() -> Unit)? = null,
        onConfirm: () -> Unit,
    ): DirectionDialog {
        val icon = if (iconRes != null) context.getDrawable(iconRes) else null
        val builder = Builder(context, title, message, icon, destructive)
        builder.addActions(cancelText, confirmText, onCancel) { onConfirm() }
        val dialog = builder.dialog
        dialog.show()
        return dialog
    }

    /**
     * Shows the single-choice dialog with no icon. Without positiveText a tap selects and closes
     * at once, and with it the user confirms through the positive button.
     */
    @JvmStatic
    fun showSingleChoice(
        context: Context,
        title: CharSequence,
        items: List<ChoiceItem>,
        selectedIndex: Int = -1,
        subtitle: String? = null,
        cancelText: CharSequence = context.getText(android.R.string.cancel),
        positiveText: CharSequence? = null,
        onSelect: (Int) -> Unit,
    ) {
        createSingleChoiceDialog(
            context,
            title,
            items,
            selectedIndex,
            subtitle,
            cancelText,
            null,
            DialogInterface.OnClickListener { _, which -> onSelect(which) },
            positiveText,
        ).show()
    }

    /**
     * Shows caller-built content with cancel and positive actions. onPositive gets the dialog and
     * the positive button view, so the caller can, for example, disable the button while it
     * validates.
     */
    @JvmStatic
    internal fun showCustomForm(
        context: Context,
        title: String?,
        subtitle: String? = null,
        content: LinearLayout,
        positiveText: String,
        cancelText: CharSequence? = context.getText(android.R.string.cancel),
        hasInput: Boolean = false,
        onPositive: (DirectionDialog, View?) -> Unit,
    ): DirectionDialog {
        val builder = Builder(context, title, subtitle)
        builder.addContent(content, 12)
        builder.dialog.hasInput = hasInput
        // Assigned from the return value of addActions and read only inside the click lambda, so
        // it is set by the time it is used.
        var positiveButton: View? = null
        positiveButton = builder.addActions(cancelText, positiveText, null, dismissOnPositive = false) {
            onPositive(builder.dialog, positiveButton)
        }
        val dialog = builder.dialog
        dialog.show()
        return dialog
    }

    /**
     * Shows a form with one input per spec. An optional note is drawn as a rounded, sunk-colored
     * block above the inputs, and neutralAction and onCancel are passed on to addInputs.
     */
    @JvmStatic
    fun showMultiTextInput(
        context: Context,
        title: CharSequence?,
        subtitle: CharSequence? = null,
        note: CharSequence? = null,
        specs: List<InputFieldSpec>,
        positiveText: CharSequence,
        cancelText: CharSequence = context.getText(android.R.string.cancel),
        neutralAction: Pair<CharSequence, () -> Unit>? = null,
        onCancel: (() -> Unit)? = null,
        allowEmpty: Boolean = false,
        onSubmit: (List<String>) -> Unit,
    ): DirectionDialog {
        val builder = Builder(context, title, subtitle)
        // Both null and empty notes are skipped, so an empty string adds no blank block.
        if (!note.isNullOrEmpty()) {
            val noteView = label(context, note, 13f, R.color.vb_ink2, false)
            noteView.background = GradientDrawable().apply {
                cornerRadius = VitaBridgeUi.dp(noteView.context, 14).toFloat()
                setColor(noteView.context.getColor(R.color.vb_sunk))
            }
            noteView.setPadding(
                VitaBridgeUi.dp(noteView.context, 14),
                VitaBridgeUi.dp(noteView.context, 10),
                VitaBridgeUi.dp(noteView.context, 14),
                VitaBridgeUi.dp(noteView.context, 10),
            )
            noteView.setLineSpacing(VitaBridgeUi.dp(noteView.context, 2).toFloat(), 1f)
            builder.addContent(noteView, 14)
        }
        builder.addInputs(
            specs,
            positiveText,
            cancelText,
            allowEmpty = allowEmpty,
            neutralAction = neutralAction,
            onCancel = onCancel,
            onSubmit = onSubmit,
        )
        val dialog = builder.dialog
        dialog.show()
        return dialog
    }

    /**
     * One-field form through showMultiTextInput, which keeps the note block and shows the dialog.
     * onSubmit receives the first and only value.
     */
    @JvmStatic
    fun showTextInput(
        context: Context,
        title: CharSequence?,
        spec: InputFieldSpec,
        subtitle: CharSequence? = null,
        note: String? = null,
        positiveText: CharSequence = context.getText(R.string.save),
        cancelText: CharSequence = context.getText(android.R.string.cancel),
        onCancel: (() -> Unit)? = null,
        allowEmpty: Boolean = false,
        onSubmit: (String) -> Unit,
    ) {
        showMultiTextInput(
            context,
            title,
            subtitle,
            note,
            listOf(spec),
            positiveText,
            cancelText,
            onCancel = onCancel,
            allowEmpty = allowEmpty,
        ) { values -> onSubmit(values.first()) }
    }

    /**
     * Shows a title and its full text with one action; without onActionClick the action only
     * closes the dialog.
     */
    @JvmStatic
    fun showFullDetail(
        activity: Activity,
        title: CharSequence,
        message: CharSequence,
        actionLabel: CharSequence,
        onActionClick: (() -> Unit)?,
    ): DirectionDialog {
        val builder = Builder(activity, title, message)
        builder.addActions(null, actionLabel, onPositive = onActionClick)
        builder.dialog.show()
        return builder.dialog
    }

    /**
     * Centered placeholder card with a tinted round icon, a bold title, a body line and one tonal
     * pill per action, in the order given. With no actions the empty controls row is still added
     * below the text.
     */
    @JvmStatic
    internal fun buildEmptyStateCard(
        c: Context,
        title: String,
        body: String,
        vararg actions: Pair<String, () -> Unit>,
    ): MaterialCardView {
        val card = VitaBridgeSurfaces.card(c, VitaBridgeSurfaces.Level.SURFACE)
        val content = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(VitaBridgeUi.dp(c, 20), VitaBridgeUi.dp(c, 28), VitaBridgeUi.dp(c, 20), VitaBridgeUi.dp(c, 28))
        }
        val iconWrap = FrameLayout(c).apply {
            val dp = VitaBridgeUi.dp(c, 44)
            layoutParams = LinearLayout.LayoutParams(dp, dp).apply { gravity = Gravity.CENTER_HORIZONTAL }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(c.getColor(R.color.vb_teal_tint))
            }
        }
        iconWrap.addView(ImageView(c).apply {
            val dp = VitaBridgeUi.dp(c, 22)
            layoutParams = FrameLayout.LayoutParams(dp, dp, Gravity.CENTER)
            setImageResource(R.drawable.ic_vb_tab_today)
            setColorFilter(c.getColor(R.color.vb_teal_ink))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        content.addView(iconWrap)
        content.addView(TextView(c).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = VitaBridgeUi.dp(c, 14)
            }
            text = title
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(c.getColor(R.color.vb_ink))
            gravity = Gravity.CENTER
        })
        content.addView(TextView(c).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                topMargin = VitaBridgeUi.dp(c, 6)
            }
            text = body
            textSize = 13f
            setTextColor(c.getColor(R.color.vb_ink3))
            gravity = Gravity.CENTER
        })
        val controls = LinearLayout(c).apply {
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = VitaBridgeUi.dp(c, 18)
            }
            gravity = Gravity.CENTER
        }
        // Only pills after the first get a start margin, so a single action stays exactly
        // centered.
        actions.forEachIndexed { index, (actionTitle, callback) ->
            val pill = VitaBridgeButtons.rowCapsule(c, actionTitle, VitaBridgeButtons.Tone.TONAL, onClick = callback)
            controls.addView(pill, LinearLayout.LayoutParams(-2, -2).apply {
                if (index > 0) marginStart = VitaBridgeUi.dp(c, 8)
            })
        }
        content.addView(controls)
        card.addView(content)
        return card
    }

    /**
     * Maps each weekday to its own header string resource. The when covers every DayOfWeek, so
     * there is no fallback branch.
     */
    @JvmStatic
    fun weekdayHeader(weekday: DayOfWeek, context: Context): String {
        val id = when (weekday) {
            DayOfWeek.MONDAY -> R.string.vb_r2_tdy_weekday_header_mon
            DayOfWeek.TUESDAY -> R.string.vb_r2_tdy_weekday_header_tue
            DayOfWeek.WEDNESDAY -> R.string.vb_r2_tdy_weekday_header_wed
            DayOfWeek.THURSDAY -> R.string.vb_r2_tdy_weekday_header_thu
            DayOfWeek.FRIDAY -> R.string.vb_r2_tdy_weekday_header_fri
            DayOfWeek.SATURDAY -> R.string.vb_r2_tdy_weekday_header_sat
            DayOfWeek.SUNDAY -> R.string.vb_r2_tdy_weekday_header_sun
        }
        return context.getString(id)
    }

    /** Falls back to the Chinese single-character names when no context is available. */
    @JvmStatic
    fun weekdayShort(weekday: DayOfWeek, context: Context?): String =
        if (context != null) {
            val id = when (weekday) {
                DayOfWeek.MONDAY -> R.string.vb_r2_tdy_weekday_short_mon
                DayOfWeek.TUESDAY -> R.string.vb_r2_tdy_weekday_short_tue
                DayOfWeek.WEDNESDAY -> R.string.vb_r2_tdy_weekday_short_wed
                DayOfWeek.THURSDAY -> R.string.vb_r2_tdy_weekday_short_thu
                DayOfWeek.FRIDAY -> R.string.vb_r2_tdy_weekday_short_fri
                DayOfWeek.SATURDAY -> R.string.vb_r2_tdy_weekday_short_sat
                DayOfWeek.SUNDAY -> R.string.vb_r2_tdy_weekday_short_sun
            }
            context.getString(id)
        } else {
            when (weekday) {
                DayOfWeek.MONDAY -> "一"
                DayOfWeek.TUESDAY -> "二"
                DayOfWeek.WEDNESDAY -> "三"
                DayOfWeek.THURSDAY -> "四"
                DayOfWeek.FRIDAY -> "五"
                DayOfWeek.SATURDAY -> "六"
                DayOfWeek.SUNDAY -> "日"
            }
        }

    /** A list of [options] under [title]; a tap closes it and passes the option's index. */
    @JvmStatic
    fun showOptions(context: Context, title: CharSequence, options: List<String>, onSelect: (Int) -> Unit) {
        showActionList(context, title, options.map { ChoiceItem(it) }, onSelect = onSelect)
    }

    /**
     * Zero width with weight 1 splits the row evenly among wheels, so two or three wheels get
     * equal widths whatever their content, with a small gap on each side.
     */
    @JvmStatic
    fun addWheel(content: LinearLayout, picker: NumberPicker) {
        content.addView(
            picker,
            LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = VitaBridgeUi.dp(content.context, 4)
                marginEnd = VitaBridgeUi.dp(content.context, 4)
            },
        )
    }

    /**
     * Intent for the settings group screen. The device address extra is added only when an address
     * is given, so receivers must accept its absence.
     */
    @JvmStatic
    fun createIntent(
        context: Context,
        mode: String,
        address: String?,
    ): Intent =
        Intent(context, VitaBridgeSettingsGroupActivity::class.java)
            .putExtra("vb_settings_group_mode", mode)
            .apply {
                address?.let { putExtra("vb_settings_group_device_address", it) }
            }

    /**
     * Hour and minute wheel dialog with a live preview. In 12-hour mode a third AM/PM wheel is
     * added. onPicked always receives a 24-hour hour from 0 to 23 and a minute.
     */
    @JvmStatic
    fun createTimePickerDialog(
        context: Context,
        title: CharSequence?,
        hour: Int,
        minute: Int,
        is24Hour: Boolean,
        positiveText: CharSequence,
        negativeText: CharSequence,
        onPicked: (Int, Int) -> Unit,
    ): DirectionDialog {
        val builder = Builder(context, title)
        val dialog = builder.dialog
        val preview = pickerPreview(context)
        // The hour wheel pads to two digits only in 24-hour mode, so 12-hour mode shows 1..12
        // without a leading zero.
        val hourPicker = wheel(context, R.string.vb_dialog_hour, is24Hour)
        val minutePicker = wheel(context, R.string.vb_dialog_minute, true)
        // The AM/PM labels come from the first configured locale of the resources, so they match
        // the app's language and not only the system default.
        val amPmStrings = DateFormatSymbols.getInstance(context.resources.configuration.locales[0]).amPmStrings
        val periodPicker: NumberPicker? =
            if (is24Hour) {
                null
            } else {
                wheel(context, R.string.vb_dialog_day_period, false).also {
                    // The range 0..1 is set before displayedValues, so the two AM/PM strings line
                    // up with the values 0 and 1.
                    setRange(it, 0, 1, 0)
                    it.displayedValues = amPmStrings
                }
            }

        // In 12-hour mode the hour wheel shows 1..12 and the period wheel adds 12 for PM.
        fun selectedHour(): Int =
            if (periodPicker == null) hourPicker.value else periodPicker.value * 12 + hourPicker.value % 12

        fun refreshPreview() {
            preview.text =
                if (periodPicker == null) {
                    String.format(
                        Locale.ROOT,
                        "%02d:%02d",
                        selectedHour().coerceIn(0, 23),
                        minutePicker.value.coerceIn(0, 59),
                    )
                } else {
                    String.format(
                        Locale.ROOT,
                        "%d:%02d %s",
                        hourPicker.value,
                        minutePicker.value,
                        amPmStrings[periodPicker.value],
                    )
                }
        }

        // Pushes a 24-hour time into the wheels, clamping out-of-range input first. It refreshes
        // the preview itself, because setting values in code does not go through the change
        // listeners.
        fun update(newHour: Int, newMinute: Int) {
            val safeHour = newHour.coerceIn(0, 23)
            if (periodPicker == null) {
                setRange(hourPicker, 0, 23, safeHour)
            } else {
                // Maps 0..23 to 1..12. Hour 0 gives (0+11)%12+1 = 12 with period 0 (AM), and hour
                // 13 gives 24%12+1 = 1 with period 1 (PM).
                setRange(hourPicker, 1, 12, (safeHour + 11) % 12 + 1)
                periodPicker.value = safeHour / 12
            }
            setRange(minutePicker, 0, 59, newMinute.coerceIn(0, 59))
            refreshPreview()
        }

        // The colon is decorative and is hidden from accessibility, because each wheel already
        // announces its own label.
        val row = wheelRow(context)
        addWheel(row, hourPicker)
        row.addView(label(context, ":", 18f, R.color.vb_ink, true).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        addWheel(row, minutePicker)
        if (periodPicker != null) addWheel(row, periodPicker)
        val previewHolder: ViewGroup = LinearLayout(context)
        previewHolder.addView(preview)
        // The preview sits above the wheel row. Content is added before the actions, which are
        // added last.
        builder.addContent(previewHolder, 10)
        builder.addContent(row, 12)
        // The initial values are applied before the listeners are attached, then every wheel keeps
        // the preview in step.
        update(hour, minute)
        arrayOf(hourPicker, minutePicker, periodPicker).filterNotNull().forEach { picker ->
            picker.setOnValueChangedListener { _, _, _ -> refreshPreview() }
        }
        // The selection is exposed as a 24-hour pair for the dialog to save, and restoring goes
        // back through update, so the 12-hour split is recomputed.
        dialog.savePicker = { intArrayOf(selectedHour(), minutePicker.value) }
        dialog.restorePicker = { (savedHour, savedMinute) -> update(savedHour, savedMinute) }
        builder.addActions(
            negativeText,
            positiveText,
            onPositive = { onPicked(selectedHour(), minutePicker.value) },
        )
        return dialog
    }

    @JvmStatic
    fun evaluateManualPendingCount(context: Context): Int {
        // Each unconfirmed flag counts once, so the result is 0, 1 or 2. A flag that was never
        // written counts as pending.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        return listOf(
            prefs.getBoolean("vitabridge_keepalive_autostart_confirmed", false),
            prefs.getBoolean("vitabridge_keepalive_recents_lock_confirmed", false),
        ).count { !it }
    }

    /**
     * Small leaf-tinted status pill with a minimum height, for permission rows that are already
     * granted.
     */
    @JvmStatic
    fun grantedPill(c: Context, text: CharSequence): TextView =
        label(c, text, 12.5f, R.color.vb_leaf_ink, true).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            minimumHeight = VitaBridgeUi.dp(c, 32)
            setBackgroundResource(R.drawable.vb_bg_pill_leaf_tint)
            setPadding(
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 5),
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 5),
            )
        }

    /**
     * The polite live region lets screen readers announce preview changes as the wheels move,
     * without interrupting.
     */
    @JvmStatic
    fun pickerPreview(c: Context): TextView =
        label(c, "", 16f, R.color.vb_teal_ink, true).apply {
            setBackgroundResource(R.drawable.vb_bg_pill_teal_tint)
            setPadding(
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 6),
                VitaBridgeUi.dp(c, 14),
                VitaBridgeUi.dp(c, 6),
            )
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }

    /**
     * An exact code match wins. Otherwise a null or unknown code falls back to Simplified Chinese
     * for a zh locale and to English for every other locale.
     */
    fun resolve(code: String?, locale: Locale = Locale.getDefault()): VitaBridgeLanguageOptions.Option =
        VitaBridgeLanguageOptions.Option.entries.firstOrNull { it.code == code }
            ?: if (locale.language == "zh") {
                VitaBridgeLanguageOptions.Option.SIMPLIFIED_CHINESE
            } else {
                VitaBridgeLanguageOptions.Option.ENGLISH
            }

    /**
     * Turning wrap off after the range is set keeps the wheels from wrapping around at their ends,
     * for example from 59 to 00.
     */
    @JvmStatic
    fun setRange(picker: NumberPicker, min: Int, max: Int, value: Int) {
        // Raise the maximum first so a minimum above the old maximum is accepted.
        if (min > picker.maxValue) picker.maxValue = max
        picker.minValue = min
        picker.maxValue = max
        picker.wrapSelectorWheel = false
        picker.value = value
    }

    /**
     * NumberPicker styled through a theme overlay. label is a string resource used as the content
     * description of the wheel and of its inner text field.
     */
    @JvmStatic
    fun wheel(c: android.content.Context, label: Int, twoDigits: Boolean): NumberPicker {
        val themed = android.view.ContextThemeWrapper(c, R.style.ThemeOverlay_VitaBridge_DialogWheel)
        val np = NumberPicker(themed)
        val labelText = c.getText(label)
        np.contentDescription = labelText
        // Blocking descendant focus keeps the inner text field from taking focus, so values change
        // by scrolling, not by typing.
        np.descendantFocusability =
            android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS
        np.isVerticalScrollBarEnabled = false
        // The framework does not save this wheel's state with its parent. Callers restore values
        // themselves, as the time picker does with savePicker and restorePicker.
        np.isSaveFromParentEnabled = false
        // For example, 5 is shown as "05". Locale.ROOT keeps ASCII digits.
        if (twoDigits) np.setFormatter { v -> "%02d".format(java.util.Locale.ROOT, v) }
        // Finds the picker's inner EditText child, if there is one, so accessibility can describe
        // it. When there is none, this step is skipped.
        val edit = (0 until np.childCount)
            .map { np.getChildAt(it) }
            .firstOrNull { it is android.widget.EditText } as? android.widget.EditText
        edit?.let {
            androidx.core.view.ViewCompat.setAccessibilityDelegate(
                it,
                object : androidx.core.view.AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: android.view.View,
                        info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        // The inner field is reported as a button carrying the wheel's label, so
                        // screen readers do not announce it as editable text.
                        info.className = android.widget.Button::class.java.name
                        info.contentDescription = labelText
                    }
                },
            )
        }
        return np
    }

    /**
     * Rounded, sunk-colored row for wheels. Forcing left-to-right keeps hour, colon, minute and
     * period in this order in right-to-left locales.
     */
    @JvmStatic
    fun wheelRow(c: Context): LinearLayout =
        LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            background = GradientDrawable().apply {
                cornerRadius = VitaBridgeUi.dp(c, 16).toFloat()
                setColor(c.getColor(R.color.vb_sunk))
            }
            setPadding(VitaBridgeUi.dp(c, 6), 0, VitaBridgeUi.dp(c, 6), 0)
        }

    /**
     * Collects the keep-alive checks into one CheckStatus. The notification listener counts as
     * bound only when its permission is granted as well.
     */
    suspend fun evaluateFull(context: Context): VitaBridgeKeepAliveHelper.CheckStatus {
        val bluetoothOk = GBPermission.BLUETOOTH.isGranted(context)
        val listenerOk = VitaBridgeNotificationWatchdog.hasNotificationListenerPermission(context)
        val listenerBound = listenerOk && VitaBridgeNotificationWatchdog.isListenerConnected()
        val postNotificationsOk =
            if (Build.VERSION.SDK_INT >= 33) {
                ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") ==
                    PackageManager.PERMISSION_GRANTED
            } else {
                NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        val batteryOk = GBPermission.BATTERY_OPTIMIZATION.isGranted(context)
        val status = VitaBridgeKeepAliveHelper.CheckStatus(
            bluetoothOk,
            listenerOk,
            postNotificationsOk,
            batteryOk,
            true,
            listenerBound,
        )
        // Runs on the IO dispatcher. Below API 28 there is no background restriction check, so the
        // app counts as unrestricted there, and a missing ActivityManager also counts as
        // unrestricted.
        val backgroundUnrestricted = withContext(Dispatchers.IO) {
            Build.VERSION.SDK_INT < 28 ||
                context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted != true
        }
        // Rebuilds the status with the measured background result in place of the fifth value of
        // the first status, which was always true.
        return VitaBridgeKeepAliveHelper.CheckStatus(
            status.bluetoothOk,
            status.notificationListenerOk,
            status.postNotificationsOk,
            status.batteryOptimizationIgnored,
            backgroundUnrestricted,
            status.notificationListenerBound,
        )
    }

    /**
     * Combines the pending count of the automatic checks with the count of unconfirmed manual
     * steps.
     */
    suspend fun evaluateSummary(context: Context): VitaBridgeKeepAliveHelper.KeepAliveSummary {
        val pendingCount = evaluateFull(context).getPendingCount()
        return VitaBridgeKeepAliveHelper.KeepAliveSummary(pendingCount, evaluateManualPendingCount(context))
    }

    /**
     * Reads the "language" key from the default preferences file and resolves it, so a missing
     * value still gives a fallback label.
     */
    fun selectedLabel(context: Context): String =
        resolve(
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString("language", null),
        ).label

    /**
     * Language chooser that preselects the current option. A tap saves the chosen code and
     * recreates the activity so the new language is applied.
     */
    fun showPicker(
        activity: Activity,
        title: CharSequence,
    ) {
        val options = VitaBridgeLanguageOptions.Option.entries
        // Choices are built in enum order, so the tapped index maps straight back to
        // options[index] and the saved selection to its ordinal.
        val choices = options.mapTo(ArrayList(options.size)) { ChoiceItem(it.label, null) }
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        showSingleChoice(
            activity,
            title,
            choices,
            resolve(prefs.getString("language", null)).ordinal,
        ) { index ->
            prefs.edit().putString("language", options[index].code).apply()
            activity.recreate()
        }
    }


    /**
     * The content fills the card's width and wraps its height.
     */
    @JvmStatic
    fun card(c: Context, content: LinearLayout): MaterialCardView =
        VitaBridgeSurfaces.card(c, VitaBridgeSurfaces.Level.SURFACE, radiusDp = 12)
            .apply { addView(content, -1, -2) }

    /**
     * Vertical stack whose children may draw outside its bounds and padding, for example shadows
     * or elevated cards.
     */
    @JvmStatic
    fun column(c: Context): LinearLayout =
        LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
        }

    /**
     * Bold label marked as an accessibility heading, so screen readers can jump between sections.
     */
    @JvmStatic
    fun heading(context: Context, text: CharSequence): TextView =
        label(context, text, 15f, R.color.vb_ink, true).apply {
            ViewCompat.setAccessibilityHeading(this, true)
        }

    /** A full-width hairline that separates blocks of a page. */
    @JvmStatic
    fun hairline(context: Context): View = View(context).apply {
        setBackgroundColor(context.getColor(R.color.vb_hair))
        minimumHeight = 1
    }


    /**
     * Returns a secondary-tone row capsule that runs callback when tapped; it is not attached to
     * any parent.
     */
    @JvmStatic
    fun actionPill(context: Context, text: CharSequence, callback: () -> Unit) =
        VitaBridgeButtons.rowCapsule(context, text, VitaBridgeButtons.Tone.SECONDARY, onClick = callback)

    /**
     * Folds any year, month and day into a real date and then into [min, max]. For example, 2023,
     * 2, 31 becomes 2023-02-28, and month 14 becomes December. If both bounds are given with min
     * after max, require throws IllegalArgumentException.
     */
    @JvmStatic
    internal fun clampDateToBounds(year: Int, month: Int, day: Int, min: LocalDate?, max: LocalDate?): LocalDate {
        require(min == null || max == null || min <= max)
        // The year is clamped before YearMonth.of, because YearMonth.of and LocalDate.of throw on
        // values out of range.
        val safeYear = year.coerceIn(1, LocalDate.MAX.year)
        val safeMonth = month.coerceIn(1, 12)
        val date = LocalDate.of(
            safeYear,
            safeMonth,
            day.coerceIn(1, YearMonth.of(safeYear, safeMonth).lengthOfMonth()),
        )
        // The bounds are checked after the date is made valid, so a clamped result is always a
        // bound itself, not an adjusted day.
        if (min != null && date < min) return min
        if (max != null && date > max) return max
        return date
    }

    /** Narrows the month and day wheels to the allowed range for [date] and shows it in [preview]. */
    @JvmStatic
    fun updateDatePicker(
        yearPicker: NumberPicker,
        min: LocalDate,
        max: LocalDate,
        monthPicker: NumberPicker,
        dayPicker: NumberPicker,
        preview: TextView,
        date: LocalDate,
    ) {
        // The date is expected to lie within [min, max] already, for example after
        // clampDateToBounds, or setRange would be given a value outside the wheel's range.
        val year = date.year
        val month = date.monthValue
        setRange(yearPicker, min.year, max.year, year)
        // Months are narrowed only in the boundary years. With min 2023-05-10, max 2025-03-20 and
        // a date in 2023, the month wheel offers 5..12, in 2024 it offers 1..12, and in 2025 it
        // offers 1..3.
        setRange(
            monthPicker,
            if (year == min.year) min.monthValue else 1,
            if (year == max.year) max.monthValue else 12,
            month,
        )
        // Days are narrowed only in the boundary month. With the same bounds, May 2023 offers
        // 10..31 and March 2025 offers 1..20. Other months run up to their real length.
        setRange(
            dayPicker,
            if (year == min.year && month == min.monthValue) min.dayOfMonth else 1,
            if (year == max.year && month == max.monthValue) max.dayOfMonth else YearMonth.of(year, month).lengthOfMonth(),
            date.dayOfMonth,
        )
        // Locale.ROOT keeps ASCII digits in the ISO-style preview, whatever the user's locale.
        preview.text = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, date.dayOfMonth)
    }

    /** Counts the manual keep-alive steps the user has not confirmed yet. */
}
