/*
 * Shows a multi-choice dialog of paired devices and, on confirm, saves the checked devices'
 * addresses to preferences as a string set. Rows show each device's alias or name but are stored
 * by address, so the initial checks come from matching each address against the saved set. The
 * dialog only edits a copy of the selection; the positive action alone writes it back and
 * refreshes the device status.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.core.content.edit

import nodomain.freeyourgadget.vitabridge.R

internal class VitaBridgeHealthConnectActivityAction(
    private val activity: VitaBridgeHealthConnectActivity,
) : () -> Unit {

    override fun invoke() {
        val devices = VitaBridgeHealthConnectActivity.pairedDevices()
        // With no paired devices the dialog is never built, and only a toast is shown.
        if (devices.isEmpty()) {
            activity.toast(activity.getString(R.string.vb_ui_s_b25a3fa0))
            return
        }

        val selectedAddresses = VitaBridgeHealthConnectActivity.selectedAddresses()
        val initiallySelected = BooleanArray(devices.size) { index ->
            devices[index].address in selectedAddresses
        }
        val title = activity.getText(R.string.vb_ui_s_b7e9787c)
        val choices = devices.map { device ->
            VitaBridgeDialogs.ChoiceItem(device.aliasOrName, null)
        }
        val positive = activity.getText(R.string.vb_ui_s_fadf24db)
        // Array indices line up with the devices list, so [true, false, true] saves the first and
        // third addresses. The new set replaces the stored one entirely, and an all-false array
        // saves an empty set.
        val onSelected: (BooleanArray) -> Unit = { selected ->
            val selectedValues = devices
                .filterIndexed { index, _ -> selected[index] }
                .map { device -> device.address }
                .toSet()
            VitaBridgeHealthConnectActivity.prefs.edit {
                putStringSet("health_connect_devices_multiselect", selectedValues)
            }
            activity.refreshDeviceStatus()
        }
        val negative = activity.getText(android.R.string.cancel)

        require(devices.size == choices.size)
        // Working copy of the selection, edited while the dialog is open
        val checked = initiallySelected.copyOf(devices.size)
        val builder = VitaBridgeDialogs.Builder(activity, title, null, null)
        builder.addChoices(
            choices,
            VitaBridgeDialogs.ChoiceKind.MULTI,
            { index -> checked[index] },
            emptyMap(),
        ) { index, isChecked -> checked[index] = isChecked }
        builder.addActions(negative, positive) { onSelected(checked) }
        builder.dialog.show()
    }

}
