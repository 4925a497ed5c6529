/*
 * Keeps the workout list in step with cache changes for the fragment's view lifetime.
 * repeatOnLifecycle collects only while the view is resumed, and it stops on pause and restarts on
 * resume.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.filter

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal suspend fun VitaBridgeWorkoutsFragment.observeWorkoutInvalidations() {
    // While the view is resumed, rebuild the shown week's workout list whenever the cache
    // reports a change, one made while paused (a workout deleted on its detail screen) on resume.
    var seen = VitaBridgeWorkoutCache.invalidations.value
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // The cache's counter names no day, so each change after the value the view was created
        // with reloads the shown week; the week that holds today also scrolls back to today.
        VitaBridgeWorkoutCache.invalidations.filter { it != seen }.collect {
            seen = it
            val day = LocalDate.now()
            if (_binding == null) return@collect
            val refDate = weekReferenceDate
            val mon = refDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            // If the reference date is today, the range ends today; for example, a Wednesday gives
            // Monday to Wednesday. Otherwise it runs Monday to Sunday.
            val weekEnd = if (refDate == LocalDate.now()) refDate else mon.plusDays(6)
            if (day in mon..weekEnd) renderWorkoutListRows(day) else reloadData()
        }
    }
}
