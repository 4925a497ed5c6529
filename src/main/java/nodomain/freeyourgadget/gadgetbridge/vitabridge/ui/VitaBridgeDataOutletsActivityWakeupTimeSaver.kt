/*
 * Stores a picked hour and minute as one bound of the morning wakeup window, with classId 0
 * writing the start and any other value writing the end, then redraws the whole activity.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.SharedPreferences
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs

/* synthetic lambda (kotlin.jvm.functions.Function2) */
class VitaBridgeDataOutletsActivityWakeupTimeSaver(private val prefs: VitaBridgePrefs, private val activity: VitaBridgeDataOutletsActivity, private val classId: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? {
        val hour = p0 as Int
        val minute = p1 as Int
        when (classId.toInt()) {
            0 -> {
                val editor: SharedPreferences.Editor = prefs.prefs.edit()
                // Converts the time to minutes since midnight and clamps it to one day; for
                // example, 7:30 gives 450, and an out-of-range 25:00 gives 1500, which is clamped
                // to 1439.
                editor.putInt("vitabridge_morning_wakeup_start_min", (hour * 60 + minute).coerceIn(0, 1439))
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so renderAll already sees the new value.
                editor.apply()
                activity.renderAll()
            }
            else -> {
                val editor: SharedPreferences.Editor = prefs.prefs.edit()
                editor.putInt("vitabridge_morning_wakeup_end_min", (hour * 60 + minute).coerceIn(0, 1439))
                editor.apply()
                activity.renderAll()
            }
        }
        return Unit
    }
}
