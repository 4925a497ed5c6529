/*
 * Which workouts were uploaded to which service: for each service and summary, the id the service
 * gave the workout, the hash of the summary that was uploaded and the last error. Kept as JSON
 * rows in the app's private preferences file workout_uploads.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import org.json.JSONObject

object WorkoutUploadStore {
    const val STATUS_UPLOADED = 1
    const val STATUS_FAILED = 2

    /** One upload of summary [summaryId] to [service]; status is [STATUS_UPLOADED] or [STATUS_FAILED]. */
    data class Upload(
        val service: String,
        val summaryId: Long,
        val status: Int,
        val remoteActivityId: String?,
        val sourceHash: String,
        val lastError: String?,
        val uploadedAt: Long,
    )

    private fun prefs(): SharedPreferences = GBApplication.getContext().getSharedPreferences("workout_uploads", Context.MODE_PRIVATE)

    private fun key(service: String, summaryId: Long) = "$service/$summaryId"

    /** A hash of what an upload is made of: the summary's fields and summary data, and [extra]. */
    fun sourceHashOf(summary: BaseActivitySummary, extra: String?): String {
        val source = listOf(summary.name, summary.startTime?.time, summary.endTime?.time, summary.activityKind, summary.summaryData, extra).joinToString("|")
        return MessageDigest.getInstance("SHA-256").digest(source.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The uploads of each of [summaryIds], by service. */
    fun rowsForSummaries(summaryIds: List<Long>): Map<Long, Map<String, Upload>> {
        val wanted = summaryIds.toSet()
        val rows = HashMap<Long, MutableMap<String, Upload>>()
        for ((_, value) in prefs().all) {
            val json = runCatching { JSONObject(value as String) }.getOrNull() ?: continue
            val upload = Upload(
                service = json.getString("service"),
                summaryId = json.getLong("summaryId"),
                status = json.getInt("status"),
                remoteActivityId = json.optString("remoteActivityId").ifEmpty { null },
                sourceHash = json.getString("sourceHash"),
                lastError = json.optString("lastError").ifEmpty { null },
                uploadedAt = json.optLong("uploadedAt"),
            )
            if (upload.summaryId in wanted) rows.getOrPut(upload.summaryId) { HashMap() }[upload.service] = upload
        }
        return rows
    }

    fun save(upload: Upload) {
        val json = JSONObject()
            .put("service", upload.service)
            .put("summaryId", upload.summaryId)
            .put("status", upload.status)
            .put("remoteActivityId", upload.remoteActivityId ?: "")
            .put("sourceHash", upload.sourceHash)
            .put("lastError", upload.lastError ?: "")
            .put("uploadedAt", upload.uploadedAt)
        prefs().edit().putString(key(upload.service, upload.summaryId), json.toString()).commit()
    }

    fun delete(service: String, summaryId: Long) {
        prefs().edit().remove(key(service, summaryId)).commit()
    }
}
