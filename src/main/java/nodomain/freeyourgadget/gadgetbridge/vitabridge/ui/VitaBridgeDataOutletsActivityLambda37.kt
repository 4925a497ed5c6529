/*
 * Runs a click action chosen by classId. Values 0, 1 and 2 ask the activity to confirm a backfill
 * over the 90d, 1y or all range, using the session's backfillRetentionDays. Any other value
 * forwards the stored fragment, string and flag to
 * DashboardLayoutDebugFragment.addLayoutItem$lambda$5. The fields are typed Any and cast inside
 * each branch, so the classId must match what was stored in $activity and $session, or the cast
 * throws.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session

class VitaBridgeDataOutletsActivityLambda37(
    val `$expanded`: Boolean,
    val `$activity`: Any,
    val `$session`: Any,
    private val classId: Byte,
) : () -> Any? {
    /**
     * The secondary constructor fixes classId at 3, so it always reaches the else branch; it
     * stores the fragment in $activity, the string in $session and the flag in $expanded.
     */
    constructor(
        fragment: DashboardLayoutDebugFragment,
        s: String,
        z: Boolean,
    ) : this(z, fragment, s, 3.toByte())

    override fun invoke(): Any? {
        return when (classId) {
            0.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                // A backfill confirmation is offered only when $expanded is false; otherwise the
                // click does nothing and returns Unit.
                if (!`$expanded`) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "90d")
                }
                Unit
            }
            1.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                if (!`$expanded`) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "1y")
                }
                Unit
            }
            2.toByte() -> {
                val activity = `$activity` as VitaBridgeDataOutletsActivity
                val session = `$session` as CloudV1Session
                if (!`$expanded`) {
                    activity.confirmStartBackfill(session.backfillRetentionDays, "all")
                }
                Unit
            }
            else -> {
                // This branch returns whatever the fragment call returns, while the three backfill
                // branches always return Unit.
                DashboardLayoutDebugFragment.`addLayoutItem$lambda$5`(
                    `$activity` as DashboardLayoutDebugFragment,
                    `$session` as String,
                    `$expanded`,
                )
            }
        }
    }
}
