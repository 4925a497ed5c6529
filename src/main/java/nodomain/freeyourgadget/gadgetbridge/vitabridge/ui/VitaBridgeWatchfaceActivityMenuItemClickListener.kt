/*
 * Handles the single remove-from-device menu item. For a connected, idle device it builds a
 * confirmation dialog that describes the removal; otherwise it shows a wait message. The removal
 * itself is left to the confirm callback, which receives face, activity, device and list. It
 * always returns true, marking the click as consumed.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.MenuItem
import java.io.File
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWatchfaceActivityMenuItemClickListener(
    private val activity: VitaBridgeWatchfaceActivity,
    private val device: GBDevice,
    private val face: VitaBridgeWatchfaces.Face,
    private val faceLabel: String,
    private val list: List<Pair<String, String>>,
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // removal needs a connected device that is not busy
        if (device.isConnected && !device.isBusy) {
            // mention reinstalling when the package is still in the local library
            val uninstallNote = VitaBridgeWatchfaces.packageName(
                activity, device.mAddress, face.id
            )?.takeIf {
                File(VitaBridgeWatchfaces.directory(activity), it).isFile
            }?.run { activity.getString(R.string.vb_r2_dev_wf_delete_device_reinstall) } ?: ""

            // Factory faces get an extra note. Both notes fill slots of the message string, so an
            // empty string just leaves its slot blank.
            val defaultNote = if (face.factory) activity.getString(
                R.string.vb_r2_dev_wf_delete_device_factory
            ) else ""

            // When the face is current, the confirm button offers choosing a replacement instead
            // of plain removal.
            VitaBridgeDialogs.showConfirm(
                activity,
                activity.getString(R.string.vb_r2_dev_wf_delete_from_device),
                activity.getString(
                    R.string.vb_r2_dev_wf_delete_device_message,
                    device.aliasOrName, faceLabel, uninstallNote, defaultNote
                ),
                activity.getString(
                    if (face.current) R.string.vb_r2_dev_wf_choose_replacement
                    else R.string.vb_r2_dev_wf_delete_from_device
                ),
                onConfirm = {
                    // The current face is replaced first (one of the other faces in list, id and
                    // title), then removed once the watch has switched.
                    if (face.current && list.isNotEmpty()) {
                        VitaBridgeDialogs.showSingleChoice(activity, activity.getString(R.string.vb_r2_dev_wf_choose_replacement), list.map { VitaBridgeDialogs.ChoiceItem(it.second) }) {
                            activity.requestChange(device, Change(list[it].first, false, face.id))
                        }
                    } else {
                        activity.requestChange(device, Change(face.id, true, null))
                    }
                }
            )
        } else {
            // Busy or disconnected devices land here, and no dialog is shown.
            activity.message(activity.getString(R.string.vb_r2_dev_wf_wait_connected_idle))
        }
        return true
    }
}
