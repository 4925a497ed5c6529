/*
 * Formats picker values as two-character strings, zero-padded with classId 0 (7 gives "07") and
 * space-padded otherwise (7 gives " 7").
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.NumberPicker
import java.util.Locale

class NumberFormatter(private val classId: Byte) : NumberPicker.Formatter {
    override fun format(value: Int): String {
        return when (this.classId.toInt()) {
            0 -> String.format(Locale.ROOT, "%02d", Integer.valueOf(value))
            else -> value.toString().padStart(2)
        }
    }
}
