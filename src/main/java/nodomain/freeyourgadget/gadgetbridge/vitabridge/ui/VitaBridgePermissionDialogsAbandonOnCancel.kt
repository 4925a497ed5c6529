/*
 * Cancel listener for a permission dialog: the first cancel sets the shared settled flag and runs
 * onAbandon if there is one; once any holder of that flag has set it, this listener does nothing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class VitaBridgePermissionDialogsAbandonOnCancel(
    private val settled: Ref.BooleanRef,
    private val onAbandon: Runnable?,
) : DialogInterface.OnCancelListener {
  override fun onCancel(dialogInterface: DialogInterface) {
    // Runs the abandon callback at most once.
    if (!settled.element) {
      settled.element = true
      onAbandon?.run()
    }
  }
}
