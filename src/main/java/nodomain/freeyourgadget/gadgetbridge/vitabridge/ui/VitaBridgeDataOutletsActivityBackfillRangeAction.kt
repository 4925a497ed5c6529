/*
 * Runs a click action chosen by classId. Values 0, 1 and 2 ask the activity to confirm a backfill
 * over the 90d, 1y or all range, using the session's backfillRetentionDays. Any other value
 * forwards the stored fragment, string and flag to
 * DashboardLayoutDebugFragment.addLayoutItem$lambda$5. The fields are typed Any and cast inside
 * each branch, so the classId must match what was stored in $activity and $session, or the cast
 * throws.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session

class VitaBridgeDataOutletsActivityBackfillRangeAction(
    val backfillRunning: Boolean,
    val `$activity`: Any,
    val `$session`: Any,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                // A backfill confirmation is offered only when backfillRunning is false; otherwise the
                // click does nothing and returns Unit.
                if (!backfillRunning) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "90d")
                }
                Unit
            }
            1.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                if (!backfillRunning) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "1y")
                }
                Unit
            }
            2.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                if (!backfillRunning) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "all")
                }
                Unit
            }
            // The dashboard layout debug fragment's branch (else) stands in
            // VitaBridgeDataOutletsActivityBackfillRangeActionParked.kt; that screen is not in this program.
            else -> Unit
        }
    }
}
