/*
 * The states of an install session and the machine that moves between them. A session starts in
 * Preparing (or Blocked when another install runs); the parsed files and the device check then
 * make it wait for the device, ready (with warnings) or blocked; a ready session installs until the
 * device has taken its files (done) or dropped out (blocked).
 */
package nodomain.freeyourgadget.gadgetbridge.install

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

sealed class InstallState {
    object Preparing : InstallState()
    data class WaitingForDevice(val reason: String) : InstallState()
    data class Ready(val files: ParsedFiles.Supported, val warnings: List<String>) : InstallState()
    object Installing : InstallState()
    object Done : InstallState()
    data class Blocked(val reason: String, val warnings: List<String>) : InstallState()

    /** The words the install screen and the notification show for this state. */
    fun text(context: Context): String = when (this) {
        Preparing -> context.getString(R.string.install_preparing)
        is WaitingForDevice -> reason
        is Ready -> (listOf(context.getString(R.string.install_ready, files.files.size)) + warnings).joinToString("\n")
        Installing -> context.getString(R.string.installing)
        Done -> context.getString(R.string.installation_successful)
        is Blocked -> (listOf(reason) + warnings).joinToString("\n")
    }
}

class InstallStateMachine(initial: InstallState) {
    val _state: MutableStateFlow<InstallState> = MutableStateFlow(initial)
    val state: StateFlow<InstallState> = _state

    /** The files the session took and the device's last verdict on them. */
    var parsedFiles: ParsedFiles.Supported? = null
    var lastCheck: DeviceCheck? = null

    /** The device's verdict on the parsed files decides the next state. */
    fun apply(parsedFiles: ParsedFiles.Supported, check: DeviceCheck) {
        LOG.debug("Applying {} to {}", check, parsedFiles)
        _state.value = when (check) {
            is DeviceCheck.NotReady -> InstallState.WaitingForDevice(check.reason)
            is DeviceCheck.Checked -> when (val compatibility = check.compatibility) {
                is Compatibility.Compatible -> InstallState.Ready(parsedFiles, compatibility.warnings)
                is Compatibility.Incompatible -> InstallState.Blocked(compatibility.reason, emptyList())
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(InstallStateMachine::class.java)
    }
}
