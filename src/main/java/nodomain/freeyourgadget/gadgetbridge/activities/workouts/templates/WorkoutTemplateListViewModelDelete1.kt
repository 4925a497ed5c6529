/*
 * Suspend helpers that do their blocking work on the IO dispatcher before touching UI or shared
 * state. One deletes a template record and then reloads the list. One shows the fragment's
 * download icon from a loaded upload status. The last stores a loaded value in the snapshot cache
 * behind a generation check, holding the cache lock only for the compare and store.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutTabOverviewFragment
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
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

internal suspend fun WorkoutTabOverviewFragment.updateUploadStatusIcon(
    context: Context,
    templateId: Long,
    workout: BaseActivitySummary,
) {
    // A null status returns early and leaves the icon as it was.
    val uploadStatus = withContext(Dispatchers.IO) {
        loadUploadStatus(context, templateId, workout)
    } ?: return

    // The fragment may have been detached while the IO load ran, and getString needs it attached.
    if (!isAdded) return
    binding.galleryFileDownload.apply {
        setImageResource(uploadStatus.iconRes)
        contentDescription = getString(uploadStatus.labelRes)
        setOnClickListener { onDownloadClicked(workout) }
        visibility = View.VISIBLE
    }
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
                VitaBridgeTodaySnapshotCache.Stored(storedAt, stamp)
        }

        stamp
    }
}
