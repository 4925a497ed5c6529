/*
 * The app's notification listener. The system binds it once the user gives the app notification
 * access; it tells VitaBridgeNotificationWatchdog when it is bound and, when the system unbinds it,
 * asks for a rebind after a short delay.
 */
package nodomain.freeyourgadget.gadgetbridge.externalevents

import android.service.notification.NotificationListenerService
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeNotificationWatchdog

class NotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        VitaBridgeNotificationWatchdog.cancelPendingDisconnectRebind()
        VitaBridgeNotificationWatchdog.lastConnectedAtMs.set(System.currentTimeMillis())
        VitaBridgeNotificationWatchdog.listenerConnected.value = true
    }

    override fun onListenerDisconnected() {
        VitaBridgeNotificationWatchdog.lastDisconnectedAtMs.set(System.currentTimeMillis())
        VitaBridgeNotificationWatchdog.listenerConnected.value = false
        val app = applicationContext
        VitaBridgeNotificationWatchdog.cancelPendingDisconnectRebind()
        val rebind = Runnable {
            VitaBridgeNotificationWatchdog.pendingDisconnectRebind = null
            VitaBridgeNotificationWatchdog.requestRebindIfNeeded(app, "listener_disconnected")
        }
        VitaBridgeNotificationWatchdog.pendingDisconnectRebind = rebind
        VitaBridgeNotificationWatchdog.mainHandler.postDelayed(rebind, REBIND_DELAY_MS)
        super.onListenerDisconnected()
    }

    companion object {
        const val REBIND_DELAY_MS = 5_000L
    }
}
