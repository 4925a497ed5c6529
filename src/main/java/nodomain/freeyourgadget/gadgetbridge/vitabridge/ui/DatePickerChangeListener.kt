/*
 * Reads the year, month and day pickers on every value change, clamps them into the two stored
 * bounds, and pushes the result back through updateDatePicker. The bounds are fixed when the
 * listener is created.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.NumberPicker
import android.widget.TextView
import java.time.LocalDate

class DatePickerChangeListener(
    private val picker: NumberPicker,
    private val picker1: NumberPicker,
    private val picker2: NumberPicker,
    private val date: LocalDate,
    private val date1: LocalDate,
    private val view: TextView
) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
        val value = picker.value
        val value1 = picker1.value
        val value2 = picker2.value
        // Clamping first means updateDatePicker gets a date that is always in range, even when a
        // single picker was just moved out of range.
        val date2 = VitaBridgeDialogs.clampDateToBounds(value, value1, value2, this.date, this.date1)
        VitaBridgeDialogs.updateDatePicker(
            picker, this.date, this.date1, picker1, picker2,
            view, date2
        )
    }
}
