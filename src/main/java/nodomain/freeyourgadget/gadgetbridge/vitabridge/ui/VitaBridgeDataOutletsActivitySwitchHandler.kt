/*
 * Handles the on/off switch for one of three outlets, selected by kind. It stores the new checked
 * state, reschedules periodic sync, sends the outlets-changed notification, and then rebuilds the
 * outlet's status row inside group.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.FrameLayout

import nodomain.freeyourgadget.gadgetbridge.vitabridge.SinkHealth
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler

import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthStore

class VitaBridgeDataOutletsActivitySwitchHandler(
    private val prefs: VitaBridgePrefs,
    private val activity: VitaBridgeDataOutletsActivity,
    private val group: FrameLayout,
    private val health: SinkHealth,
    private val kind: Byte,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Kind 0 writes the SAF flag straight to preferences, kind 1 goes through setCloudEnabled,
        // and any other value writes the webhook flag. All three branches then run the same four
        // steps in the same order.
        when (kind) {
            0.toByte() -> {
                prefs.prefs.edit().putBoolean("vitabridge_saf_enabled", checked).apply()
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                VitaBridgeHealthStore.notifyOutletsChanged(activity)
                // Clearing first keeps group at exactly one status row; without it each toggle
                // would stack another row.
                group.removeAllViews()
                // Only this branch passes false as the second statusRow argument; the other two
                // pass true.
                group.addView(activity.statusRow(health, false, checked))
            }
            1.toByte() -> {
                prefs.setCloudEnabled(checked)
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                VitaBridgeHealthStore.notifyOutletsChanged(activity)
                group.removeAllViews()
                group.addView(activity.statusRow(health, true, checked))
            }
            else -> {
                prefs.prefs.edit().putBoolean("vitabridge_webhook_enabled", checked).apply()
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                VitaBridgeHealthStore.notifyOutletsChanged(activity)
                group.removeAllViews()
                group.addView(activity.statusRow(health, true, checked))
            }
        }
    }
}
