/*
 * Opens a time picker seeded from a "HH:mm" preference and hands the result to a
 * TimePickerResultHandler that shares its preferences, key, button and label, so confirming saves
 * the time back under the same key.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.SharedPreferences

import kotlin.jvm.internal.Ref

class TimePickerOpener(
    private val defaultHour: Byte,
    private val context: Context,
    private val titleRes: Int,
    private val preferences: SharedPreferences,
    private val key: String,
    private val defaultValue: String,
    private val button: Ref.ObjectRef<Any?>,
    private val labelRes: Int,
) : () -> Unit {
    override fun invoke() {
        val currentValue = preferences.getString(key, defaultValue) ?: defaultValue
        val parts = currentValue.split(':')
        // Missing or non-numeric parts fall back to defaultHour and minute 0, and out-of-range
        // parts are clamped, so "25:75" opens at 23:59.
        val hour = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: defaultHour.toInt()
        val minute = parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0

        VitaBridgeDialogs.createTimePickerDialog(
            context,
            context.getString(titleRes),
            hour,
            minute,
            true,
            context.getText(android.R.string.ok),
            context.getText(android.R.string.cancel),
            TimePickerResultHandler(preferences, button, key, context, labelRes),
        ).show()
    }
}
