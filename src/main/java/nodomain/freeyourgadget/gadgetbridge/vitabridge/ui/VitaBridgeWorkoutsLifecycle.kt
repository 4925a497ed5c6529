/*
 * Keeps the workout list in step with cache changes for the fragment's view lifetime.
 * repeatOnLifecycle collects only while the view is resumed, and it stops on pause and restarts on
 * resume.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.drop

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

internal suspend fun VitaBridgeWorkoutsFragment.observeWorkoutInvalidations() {
    // While the view is resumed, rebuild the workout list whenever the cache
    // reports a change for a day inside the shown week.
    viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // The cache's counter names no day; each change after the first value counts for today.
        VitaBridgeWorkoutCache.invalidations.drop(1).collect {
            val day = LocalDate.now()
            if (_binding == null) return@collect
            val refDate = weekReferenceDate
            val mon = refDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            // If the reference date is today, the range ends today; for example, a Wednesday gives
            // Monday to Wednesday. Otherwise it runs Monday to Sunday.
            val weekEnd = if (refDate == LocalDate.now()) refDate else mon.plusDays(6)
            if (day !in mon..weekEnd) return@collect
            renderWorkoutListRows(day)
        }
    }
}
