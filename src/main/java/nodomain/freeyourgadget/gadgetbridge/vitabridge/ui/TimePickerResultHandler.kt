/*
 * Saves a time chosen in the picker opened by TimePickerOpener and shows it on the button; the
 * button reference must be filled before the picker is confirmed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView

import androidx.core.content.edit

import java.util.Locale

import kotlin.jvm.internal.Ref

import nodomain.freeyourgadget.vitabridge.R

class TimePickerResultHandler(
    private val preferences: SharedPreferences,
    private val button: Ref.ObjectRef<Any?>,
    private val key: String,
    private val context: Context,
    private val labelRes: Int,
) : (Int, Int) -> Unit {
    override fun invoke(
        selectedHour: Int,
        selectedMinute: Int,
    ) {
        // Zero-padded, locale-independent "HH:mm", so 7 and 5 give "07:05", which is the form
        // TimePickerOpener parses back.
        val nextValue = String.format(Locale.ROOT, "%02d:%02d", selectedHour, selectedMinute)
        preferences.edit {
            putString(key, nextValue)
        }
        // An empty reference throws before the label is updated, though the value has already been
        // saved.
        val view = button.element
            ?: throw UninitializedPropertyAccessException("lateinit property button has not been initialized")
        (view as TextView).text = context.getString(
            R.string.vb_settings_time_value,
            context.getString(labelRes),
            nextValue,
        )
    }
}
