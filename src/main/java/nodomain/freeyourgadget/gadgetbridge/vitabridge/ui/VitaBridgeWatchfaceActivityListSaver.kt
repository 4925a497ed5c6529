/*
 * A callback that saves an edited list of string pairs for one face on one device through
 * editSave, and always returns true. The two public constructors differ only in argument order.
 * (device, face) gives classId 1, which only saves. (face, device) gives classId 0, which also
 * opens the image picker.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces

class VitaBridgeWatchfaceActivityListSaver private constructor(
    private val activity: VitaBridgeWatchfaceActivity,
    private val device: GBDevice,
    private val face: VitaBridgeWatchfaces.Face,
    private val classId: Byte,
) : (List<Pair<String, String>>) -> Boolean {

    constructor(
        activity: VitaBridgeWatchfaceActivity,
        device: GBDevice,
        face: VitaBridgeWatchfaces.Face,
    ) : this(activity, device, face, 1)

    constructor(
        activity: VitaBridgeWatchfaceActivity,
        face: VitaBridgeWatchfaces.Face,
        device: GBDevice,
    ) : this(activity, device, face, 0)

    override operator fun invoke(p1: List<Pair<String, String>>): Boolean {
        VitaBridgeWatchfaceActivity.editSave(activity, device, face, p1)
        if (classId == 0.toByte()) {
            // after saving, let the user pick a cover image for this face
            activity.coverId = face.id
            activity.imagePicker.launch("image/*")
        }
        return true
    }
}
