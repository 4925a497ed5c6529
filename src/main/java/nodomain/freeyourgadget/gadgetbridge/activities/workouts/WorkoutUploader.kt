/*
 * Uploads a stored workout to a service as a TCX file (its lap totals from the summary, and the
 * points of its track where the device recorded one), keeps the upload row in
 * WorkoutUploadStore, and replaces the file of an earlier upload whose summary has changed.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.content.Context
import android.util.Xml
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainApiClient
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainService
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryData
import nodomain.freeyourgadget.gadgetbridge.model.ActivityTrackProvider
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Builds a TCX file from a stored workout, sends it to the service through an EndurainApiClient,
 * and records each result as an upload row in WorkoutUploadStore. uploadNew and resyncWorkout both
 * pass their work to send. send checks the summary id, the target kind and the configured server,
 * runs the action and saves the row. writeTcx builds the file from the summary, its
 * ActivitySummaryData and the track's timed points. resyncWorkout falls back to uploadNew when the
 * earlier row has no remote id or the server refuses the replacement.
 */
object WorkoutUploader {
    @JvmField
    val LOG: Logger = LoggerFactory.getLogger(WorkoutUploader::class.java)

    /** How one workout stands on one service after a sync. */
    sealed class SyncOutcome {
        /** The workout cannot be uploaded (it has no stored summary). */
        object NotApplicable : SyncOutcome()

        /** The service already holds this version of the workout. */
        object AlreadyInStep : SyncOutcome()

        // The first upload of a workout, with the id the service gave it.
        data class Uploaded(val remoteActivityId: String) : SyncOutcome()

        /** The service's copy was replaced by the changed workout. */
        data class Resynced(val remoteActivityId: String) : SyncOutcome()

        /** The sync failed, for [reason] when known. */
        data class Failed(val reason: String?) : SyncOutcome()
    }

    /** Uploads [summary] to [target] as a new workout and records the upload. */
    fun uploadNew(
        context: Context,
        gbDevice: GBDevice,
        trackProvider: ActivityTrackProvider,
        target: EndurainUploadTarget,
        summary: BaseActivitySummary,
        sourceHash: String,
        workoutData: ActivitySummaryData?,
    ): SyncOutcome = send(context, target, summary, sourceHash) { client ->
        val file = writeTcx(context, trackProvider, summary, workoutData)
        LOG.info("Uploading workout {} of {} to {}", summary.id, gbDevice.address, target.service)
        // The id returned by the client becomes the outcome; send then stores it with
        // STATUS_UPLOADED and the new hash.
        SyncOutcome.Uploaded(client.uploadActivity(file))
    }

    /** Replaces the file of the earlier [upload] with the changed [summary]. */
    fun resyncWorkout(
        context: Context,
        gbDevice: GBDevice,
        trackProvider: ActivityTrackProvider,
        target: EndurainUploadTarget,
        summary: BaseActivitySummary,
        upload: WorkoutUploadStore.Upload,
        sourceHash: String,
        workoutData: ActivitySummaryData?,
    ): SyncOutcome {
        // A row without a remote id cannot be replaced, so the workout goes up as new. A row saved
        // after a failed first attempt has no remote id.
        val remoteId = upload.remoteActivityId
            ?: return uploadNew(context, gbDevice, trackProvider, target, summary, sourceHash, workoutData)
        // Set inside the action and read after send returns; it marks that the server refused the
        // replacement.
        var gone = false
        val outcome = send(context, target, summary, sourceHash) { client ->
            val file = writeTcx(context, trackProvider, summary, workoutData)
            LOG.info("Updating workout {} on {} (activity {})", summary.id, target.service, remoteId)
            // A false result yields null, for which send records no row and returns Failed(null).
            if (client.replaceActivityFile(remoteId, file)) SyncOutcome.Resynced(remoteId) else {
                gone = true
                null
            }
        }
        // Any other outcome is returned as is, including a Failed from an IOException.
        if (!gone) return outcome
        // The old row is deleted before the new upload, so the row left afterwards holds the new
        // remote id.
        WorkoutUploadStore.delete(target.service, upload.summaryId)
        return uploadNew(context, gbDevice, trackProvider, target, summary, sourceHash, workoutData)
    }

    /**
     * Runs [action] with a client of [target]'s server and records its outcome: an upload row
     * with the service's id, or the error of a failed attempt. A null outcome records nothing.
     */
    private fun send(
        context: Context,
        target: EndurainUploadTarget,
        summary: BaseActivitySummary,
        sourceHash: String,
        action: (EndurainApiClient) -> SyncOutcome?,
    ): SyncOutcome {
        // Without a stored id there is nothing to key a row on, so nothing is recorded.
        val summaryId = summary.id ?: return SyncOutcome.NotApplicable
        // Only targets with classId 0 are handled. Others fail here and no row is written.
        if (target.classId.toInt() != 0) return SyncOutcome.Failed(context.getString(R.string.workout_upload_unsupported))
        // With no server set in preferences the attempt fails before any client is built, and no
        // row is written.
        val server = GBApplication.getPrefs().preferences.getString(EndurainService.serverPrefKey, null)
            ?: return SyncOutcome.Failed(context.getString(R.string.service_server_missing))
        val client = EndurainApiClient(server, EndurainService.tokens(context))
        val outcome = try {
            action(client)
        } catch (e: EndurainApiClient.NotLoggedInException) {
            LOG.warn("Not logged in to {}", target.service)
            // This returns at once, so unlike an IOException it leaves the store untouched.
            return SyncOutcome.Failed(context.getString(R.string.service_not_logged_in))
        } catch (e: IOException) {
            LOG.error("Uploading workout {} to {} failed", summaryId, target.service, e)
            SyncOutcome.Failed(e.message)
        }
        // One timestamp serves as uploadedAt for whichever row is written below.
        val now = System.currentTimeMillis()
        when (outcome) {
            is SyncOutcome.Uploaded -> WorkoutUploadStore.save(WorkoutUploadStore.Upload(target.service, summaryId, WorkoutUploadStore.STATUS_UPLOADED, outcome.remoteActivityId, sourceHash, null, now))
            is SyncOutcome.Resynced -> WorkoutUploadStore.save(WorkoutUploadStore.Upload(target.service, summaryId, WorkoutUploadStore.STATUS_UPLOADED, outcome.remoteActivityId, sourceHash, null, now))
            is SyncOutcome.Failed -> {
                // A failure keeps what the earlier row held. An earlier successful upload stays
                // STATUS_UPLOADED with its remote id and old hash, and only lastError and
                // uploadedAt change. With no earlier row, the status is STATUS_FAILED and the hash
                // is the new one.
                val earlier = WorkoutUploadStore.rowsForSummaries(listOf(summaryId))[summaryId]?.get(target.service)
                WorkoutUploadStore.save(WorkoutUploadStore.Upload(target.service, summaryId, earlier?.status ?: WorkoutUploadStore.STATUS_FAILED,
                    earlier?.remoteActivityId, earlier?.sourceHash ?: sourceHash, outcome.reason ?: "failed", now))
            }
            else -> {}
        }
        // A null from the action has no row and becomes Failed without a reason.
        return outcome ?: SyncOutcome.Failed(null)
    }

    /** Writes [summary] with its track as a TCX file in the cache folder. */
    private fun writeTcx(context: Context, trackProvider: ActivityTrackProvider, summary: BaseActivitySummary, data: ActivitySummaryData?): File {
        val start = summary.startTime.toInstant()
        // With no end time the lap falls back to zero length.
        val end = summary.endTime?.toInstant() ?: start
        // Untimed points are dropped here, which keeps the non-null assertion on point.time below
        // from failing.
        val points = trackProvider.getActivityTrack(summary)?.allPoints.orEmpty().filter { it.time != null }
        // There is one file per summary id, so a later write for the same summary overwrites the
        // earlier file.
        val file = File(File(context.cacheDir, "uploads").apply { mkdirs() }, "workout-${summary.id}.tcx")
        file.outputStream().use { out ->
            val xml = Xml.newSerializer()
            xml.setOutput(out, "UTF-8")
            xml.startDocument("UTF-8", true)
            // The empty prefix makes TCX the default namespace, so elements are written without a
            // prefix.
            xml.setPrefix("", TCX)
            xml.startTag(TCX, "TrainingCenterDatabase").startTag(TCX, "Activities")
            xml.startTag(TCX, "Activity").attribute(null, "Sport", sportOf(summary.activityKind))
            xml.text(TCX, "Id", iso(start))
            xml.startTag(TCX, "Lap").attribute(null, "StartTime", iso(start))
            // Active seconds are used when above 0, else end minus start. For example, a 30-minute
            // span with no activeSeconds gives 1800.0.
            xml.text(TCX, "TotalTimeSeconds", (data.number("activeSeconds") ?: ((end.toEpochMilli() - start.toEpochMilli()) / 1000.0)).toString())
            xml.text(TCX, "DistanceMeters", (data.number("distanceMeters") ?: 0.0).toString())
            // active_calories is preferred over caloriesBurnt, and the value is truncated to a
            // whole number, so 250.9 is written as 250.
            xml.text(TCX, "Calories", (data.number("active_calories") ?: data.number("caloriesBurnt") ?: 0.0).toInt().toString())
            // The element is left out when the average heart rate is missing or 0.
            data.number("averageHR")?.let { xml.startTag(TCX, "AverageHeartRateBpm").text(TCX, "Value", it.toInt().toString()).endTag(TCX, "AverageHeartRateBpm") }
            xml.text(TCX, "Intensity", "Active")
            xml.text(TCX, "TriggerMethod", "Manual")
            xml.startTag(TCX, "Track")
            for (point in points) {
                xml.startTag(TCX, "Trackpoint")
                xml.text(TCX, "Time", iso(point.time!!.toInstant()))
                point.location?.let {
                    xml.startTag(TCX, "Position").text(TCX, "LatitudeDegrees", it.latitude.toString())
                        .text(TCX, "LongitudeDegrees", it.longitude.toString()).endTag(TCX, "Position")
                    // Non-finite altitudes such as NaN are left out instead of being written as
                    // text.
                    if (it.altitude.isFinite()) xml.text(TCX, "AltitudeMeters", it.altitude.toString())
                }
                // A heart rate of 0 or below counts as not recorded.
                if (point.heartRate > 0) xml.startTag(TCX, "HeartRateBpm").text(TCX, "Value", point.heartRate.toString()).endTag(TCX, "HeartRateBpm")
                xml.endTag(TCX, "Trackpoint")
            }
            // Track closes before Lap, and Notes sits inside Activity after the lap.
            xml.endTag(TCX, "Track").endTag(TCX, "Lap")
            xml.text(TCX, "Notes", summary.name ?: "")
            xml.endTag(TCX, "Activity").endTag(TCX, "Activities").endTag(TCX, "TrainingCenterDatabase")
            xml.endDocument()
        }
        return file
    }

    /**
     * Every element of the file is written in this namespace.
     */
    private const val TCX = "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"

    /**
     * Writes an element that holds only text, in start, text, end order.
     */
    private fun org.xmlpull.v1.XmlSerializer.text(namespace: String, tag: String, value: String) = startTag(namespace, tag).text(value).endTag(namespace, tag)

    /**
     * Null when the data is null, the key is absent or the value is not above 0, so the callers'
     * fallbacks take over. A stored distance of 0 still ends up as 0.0 through that fallback.
     */
    private fun ActivitySummaryData?.number(key: String): Double? =
        this?.takeIf { it.has(key) }?.getNumber(key, 0)?.toDouble()?.takeIf { it > 0 }

    /**
     * ISO_INSTANT always writes UTC with a trailing Z.
     */
    private fun iso(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant)

    /**
     * Only running and cycling get their own sport name; every other kind is written as Other.
     */
    private fun sportOf(kind: Int): String = when (ActivityKind.fromCode(kind)) {
        ActivityKind.RUNNING -> "Running"
        ActivityKind.CYCLING -> "Biking"
        else -> "Other"
    }
}
