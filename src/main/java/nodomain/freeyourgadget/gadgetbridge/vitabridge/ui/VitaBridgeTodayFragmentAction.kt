/*
 * Runs one of four fragment callbacks, chosen by classId, and always returns Unit, so it fits
 * wherever a no-argument function returning a value is expected.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2

class VitaBridgeTodayFragmentAction(
    private val fragment: VitaBridgeTodayFragment,
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> fragment.openManagerSheet(false)
            1 -> {
                fragment.renderHint()
                val current = fragment.snapshot
                // Reuse the loaded snapshot only if it belongs to the selected day
                val snapshot = if (current != null && current.day == fragment.selectedDate) current else null
                // The cached snapshot is only redrawn when it matches the selected date. Otherwise
                // refreshSnapshot(false) reloads it, and unknown ids reload with true.
                if (snapshot != null) {
                    fragment.renderCards(snapshot)
                } else {
                    fragment.refreshSnapshot(false)
                }
            }
            2 -> (fragment.activity as? ControlCenterv2)?.navigateToVitaBridgeTab(2)
            else -> fragment.refreshSnapshot(true)
        }
        return Unit
    }
}
