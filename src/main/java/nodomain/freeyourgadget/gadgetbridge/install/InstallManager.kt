/*
 * Keeps one install session per device and moves it from file parsing to a checked or blocked
 * state. prepare parses the chosen files on the IO dispatcher, checks the device's readiness and
 * compatibility, and then hands the result to the session's state machine. That hand-off happens
 * under the state machine's lock and only while the machine is still Preparing. A broadcast
 * receiver forwards device changes to the matching session, and close drops a session unless it is
 * installing.
 */
package nodomain.freeyourgadget.gadgetbridge.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCapability
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminPrgInstallHandler
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object InstallManager {
    internal val LOG: Logger = LoggerFactory.getLogger(InstallManager::class.java)
    /**
     * Entries are keyed by key(device), so two addresses that differ only in letter case share one
     * session.
     */
    internal val sessions: ConcurrentHashMap<String, InstallSession> = ConcurrentHashMap()

    internal val nextId: AtomicLong = AtomicLong()
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * For ACTION_DEVICE_CHANGED it looks up the session for the device in the extra and passes the
     * new device object on; a missing extra or an address with no session is ignored.
     */
    internal val deviceReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action!!) {
                GBDevice.ACTION_DEVICE_CHANGED -> {
                    val gb = intent.getParcelableExtra<GBDevice>(GBDevice.EXTRA_DEVICE) ?: return
                    sessions[key(gb)]?.onDeviceChanged(gb)
                }
            }
        }
    }

    internal var receiverRegistered = false

    /**
     * Readiness is tested first: an uninitialized device yields NotReady with its state text, and
     * a busy one yields NotReady with its busy task. Only a ready device gets a compatibility
     * verdict.
     */
    fun check(handler: GarminPrgInstallHandler, supported: ParsedFiles.Supported, device: GBDevice): DeviceCheck {
        val context: Context = GBApplication.app()
        if (!device.isInitialized) {
            return DeviceCheck.NotReady(
                context.getString(R.string.fwappinstaller_connection_state, device.getStateString(context))
            )
        }
        if (device.isBusy) {
            return DeviceCheck.NotReady(device.busyTask ?: "")
        }
        // Without the capability, the per-device preference "install_unsupported_files" (false by
        // default) decides between Incompatible and Compatible carrying one warning.
        val compatibility = if (GarminCoordinator.supports(device, GarminCapability.CONNECTIQ_APP_MANAGEMENT)) {
            Compatibility.Compatible(emptyList())
        } else if (!GBApplication.getDevicePrefs(device).getBoolean("install_unsupported_files", false)) {
            Compatibility.Incompatible(handler.context.getString(R.string.fwapp_install_device_not_supported))
        } else {
            Compatibility.Compatible(listOf(handler.context.getString(R.string.install_unsupported_files_warning)))
        }
        return DeviceCheck.Checked(compatibility)
    }

    fun close(session: InstallSession) {
        val device = session.device

        // a running installation keeps its session
        if (session.stateMachine.state.value is InstallState.Installing) {
            return
        }

        // The two-argument remove succeeds only if the map still holds this same session, so
        // closing a stale session never drops a newer one for the same device. The job is
        // cancelled and the notification removed only when it succeeds.
        sessions.remove(key(device), session).also {
            if (it) {
                LOG.info("Closing session {}", session.id)
                session.stateJob?.cancel()
                GB.removeNotification(2, GBApplication.app(), device.address)
            }
        }
    }

    /**
     * Upper-casing makes "aa:bb" and "AA:BB" map to one key.
     */
    internal fun key(device: GBDevice) = device.address.uppercase()

    data class NotificationContent(
        val ongoing: Boolean,
        val text: String,
        val position: Int,
        val count: Int,
        val percent: Int,
    )

    suspend fun prepare(session: InstallSession, files: List<Uri>) {
        val application = GBApplication.app()
        // The parsing body is classId 0 of ParsedFilesCoroutine.
        val parsedFiles = withContext(Dispatchers.IO,
            ParsedFilesCoroutine(session, files, application, null, 0) as suspend CoroutineScope.() -> ParsedFiles
        )
        LOG.debug("Session {} parsed files: {}", session.id, parsedFiles)
        when (parsedFiles) {
            is ParsedFiles.Supported -> {
                // without a handler there is nothing to check the files against
                val handler = session.handler ?: return
                val stateMachine = session.stateMachine
                // Prefers the device manager's current instance for this address so the check sees
                // live state, and falls back to the session's own device.
                val device = GBApplication.app().deviceManagerInstance.getDeviceByAddress(session.device.address)
                    ?: session.device
                val check = check(handler, parsedFiles, device)
                // State is re-read under the lock because parsing ran off the caller's thread and
                // the session may have left Preparing meanwhile; late results are logged and
                // dropped.
                synchronized(stateMachine) {
                    if (stateMachine._state.value != InstallState.Preparing) {
                        InstallStateMachine.LOG.warn("Ignoring parsed files in {}", stateMachine._state.value)
                    } else {
                        // Parsed files and the check are stored before apply runs on them.
                        stateMachine.parsedFiles = parsedFiles
                        stateMachine.lastCheck = check
                        stateMachine.apply(parsedFiles, check)
                    }
                }
            }

            is ParsedFiles.Unsupported -> {
                val stateMachine = session.stateMachine
                val reason = parsedFiles.reason
                synchronized(stateMachine) {
                    if (stateMachine._state.value != InstallState.Preparing) {
                        InstallStateMachine.LOG.warn("Ignoring rejection in {}", stateMachine._state.value)
                    } else {
                        // Unsupported files block the session with the parser's reason and no
                        // warnings.
                        stateMachine._state.value = InstallState.Blocked(reason, emptyList())
                    }
                }
            }
        }
    }

}
