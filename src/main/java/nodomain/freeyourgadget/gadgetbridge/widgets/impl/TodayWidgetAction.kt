/*
 * Callback of a picked date, chosen by classId: 18 shows the picked day on the Today tab.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets.impl

import java.time.LocalDate

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment

class TodayWidgetAction(
    private val fragment: VitaBridgeTodayFragment,
    private val classId: Int,
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        when (classId) {
            18 -> fragment.selectDate(date)
        }
    }
}
