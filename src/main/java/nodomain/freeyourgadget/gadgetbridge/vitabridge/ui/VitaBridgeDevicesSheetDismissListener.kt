/*
 * Cleans up when a device bottom sheet closes. It cancels the Job held in the shared reference, if
 * one is set, and clears the fragment's sheet fields.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.DialogInterface

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

class VitaBridgeDevicesSheetDismissListener(
    private val ref: Ref.ObjectRef<*>,
    private val fragment: VitaBridgeDevicesFragment,
    private val dialog: BottomSheetDialog,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface) {
        (ref.element as Job?)?.cancel()
        // The identity check stops a late dismissal from clearing a newer sheet that replaced this
        // one.
        if (fragment.activeDeviceSheet === dialog) {
            fragment.activeDeviceSheet = null
            fragment.refreshDeviceSheet = null
        }
    }

}
