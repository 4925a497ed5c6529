/*
 * Performs one scale power choice for a device against a captured `ScalePowerPolicy`: waking the
 * scale now, saving the policy with a new mode through `renderScalePowerSave`, or opening a time
 * picker. The picker's result goes to a `VitaBridgeSettingsGroupTimeWindowAction`. The captured
 * policy is never changed in place: mode switches save a copy, and window edits pass the policy on
 * unchanged.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerPolicy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.vitabridge.R

/**
 * Scale power action of the settings group screen; [actionId] selects between waking the scale,
 * switching the power mode and picking the morning or evening window.
 */
class VitaBridgeSettingsGroupScalePowerAction private constructor(
    val actionId: Byte,
    val device: GBDevice?,
    val activity: VitaBridgeSettingsGroupActivity,
    val policy: ScalePowerPolicy
) : () -> Unit {

    /**
     * This constructor defaults to action 0, the wake. The public constructors differ only in
     * parameter order, which gives each a distinct signature.
     */
    constructor(
        device: GBDevice?,
        activity: VitaBridgeSettingsGroupActivity,
        policy: ScalePowerPolicy
    ) : this(0, device, activity, policy)

    constructor(
        policy: ScalePowerPolicy,
        device: GBDevice?,
        activity: VitaBridgeSettingsGroupActivity,
        actionId: Byte
    ) : this(actionId, device, activity, policy)

    constructor(
        activity: VitaBridgeSettingsGroupActivity,
        policy: ScalePowerPolicy,
        device: GBDevice?,
        actionId: Byte
    ) : this(actionId, device, activity, policy)

    override fun invoke() {
        when (actionId.toInt()) {
            0 -> {
                // With a null device nothing is woken; only a toast is shown, and the screen is
                // not redrawn.
                if (device == null) {
                    GB.toast(activity, activity.getString(R.string.vb_ui_s_15435995), 0, 1, null)
                } else {
                    VitaBridgeScalePowerManager.triggerTemporaryWake(activity, device)
                    // The toast text depends on the captured policy's mode: ALWAYS_LISTEN picks
                    // one string, and every other mode picks the other.
                    GB.toast(
                        activity,
                        if (policy.mode == ScalePowerMode.ALWAYS_LISTEN)
                            activity.getString(R.string.vb_ui_s_668e334a)
                        else
                            activity.getString(R.string.vb_ui_s_64415fab),
                        0, 1, null)
                    activity.renderMode()
                }
            }
            // `copy` replaces only the mode and keeps both time windows from the captured policy.
            1 -> VitaBridgeSettingsGroupActivity.renderScalePowerSave(
                device, activity, policy.copy(mode = ScalePowerMode.ALWAYS_LISTEN))
            2 -> VitaBridgeSettingsGroupActivity.renderScalePowerSave(
                device, activity, policy.copy(mode = ScalePowerMode.SCHEDULED_DAILY))
            3 -> VitaBridgeSettingsGroupActivity.renderScalePowerSave(
                device, activity, policy.copy(mode = ScalePowerMode.MANUAL))
            // The current morning minutes seed the picker, and id 0 on the `TimeWindowAction`
            // marks the result as morning. Ids of 5 and above, or below 0, take the evening branch
            // with id 1.
            4 -> activity.pickTimeWindow(
                policy.morningStartMinute,
                policy.morningEndMinute,
                VitaBridgeSettingsGroupTimeWindowAction(policy, device, activity, 0))
            else -> activity.pickTimeWindow(
                policy.eveningStartMinute,
                policy.eveningEndMinute,
                VitaBridgeSettingsGroupTimeWindowAction(policy, device, activity, 1))
        }
    }
}
