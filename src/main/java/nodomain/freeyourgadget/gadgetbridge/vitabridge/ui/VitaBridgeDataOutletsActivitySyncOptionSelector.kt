/*
 * Applies an item picked from an option list; p1 is an Int index into options. Branches 0 and 1
 * and the else branch read minutes from the second element of a Pair. They store the value as text
 * under the webhook, storage-folder or cloud interval key, then reschedule periodic sync. Branch 2
 * reads a plain number of lookback days, clears all three change tokens and triggers a one-time
 * sync. An index outside options throws before anything is stored.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.widget.Toast
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScheduler
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeDataOutletsActivitySyncOptionSelector(
    private val prefs: VitaBridgePrefs,
    val options: List<*>,
    private val activity: VitaBridgeDataOutletsActivity,
    private val classId: Byte,
) : (Any?) -> Any? {
    /**
     * The secondary constructor takes the list first and fixes classId at 2, the lookback branch,
     * whose options are Numbers rather than Pairs.
     */
    constructor(
        options: List<*>,
        prefs: VitaBridgePrefs,
        activity: VitaBridgeDataOutletsActivity,
    ) : this(prefs, options, activity, 2)

    override fun invoke(p1: Any?): Any? {
        val index = p1 as Int
        return when (classId) {
            0.toByte() -> {
                // Each interval option is a Pair whose second element holds the minutes; an option
                // whose second element is 5 is saved as "15" by the clamp.
                val minutes = ((options[index] as Pair<*, *>).second as Number).toInt()
                val editor = prefs.prefs.edit()
                // Intervals are kept at 15 minutes or more
                editor.putString("vitabridge_webhook_interval_minutes", minutes.coerceAtLeast(15).toString())
                editor.apply()
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                activity.renderAll()
                Unit
            }
            1.toByte() -> {
                val minutes = ((options[index] as Pair<*, *>).second as Number).toInt()
                val editor = prefs.prefs.edit()
                // The same 15-minute floor applies to the storage-folder interval.
                editor.putString("vitabridge_saf_interval_minutes", minutes.coerceAtLeast(15).toString())
                editor.apply()
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                activity.renderAll()
                Unit
            }
            2.toByte() -> {
                // Days are clamped to the range 1 to 30 before saving, so a picked 45 is stored as
                // "30" and a picked 0 as "1".
                val days = (options[index] as Number).toInt()
                val editor = prefs.prefs.edit()
                editor.putString("vitabridge_initial_lookback_days", days.coerceIn(1, 30).toString())
                editor.apply()
                // Dropping the change tokens makes every outlet read the lookback window again
                prefs.setChangesToken("cloud", null)
                prefs.setChangesToken("webhook", null)
                prefs.setChangesToken("saf", null)
                // The one-time sync is triggered only after all three tokens have been cleared.
                VitaBridgeScheduler.triggerOneTimeSync(activity, 0L)
                Toast.makeText(
                    activity,
                    activity.getString(R.string.vb_r2_hc_outlet_backfill_started, days.coerceIn(1, 30)),
                    Toast.LENGTH_LONG,
                ).show()
                Unit
            }
            else -> {
                val minutes = ((options[index] as Pair<*, *>).second as Number).toInt()
                val editor = prefs.prefs.edit()
                editor.putString("vitabridge_cloud_interval_minutes", minutes.coerceAtLeast(15).toString())
                editor.apply()
                VitaBridgeScheduler.reschedulePeriodicSync(activity)
                // This branch redraws only the outlet panel, whereas branches 0 and 1 call
                // renderAll.
                activity.renderOutletPanel()
                Unit
            }
        }
    }
}
