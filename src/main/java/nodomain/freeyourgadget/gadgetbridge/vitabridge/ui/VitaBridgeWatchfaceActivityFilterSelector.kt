/*
 * Applies the user's pick from a list of (key, label) pairs as the activity's extension filter.
 * Both classId branches behave identically.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.util.ArrayList

class VitaBridgeWatchfaceActivityFilterSelector(
    private val list: ArrayList<*>,
    private val activity: VitaBridgeWatchfaceActivity,
    private val classId: Byte,
) : (Int) -> Unit {
    override operator fun invoke(p1: Int) = when (classId) {
        0.toByte() -> (list[p1] as Pair<*, *>).let { selected ->
            val key = selected.first as String?
            if (key != activity.selectedExtFilter) {
                // The field is set and the screen re-rendered only when the key differs, so
                // picking the current filter causes no redundant render. A null key is stored as
                // is. An index p1 outside the list throws.
                activity.selectedExtFilter = key
                activity.render()
            }
        }
        else ->
            (list[p1] as Pair<*, *>).let { selected ->
                val key = selected.first as String?
                if (key != activity.selectedExtFilter) {
                    activity.selectedExtFilter = key
                    activity.render()
                }
            }
    }
}
