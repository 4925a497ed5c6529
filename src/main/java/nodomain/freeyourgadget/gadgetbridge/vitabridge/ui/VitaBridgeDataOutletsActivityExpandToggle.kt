/*
 * Flips one of two expander flags on the activity (backfillExpanded for classId 0, aiGuideExpanded
 * otherwise) by storing the negation of the captured state, then redraws the outlet panel.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

class VitaBridgeDataOutletsActivityExpandToggle(
    private val activity: VitaBridgeDataOutletsActivity,
    private val expanded: Boolean,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                // The captured value is negated, not the live field, so the result depends on the
                // state when the callback was built.
                activity.backfillExpanded = !expanded
                activity.renderOutletPanel()
                Unit
            }
            else -> {
                activity.aiGuideExpanded = !expanded
                activity.renderOutletPanel()
                Unit
            }
        }
    }
}
