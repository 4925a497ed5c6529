/*
 * Deletes this app's Health Connect records for a rebuild scope and queues a one-time sync worker
 * for a body composition resync. enqueueBodyCompositionResync checks the preferences, then queues
 * a request built by rebuildRequest under a fixed unique name. deleteOwnedRecordsAndResetCursors
 * reads the granted write permissions and deletes each permitted record class of the scope over a
 * wide time range. It then uses recordClassesForDataType to turn those per-class outcomes into
 * per-data-type sets, and resets sync cursors only for data types whose classes were all cleared.
 * The counts and sets go back to the caller in a CleanupReport.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ElevationGainedRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.PowerRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SkinTemperatureRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsCadenceRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.time.Instant

import java.util.concurrent.CancellationException

import kotlin.reflect.KClass

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager.HealthConnectDataType
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectSyncWorker

import nodomain.freeyourgadget.vitabridge.R

import org.slf4j.LoggerFactory

/**
 * Holds no state of its own besides the logger, so every call reads preferences and permissions
 * afresh.
 */
object VitaBridgeHealthConnectMaintenance {
    private val LOG = LoggerFactory.getLogger(VitaBridgeHealthConnectMaintenance::class.java)

    /**
     * Returns true only when the preferences can be read, Health Connect export is enabled and at
     * least one device is selected; in every other case nothing is queued and the result is false.
     */
    fun enqueueBodyCompositionResync(context: Context): Boolean {
        val appContext = context.applicationContext
        // A failure inside getPrefs becomes null through runCatching, and the safe cast turns a
        // non-GBPrefs result into null too, so both end in an early false.
        val prefs = runCatching {
            GBApplication.getPrefs()
        }.getOrNull() as? GBPrefs ?: return false
        val enabled = prefs.getBoolean(
            "health_connect_enabled",
            false
        )
        if (!enabled) return false

        val selectedDevices = prefs.getStringSet(
            "health_connect_devices_multiselect",
            emptySet()
        )
        // A null set and an empty set are treated the same.
        if (selectedDevices.isNullOrEmpty()) return false

        // Because the unique work name is fixed and the policy is REPLACE, queuing again cancels
        // any pending or running job of that name, so repeated calibration updates leave a single
        // job.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            "HealthConnectBodyCompResync",
            ExistingWorkPolicy.REPLACE,
            rebuildRequest(RebuildScope.BODY_COMPOSITION_AND_BMR)
        )
        LOG.info("Enqueued Health Connect BODY_COMPOSITION resync after body calibration update.")
        return true
    }

    /**
     * The scope is stored as its enum name string, so renaming a RebuildScope constant changes the
     * value carried by requests built afterwards.
     */
    private fun rebuildRequest(scope: RebuildScope): OneTimeWorkRequest {
        val inputData = Data.Builder()
            .putBoolean("initial_sync", true)
            .putString("rebuild_scope", scope.name)
            .build()

        return OneTimeWorkRequestBuilder<HealthConnectSyncWorker>()
            .setInputData(inputData)
            .addTag("HealthConnectSyncWorker")
            .build()
    }

    /**
     * The parts of this app's Health Connect data that a rebuild deletes, after which the worker
     * exports them again from the device data.
     */
    enum class RebuildScope(val dataTypes: Set<HealthConnectDataType>) {
        BODY_WEIGHT(setOf(HealthConnectDataType.WEIGHT, HealthConnectDataType.BODY_COMPOSITION, HealthConnectDataType.BASAL_METABOLIC_RATE)),
        BODY_COMPOSITION_AND_BMR(setOf(HealthConnectDataType.BODY_COMPOSITION, HealthConnectDataType.BASAL_METABOLIC_RATE)),
        SLEEP(setOf(HealthConnectDataType.SLEEP)),
        ALL(HealthConnectDataType.entries.toSet());

        val recordClasses: Set<KClass<out Record>>
            get() = dataTypes.flatMapTo(linkedSetOf()) { recordClassesForDataType(it) }
    }

    /** State of the queued rebuild and resync work, shown on the Health Connect screen. */
    enum class MaintenanceStatus { IDLE, REBUILD_PENDING, REBUILD_FAILED }

    /** Queues a rebuild of [scope]; REPLACE restarts one that is already waiting. */
    fun requestRebuild(context: Context, scope: RebuildScope): Result<Unit> = runCatching {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "HealthConnectRebuild",
            ExistingWorkPolicy.REPLACE,
            rebuildRequest(scope)
        )
        LOG.info("Enqueued Health Connect {} rebuild.", scope.name)
    }

    fun maintenanceStatus(context: Context): MaintenanceStatus {
        val workManager = WorkManager.getInstance(context.applicationContext)
        val infos = listOf("HealthConnectRebuild", "HealthConnectBodyCompResync")
            .flatMap { workManager.getWorkInfosForUniqueWork(it).get() }
        return when {
            infos.any { !it.state.isFinished } -> MaintenanceStatus.REBUILD_PENDING
            infos.any { it.state == WorkInfo.State.FAILED } -> MaintenanceStatus.REBUILD_FAILED
            else -> MaintenanceStatus.IDLE
        }
    }

    fun messageFor(status: MaintenanceStatus): Int? = when (status) {
        MaintenanceStatus.REBUILD_PENDING -> R.string.vb_hc_maintenance_rebuilding
        MaintenanceStatus.REBUILD_FAILED -> R.string.vb_hc_maintenance_rebuild_failed
        MaintenanceStatus.IDLE -> null
    }

    /**
     * Lists the record classes counted as belonging to each data type when cleanup outcomes are
     * grouped. Several classes are shared between types, so one failed deletion can mark more than
     * one data type failed. The when has no else branch, so a new HealthConnectDataType constant
     * will not compile until it is mapped here.
     */
    internal fun recordClassesForDataType(dataType: HealthConnectDataType): Set<KClass<out Record>> {
        return when (dataType) {
            HealthConnectDataType.STEPS -> setOf(
                StepsRecord::class,
                HeartRateRecord::class,
                ExerciseSessionRecord::class,
                TotalCaloriesBurnedRecord::class,
                DistanceRecord::class
            )
            HealthConnectDataType.SLEEP -> setOf(SleepSessionRecord::class)
            HealthConnectDataType.VO2_MAX -> setOf(Vo2MaxRecord::class)
            HealthConnectDataType.HEART_RATE_VARIABILITY -> setOf(HeartRateVariabilityRmssdRecord::class)
            HealthConnectDataType.WEIGHT -> setOf(WeightRecord::class)
            // BasalMetabolicRateRecord is also listed under BASAL_METABOLIC_RATE, so clearing it
            // counts toward both data types.
            HealthConnectDataType.BODY_COMPOSITION -> setOf(
                BodyFatRecord::class,
                BodyWaterMassRecord::class,
                LeanBodyMassRecord::class,
                BoneMassRecord::class,
                BasalMetabolicRateRecord::class
            )
            HealthConnectDataType.BLOOD_OXYGEN -> setOf(OxygenSaturationRecord::class)
            HealthConnectDataType.BODY_TEMPERATURE -> setOf(
                BodyTemperatureRecord::class,
                SkinTemperatureRecord::class
            )
            HealthConnectDataType.RESPIRATORY_RATE -> setOf(RespiratoryRateRecord::class)
            HealthConnectDataType.RESTING_HEART_RATE -> setOf(RestingHeartRateRecord::class)
            HealthConnectDataType.BASAL_METABOLIC_RATE -> setOf(BasalMetabolicRateRecord::class)
            HealthConnectDataType.BLOOD_GLUCOSE -> setOf(BloodGlucoseRecord::class)
            HealthConnectDataType.BLOOD_PRESSURE -> setOf(BloodPressureRecord::class)
            HealthConnectDataType.HYDRATION -> setOf(HydrationRecord::class)
            // Overlaps STEPS in StepsRecord, HeartRateRecord, ExerciseSessionRecord,
            // TotalCaloriesBurnedRecord and DistanceRecord.
            HealthConnectDataType.WORKOUT_ROUTE -> setOf(
                ExerciseSessionRecord::class,
                DistanceRecord::class,
                HeartRateRecord::class,
                TotalCaloriesBurnedRecord::class,
                ActiveCaloriesBurnedRecord::class,
                ElevationGainedRecord::class,
                SpeedRecord::class,
                PowerRecord::class,
                StepsRecord::class,
                StepsCadenceRecord::class,
                CyclingPedalingCadenceRecord::class
            )
        }
    }

    /**
     * Must be called from a coroutine. Coroutine cancellation is rethrown, while permission or
     * delete errors are logged and folded into the report. resetCursors is called at most once,
     * and only with a non-empty set.
     */
    suspend fun deleteOwnedRecordsAndResetCursors(
        client: HealthConnectClient,
        scope: RebuildScope,
        nowProvider: () -> Instant,
        resetCursors: (Set<HealthConnectDataType>) -> Unit
    ): CleanupReport {
        // The live permission list is preferred. If reading it throws anything other than
        // cancellation, the method uses the permission set last stored in preferences instead.
        val grantedPermissions = try {
            client.permissionController.getGrantedPermissions()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Exception) {
            LOG.warn("Could not read live HC permissions during rebuild; falling back to cached set", throwable)
            // With no stored set the fallback is empty, so every class is skipped, nothing is
            // deleted and no cursor is reset.
            GBApplication.getPrefs().preferences.getStringSet(
                "health_connect_last_granted_permissions",
                emptySet()
            ) ?: emptySet()
        }

        // Covers everything from the epoch up to one day past now.
        val end = nowProvider().plusSeconds(24 * 60 * 60)
        // The range reaches a day past now, so records stamped up to a day ahead of the clock are
        // matched as well.
        val timeRange = TimeRangeFilter.between(Instant.EPOCH, end)

        val clearedTypes = linkedSetOf<KClass<out Record>>()
        val skippedTypes = linkedSetOf<KClass<out Record>>()
        val failedTypes = linkedSetOf<KClass<out Record>>()
        var clearedRecordTypes = 0
        var skippedUnpermittedTypes = 0
        var failedRecordTypes = 0

        // Each record class is attempted once. A class without a granted write permission is
        // skipped, and a delete failure is recorded without stopping the loop.
        scope.recordClasses.forEach { recordClass ->
            val permission = HealthPermission.getWritePermission(recordClass)
            if (permission !in grantedPermissions) {
                skippedUnpermittedTypes++
                skippedTypes.add(recordClass)
                return@forEach
            }

            try {
                client.deleteRecords(
                    recordType = recordClass,
                    timeRangeFilter = timeRange
                )
                clearedRecordTypes++
                clearedTypes.add(recordClass)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (throwable: Exception) {
                LOG.warn("Failed deleting VitaBridge-owned HC records for {}", recordClass.simpleName, throwable)
                failedRecordTypes++
                failedTypes.add(recordClass)
            }
        }

        // Failure takes precedence: a data type is failed if any one of its mapped classes failed,
        // even when the rest were cleared.
        val failedDataTypes = scope.dataTypes.filterTo(linkedSetOf()) { dataType ->
            recordClassesForDataType(dataType).any { it in failedTypes }
        }

        // A data type counts as skipped only when it is not failed and at least one of its classes
        // lacked permission.
        val skippedDataTypes = scope.dataTypes.filterTo(linkedSetOf()) { dataType ->
            if (dataType in failedDataTypes) {
                false
            } else {
                recordClassesForDataType(dataType).any { it in skippedTypes }
            }
        }

        // all() is true on an empty set, so the isEmpty check stops a type with no mapped classes
        // from being reset. For example, if StepsRecord is cleared but HeartRateRecord is skipped,
        // STEPS is not reset.
        val resetDataTypes = scope.dataTypes.filterTo(linkedSetOf()) { dataType ->
            val recordClasses = recordClassesForDataType(dataType)
            if (recordClasses.isEmpty()) {
                false
            } else {
                recordClasses.all { recordClass ->
                    recordClass in clearedTypes
                }
            }
        }

        // Needs only one cleared class. In the example above, STEPS is re-exported while its
        // cursor stays unchanged, so a data type can be both re-exported and failed or skipped.
        val reexportDataTypes = scope.dataTypes.filterTo(linkedSetOf()) { dataType ->
            recordClassesForDataType(dataType).any { it in clearedTypes }
        }

        // Any exception thrown by resetCursors is logged and dropped, and the report is still
        // returned with resetDataTypes unchanged.
        if (resetDataTypes.isNotEmpty()) {
            runCatching {
                resetCursors(resetDataTypes)
            }.onFailure { throwable ->
                LOG.warn("Failed resetting local HC sync cursors for {}", scope.name, throwable)
            }
        }

        return CleanupReport(
            clearedRecordTypes = clearedRecordTypes,
            skippedUnpermittedTypes = skippedUnpermittedTypes,
            failedRecordTypes = failedRecordTypes,
            resetDataTypes = resetDataTypes,
            reexportDataTypes = reexportDataTypes,
            failedDataTypes = failedDataTypes,
            skippedDataTypes = skippedDataTypes
        )
    }

    /**
     * The three counts are per record class and the four sets are per data type. Each set keeps
     * the order of scope.dataTypes, and a data type may appear in more than one of them.
     */
    data class CleanupReport(
        val clearedRecordTypes: Int,
        val skippedUnpermittedTypes: Int,
        val failedRecordTypes: Int,
        val resetDataTypes: LinkedHashSet<HealthConnectDataType>,
        val reexportDataTypes: LinkedHashSet<HealthConnectDataType>,
        val failedDataTypes: LinkedHashSet<HealthConnectDataType>,
        val skippedDataTypes: LinkedHashSet<HealthConnectDataType>
    )
}
