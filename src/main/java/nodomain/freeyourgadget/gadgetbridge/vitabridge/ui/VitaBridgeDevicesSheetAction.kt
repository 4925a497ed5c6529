/*
 * Runs one action from a device's bottom-sheet menu, picked by the byte `classId` fixed at
 * construction: 0 renames, 1 shows details, 2 starts system bonding, 3 confirms pairing removal; 4
 * (alarms) waits in VitaBridgeDevicesSheetActionPending.kt. Every branch dismisses the sheet before it
 * shows a dialog, toast or activity. The rename and removal flows pass their follow-up work to
 * VitaBridgeDevicesDialogResult and VitaBridgeDevicesRemovePairing.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBluetoothBondHelper
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBluetoothBondHelper.BondTriggerResult
import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeDevicesSheetAction(
    private val dialog: BottomSheetDialog,
    private val fragment: VitaBridgeDevicesFragment,
    private val context: Context,
    private val device: GBDevice,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                dialog.dismiss()
                // The field starts with the current alias, or empty when the alias is null. The
                // three-argument VitaBridgeDevicesDialogResult constructor sets its branch to 1, so the entered text is
                // treated as a new name.
                VitaBridgeDialogs.showTextInput(
                    context = context,
                    title = fragment.getText(R.string.vb_devices_rename),
                    spec = VitaBridgeDialogs.InputFieldSpec(
                        label = fragment.getText(R.string.vb_ui_s_0fd1d392),
                        initialText = device.alias.orEmpty(),
                    ),
                    onSubmit = { VitaBridgeDevicesDialogResult(context, fragment, device).invoke(it) },
                )
            }
            1 -> {
                dialog.dismiss()
                // A bound reference, so the local `item` helper can resolve label resources
                // without naming `context` again.
                val getString: (Int) -> String = context::getString
                val batteryLevel = device.batteryLevel
                // Rows keep a fixed order: name, address, firmware, hardware, battery. Null or
                // blank values are dropped, so the list can be empty.
                val details = buildList<DeviceDetailItem> {
                    // Adds a labelled row only when the value is present
                    fun item(labelRes: Int, value: String?) {
                        if (!value.isNullOrBlank()) {
                            add(DeviceDetailItem(getString(labelRes), value))
                        }
                    }
                    item(R.string.vb_devices_detail_name, device.name)
                    item(R.string.vb_devices_detail_address, device.address)
                    item(R.string.vb_devices_detail_firmware, device.firmwareVersion)
                    item(R.string.vb_devices_detail_hardware, device.model)
                    // Only 0..100 is shown. For example, 85 becomes "85%", while -1 or 120 adds no
                    // row.
                    if (batteryLevel in 0..100) {
                        item(R.string.vb_devices_detail_battery, "$batteryLevel%")
                    }
                }
                val title = context.getString(R.string.vb_devices_drawer_details)
                val message = context.getText(R.string.vb_devices_details_copy_hint)
                // Choices map one-to-one onto `details`, so a choice index is also an index into
                // `details`.
                val choices = details.map { detail ->
                    VitaBridgeDialogs.ChoiceItem(detail.label, detail.value)
                }
                val closeLabel = context.getText(R.string.vb_devices_details_close)
                val copyAllLabel = context.getText(R.string.vb_devices_details_copy_all)
                val builder = VitaBridgeDialogs.Builder(context, title, message)
                // Tapping a row copies only that row's value, with its label as the clip label.
                builder.addChoices(
                    choices,
                    VitaBridgeDialogs.ChoiceKind.ACTION,
                    { null },
                    emptyMap(),
                ) { index: Int ->
                    val detail = details[index]
                    copyToClipboard(context, detail.label, detail.value)
                }
                // The second action copies every row as "Label: value", joined by newlines, under
                // the dialog title. For example: "Name: Band\nAddress: AA:BB…".
                builder.addActions(closeLabel, copyAllLabel) {
                    copyToClipboard(
                        context,
                        title,
                        details.joinToString("\n") { detail ->
                            "${detail.label}: ${detail.value}"
                        },
                    )
                }
                builder.dialog.show()
            }
            2 -> {
                dialog.dismiss()
                val address = device.address
                // Stays NOT_APPLICABLE when the address is null or not a valid Bluetooth address.
                var result = BondTriggerResult.NOT_APPLICABLE
                if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                    // Permission is checked before the remote device is resolved, so a missing
                    // permission stops the attempt without a lookup.
                    if (!VitaBridgeBluetoothBondHelper.hasConnectPermission(context)) {
                        result = BondTriggerResult.MISSING_PERMISSION
                    } else {
                        val remoteDevice = VitaBridgeBluetoothBondHelper.resolveRemoteDevice(context, address)
                        // FAILED is the default whenever the device can't be resolved or bond
                        // creation returns false.
                        result = BondTriggerResult.FAILED
                        if (remoteDevice != null) {
                            if (remoteDevice.bondState == BluetoothDevice.BOND_BONDED) {
                                result = BondTriggerResult.ALREADY_BONDED
                            } else {
                                // The flag is written before the bond attempt and stays set even
                                // if `invokeCreateBondLe` fails.
                                GBApplication.getDeviceSpecificSharedPrefs(address).edit()
                                    .putBoolean("vitabridge_system_bond_le_v2", true)
                                    .apply()
                                if (VitaBridgeBluetoothBondHelper.invokeCreateBondLe(remoteDevice, address, device.name)) {
                                    result = BondTriggerResult.STARTED
                                }
                            }
                        }
                    }
                }
                // The message is chosen by the enum's declaration position. The first three
                // constants each get their own string, and every later one shares the last.
                // Reordering BondTriggerResult therefore changes which message is shown.
                val messageRes = when (result.ordinal) {
                    0 -> R.string.vb_ui_s_23df1523
                    1 -> R.string.vb_ui_s_55b5f8f0
                    2 -> R.string.vb_ui_s_a3d5088a
                    else -> R.string.vb_ui_s_f6e8a13a
                }
                GB.toast(context, fragment.getString(messageRes), Toast.LENGTH_LONG, 1, null)
            }
            3 -> {
                dialog.dismiss()
                // The message includes `aliasOrName`. Only the positive button runs
                // VitaBridgeDevicesRemovePairing.
                VitaBridgeDialogs.showConfirm(
                    context = context,
                    title = fragment.getText(R.string.vb_devices_remove_pairing),
                    message = fragment.getString(R.string.vb_devices_remove_pairing_message, device.aliasOrName),
                    confirmText = fragment.getText(R.string.vb_devices_remove_pairing),
                    onConfirm = VitaBridgeDevicesRemovePairing(
                        context = context,
                        fragment = fragment,
                        device = device,
                    ),
                )
            }
            // 4 (alarms) waits in VitaBridgeDevicesSheetActionPending.kt
            4 -> Unit
            // Values above 4 and negative bytes all reach the `else` branch, so they open watchfaces.
            else -> {
                dialog.dismiss()
                // Opens the watchface screen for this device's address, with the flag set to
                // false.
                fragment.startActivity(VitaBridgeDialogs.intent(context, device.address, false))
            }
        }
        // Every branch returns Unit, and the sheet has already been dismissed by then.
        return kotlin.Unit
    }
}

/**
 * Does nothing if the clipboard service is unavailable. `label` becomes the clip's description
 * label, not its content.
 */
private fun copyToClipboard(context: Context, label: CharSequence, text: CharSequence) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
