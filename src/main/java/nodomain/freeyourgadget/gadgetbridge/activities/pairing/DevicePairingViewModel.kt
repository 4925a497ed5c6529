/*
 * Drives the pairing of one device candidate as a state machine: every input becomes a
 * PairingEvent passed to dispatch, which computes a PairingTransition (new PairingState plus
 * effects), publishes the state, then runs the effects. Two broadcast receivers registered in init
 * feed bond-state, device-state and pairing-error events. The UI collects state and
 * associationRequested, and reports back through onAssociationFinished and dispatch. Effects act
 * outside the model: association requests go out on a channel, bonding calls createBond, and
 * connect and disconnect go to the device service. onCleared unregisters the receivers and
 * disconnects a connection it requested that never reached Initialized.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.pairing

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate
import nodomain.freeyourgadget.gadgetbridge.service.btle.BleNamesResolver
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.DeviceHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DevicePairingViewModel(application: Application, val candidate: GBDeviceCandidate) : AndroidViewModel(application) {
    /**
     * Resolved once from the candidate; it decides the USB check, the bonding style, the display
     * name for diagnostics and whether an already known device may be reused.
     */
    private val coordinator: DeviceCoordinator =
        DeviceHelper.getInstance().resolveDeviceType(candidate, true).deviceCoordinator

    /**
     * True only after we actually asked the service to connect.
     * We must not disconnect the device when we didn't.
     */
    private var connectionRequested = false

    /**
     * The already known device with this address if it uses the same coordinator,
     * otherwise a new device created from the [candidate].
     */
    private val device: GBDevice = run {
        val helper = DeviceHelper.getInstance()

        // A known device with the same address but a different coordinator is not reused, so
        // pairing under another device type always works on a fresh GBDevice.
        GBApplication.app().deviceManagerInstance.getDeviceByAddress(candidate.macAddress)
            ?.takeIf { it.deviceType.deviceCoordinator == coordinator }
            ?: helper.toSupportedDevice(candidate)
    }

    private val _state = MutableStateFlow(PairingState())
    val state = _state.asStateFlow()

    /**
     * CONFLATED keeps at most one pending request, so trySend never fails for lack of capacity and
     * repeated requests made before the UI collects collapse into one.
     */
    private val associationRequests = Channel<Unit>(Channel.CONFLATED)
    val associationRequested: Flow<Unit> = associationRequests.receiveAsFlow()

    /**
     * Class id 1 selects the device-changed and pairing-error handling and class id 0 the
     * bond-state handling, as branched in onReceive.
     */
    private val deviceReceiver = DevicePairingViewModelBondReceiver(this, 1)
    private val bondReceiver = DevicePairingViewModelBondReceiver(this, 0)

    /**
     * The outcome is read back from CompanionDeviceUtil rather than passed in, so the caller only
     * signals that the association flow ended, whatever its result.
     */
    fun onAssociationFinished() {
        val address = candidate.macAddress
        val app = getApplication<Application>()
        val associated = CompanionDeviceUtil.isCompanionAssociated(app, address)
        LOG.debug("Association of {} finished, associated={}", candidate.macAddress, associated)
        if (associated) {
            // Observing starts only for a confirmed association.
            CompanionDeviceUtil.StartObserving(app, candidate.macAddress)
        }
        // Dispatched in both cases: an association that did not happen marks the step SKIPPED, and
        // pairing still moves on to bonding.
        dispatch(PairingEvent.AssociationFinished(associated))
    }

    override fun onCleared() {
        val context = getApplication<Application>()
        // The receivers may already be unregistered
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver)
        } catch (e: IllegalArgumentException) {
        }
        try {
            context.unregisterReceiver(bondReceiver)
        } catch (e: IllegalArgumentException) {
        }

        // Disconnects only a connection this model asked for; a finished pairing keeps its
        // connection, and a pairing that never ran the Connect effect leaves any existing
        // connection of the device alone.
        if (connectionRequested && _state.value.phase != PairingPhase.Initialized) {
            LOG.info("Pairing of {} cancelled, disconnecting", device.address)
            GBApplication.deviceService(device).disconnect()
        }
    }

    /**
     * Receivers are registered before start so that broadcasts caused by the first effects reach
     * the model.
     */
    init {
        val filter = IntentFilter().apply {
            addAction("nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed")
            addAction("nodomain.freeyourgadget.gadgetbridge.service.action.pairing_error")
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(deviceReceiver, filter)

        // Exported because ACTION_BOND_STATE_CHANGED is sent by the system Bluetooth stack,
        // outside this app.
        ContextCompat.registerReceiver(
            application,
            bondReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )

        start()
    }

    private fun start() {
        val address = candidate.macAddress
        val context = getApplication<Application>()
        // Only Bluetooth devices that are not associated yet need a companion association
        val needsAssociation =
            // CompanionDeviceManager was introduced in Android 8.0 aka SDK 26.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                coordinator.connectionType != DeviceCoordinator.ConnectionType.USB &&
                BluetoothAdapter.checkBluetoothAddress(address) &&
                CompanionDeviceUtil.getCompanionDeviceManager(context) != null &&
                !CompanionDeviceUtil.isCompanionAssociated(context, address)

        // An already bonded device skips bonding whatever its style. A not yet bonded device with
        // style 2 gets ASK, and a BondDecision event is only acted on in phase AskBond.
        val bondMode =
            if (candidate.device?.bondState == BluetoothDevice.BOND_BONDED) {
                BondMode.NONE
            } else {
                // Bonding styles 0 and 4 need no bond, style 2 asks the user
                when (coordinator.bondingStyle) {
                    0, 4 -> BondMode.NONE
                    2 -> BondMode.ASK
                    else -> BondMode.BOND
                }
            }

        LOG.info("Starting pairing of {}, needsAssociation={}, bondMode={}", address, needsAssociation, bondMode)
        VitaBridgeDiagnostics.pairingStarted(address, context.getString(coordinator.deviceNameResource))
        // With needsAssociation false and bondMode NONE the step map holds only CONNECT and
        // INITIALIZE.
        dispatch(PairingEvent.Start(needsAssociation, bondMode))
    }

    /**
     * Reducer and effect runner in one; it is called from the receivers, the UI and re-entrantly
     * from the Bond effect, and an event that does not fit the current phase leaves the state
     * unchanged.
     */
    fun dispatch(event: PairingEvent) {
        val before = _state.value
        val phase = before.phase
        val transition = when (event) {
            is PairingEvent.Start -> {
                // buildMap keeps insertion order, so present steps are always listed ASSOCIATE,
                // BOND, CONNECT, INITIALIZE.
                val steps = buildMap<PairingStep, StepStatus> {
                    if (event.associate) {
                        put(PairingStep.ASSOCIATE, StepStatus.PENDING)
                    }
                    if (event.bondMode != BondMode.NONE) {
                        put(PairingStep.BOND, StepStatus.PENDING)
                    }
                    put(PairingStep.CONNECT, StepStatus.PENDING)
                    put(PairingStep.INITIALIZE, StepStatus.PENDING)
                }
                // A fresh PairingState discards everything earlier, so a repeated Start begins
                // again from scratch.
                val started = PairingState(steps = steps, bondMode = event.bondMode)
                if (event.associate) {
                    PairingTransition(
                        started.withStep(PairingStep.ASSOCIATE, StepStatus.ACTIVE).copy(phase = PairingPhase.Associating),
                        listOf(PairingEffect.Associate)
                    )
                } else {
                    started.startBond()
                }
            }
            is PairingEvent.AssociationFinished -> {
                // Late or duplicate association results outside Associating are ignored.
                if (phase != PairingPhase.Associating) {
                    PairingTransition(before)
                } else {
                    before.withStep(
                        PairingStep.ASSOCIATE,
                        if (event.associated) StepStatus.DONE else StepStatus.SKIPPED
                    ).startBond()
                }
            }
            is PairingEvent.BondDecision -> {
                if (phase != PairingPhase.AskBond) {
                    PairingTransition(before)
                } else if (event.bond) {
                    // Only the phase changes here; the BOND step status is set when the bond
                    // broadcast arrives as BondStateChanged.
                    PairingTransition(before.copy(phase = PairingPhase.Bonding), listOf(PairingEffect.Bond))
                } else {
                    // Declining skips the bond and goes straight on to connecting, passing false.
                    before.withStep(PairingStep.BOND, StepStatus.SKIPPED).startConnect(false)
                }
            }
            is PairingEvent.BondStateChanged -> {
                val bonded = event.bonded
                if (phase == PairingPhase.Bonding) {
                    // null means the bond is still in progress, so the model keeps waiting in
                    // Bonding.
                    if (bonded == null) {
                        PairingTransition(before)
                    } else {
                        // A failed bond marks BOND as FAILED but pairing still continues to
                        // connect, passing the bond result.
                        before.withStep(
                            PairingStep.BOND,
                            if (bonded) StepStatus.DONE else StepStatus.FAILED
                        ).startConnect(bonded)
                    }
                } else if (phase == PairingPhase.Connecting || phase == PairingPhase.WaitingForDevice ||
                    phase == PairingPhase.Initializing
                ) {
                    // Once connecting, bond broadcasts only set the bonding flag: true while a
                    // bond is in progress (null), false once it settles either way.
                    PairingTransition(before.copy(bonding = bonded == null))
                } else {
                    PairingTransition(before)
                }
            }
            is PairingEvent.DeviceStateChanged -> {
                // Device state changes before connecting or after Initialized or Failed are
                // ignored, so state from another connection attempt cannot move pairing.
                if (phase != PairingPhase.Connecting && phase != PairingPhase.WaitingForDevice &&
                    phase != PairingPhase.Initializing
                ) {
                    PairingTransition(before)
                } else {
                    val updated = before.copy(deviceState = event.state)
                    // Ordinals of GBDevice.State
                    when (event.state.ordinal) {
                        // Ordinal 0 fails pairing only after connectionStarted was set by an
                        // ordinal from 4 to 8; before that the device is taken as not connected
                        // yet, deviceState is cleared and the phase stays as it was.
                        0 -> if (updated.connectionStarted) {
                            PairingTransition(
                                updated.failActiveStep().copy(phase = PairingPhase.Failed(null, false))
                            )
                        } else {
                            PairingTransition(updated.copy(deviceState = null))
                        }
                        // Ordinals 1 to 3 keep CONNECT active without setting connectionStarted,
                        // so a following 0 does not count as a failure.
                        1, 2, 3 -> PairingTransition(
                            updated.withStep(PairingStep.CONNECT, StepStatus.ACTIVE)
                                .withStep(PairingStep.INITIALIZE, StepStatus.PENDING)
                                .copy(phase = PairingPhase.WaitingForDevice)
                        )
                        4 -> PairingTransition(
                            updated.withStep(PairingStep.CONNECT, StepStatus.ACTIVE)
                                .withStep(PairingStep.INITIALIZE, StepStatus.PENDING)
                                .copy(phase = PairingPhase.Connecting, connectionStarted = true)
                        )
                        // Ordinals 5 to 8 count the connection as made and initialization as
                        // running.
                        5, 6, 7, 8 -> PairingTransition(
                            updated.withStep(PairingStep.CONNECT, StepStatus.DONE)
                                .withStep(PairingStep.INITIALIZE, StepStatus.ACTIVE)
                                .copy(phase = PairingPhase.Initializing, connectionStarted = true)
                        )
                        // Ordinal 9 completes both steps and clears bonding; after this onCleared
                        // leaves the connection open.
                        9 -> PairingTransition(
                            updated.withStep(PairingStep.CONNECT, StepStatus.DONE)
                                .withStep(PairingStep.INITIALIZE, StepStatus.DONE)
                                .copy(phase = PairingPhase.Initialized, bonding = false)
                        )
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
            is PairingEvent.ErrorReported -> {
                // Errors before start or after the outcome is decided are ignored, so a late error
                // cannot overwrite success or send a second disconnect.
                if (phase is PairingPhase.Idle || phase is PairingPhase.Initialized || phase is PairingPhase.Failed) {
                    PairingTransition(before)
                } else {
                    PairingTransition(
                        before.failActiveStep().copy(phase = PairingPhase.Failed(event.message, event.isAuthKeyError)),
                        listOf(PairingEffect.Disconnect)
                    )
                }
            }
        }
        val after = transition.state
        if (after != before) {
            LOG.debug("Pairing state after {}: {}", event, after)
        }
        // Diagnostics are recorded only when the phase changes into Initialized or Failed, so
        // repeated events within one phase record once.
        if (after.phase != before.phase) {
            when (after.phase) {
                PairingPhase.Initialized -> VitaBridgeDiagnostics.record(
                    VitaBridgeDiagnostics.Stage.PAIR, VitaBridgeDiagnostics.Outcome.SUCCESS, candidate.macAddress,
                )
                is PairingPhase.Failed -> VitaBridgeDiagnostics.record(
                    VitaBridgeDiagnostics.Stage.PAIR, VitaBridgeDiagnostics.Outcome.FAILED, candidate.macAddress,
                )
                else -> {}
            }
        }
        // The state is published before effects run, so a dispatch made re-entrantly by an effect
        // sees the new phase; the Bond effect needs this to find phase Bonding.
        _state.value = after

        for (effect in transition.effects) {
            when (effect) {
                PairingEffect.Associate -> associationRequests.trySend(Unit)
                PairingEffect.Bond -> {
                    val bluetoothDevice = candidate.device
                    if (bluetoothDevice == null) {
                        LOG.warn("No Bluetooth device for {}, skipping bond", candidate.macAddress)
                        // Without a BluetoothDevice the bond counts as failed, which marks BOND as
                        // FAILED and proceeds to connect.
                        dispatch(PairingEvent.BondStateChanged(false))
                    } else if (bluetoothDevice.createBond()) {
                        LOG.info("Bonding with {} in progress", bluetoothDevice.address)
                    } else {
                        val bondState = bluetoothDevice.bondState
                        LOG.warn(
                            "Bonding with {} failed immediately, bond state {}",
                            bluetoothDevice.address,
                            BleNamesResolver.getBondStateString(bondState)
                        )
                        // If a bond is already underway the result comes later through the bond
                        // receiver; otherwise the current state is reported at once, so
                        // BOND_BONDED marks the step DONE and BOND_NONE marks it FAILED.
                        if (bondState != BluetoothDevice.BOND_BONDING) {
                            dispatch(PairingEvent.BondStateChanged(bondState == BluetoothDevice.BOND_BONDED))
                        }
                    }
                }
                is PairingEffect.Connect -> {
                    val afterBond = effect.afterBond
                    // Set before the connect call is made, so onCleared disconnects even while
                    // that call is still running.
                    connectionRequested = true
                    viewModelScope.launch {
                        GBApplication.deviceService(device).connect(afterBond)
                    }
                }
                PairingEffect.Disconnect ->
                    GBApplication.deviceService(device).disconnect()
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(DevicePairingViewModel::class.java)
    }
}
