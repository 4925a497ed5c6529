/*
 * Handles a choice from a list for one library watchface file. With classId 0, list holds
 * GBDevices and the chosen device receives the install. With any other classId, p1 indexes an
 * action menu whose first two entries are fixed and whose later entries match list's devices.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.io.File
import java.util.ArrayList
import kotlin.collections.joinToString
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWatchfaceActivityItemSelector(
    private val activity: VitaBridgeWatchfaceActivity,
    private val file: File,
    private val firstText: String,
    private val secondText: String,
    private val list: ArrayList<*>,
    private val classId: Byte,
) : (Int) -> Unit {
    override operator fun invoke(p1: Int) = when (classId) {
        0.toByte() -> Unit.also {
            // firstText and secondText pass through unchanged here, just as they do to
            // chooseDevice below.
            activity.install(file, firstText, secondText, list[p1] as GBDevice)
        }
        // 0: install, 1: delete from library, 2+: open the listed device
        else -> when (p1) {
            0 -> Unit.also {
                // Installing from this menu first asks for a target device instead of installing
                // directly.
                activity.chooseDevice(file, firstText, secondText)
            }
            1 -> Unit.also {
                // With an empty list the note is blank. Otherwise the devices are joined with the
                // localized separator, so two devices get one separator between their labels, and
                // the result fills the installed note.
                val note = if (list.isEmpty()) ""
                else activity.getString(
                    R.string.vb_r2_dev_wf_delete_library_installed_note,
                    list.joinToString(
                        activity.getString(R.string.vb_r2_dev_list_separator),
                        transform = { (it as GBDevice).aliasOrName },
                    ))
                // Deletion happens only on confirm, through a callback built from file and
                // activity.
                VitaBridgeDialogs.showConfirm(
                    activity,
                    activity.getString(R.string.vb_r2_dev_wf_delete_from_library),
                    activity.getString(R.string.vb_r2_dev_wf_delete_library_message, note),
                    activity.getString(R.string.vb_r2_dev_wf_delete_package_action),
                    onConfirm = { TwoValueAction(file, activity, 23)() },
                )
            }
            else -> Unit.also {
                // The two fixed entries come first, so menu position p1 maps to list index p1 - 2;
                // for example, p1 = 3 opens the second device.
                activity.startActivity(
                    VitaBridgeDialogs.intent(activity, (list[p1 - 2] as GBDevice).mAddress, false)
                )
            }
        }
    }
}
