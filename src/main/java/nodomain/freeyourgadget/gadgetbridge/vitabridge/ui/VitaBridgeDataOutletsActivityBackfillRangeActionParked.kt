/*
 * The branch of VitaBridgeDataOutletsActivityBackfillRangeAction (and its constructor) that the shrinker
 * merged in for DashboardLayoutDebugFragment. The fragment builds, but the member this branch
 * calls, addLayoutItem$lambda$5, is in no file; kept out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.activities.debug.DashboardLayoutDebugFragment

class VitaBridgeDataOutletsActivityBackfillRangeAction {
    /**
     * The secondary constructor fixes classId at 3, so it always reaches the else branch; it
     * stores the fragment in $activity, the string in $session and the flag in $expanded.
     */
    constructor(
        fragment: DashboardLayoutDebugFragment,
        s: String,
        z: Boolean,
    ) : this(z, fragment, s, 3.toByte())

    fun invoke(): Any? = when (classId) {
            else -> {
                // This branch returns whatever the fragment call returns, while the three backfill
                // branches always return Unit.
                DashboardLayoutDebugFragment.`addLayoutItem$lambda$5`(
                    `$activity` as DashboardLayoutDebugFragment,
                    `$session` as String,
                    backfillRunning,
                )
            }
    }
}
