/*
 * Rebuilds the time preview each time one of the registered number pickers changes value, handing
 * the stored text view, the three pickers and the string array to
 * VitaBridgeDialogs.refreshTimePreview.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.NumberPicker
import android.widget.TextView

class TimePickerChangeListener(
    private val view: TextView,
    private val picker: NumberPicker,
    private val picker1: NumberPicker,
    private val picker2: NumberPicker,
    private val ss: Array<String>
) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
        VitaBridgeDialogs.refreshTimePreview(this.view, this.picker, this.picker1, this.picker2, this.ss)
    }
}
