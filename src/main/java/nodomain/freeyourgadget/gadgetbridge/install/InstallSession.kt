/*
 * One install session: the files picked for one device, the handler that took them and the state
 * machine that carries them from parsing to a checked or blocked state, and on to the device.
 * InstallSessionViewModel creates it, InstallManager keeps it per device and closes it.
 */
package nodomain.freeyourgadget.gadgetbridge.install

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationManagerCompat.IMPORTANCE_LOW
import kotlinx.coroutines.Job
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.install.InstallableFile
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminPrgInstallHandler
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

class InstallSession(val id: Long, val device: GBDevice, val stateMachine: InstallStateMachine) {
    /** The handler that took the files; set while parsing. */
    var handler: GarminPrgInstallHandler? = null

    /** Shows the state in the notification; InstallManager.close cancels it. */
    var stateJob: Job? = null

    /** Parses the picked files and gives the device's first verdict on them. */
    suspend fun installStep(files: List<InstallableFile>) = InstallManager.prepare(this, files.map { it.uri })

    /** Hands ready files to the device through the device service's install request. */
    fun install() {
        synchronized(stateMachine) {
            val ready = stateMachine._state.value as? InstallState.Ready ?: return
            stateMachine._state.value = InstallState.Installing
            ready.files.files.forEach { GBApplication.deviceService(device).onInstallApp(it) }
        }
    }

    /**
     * Shows each state of the session in its notification (id 2, tagged with the device address,
     * which InstallManager.close removes).
     */
    suspend fun installStep(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, IMPORTANCE_LOW).setName(context.getString(R.string.install_notification_channel)).build()
        )
        stateMachine.state.collect { state ->
            val ongoing = state == InstallState.Preparing || state is InstallState.Installing
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_devices_wearables)
                .setContentTitle(device.aliasOrName)
                .setContentText(state.text(context))
                .setOngoing(ongoing)
                .setProgress(0, 0, ongoing)
                .build()
            manager.notify(device.address, 2, notification)
        }
    }

    /**
     * A change of the device checks the parsed files again, unless they are still being parsed,
     * were refused, or are installed: a device that connects turns "not ready" into a verdict, one
     * that drops out turns it back. While installing, the device is busy taking the files: idle and
     * initialized again it has them, one that dropped out failed them.
     */
    fun onDeviceChanged(device: GBDevice) {
        val handler = handler ?: return
        synchronized(stateMachine) {
            val parsedFiles = stateMachine.parsedFiles ?: return
            val state = stateMachine._state.value
            if (state is InstallState.Installing && !device.isInitialized) {
                stateMachine._state.value = InstallState.Blocked(handler.context.getString(R.string.installation_failed_), emptyList())
            } else if (state is InstallState.Installing && !device.isBusy) {
                stateMachine._state.value = InstallState.Done
            }
            if (state is InstallState.Installing || state == InstallState.Done) return
            val check = InstallManager.check(handler, parsedFiles, device)
            if (check != stateMachine.lastCheck) {
                stateMachine.lastCheck = check
                stateMachine.apply(parsedFiles, check)
            }
        }
    }

    companion object {
        const val CHANNEL_ID = "install"
    }
}
