/*
 * The state machine's data for DevicePairingViewModel: the steps of a pairing with their status,
 * the phase it is in, the events that move it and the effects a transition asks for. The helpers
 * start the bond step (or skip it) and the connect step, and mark the running step failed.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.pairing

import android.content.Intent
import androidx.core.content.IntentCompat
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

enum class PairingStep { ASSOCIATE, BOND, CONNECT, INITIALIZE }

enum class StepStatus { PENDING, ACTIVE, DONE, SKIPPED, FAILED }

/** Whether the device is bonded: not at all, after asking the user, or always. */
enum class BondMode { NONE, ASK, BOND }

sealed class PairingPhase {
    data object Idle : PairingPhase()
    data object Associating : PairingPhase()
    data object AskBond : PairingPhase()
    data object Bonding : PairingPhase()
    data object Connecting : PairingPhase()
    data object WaitingForDevice : PairingPhase()
    data object Initializing : PairingPhase()
    data object Initialized : PairingPhase()
    data class Failed(val message: String?, val isAuthKeyError: Boolean) : PairingPhase()
}

sealed class PairingEvent {
    data class Start(val associate: Boolean, val bondMode: BondMode) : PairingEvent()
    data class AssociationFinished(val associated: Boolean) : PairingEvent()
    data class BondDecision(val bond: Boolean) : PairingEvent()
    /** true bonded, false not bonded, null still bonding. */
    data class BondStateChanged(val bonded: Boolean?) : PairingEvent()
    data class DeviceStateChanged(val state: GBDevice.State) : PairingEvent()
    data class ErrorReported(val message: String, val isAuthKeyError: Boolean) : PairingEvent()
}

sealed class PairingEffect {
    data object Associate : PairingEffect()
    data object Bond : PairingEffect()
    data class Connect(val afterBond: Boolean) : PairingEffect()
    data object Disconnect : PairingEffect()
}

data class PairingTransition(val state: PairingState, val effects: List<PairingEffect> = emptyList())

data class PairingState(
    val steps: Map<PairingStep, StepStatus> = emptyMap(),
    val bondMode: BondMode = BondMode.NONE,
    val phase: PairingPhase = PairingPhase.Idle,
    val deviceState: GBDevice.State? = null,
    val connectionStarted: Boolean = false,
    val bonding: Boolean = false,
) {
    fun withStep(step: PairingStep, status: StepStatus): PairingState =
        if (step in steps) copy(steps = steps + (step to status)) else this

    /** Bonds, asks whether to bond, or goes straight on to connecting, as the bond mode says. */
    fun startBond(): PairingTransition = when (bondMode) {
        BondMode.NONE -> startConnect(false)
        BondMode.ASK -> PairingTransition(withStep(PairingStep.BOND, StepStatus.ACTIVE).copy(phase = PairingPhase.AskBond))
        BondMode.BOND -> PairingTransition(
            withStep(PairingStep.BOND, StepStatus.ACTIVE).copy(phase = PairingPhase.Bonding),
            listOf(PairingEffect.Bond),
        )
    }

    fun startConnect(afterBond: Boolean): PairingTransition = PairingTransition(
        withStep(PairingStep.CONNECT, StepStatus.ACTIVE).copy(phase = PairingPhase.Connecting),
        listOf(PairingEffect.Connect(afterBond)),
    )

    fun failActiveStep(): PairingState =
        copy(steps = steps.mapValues { (_, status) -> if (status == StepStatus.ACTIVE) StepStatus.FAILED else status })
}

/** The device a device-changed broadcast carries. */
fun Intent.getDevice(): GBDevice? = IntentCompat.getParcelableExtra(this, GBDevice.EXTRA_DEVICE, GBDevice::class.java)
