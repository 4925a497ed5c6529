/*
 * Sets numeric input type each time the editor field is bound, matching the inline listener in
 * bindUnifiedHealthConnectStatus.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.text.InputType
import android.widget.EditText

import androidx.preference.EditTextPreference

/**
 * Restricts the lookback days editor to numeric input.
 */
class VitaBridgeNumericInputBinder : EditTextPreference.OnBindEditTextListener {
    override fun onBindEditText(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
    }
}
