/*
 * Writes one imported workout into Health Connect as an exercise session, with a GPS route
 * attached when it is permitted and usable. writeBackBestEffort checks the app preference and gets
 * a client, then hands off to writeBackWithClient. That method checks permissions and the time
 * range, builds metadata keyed on the workout hash, and maps the category to an exercise type. Its
 * route comes from buildSanitizedRoute, which keeps in-range samples, sorts them, thins them and
 * drops duplicate timestamps. Every failure except cancellation is logged and reported as false,
 * so callers only learn whether an insert happened.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.ingest

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.preference.PreferenceManager
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import nodomain.freeyourgadget.gadgetbridge.vitabridge.workout.track.TrackSample
import org.slf4j.LoggerFactory

internal object VitaBridgeImportedWorkoutHcBridge {
    private val LOG = LoggerFactory.getLogger(VitaBridgeImportedWorkoutHcBridge::class.java)
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
     * Dispatchers.IO suits the blocking Health Connect calls.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Suppress("DEPRECATION")
    internal suspend fun writeBackBestEffort(
        context: Context,
        workout: ImportedWorkoutRecord,
        samples: ArrayList<TrackSample>,
    ): Boolean {
        return try {
            // The preference defaults to false, so nothing is written until the user has turned
            // Health Connect on.
            if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("health_connect_enabled", false)) return false
            val healthConnectClient = healthConnectInit(context) ?: return false
            writeBackWithClient(healthConnectClient, workout, samples)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of being
            // swallowed as a false result.
            throw e
        } catch (t: Throwable) {
            LOG.debug("Skipping Health Connect writeback for {}: {}", workout.id, t.message)
            false
        }
    }

    internal suspend fun writeBackWithClient(
        healthConnectClient: HealthConnectClient,
        workout: ImportedWorkoutRecord,
        samples: List<TrackSample>,
    ): Boolean {
        return try {
            val grantedPermissions = healthConnectClient
                .permissionController
                .getGrantedPermissions()

            val requiredWritePermission = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
            // Without session write permission the method returns false before doing any other
            // work.
            if (requiredWritePermission !in grantedPermissions) {
                return false
            }

            val startTime = Instant.ofEpochMilli(workout.startTimeMs)
            val endTime = Instant.ofEpochMilli(workout.endTimeMs)
            // Zero-length or reversed ranges are rejected, e.g. equal start and end milliseconds
            // return false.
            if (!endTime.isAfter(startTime)) {
                return false
            }

            // Offsets come from the device's current zone rules, so a session that crosses a DST
            // change gets different start and end offsets.
            val systemZoneRules = ZoneId.systemDefault().rules
            val startZoneOffset = systemZoneRules.getOffset(startTime)
            val endZoneOffset = systemZoneRules.getOffset(endTime)

            // A missing route permission still lets the session be written, only without a route.
            val route = if (HealthPermission.PERMISSION_WRITE_EXERCISE_ROUTE in grantedPermissions) {
                buildSanitizedRoute(samples, startTime, endTime)
            } else {
                null
            }

            // The same workout content always yields the same id, e.g. the first 16 hex characters
            // of its hash after "vb_import_". The version is clamped so that an importedAtMs of 0
            // or below becomes 1.
            val externalRecordId = "vb_import_${workout.sha256.take(16)}"
            val recordMetadata = Metadata.manualEntry(
                clientRecordId = externalRecordId,
                clientRecordVersion = workout.importedAtMs.coerceAtLeast(1L),
            )

            // Maps the workout category (by declaration order) to a Health Connect exercise type
            val exerciseType = when (workout.category.ordinal) {
                0 -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
                1 -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
                2 -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
                3 -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
                4 -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER
                5 -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
                else -> throw NoWhenBranchMatchedException()
            }

            val record = ExerciseSessionRecord(
                startTime = startTime,
                startZoneOffset = startZoneOffset,
                endTime = endTime,
                endZoneOffset = endZoneOffset,
                metadata = recordMetadata,
                exerciseType = exerciseType,
                title = workout.title,
                exerciseRoute = route,
            )

            healthConnectClient.insertRecords(listOf(record))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            LOG.warn("Best-effort HC writeback failed for {}", workout.id, t)
            false
        }
    }

    internal fun buildSanitizedRoute(samples: List<TrackSample>, startTime: Instant, endTime: Instant): ExerciseRoute? {
        // Fewer than two samples cannot form a route, so null is returned and the session is
        // written without one.
        if (samples.size < 2) {
            return null
        }

        val filteredSamples = samples
            .asSequence()
            .filter { sample ->
                val timestampMs = sample.timestampMs ?: return@filter false
                val timestamp = Instant.ofEpochMilli(timestampMs)
                // Health Connect takes route points from the start up to, but not at, the end: a
                // sample taken exactly at endTime would make the whole session invalid.
                !timestamp.isBefore(startTime) && timestamp.isBefore(endTime)
            }
            .sortedBy { it.timestampMs }
            .toList()

        if (filteredSamples.size < 2) {
            return null
        }

        // Cap the route at 1500 points by sampling evenly, always keeping the last sample
        val capped = if (filteredSamples.size > 1500) {
            // For 3000 samples the step is 2999/1499, about 2.0007. Output index 1 maps to raw
            // index 2, and output 1499 is forced to 2999 so the final point survives truncation.
            val step = (filteredSamples.size - 1).toDouble() / 1499.0
            (0 until 1500).map { outputIndex ->
                val rawIndex = if (outputIndex == 1499) {
                    filteredSamples.size - 1
                } else {
                    (outputIndex * step).toInt()
                }
                filteredSamples[rawIndex.coerceIn(0, filteredSamples.size - 1)]
            }
        } else {
            filteredSamples
        }

        // The samples are already sorted, so the first sample at each millisecond is kept and
        // later ones are dropped. Non-finite elevations become a location with no altitude rather
        // than being rejected.
        val seenTimestamps = HashSet<Instant>(capped.size)
        val locations = ArrayList<ExerciseRoute.Location>(capped.size)
        for (sample in capped) {
            val timestampMs = sample.timestampMs ?: continue
            val timestamp = Instant.ofEpochMilli(timestampMs)
            if (!seenTimestamps.add(timestamp)) continue
            locations.add(
                ExerciseRoute.Location(
                    time = timestamp,
                    latitude = sample.lat,
                    longitude = sample.lon,
                    altitude = sample.elevationMeters?.takeIf { it.isFinite() }?.let { Length.meters(it) },
                ),
            )
        }

        // Duplicate removal can shrink the list below two points, so the size is checked again.
        if (locations.size < 2) {
            return null
        }

        // Any exception from constructing the route yields null, so a bad route never stops the
        // session insert.
        return runCatching { ExerciseRoute(locations) }.getOrNull()
    }
}
