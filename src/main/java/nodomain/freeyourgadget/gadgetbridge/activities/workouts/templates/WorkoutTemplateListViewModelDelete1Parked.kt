/*
 * Parked from WorkoutTemplateListViewModelDelete1.kt: the upload-status icon of the workout tab
 * overview (waits for WorkoutTabOverviewFragment) and a snapshot-cache store behind a generation
 * check (its Stored arguments don't match VitaBridgeTodaySnapshotCache.Stored). They go back with
 * their owners.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutTabOverviewFragment
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodaySnapshotCache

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
