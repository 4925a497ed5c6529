/*
 * The search field of the app's search screens: a rounded card holding the text field and a clear
 * button that shows only while there is text.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.card.MaterialCardView
import nodomain.freeyourgadget.vitabridge.R

object VitaBridgeSearchBar {
    /** The built bar: [card] goes into the page, [field] holds the query. */
    class Handle(val card: MaterialCardView, val field: AppCompatEditText) {
        /** Calls [onChange] with the field's text after every edit. */
        fun onQueryChanged(onChange: (String) -> Unit) {
            field.doAfterTextChanged { onChange(it?.toString().orEmpty()) }
        }

        /** Empties the field, which reports the empty query. */
        fun clear() {
            field.text?.clear()
        }
    }

    fun create(context: Context, hint: CharSequence): Handle {
        val field = AppCompatEditText(context).apply {
            this.hint = hint
            background = null
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            textSize = 15f
            setTextColor(context.getColor(R.color.vb_ink))
        }
        val clear = AppCompatImageButton(context).apply {
            setImageResource(R.drawable.ic_close)
            background = null
            contentDescription = context.getText(R.string.vb_search_clear)
            visibility = android.view.View.GONE
            setOnClickListener { field.text?.clear() }
        }
        field.addTextChangedListener(VitaBridgeSearchBarClearButtonWatcher(clear, 0))
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dp(16), 0, context.dp(4), 0)
            addView(field, LinearLayout.LayoutParams(0, -2, 1f))
            addView(clear, LinearLayout.LayoutParams(context.dp(44), context.dp(44)))
        }
        val card = VitaBridgeSurfaces.card(context, VitaBridgeSurfaces.Level.NESTED, 24).apply {
            addView(row, -1, context.dp(48))
        }
        return Handle(card, field)
    }
}
