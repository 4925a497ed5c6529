/*
 * Stands in for the system's companion-device chooser, where the user confirms the device an app
 * asked to associate with: Robolectric's CompanionDeviceManager shadow keeps the app's last request
 * and callback; pick() records the association for the device and tells the app, as the system
 * does once the user has chosen it. pickIn() first hands an activity the chooser to start, as the
 * system does, and then closes it with RESULT_OK to that activity.
 */
package standins

import android.app.Activity
import android.app.PendingIntent
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import org.robolectric.Shadows.shadowOf

object CompanionChooserStandIn {
    /** The user picks the device at this address; false when no request is waiting. */
    fun pick(context: Context, address: String): Boolean {
        val shadow = shadowOf(context.getSystemService(CompanionDeviceManager::class.java))
        val callback = shadow.lastAssociationCallback ?: return false
        shadow.addAssociation(address)
        callback.onAssociationCreated(context.getSystemService(CompanionDeviceManager::class.java).myAssociations.last())
        return true
    }

    /** The chooser [activity] starts; the user picks the device at [address] there. */
    fun pickIn(activity: Activity, address: String): Boolean {
        val callback = shadowOf(activity.getSystemService(CompanionDeviceManager::class.java)).lastAssociationCallback ?: return false
        val chooser = Intent().setClassName("com.android.companiondevicemanager", "com.android.companiondevicemanager.CompanionAssociationActivity")
        callback.onAssociationPending(PendingIntent.getActivity(activity, 0, chooser, PendingIntent.FLAG_IMMUTABLE).intentSender)
        val started = shadowOf(activity).lastIntentSenderRequest ?: return false
        pick(activity, address)
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null)
        return true
    }
}
