/*
 * Handles a dialog's result in one of two ways, chosen by `classId`: 0 saves a ScalePowerPolicy
 * for the device and re-renders, and 1 trims the entered text and renames the device in a
 * coroutine. The primary constructor defaults to 0, and the secondary one fixes 1. `p1` is cast to
 * the branch's expected type, so a mismatched value throws ClassCastException.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerPolicy
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeDevicesDialogResult(
    private val context: Context,
    private val device: GBDevice,
    private val fragment: VitaBridgeDevicesFragment,
    private val classId: Byte = 0,
) : Function1<Any?, Any?> {
    /**
     * Argument order differs from the primary constructor, and this form always selects the rename
     * branch.
     */
    constructor(
        context: Context,
        fragment: VitaBridgeDevicesFragment,
        device: GBDevice,
    ) : this(context, device, fragment, 1)

    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                VitaBridgeScalePowerManager.updateDevicePolicy(
                    context,
                    device,
                    p1 as ScalePowerPolicy,
                )
                // Re-renders after the policy update so the list shows the new setting.
                fragment.renderAll()
                return kotlin.Unit
            }
            else -> {
                // Surrounding whitespace is removed, so "  Watch " becomes "Watch". An all-space
                // entry becomes an empty string.
                val name = (p1 as String).trim()
                // The coroutine keeps the application context where one exists, so it does not
                // hold on to the activity.
                val appContext = context.applicationContext ?: context
                // Both messages are resolved now, while the fragment still has its context.
                val message = context.getString(R.string.vb_ui_s_0fdde09c)
                val failedMessage = context.getString(R.string.vb_devices_rename_failed)
                // The coroutine is tied to the view lifecycle and is cancelled when the view is
                // destroyed. Reading `viewLifecycleOwner` throws if the fragment has no view.
                fragment.viewLifecycleOwner.lifecycle.coroutineScope.launch {
                    fragment.renameDevice(device, name, appContext, message, failedMessage)
                }
                // Returns true at once, before the rename finishes, whereas the policy branch
                // returns Unit.
                return true
            }
        }
    }
}
