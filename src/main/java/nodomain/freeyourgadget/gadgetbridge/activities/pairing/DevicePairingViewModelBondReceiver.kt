/*
 * Forwards broadcasts to DevicePairingViewModel.dispatch as pairing events, with one class serving
 * two registrations chosen by classId. With classId 0 it turns system bond-state broadcasts into
 * BondStateChanged; with any other id it turns device-changed broadcasts into DeviceStateChanged
 * and pairing-error broadcasts into ErrorReported. Each branch first drops broadcasts for other
 * addresses, compared ignoring case, so only the candidate's events reach the model.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.pairing

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.IntentCompat

import nodomain.freeyourgadget.gadgetbridge.activities.pairing.DevicePairingViewModel.Companion.LOG
import nodomain.freeyourgadget.gadgetbridge.service.btle.BleNamesResolver

/**
 * Receiver for bond state changes (class id 0) or device changes and pairing errors (any other class id).
 */
class DevicePairingViewModelBondReceiver(val model: DevicePairingViewModel, private val classId: Byte) :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (classId) {
            0.toByte() -> {
                // Receive bond state changes.
                val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                // Bond broadcasts arrive for every device on the system, so all others are dropped
                // here.
                if (device == null || !device.address.equals(model.candidate.macAddress, ignoreCase = true)) {
                    return
                }
                // A missing extra yields ERROR, which falls to the else branch and is dropped like
                // any other unknown state.
                val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                LOG.debug("Bond state of {} changed to {}", device.address, BleNamesResolver.getBondStateString(bondState))
                val bonded = when (bondState) {
                    BluetoothDevice.BOND_BONDED -> true
                    BluetoothDevice.BOND_NONE -> false
                    // null tells the model the bond is still in progress.
                    BluetoothDevice.BOND_BONDING -> null
                    else -> return
                }
                model.dispatch(PairingEvent.BondStateChanged(bonded))
            }
            else -> {
                val candidate = model.candidate
                when (intent.action) {
                    "nodomain.freeyourgadget.gadgetbridge.gbdevice.action.device_changed" -> {
                        // Receive connection state changes.
                        val device = intent.getDevice() ?: return
                        val deviceAddress = device.address
                        if (!deviceAddress.equals(candidate.macAddress, ignoreCase = true)) {
                            // Ignore devices that are not currently being paired.
                            return
                        }
                        LOG.debug("Device {} changed to {}", deviceAddress, device.state)
                        // The state must be present; a null state throws NullPointerException
                        // here.
                        model.dispatch(PairingEvent.DeviceStateChanged(device.state!!))
                    }
                    "nodomain.freeyourgadget.gadgetbridge.service.action.pairing_error" -> {
                        // Receive error reports for pairing.
                        val address = intent.getStringExtra("pairing_error_address")
                        // A missing address extra is null, which never equals the candidate
                        // address, so such reports are dropped.
                        if (!candidate.macAddress.equals(address, ignoreCase = true)) {
                            // Ignore devices that are not currently being paired.
                            return
                        }
                        // A missing message becomes an empty string, and the auth-key hint
                        // defaults to false.
                        val errorMessage = intent.getStringExtra("pairing_error_message") ?: ""
                        val hintWrongAuthKey = intent.getBooleanExtra("pairing_error_auth_key", false)
                        LOG.debug("Pairing error for {} (auth key error: {}): {}", address, hintWrongAuthKey, errorMessage)
                        model.dispatch(PairingEvent.ErrorReported(errorMessage, hintWrongAuthKey))
                    }
                }
            }
        }
    }
}
