/*
 * Deletes a template record on the IO dispatcher and then reloads the list. The upload-status
 * icon and snapshot-cache helpers that shared this file wait in
 * WorkoutTemplateListViewModelDelete1Parked.kt.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec

/** Deletes a template off the main thread, then reloads the displayed type afterwards. */
internal suspend fun WorkoutTemplateListViewModel.deleteAndRefresh(
    device: GBDevice,
    spec: WorkoutTemplateSpec,
    templateId: Long,
) {
    withContext(Dispatchers.IO) { deleteTemplateRecord(templateId) }
    // refresh launches its own coroutine, so this function returns before the reload finishes.
    refresh(device, spec)
}
