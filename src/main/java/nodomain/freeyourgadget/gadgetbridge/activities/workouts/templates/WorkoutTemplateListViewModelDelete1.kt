/*
 * Deletes a template record on the IO dispatcher and then reloads the list; the Today snapshot
 * cache's store behind its generation check. The upload-status icon that shared this file waits in
 * WorkoutTemplateListViewModelDelete1Parked.kt.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.workouts.spec.WorkoutTemplateSpec
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotCache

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

/** Loads a value and stores it in the cache unless the cache generation changed meanwhile. */
internal suspend fun <T> (suspend () -> T?).applyCachedValue(
    cache: VitaBridgeTodaySnapshotCache,
    generation: Long,
    cacheKey: VitaBridgeTodaySnapshotCache.CacheKey,
): T? {
    // The loader runs outside the lock, so a slow load does not block other cache users; storedAt
    // is read only after the load finishes.
    val stamp = this()
    val storedAt = cache.clock()

    return synchronized(cache.lock) {
        // If the generation moved while loading, for example passed 3 but the cache now holds 4,
        // nothing is written, yet the loaded value is still returned to the caller.
        if (cache.generation == generation) {
            cache.entries[cacheKey] =
                VitaBridgeTodaySnapshotCache.Stored(stamp, storedAt)
        }

        stamp
    }
}
