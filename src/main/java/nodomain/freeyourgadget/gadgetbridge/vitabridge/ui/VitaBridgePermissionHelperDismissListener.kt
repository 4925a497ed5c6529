/*
 * Dismiss listener whose behaviour is chosen by switching_field; owner and argument are cast to
 * the types the chosen branch expects, so a wrong pairing fails with a ClassCastException.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

/** Dismiss listener shared by the settings fallback dialog (0) and the loyalty card sync dialog. */
class VitaBridgePermissionHelperDismissListener(
    private val owner: Any,
    private val argument: Any?,
    private val switching_field: Byte,
) : DialogInterface.OnDismissListener {
  override fun onDismiss(dialogInterface: DialogInterface) {
    when (switching_field) {
      // Tag 0: owner is the opened flag and argument is the optional decline callback, which runs
      // only while the flag is still false.
      0.toByte() -> {
        val opened = owner as Ref.BooleanRef
        val onDeclined = argument as (() -> Unit)?
        if (!opened.element && onDeclined != null) onDeclined()
      }
      // Any other tag belongs to the loyalty card settings, which this program does not have; that
      // branch stays in VitaBridgePermissionHelperDismissListenerLoyaltyCards.kt.
      else -> Unit
    }
  }
}
