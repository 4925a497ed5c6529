/*
 * Creates or reattaches to one install session per device and closes it when the view model is
 * cleared. Sessions live in InstallManager's shared map and coroutine scope, so they outlive this
 * view model. An empty file list only looks up the stored session. A non-empty list stores a new
 * one, starts its install coroutines and asks the device to connect.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.install

import android.content.Context
import android.content.IntentFilter

import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlin.collections.emptyList

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.install.InstallManager
import nodomain.freeyourgadget.gadgetbridge.install.InstallSession
import nodomain.freeyourgadget.gadgetbridge.install.InstallState
import nodomain.freeyourgadget.gadgetbridge.install.InstallStateMachine
import nodomain.freeyourgadget.vitabridge.R

class InstallSessionViewModel(
    device: GBDevice,
    files: List<InstallableFile>
) : ViewModel() {
    /**
     * Null only when the file list is empty and no session is stored under this device's key.
     */
    val session: InstallSession? = if (files.isEmpty()){
        // Reattach to the already running session, if any.
        InstallManager.sessions[InstallManager.key(device)]
    } else {
        // Register the device change receiver only once.
        synchronized(InstallManager) {
            // The flag is checked and set inside one lock, so two view models built at once cannot
            // both register the receiver.
            if (!InstallManager.receiverRegistered) {
                LocalBroadcastManager.getInstance(GBApplication.app())
                    .registerReceiver(
                        InstallManager.deviceReceiver,
                        IntentFilter("nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed")
                    )
                InstallManager.receiverRegistered = true
            }
        }
        val ctx: Context = GBApplication.app()
        val existing = InstallManager.sessions[InstallManager.key(device)]
        if (existing != null && existing.stateMachine.state.value is InstallState.Installing) {
            // Only a session that is currently installing blocks a new one.
            InstallManager.LOG.warn("Session {} is already in progress on {}, refusing a new one", existing.id, device)
            // This blocked session gets a fresh id but is never put in the map, so the running
            // session can still be found for reattaching.
            InstallSession(
                InstallManager.nextId.incrementAndGet(),
                device,
                InstallStateMachine(
                    InstallState.Blocked(ctx.getString(R.string.install_another_in_progress), emptyList())
                )
            )
        } else {
            // Close the previous session before replacing it.
            existing?.let { InstallManager.close(it) }
            val id = InstallManager.nextId.incrementAndGet()
            val newSession = InstallSession(id, device, InstallStateMachine(InstallState.Preparing))
            InstallManager.LOG.info("Starting session {} on {} for {} files", id, device, files.size)
            InstallManager.sessions[InstallManager.key(device)] = newSession
            val scope = InstallManager.scope
            // Both coroutines run on the manager's scope, not viewModelScope, so clearing this
            // view model does not cancel them.
            newSession.stateJob = scope.launch { newSession.installStep(ctx) }
            scope.launch { newSession.installStep(files) }
            // Connect the device if it is neither connected nor connecting.
            val deviceImpl = GBApplication.app().deviceManagerInstance.getDeviceByAddress(device.address) ?: device
            if (!deviceImpl.isConnected && !deviceImpl.isConnecting) {
                GBApplication.deviceService(deviceImpl).connect(false)
            }
            newSession
        }
    }

    /**
     * Closes whatever this view model holds, including a reattached session or a blocked one.
     */
    override fun onCleared() {
        if (session != null) {
            InstallManager.close(session)
        }
    }
}
