/*
 * A single (Any) -> Any function whose work is chosen by classId. Ids 0 and 1 pass an Int through
 * VitaBridgeUi.dp. Any other id turns a GBDevice into a label string.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWatchfaceActivityMapper(
    private val activity: VitaBridgeWatchfaceActivity,
    private val classId: Byte,
) : (Any) -> Any {
    override operator fun invoke(p1: Any): Any = when (classId) {
        // The casts throw ClassCastException unless p1 is an Int and activity.page.ways is a
        // Context. Ids 0 and 1 do exactly the same work.
        0.toByte() -> VitaBridgeUi.dp(activity.page.ways as Context, p1 as Int)
        1.toByte() -> VitaBridgeUi.dp(activity.page.ways as Context, p1 as Int)
        else ->
            // device label: plain name when connected, otherwise with the last-sync note
            (p1 as GBDevice).run {
                if (isConnected) aliasOrName
                else activity.getString(R.string.vb_r2_dev_wf_device_last_sync, aliasOrName)
            }
    }
}
