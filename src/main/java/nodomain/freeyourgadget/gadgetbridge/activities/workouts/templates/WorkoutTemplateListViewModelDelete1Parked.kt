/*
 * Parked from WorkoutTemplateListViewModelDelete1.kt: the upload-status icon of the workout tab
 * overview (waits for WorkoutTabOverviewFragment, which no file holds). It goes back with its
 * owner.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutTabOverviewFragment
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary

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
