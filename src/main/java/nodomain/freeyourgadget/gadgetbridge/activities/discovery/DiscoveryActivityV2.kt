/*
 * Adds a device: scans for Bluetooth LE devices, lists those a supported device type claims, and
 * pairs the one the user taps through DevicePairingViewModel, showing its steps. It answers the
 * model's association request with the system's companion-device chooser, asks whether to bond
 * when the device type leaves that to the user, and asks for the auth key (a scale's bind key)
 * before connecting a device that needs one and again when the device reports a wrong key. A
 * pairing that reaches the initialized state closes the screen.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.discovery

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.DevicePairingViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingEvent
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingPhase
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingState
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingStep
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.StepStatus
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.gadgetbridge.util.DeviceHelper
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnosticsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePage
import nodomain.freeyourgadget.vitabridge.R

/**
 * The scan runs only between onResume and onPause. Once a device is chosen, pairing is set and is
 * never cleared, so from then on startScan does nothing and scan results are ignored for the rest
 * of this activity's life.
 */
@SuppressLint("MissingPermission")
class DiscoveryActivityV2 : AbstractGBActivity() {
    private lateinit var page: VitaBridgePage
    private lateinit var nearby: LinearLayout
    private lateinit var progress: LinearLayout
    /**
     * Holds the addresses that already have a row. It is never cleared, so a device gets at most
     * one row even after pause and resume.
     */
    private val found = mutableSetOf<String>()
    /**
     * Keeps startScan from registering scanCallback twice, and keeps stopScan from stopping a scan
     * that never started.
     */
    private var scanning = false
    private var pairing: DevicePairingViewModel? = null
    /**
     * The phase that render last acted on. render runs on every state emission, for example each
     * step status change, and this keeps the bond dialog or auth-key dialog from opening again
     * within the same phase.
     */
    private var askedPhase: PairingPhase? = null

    /**
     * Whether the user picks the device or cancels, the result is not examined. The model is only
     * told that association has finished.
     */
    private val associationChooser = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        pairing?.onAssociationFinished()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val address = result.device.address
            // Results keep arriving until stopScan runs and after pairing starts, so repeat
            // addresses and any result after a device is chosen are dropped here.
            if (address in found || pairing != null) return
            // Prefers the name the device advertises and falls back to the device name. When both
            // are null, the row below shows the address instead.
            val name = result.scanRecord?.deviceName ?: result.device.name
            val candidate = GBDeviceCandidate(result.device, address, name, result.scanRecord?.bytes)
            val type = DeviceHelper.getInstance().resolveDeviceType(candidate, false)
            // Unclaimed devices are not added to found, so they are checked again on every later
            // advertisement.
            if (type == DeviceType.UNKNOWN) return
            found += address
            VitaBridgeDiagnostics.record(VitaBridgeDiagnostics.Stage.SCAN, VitaBridgeDiagnostics.Outcome.OBSERVED, address)
            // The subtitle combines the device type's display name with the address, and a tap on
            // the row starts choose for this candidate.
            page.row(nearby, name ?: address, "${getString(type.deviceCoordinator.deviceNameResource)} · $address") { choose(candidate, type) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = VitaBridgePage(this, getString(R.string.vb_discovery_title), false)
        nearby = page.section(getString(R.string.vb_discovery_nearby))
        progress = page.section(getString(R.string.vb_discovery_pairing))
        page.row(page.section(), getString(R.string.vb_devices_diagnostics)) { VitaBridgeDiagnosticsActivity.open(this, true, null, null, null) }
        // Android 12 and later use the Bluetooth scan and connect permissions. Earlier versions
        // need fine location to receive BLE scan results.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (permissions.any { ActivityCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, 0)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Tries to start scanning whatever the request code or grant results are.
        startScan()
    }

    override fun onResume() {
        super.onResume()
        startScan()
    }

    override fun onPause() {
        stopScan()
        super.onPause()
    }

    /**
     * Returns null when the Bluetooth service, its adapter or its LE scanner is not available, and
     * startScan then quietly does nothing.
     */
    private fun scanner() = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner

    private fun startScan() {
        if (scanning || pairing != null) return
        val scanner = scanner() ?: return
        runCatching {
            // An empty filter list reports every device in range. The device-type check in
            // scanCallback does the filtering.
            scanner.startScan(emptyList<ScanFilter>(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            // Set only after startScan returns without throwing, so a failed start leaves scanning
            // false and a later call tries again.
            scanning = true
        }.onFailure { GB.toast(this, getString(R.string.vb_discovery_scan_failed), 1, GB.WARN, it) }
    }

    private fun stopScan() {
        // Errors from stopping are swallowed, and scanning is cleared either way.
        if (scanning) runCatching { scanner()?.stopScan(scanCallback) }
        scanning = false
    }

    /** Asks for a missing auth key first, then pairs. */
    private fun choose(candidate: GBDeviceCandidate, type: DeviceType) {
        // The stored key is read from the device's own preferences under "authkey", the same entry
        // askAuthKey writes. The dialog appears only when the coordinator requires a key and the
        // stored one fails validation, so a valid stored key goes straight to pairing.
        val coordinator = type.deviceCoordinator
        val stored = GBApplication.getDeviceSpecificSharedPrefs(candidate.macAddress)?.getString("authkey", null)
        if (coordinator.requiresAuthKey() && !coordinator.validateAuthKey(stored)) {
            askAuthKey(candidate.macAddress) { pair(candidate) }
        } else {
            pair(candidate)
        }
    }

    /**
     * Saves the trimmed input under "authkey", then runs then. If the per-device preferences are
     * null, nothing is saved but then still runs.
     */
    private fun askAuthKey(address: String, then: () -> Unit) {
        VitaBridgeDialogs.showTextInput(
            this,
            getText(R.string.vb_discovery_auth_key),
            VitaBridgeDialogs.InputFieldSpec(hint = getText(R.string.vb_discovery_auth_key_hint), monospace = true),
        ) { key ->
            GBApplication.getDeviceSpecificSharedPrefs(address)?.edit()?.putString("authkey", key.trim())?.apply()
            then()
        }
    }

    /**
     * Scanning stops before pairing so the radio is not busy scanning during connection. The model
     * is keyed by MAC address, so choosing the same device again returns the existing model, and
     * the factory runs only when none exists.
     */
    private fun pair(candidate: GBDeviceCandidate) {
        stopScan()
        val model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = DevicePairingViewModel(application, candidate) as T
        })[candidate.macAddress, DevicePairingViewModel::class.java]
        pairing = model
        // Collection stops when the activity drops below STARTED and starts again when it returns.
        // The association flow gets its own child launch because collect suspends until its flow
        // ends, and that would block the state collection after it.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { model.associationRequested.collect { associate(candidate) } }
                model.state.collect { render(candidate, it) }
            }
        }
    }

    private fun associate(candidate: GBDeviceCandidate) {
        // With no companion device manager, association is reported finished at once so pairing
        // continues without it. pairing is already set here because pair assigns it before the
        // collectors start.
        val manager = CompanionDeviceUtil.getCompanionDeviceManager(this) ?: return pairing!!.onAssociationFinished()
        val filter = BluetoothLeDeviceFilter.Builder().setScanFilter(ScanFilter.Builder().setDeviceAddress(candidate.macAddress).build()).build()
        // The filter matches only the chosen address, and setSingleDevice(true) asks the system to
        // confirm that one device rather than list several.
        val request = AssociationRequest.Builder().addDeviceFilter(filter).setSingleDevice(true).build()
        manager.associate(request, object : CompanionDeviceManager.Callback() {
            // Before API 33 the system calls onDeviceFound, which is forwarded to the same chooser
            // launch as onAssociationPending.
            @Deprecated("Before API 33")
            override fun onDeviceFound(chooserLauncher: IntentSender) = onAssociationPending(chooserLauncher)

            override fun onAssociationPending(intentSender: IntentSender) {
                associationChooser.launch(IntentSenderRequest.Builder(intentSender).build())
            }

            // Success and failure both just report that association finished; the model is not
            // told which one happened.
            override fun onAssociationCreated(associationInfo: AssociationInfo) {
                pairing?.onAssociationFinished()
            }

            override fun onFailure(error: CharSequence?) {
                pairing?.onAssociationFinished()
            }
        }, null)
    }

    private fun render(candidate: GBDeviceCandidate, state: PairingState) {
        // The progress section is rebuilt from scratch on each state. It shows a device row with
        // the phase text, then one row per step in the order of state.steps.
        progress.removeAllViews()
        page.row(progress, candidate.name ?: candidate.macAddress, phaseText(state.phase))
        state.steps.forEach { (step, status) ->
            page.row(progress, getString(STEP_LABELS.getValue(step)), getString(STATUS_LABELS.getValue(status)))
        }
        val phase = state.phase
        // For example, three emissions in AskBond with changing step statuses open the bond dialog
        // only once, on the first.
        if (phase == askedPhase) return
        askedPhase = phase
        when (phase) {
            // Confirming dispatches BondDecision(true), and cancelling dispatches
            // BondDecision(false).
            PairingPhase.AskBond -> VitaBridgeDialogs.showConfirm(
                this, getText(R.string.vb_discovery_bond_title), getText(R.string.vb_discovery_bond_message),
                confirmText = getText(R.string.vb_discovery_bond_yes), cancelText = getText(R.string.vb_discovery_bond_no),
                onCancel = { pairing?.dispatch(PairingEvent.BondDecision(false)) },
            ) { pairing?.dispatch(PairingEvent.BondDecision(true)) }
            PairingPhase.Initialized -> {
                GB.toast(this, getString(R.string.vb_discovery_paired, candidate.name ?: candidate.macAddress), 0, GB.INFO, null)
                finish()
            }
            is PairingPhase.Failed -> if (phase.isAuthKeyError) {
                // Only auth-key failures get a dialog. After a new key is saved, pairing restarts
                // with Start(false, ...) and the bond mode from the current state. Other failures
                // show only as phase text.
                askAuthKey(candidate.macAddress) { pairing?.dispatch(PairingEvent.Start(false, state.bondMode)) }
            }
            else -> {}
        }
    }

    /**
     * A null failure message shows as an empty string in the failure text. Every phase other than
     * Failed and Initialized reads as in progress.
     */
    private fun phaseText(phase: PairingPhase): String = when (phase) {
        is PairingPhase.Failed -> getString(R.string.vb_discovery_failed, phase.message.orEmpty())
        PairingPhase.Initialized -> getString(R.string.vb_discovery_status_done)
        else -> getString(R.string.vb_discovery_status_working)
    }

    private companion object {
        /**
         * Every PairingStep that appears in a state needs an entry here. render uses getValue,
         * which throws NoSuchElementException on a missing key.
         */
        val STEP_LABELS = mapOf(
            PairingStep.ASSOCIATE to R.string.vb_discovery_step_associate, PairingStep.BOND to R.string.vb_discovery_step_bond,
            PairingStep.CONNECT to R.string.vb_discovery_step_connect, PairingStep.INITIALIZE to R.string.vb_discovery_step_initialize,
        )
        /**
         * Every StepStatus that render can meet needs an entry here, for the same getValue reason
         * as the step labels. ACTIVE reuses the "working" text that phaseText shows for phases in
         * progress.
         */
        val STATUS_LABELS = mapOf(
            StepStatus.PENDING to R.string.vb_discovery_status_pending, StepStatus.ACTIVE to R.string.vb_discovery_status_working,
            StepStatus.DONE to R.string.vb_discovery_status_done, StepStatus.SKIPPED to R.string.vb_discovery_status_skipped,
            StepStatus.FAILED to R.string.vb_discovery_status_failed,
        )
    }
}
