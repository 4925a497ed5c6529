/*
 * Stands in for the system's companion-device chooser, where the user confirms the device an app
 * asked to associate with: Robolectric's CompanionDeviceManager shadow keeps the app's last request
 * and callback; pick() records the association for the device and tells the app, as the system
 * does once the user has chosen it.
 */
package standins

import android.companion.CompanionDeviceManager
import android.content.Context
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
}
