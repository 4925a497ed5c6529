/*
 * Holds the template list in a state flow and replaces it as a whole each time refresh loads the
 * templates of one spec for a device on the IO dispatcher. Callers collect items, and the delete
 * and duplicate helpers call refresh after their writes.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.database.repository.WorkoutTemplateRepository
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec

/**
 * Exposes the workout template list, reloading it off the main thread.
 */
class WorkoutTemplateListViewModel : ViewModel() {
    /**
     * Starts empty, so collectors see an empty list until the first refresh completes; elements
     * are typed Any, so collectors must check each element's type.
     */
    private val _items = MutableStateFlow<List<Any>>(emptyList())
    val items: StateFlow<List<Any>> = _items.asStateFlow()

    fun refresh(device: GBDevice, spec: WorkoutTemplateSpec) {
        viewModelScope.launch {
            // Each call launches its own coroutine, and overlapping refreshes are not cancelled,
            // so whichever load finishes last sets the list.
            _items.value = withContext(Dispatchers.IO) {
                WorkoutTemplateRepository.loadAll(device, spec)
            }
        }
    }
}
