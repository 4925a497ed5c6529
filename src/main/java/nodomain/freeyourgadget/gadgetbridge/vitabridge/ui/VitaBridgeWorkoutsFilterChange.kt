/*
 * Handles two one-argument callbacks for the workouts fragment. A new search string is stored and
 * the cached result is re-rendered without reloading. A new week date moves the week reference,
 * dismisses the filter snackbar and reloads the data.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import java.time.LocalDate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssembledWorkoutsResult

/** Single-argument fragment callbacks, selected by [actionId]. */
class VitaBridgeWorkoutsFilterChange(
    @JvmField val fragment: VitaBridgeWorkoutsFragment,
    @JvmField val actionId: Byte
) : (Any?) -> Unit {

    /**
     * The argument is cast according to the branch, so passing a value of the wrong type for the
     * actionId throws ClassCastException.
     */
    override fun invoke(obj: Any?) {
        val vitaBridgeWorkoutsFragment = fragment
        when (actionId.toInt()) {
            0 -> {
                // Search text changed
                vitaBridgeWorkoutsFragment.searchQuery = obj as String
                val assembledWorkoutsResult: AssembledWorkoutsResult? = vitaBridgeWorkoutsFragment.lastResult
                if (assembledWorkoutsResult != null) {
                    vitaBridgeWorkoutsFragment.renderWorkoutList(assembledWorkoutsResult)
                }
            }
            else -> {
                // Week changed
                val localDate = obj as LocalDate
                // The reference date is set before reloadData, so the reload works on the new
                // week.
                vitaBridgeWorkoutsFragment.weekReferenceDate = localDate
                vitaBridgeWorkoutsFragment.dismissFilterSnackbar()
                vitaBridgeWorkoutsFragment.reloadData()
            }
        }
    }
}
