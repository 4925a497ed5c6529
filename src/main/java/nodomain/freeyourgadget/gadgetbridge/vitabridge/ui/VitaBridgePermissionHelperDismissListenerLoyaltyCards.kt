/*
 * The loyalty card settings' branch of VitaBridgePermissionHelperDismissListener: the
 * loyalty cards are a part of the larger program that this one does not have, so this file stays
 * out of the build.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nodomain.freeyourgadget.gadgetbridge.activities.loyaltycards.LoyaltyCardsSettingsFragment

// VitaBridgePermissionHelperDismissListener.onDismiss, branch of `when (switching_field)`:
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
