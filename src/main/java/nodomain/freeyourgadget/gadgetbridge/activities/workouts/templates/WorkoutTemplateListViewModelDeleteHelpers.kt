/*
 * Database helpers for workout templates, their activity summaries and Health Connect sync
 * failures. Each one opens a handle with acquireDB or acquireDbReadOnly inside use, so the handle
 * is released when the block ends, and checks that the handle is not closed before reading its
 * session. The suspend readers switch to the IO dispatcher themselves. deleteTemplateRecord blocks
 * and must be called off the main thread, as deleteAndRefresh does.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.templates

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.database.repository.WorkoutTemplateRepository
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.entities.HealthConnectWorkoutSyncFailure
import nodomain.freeyourgadget.gadgetbridge.entities.HealthConnectWorkoutSyncFailureDao
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectWorkoutSync

/**
 * Errors are logged and swallowed, so callers cannot tell a failed delete from a successful one.
 */
internal fun deleteTemplateRecord(templateId: Long) {
    try {
        GBApplication.acquireDB().use { handler ->
            handler.ensureNotClosed()
            val session = handler.session
            // Steps are deleted before the template row; if deleting the steps throws, the
            // template row stays and the error is only logged.
            WorkoutTemplateRepository.deleteSteps(session, templateId)
            session.workoutTemplateDao.deleteByKey(templateId)
        }
    } catch (e: Exception) {
        WorkoutTemplateRepository.LOG.error("Failed to delete workout template {}", templateId, e)
    }
}

/**
 * Unlike loadSyncFailure, this catches no exceptions, so they reach the caller; a missing row
 * gives null.
 */
internal suspend fun loadTemplateSummary(id: Long): BaseActivitySummary? =
    withContext(Dispatchers.IO) {
        GBApplication.acquireDbReadOnly().use { handler ->
            handler.ensureNotClosed()
            handler.session.baseActivitySummaryDao.load(id)
        }
    }

internal suspend fun loadSyncFailure(summaryId: Long): HealthConnectWorkoutSyncFailure? =
    withContext(Dispatchers.IO) {
        try {
            GBApplication.acquireDbReadOnly().use { handler ->
                handler.ensureNotClosed()
                // unique gives null when no row matches, while more than one match throws and ends
                // in the catch below.
                handler.session.healthConnectWorkoutSyncFailureDao
                    .queryBuilder()
                    .where(HealthConnectWorkoutSyncFailureDao.Properties.SummaryId.eq(summaryId))
                    .unique()
            }
        } catch (error: Exception) {
            HealthConnectWorkoutSync.LOG.error(
                "Failed to read Health Connect sync failure of summary {}",
                summaryId,
                error,
            )
            null
        }
    }

/**
 * The return type is inferred from WorkoutTemplateRepository.load.
 */
internal suspend fun loadTemplate(id: Long) = withContext(Dispatchers.IO) {
    WorkoutTemplateRepository.load(id)
}
