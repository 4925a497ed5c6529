/*
 * Builds the parts of a custom dialog. Field wraps an EditText, configured from an InputFieldSpec,
 * in a framed row with an optional label, a clear button and an error line. DirectionDialog shows
 * a prepared card inside a padded frame in place of the AlertDialog's own layout. In onStart it
 * sizes and dims its window, and it can carry a picker selection through saved state via two
 * callbacks. Its getButton answers from the card's button1 and button2 views, so callers asking
 * for the positive or negative button get the card's ones.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged

import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeDialogs {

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
    class DirectionDialog(context: Context, val card: LinearLayout, val hasInput: Boolean) : AlertDialog(context) {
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
}
