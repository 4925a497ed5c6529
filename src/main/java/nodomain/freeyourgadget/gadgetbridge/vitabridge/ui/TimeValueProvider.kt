/*
 * Reads the current selection from three number pickers and returns it as an IntArray whose layout
 * depends on classId. With classId 0 it returns two values, an hour and the first picker's value;
 * otherwise it returns all three picker values in order.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.NumberPicker

class TimeValueProvider(
    private val first: NumberPicker,
    private val second: NumberPicker,
    private val third: NumberPicker,
    private val classId: Byte
) : Function0<Any> {
    override fun invoke(): Any {
        val picker: NumberPicker = this.third
        val picker1: NumberPicker = this.second
        val picker2: NumberPicker = this.first
        return when (this.classId.toInt()) {
            // The hour comes from the second and third pickers together through
            // timePickerSelectedHour, and the first picker supplies the second element.
            0 -> intArrayOf(
                VitaBridgeDialogs.timePickerSelectedHour(picker1, picker),
                picker2.getValue()
            )
            else -> intArrayOf(picker2.getValue(), picker1.getValue(), picker.getValue())
        }
    }
}
