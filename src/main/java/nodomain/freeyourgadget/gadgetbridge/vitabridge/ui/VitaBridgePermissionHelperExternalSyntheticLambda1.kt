/*
 * Dismiss listener whose behaviour is chosen by switching_field; owner and argument are cast to
 * the types the chosen branch expects, so a wrong pairing fails with a ClassCastException.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.content.DialogInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.activities.loyaltycards.LoyaltyCardsSettingsFragment

/** Dismiss listener shared by the settings fallback dialog (0) and the loyalty card sync dialog. */
class VitaBridgePermissionHelperExternalSyntheticLambda1(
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
      else -> {
        // Any other tag: cancels the fragment's pending sync timeout, unregisters its sync
        // receiver and drops its reference to the dialog, so none of them outlive the dismissed
        // dialog.
        val fragment = owner as LoyaltyCardsSettingsFragment
        val context = argument as Context
        fragment.handler.removeCallbacks(fragment.syncTimeoutRunnable)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fragment.syncedReceiver)
        fragment.syncDialog = null
      }
    }
  }
}
