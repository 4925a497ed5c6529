/*
 * Adds the device's address to, or removes it from, a string set of hidden addresses in
 * preferences, then re-renders the fragment. `unhide` chooses removal.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import com.google.android.material.bottomsheet.BottomSheetDialog
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs

internal class VitaBridgeDevicesHideToggle(
    private val dialog: BottomSheetDialog,
    private val unhide: Boolean,
    private val vitaPrefs: VitaBridgePrefs,
    private val device: GBDevice,
    private val fragment: VitaBridgeDevicesFragment,
) : Function0<Any?> {
    override fun invoke(): Any? {
        val prefs = vitaPrefs.prefs
        dialog.dismiss()
        val address = device.address
        if (address != null && address.isNotBlank()) {
            // The stored set is copied into a new mutable set, because the instance returned by
            // getStringSet must not be modified. Writing a fresh instance also makes sure the
            // change is stored.
            val hidden = prefs.getStringSet(
                "vitabridge_hidden_device_addresses",
                emptySet(),
            )?.toMutableSet() ?: mutableSetOf()
            // Adding an address already present, or removing one that is absent, leaves the set
            // unchanged.
            if (unhide) hidden.remove(address) else hidden.add(address)
            prefs.edit().putStringSet("vitabridge_hidden_device_addresses", hidden).apply()
        }
        // Re-renders even when the address is null or blank and nothing was saved.
        fragment.renderAll()
        return kotlin.Unit
    }
}
