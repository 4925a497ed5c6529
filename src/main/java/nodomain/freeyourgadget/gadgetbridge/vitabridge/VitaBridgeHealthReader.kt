/*
 * Reads the user's Health Connect data, limited to the supported record types whose READ
 * permission is currently granted, and turns it into VitaBridge sync payloads. A record type is
 * read by paging through readRecords, and each record is handed to a
 * VitaBridgeRecordMapper.Builder or counted. Delta sync uses the changes feed when the stored
 * token is non-blank and still valid. Otherwise it falls back to a backfill over the last 1 to 30
 * days. Backfill takes a fresh changes token before reading, and that token goes in the payload
 * for the next delta.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import org.slf4j.LoggerFactory
import java.time.Instant
import java.time.ZoneId
import kotlin.reflect.KClass

/**
 * Reads Health Connect records through the Android Health Connect SDK and maps them to
 * the VitaBridge wire payload.
 *
 * Backfill reads every granted record type page by page via [HealthConnectClient.readRecords];
 * deltas use the [HealthConnectClient.getChanges] feed.
 */
class VitaBridgeHealthReader(
    private val client: HealthConnectClient,
    private val zoneId: ZoneId,
    private val nowProvider: () -> Instant,
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(VitaBridgeHealthReader::class.java)

        /** Record types we request for backfill and delta change feeds (read permissions must be granted). */
        val SUPPORTED_RECORD_TYPES: List<KClass<out Record>> = listOf(
            WeightRecord::class,
            BodyFatRecord::class,
            BodyWaterMassRecord::class,
            LeanBodyMassRecord::class,
            BoneMassRecord::class,
            BasalMetabolicRateRecord::class,
            SleepSessionRecord::class,
            HeartRateRecord::class,
            RestingHeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class,
            OxygenSaturationRecord::class,
            StepsRecord::class,
            ExerciseSessionRecord::class,
            ActiveCaloriesBurnedRecord::class,
            TotalCaloriesBurnedRecord::class,
            DistanceRecord::class,
            BloodPressureRecord::class,
            BloodGlucoseRecord::class,
            BodyTemperatureRecord::class,
            SkinTemperatureRecord::class,
            RespiratoryRateRecord::class,
            Vo2MaxRecord::class,
            HydrationRecord::class,
            ElevationGainedRecord::class,
            SpeedRecord::class,
        )
    }

    /**
     * syncPayload is null only when no supported READ permission is granted, and in that case
     * missingReadPermissions is true and grantedRecordTypeCount is zero.
     */
    data class ReadResult(
        val syncPayload: SyncPayload?,
        val grantedRecordTypeCount: Int,
        val missingReadPermissions: Boolean,
    )

    /**
     * Acquires a changes token for all supported record types with a granted READ permission.
     * Returns null if no supported READ permission is currently granted.
     */
    suspend fun acquireChangesToken(): String? {
        val granted = client.permissionController.getGrantedPermissions()
        /**
         * Only types whose READ permission is in the granted set are included, so the token covers
         * exactly the types the app can read right now.
         */
        val readRecordTypes = SUPPORTED_RECORD_TYPES.filter { type ->
            HealthPermission.getReadPermission(type) in granted
        }.toSet()
        if (readRecordTypes.isEmpty()) return null
        return client.getChangesToken(ChangesTokenRequest(recordTypes = readRecordTypes))
    }

    /**
     * Counts the readable records of the last [days] days (clamped to 1..30) that were not
     * written by [packageName].
     */
    suspend fun countRecentExternalRecords(packageName: String, days: Int): Int {
        val granted = client.permissionController.getGrantedPermissions()
        val end = nowProvider()
        // The day count is clamped and then converted to seconds as a Long. For example, days=0
        // becomes 1, giving 86400 seconds, and days=45 becomes 30, giving 2,592,000 seconds before
        // end.
        val start = end.minusSeconds(days.coerceIn(1, 30) * 86400L)
        val filter = TimeRangeFilter.between(start, end)
        var count = 0

        for (recordType in SUPPORTED_RECORD_TYPES) {
            // Types without a granted READ permission are skipped, so readRecords is never asked
            // for them.
            if (HealthPermission.getReadPermission(recordType) !in granted) continue
            // Every page of the type is visited, and count accumulates across all types. A read
            // failure is not caught here, so it ends the whole count.
            readAllPages(recordType, filter) { record ->
                if (record.metadata.dataOrigin.packageName != packageName) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Requests pages one after another, passing each response's pageToken back in, and calls
     * onRecord once per record in page order. A failing readRecords call propagates to the caller.
     */
    private suspend fun readAllPages(
        recordType: KClass<out Record>,
        filter: TimeRangeFilter,
        onRecord: (Record) -> Unit,
    ) {
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(
                    recordType = recordType,
                    timeRangeFilter = filter,
                    pageToken = pageToken,
                ),
            )
            for (record in response.records) {
                onRecord(record)
            }
            pageToken = response.pageToken
        } while (!pageToken.isNullOrBlank())
    }

    /**
     * The caller must pass types that already have READ permission, because this method does not
     * filter them. Any failing type aborts the whole backfill, unlike readWindow.
     */
    suspend fun readBackfill(supportedRecordTypes: Set<KClass<out Record>>, startTime: Instant, endTime: Instant): SyncPayload? {
        // The token is taken before any page is read, so changes written while the backfill runs
        // fall after it and show up in the next incremental read.
        val backfillToken = client.getChangesToken(ChangesTokenRequest(recordTypes = supportedRecordTypes))
        val builder = VitaBridgeRecordMapper.Builder(zoneId)
        val filter = TimeRangeFilter.between(startTime, endTime)

        for (recordType in supportedRecordTypes) {
            readAllPages(recordType, filter) { record -> builder.add(record) }
        }

        // The null fourth argument sits where tryReadIncremental passes the consumed token, and
        // the deletion list is always empty for a backfill.
        return SyncPayload(
            "backfill",
            VitaBridgeJson.formatTimestamp(startTime, zoneId),
            VitaBridgeJson.formatTimestamp(endTime, zoneId),
            null,
            backfillToken,
            builder.build(),
            emptyList(),
        )
    }

    /**
     * Builds wire records for a bounded interval without acquiring a changes token.
     * A record type that fails to read is logged and skipped.
     */
    suspend fun readWindow(startTime: Instant, endTime: Instant): SyncRecords? {
        // An empty or reversed window returns empty records rather than null. Null is reserved for
        // the case where no READ permission is granted.
        if (!startTime.isBefore(endTime)) return SyncRecords()
        val granted = client.permissionController.getGrantedPermissions()
        val supportedRecordTypes = SUPPORTED_RECORD_TYPES.filter { type ->
            val permission = HealthPermission.getReadPermission(type)
            permission in granted
        }.toSet()
        if (supportedRecordTypes.isEmpty()) return null

        val builder = VitaBridgeRecordMapper.Builder(zoneId)
        val filter = TimeRangeFilter.between(startTime, endTime)

        for (rt in supportedRecordTypes) {
            // Each type is read separately, so a failure in one type keeps whatever the builder
            // already received and still lets the remaining types contribute.
            try {
                readAllPages(rt, filter) { record -> builder.add(record) }
            } catch (t: Throwable) {
                LOG.debug("Failed reading HC window for {}", rt.simpleName, t)
            }
        }
        return builder.build()
    }

    /**
     * Incremental reading is chosen when changesToken is non-blank. A blank token, a null token or
     * an expired token all lead to a backfill. For example, backfillDays=7 reads from end minus
     * 604,800 seconds up to end.
     */
    suspend fun readDelta(changesToken: String?, backfillDays: Int): ReadResult {
        val granted = client.permissionController.getGrantedPermissions()
        val supportedRecordTypes = SUPPORTED_RECORD_TYPES.filter { type ->
            val permission = HealthPermission.getReadPermission(type)
            permission in granted
        }.toSet()
        if (supportedRecordTypes.isEmpty()) {
            LOG.warn("No Health Connect READ_* permissions granted; skipping VitaBridge HC read")
            return ReadResult(syncPayload = null, grantedRecordTypeCount = 0, missingReadPermissions = true)
        }

        val end = nowProvider()
        // A blank string is treated the same as a missing token.
        val payload = if (!changesToken.isNullOrBlank()) {
            // A null result here means only that the token expired. A valid token with no changes
            // still yields a payload with empty lists.
            tryReadIncremental(changesToken, end) ?: run {
                LOG.info("Health Connect ChangesToken expired or invalid; falling back to backfill")
                readBackfill(
                    supportedRecordTypes,
                    end.minusSeconds(backfillDays.coerceIn(1, 30) * 86400L),
                    end,
                )
            }
        } else {
            readBackfill(
                supportedRecordTypes,
                end.minusSeconds(backfillDays.coerceIn(1, 30) * 86400L),
                end,
            )
        }
        // The count is the number of granted supported types, not the number of records read.
        return ReadResult(syncPayload = payload, grantedRecordTypeCount = supportedRecordTypes.size, missingReadPermissions = false)
    }

    /**
     * Follows the changes feed page by page, with each response's nextChangesToken feeding the
     * next getChanges call, until hasMore is false. Upserted records go to the builder, and
     * deletions keep only the record id.
     */
    private suspend fun tryReadIncremental(changesToken: String, snapshotTime: Instant): SyncPayload? {
        val builder = VitaBridgeRecordMapper.Builder(zoneId)
        val deletions = ArrayList<DeletionEntry>()

        var token = changesToken
        do {
            val response = client.getChanges(token)
            // Expiry on any page discards everything gathered so far and returns null, so the
            // caller runs a full backfill instead of sending partial changes.
            if (response.changesTokenExpired) {
                return null
            }
            for (change in response.changes) {
                when (change) {
                    is UpsertionChange -> builder.add(change.record)
                    is DeletionChange -> deletions.add(DeletionEntry(hcId = change.recordId))
                }
            }
            // The token is advanced even on the last page, so token ends up as the position after
            // every consumed change.
            token = response.nextChangesToken
        } while (response.hasMore)

        // Unlike a backfill, there is no start timestamp. Both the token that was consumed and the
        // new one are sent, with snapshotTime as the end.
        return SyncPayload(
            "incremental",
            null,
            VitaBridgeJson.formatTimestamp(snapshotTime, zoneId),
            changesToken,
            token,
            builder.build(),
            deletions.toList(),
        )
    }
}

// Returns a client for a non-null context when the SDK status for the provider package is
// neither 1 nor 2: the platform's client from API level 34 on, otherwise the one bound to
// that package. A null context or a status of 1 or 2
// gives null.
fun healthConnectInit(context: Context?): HealthConnectClient? {
    if (context != null) {
        val sdkStatus = HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")
        if (sdkStatus != 1 && sdkStatus != 2) {
            when (HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")) {
                1 -> throw UnsupportedOperationException("SDK version too low or running in a profile")
                2 -> throw IllegalStateException("Service not available")
            }
            return HealthConnectClient.getOrCreate(context, "com.google.android.apps.healthdata")
        }
    }
    return null
}
