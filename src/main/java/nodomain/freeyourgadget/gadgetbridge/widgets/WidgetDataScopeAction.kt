package nodomain.freeyourgadget.gadgetbridge.widgets

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDataOutletsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragment
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayFragmentLaunchAction

/**
 * Handles the entry picked from an action list; classId picks the list. 10 is the Today bridge
 * button's setup list: Health Connect, add a device, data outlets.
 */
class WidgetDataScopeAction(
    private val target: Any,
    private val context: Context,
    private val classId: Byte,
) : (Int) -> Unit {
    override fun invoke(which: Int) {
        when (classId.toInt()) {
            else -> {
                val fragment = target as VitaBridgeTodayFragment
                when (which) {
                    0 -> VitaBridgeTodayFragmentLaunchAction(fragment, context, 1).invoke()
                    1 -> VitaBridgeTodayFragmentLaunchAction(fragment, context, 0).invoke()
                    else -> fragment.requestHealthConnect.launch(VitaBridgeDataOutletsActivity.createIntent(context, null))
                }
            }
        }
    }
}
