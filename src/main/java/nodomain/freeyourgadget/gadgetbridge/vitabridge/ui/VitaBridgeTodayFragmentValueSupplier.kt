/*
 * Returns a value chosen by classId: epoch milliseconds for 0, 1 and 3, Unit for 2, and today's
 * local date for anything else.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate

class VitaBridgeTodayFragmentValueSupplier(
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            0 -> System.currentTimeMillis()
            1 -> System.currentTimeMillis()
            2 -> Unit
            3 -> System.currentTimeMillis()
            else -> LocalDate.now()
        }
    }
}
