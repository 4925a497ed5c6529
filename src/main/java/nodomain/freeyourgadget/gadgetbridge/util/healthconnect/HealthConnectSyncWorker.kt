/*
 * Writes the selected devices' data to Health Connect. For each selected device and data type,
 * the samples after the type's cursor (HealthConnectSyncState; with none yet, the history length
 * chosen on the Health Connect screen) become Health Connect records whose client record ids
 * name the device and sample, so writing one again replaces it, and the cursor moves to the
 * newest sample written. A type whose record kinds lack write permission is left for later. With
 * rebuild_scope the app's records of that scope are deleted first and their cursors reset. While
 * running it publishes the type it writes under PROGRESS_LABEL; when done it stores the outcome
 * as health_connect_sync_status, e.g. "14:05 Finished (StepsRecord: 12, WeightRecord: 1)".
 */
package nodomain.freeyourgadget.gadgetbridge.util.healthconnect

import android.content.Context
import androidx.core.content.edit
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.BodyWaterMassRecord
import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Power
import androidx.health.connect.client.units.Pressure
import androidx.health.connect.client.units.Temperature
import androidx.health.connect.client.units.Volume
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.HealthConnectSyncState
import nodomain.freeyourgadget.gadgetbridge.entities.HealthConnectSyncStateDao
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.util.healthconnect.HealthConnectPermissionManager.HealthConnectDataType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeHealthConnectMaintenance
import nodomain.freeyourgadget.gadgetbridge.vitabridge.healthConnectInit
import org.slf4j.LoggerFactory

/**
 * Extends WorkManager's CoroutineWorker, so doWork runs as a suspending function and may call
 * setProgress. All state lives in the database and preferences rather than in fields, so each run
 * reads the cursors fresh.
 */
class HealthConnectSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        /**
         * Key of the progress data; its value names the type being written, e.g. "Syncing STEPS",
         * once per device and type.
         */
        const val PROGRESS_LABEL = "progress_label"
        private val LOG = LoggerFactory.getLogger(HealthConnectSyncWorker::class.java)
        /**
         * One minute in milliseconds: the longest span of a steps or distance record, and the
         * fixed length of every hydration record.
         */
        private const val STEP_MS = 60_000L
    }

    /** One record to write and the time of the sample it comes from. */
    private class Out(val sampleTime: Long, val record: Record)

    /**
     * A disabled setting ends the run as a success without touching Health Connect or the status.
     * A missing client ends it as a failure without writing a status. Every exception thrown
     * later, whether from the rebuild, the database or Health Connect, is caught and stored in the
     * status text.
     */
    override suspend fun doWork(): Result {
        val prefs = GBApplication.getPrefs()
        if (!prefs.getBoolean("health_connect_enabled", false)) return Result.success()
        /**
         * Taken before any work, so the stored status shows the start time, e.g. "14:05", even for
         * a long run.
         */
        val time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        return try {
            val client = healthConnectInit(applicationContext) ?: return Result.failure()
            // The scope string must be the exact name of a RebuildScope constant; any other name
            // makes valueOf throw, which ends up as "Sync failed". The deletion and cursor reset
            // come before export, so that same run writes the data again from the lookback window.
            inputData.getString("rebuild_scope")?.let { scope ->
                VitaBridgeHealthConnectMaintenance.deleteOwnedRecordsAndResetCursors(
                    client, VitaBridgeHealthConnectMaintenance.RebuildScope.valueOf(scope), { Instant.now() }, ::resetCursors,
                )
            }
            val counts = export(client)
            // Counts are empty both when nothing new was found and when every type with records
            // lacked write permission, so both cases read "no data to sync".
            val status = if (counts.isEmpty()) "$time Finished, no data to sync"
            else "$time Finished (" + counts.entries.joinToString(", ") { "${it.key}: ${it.value}" } + ")"
            writeStatus(status)
            Result.success()
        } catch (e: Exception) {
            LOG.warn("Health Connect sync failed", e)
            writeStatus("$time Sync failed: ${e.message}")
            Result.failure()
        }
    }

    /**
     * edit without commit applies the change asynchronously, so a screen that reads the preference
     * right away may still see the old status.
     */
    private fun writeStatus(status: String) =
        GBApplication.getPrefs().preferences.edit { putString("health_connect_sync_status", status) }

    /**
     * Removes the cursor rows of the given types for every device, not just the selected ones.
     * With no cursor, the next export starts again at the lookback window.
     */
    private fun resetCursors(types: Set<HealthConnectDataType>) {
        GBApplication.acquireDB().use { db ->
            db.daoSession.healthConnectSyncStateDao.queryBuilder()
                .where(HealthConnectSyncStateDao.Properties.DataType.`in`(types.map { it.name }))
                .buildDelete().executeDeleteWithoutDetachingEntities()
        }
    }

    private suspend fun export(client: HealthConnectClient): Map<String, Int> {
        val prefs = GBApplication.getPrefs()
        // The selection holds device addresses; an address with no added device matches nothing
        // and is skipped.
        val selected = prefs.getStringSet("health_connect_devices_multiselect", emptySet()).orEmpty()
        val devices = GBApplication.app().deviceManager.devices.filter { it.address in selected }
        // Read once per run; a permission granted while the run is in progress counts only from
        // the next run.
        val granted = client.permissionController.getGrantedPermissions()
        // A missing or non-numeric value falls back to 7 days, and numbers are clamped, so "0"
        // becomes 1 and "45" becomes 30.
        val lookbackDays = prefs.getString("vitabridge_initial_lookback_days", "7")?.toIntOrNull()?.coerceIn(1, 30) ?: 7
        // A single upper bound is used for every device and type in the run, so nothing recorded
        // later in the run is half-included.
        val now = System.currentTimeMillis()
        val counts = LinkedHashMap<String, Int>()
        for (device in devices) {
            for (type in HealthConnectDataType.entries) {
                setProgress(workDataOf(PROGRESS_LABEL to "Syncing ${type.name}"))
                // The database lock belongs to a thread, and after a suspension the coroutine may
                // go on in another, so Health Connect is written to between two locked accesses.
                val (state, out) = GBApplication.acquireDB().use { db ->
                    val session = db.daoSession
                    // The query expects at most one cursor row per device address and type name.
                    val state = session.healthConnectSyncStateDao.queryBuilder()
                        .where(HealthConnectSyncStateDao.Properties.DeviceAddress.eq(device.address),
                            HealthConnectSyncStateDao.Properties.DataType.eq(type.name))
                        .unique()
                    // The cursor holds the time of the newest sample already written, so one
                    // millisecond is added to skip it; with a cursor of 1 000 ms the window starts
                    // at 1 001. Without a cursor and with 7 days, it starts at now − 604 800 000.
                    val from = state?.lastSyncedTimestamp?.plus(1) ?: (now - lookbackDays * 86_400_000L)
                    // Records are built inside the lock because the providers read through the
                    // same session.
                    state to records(type, device, session, from, now)
                }
                // No records means the cursor stays where it is.
                if (out.isEmpty()) continue
                // One record class without write permission skips the whole type. Because its
                // cursor is not moved, those samples are picked up on a later run once the
                // permission is granted.
                if (out.any { HealthPermission.getWritePermission(it.record::class) !in granted }) {
                    LOG.info("No Health Connect write permission for {}; left for later", type)
                    continue
                }
                // Records are inserted in batches of at most 1000. If a later batch throws, the
                // earlier ones stay written but the cursor does not move; the next run rewrites
                // them, and because the client record ids are the same, the records are replaced
                // rather than duplicated.
                out.chunked(1000).forEach { chunk -> client.insertRecords(chunk.map { it.record }) }
                // Totals are kept per record class across all devices and types, in the order the
                // classes first appear.
                out.groupingBy { it.record::class.java.simpleName }.eachCount()
                    .forEach { (name, n) -> counts[name] = (counts[name] ?: 0) + n }
                // Reusing the row id of the existing state makes insertOrReplace update that row
                // instead of adding a second cursor for the same device and type.
                GBApplication.acquireDB().use { db ->
                    db.daoSession.healthConnectSyncStateDao.insertOrReplace(
                        HealthConnectSyncState(state?.id, device.address, type.name, out.maxOf { it.sampleTime }),
                    )
                }
            }
        }
        return counts
    }

    /** The device's samples of [type] from [from] to [to] (ms, both included) as records. */
    private fun records(type: HealthConnectDataType, device: GBDevice, session: DaoSession, from: Long, to: Long): List<Out> {
        // A coordinator that returns no provider for a type yields an empty list, so that type is
        // skipped.
        val coordinator = device.deviceCoordinator
        // Builds the client record id from the address, a kind and the sample time in ms, e.g.
        // "…:steps:1700000000000". point() passes the type name as the kind, while steps, heart
        // rate, sleep and composition records use their own short kinds.
        fun meta(kind: String, at: Long) = Metadata.autoRecorded(
            Device(type = Device.TYPE_UNKNOWN, model = device.model), "vb:${device.address}:$kind:$at",
        )
        fun at(ms: Long) = Instant.ofEpochMilli(ms)
        // The offset is computed for each instant, so samples on either side of a daylight saving
        // change get different offsets.
        fun offset(ms: Long) = ZoneId.systemDefault().rules.getOffset(at(ms))
        // A sample the Health Connect record rejects (out of its valid range) is left out.
        fun point(ms: Long, make: (Instant, Metadata) -> Record) =
            runCatching { Out(ms, make(at(ms), meta(type.name, ms))) }.getOrNull()
        // The activity and sleep providers take seconds, while the other providers below take the
        // millisecond bounds directly.
        val fromSec = (from / 1000).toInt()
        val toSec = (to / 1000).toInt()
        return when (type) {
            HealthConnectDataType.STEPS -> {
                // Whole seconds can reach below [from] by up to 999 ms, which would bring back the
                // sample at the cursor's own second; the millisecond filter removes it.
                val samples = coordinator.getSampleProvider(device, session)?.getAllActivitySamples(fromSec, toSec).orEmpty()
                    .filter { it.timestamp * 1000L >= from }
                samples.flatMapIndexed { i, sample ->
                    val start = sample.timestamp * 1000L
                    // A record ends at the next sample or after one minute, whichever comes first:
                    // samples at 0 s and 30 s give a first record of 0–30 s, and the last sample
                    // always gets a full 60 s.
                    val end = minOf(start + STEP_MS, samples.getOrNull(i + 1)?.let { it.timestamp * 1000L } ?: Long.MAX_VALUE)
                    listOfNotNull(
                        sample.steps.takeIf { it > 0 }?.let { steps ->
                            runCatching { Out(start, StepsRecord(at(start), offset(start), at(end), offset(end), steps.toLong(), meta("steps", start))) }.getOrNull()
                        },
                        sample.distanceCm.takeIf { it > 0 }?.let { cm ->
                            runCatching { Out(start, DistanceRecord(at(start), offset(start), at(end), offset(end), Length.meters(cm / 100.0), meta("distance", start))) }.getOrNull()
                        },
                    )
                } + samples.filter { it.heartRate in 1..300 }
                    .groupBy { it.timestamp / 3600 }
                    .mapNotNull { (_, hour) ->
                        val start = hour.first().timestamp * 1000L
                        // Samples are grouped by the hour of their epoch seconds. One extra second
                        // keeps end after start, so an hour holding a single sample at t gives the
                        // span t to t + 1 s.
                        val end = hour.last().timestamp * 1000L + 1000L
                        runCatching {
                            // The sample time is the time of the hour's last reading, so the
                            // cursor lands on the newest heart rate written.
                            Out(end - 1000L, HeartRateRecord(at(start), offset(start), at(end), offset(end),
                                hour.map { HeartRateRecord.Sample(at(it.timestamp * 1000L), it.heartRate.toLong()) }, meta("hr", start)))
                        }.getOrNull()
                    }
            }
            // Sessions are keyed by their end time, so the cursor moves past sessions that have
            // ended. The filter drops sessions ending before [from] that the second-based query
            // still returned.
            HealthConnectDataType.SLEEP ->
                coordinator.getSleepSessionProvider(device, session)?.getSleepSessionsEndingIn(fromSec, toSec).orEmpty()
                    .filter { it.endTime >= from }
                    .mapNotNull { sleep ->
                        runCatching {
                            Out(sleep.endTime, SleepSessionRecord(at(sleep.startTime), offset(sleep.startTime), at(sleep.endTime), offset(sleep.endTime),
                                meta("sleep", sleep.startTime), stages = sleep.stages.map { stage ->
                                    val code = when (stage.kind) {
                                        // Any activity kind not listed here, including unknown
                                        // ones, becomes a generic sleeping stage.
                                        ActivityKind.LIGHT_SLEEP -> SleepSessionRecord.STAGE_TYPE_LIGHT
                                        ActivityKind.DEEP_SLEEP -> SleepSessionRecord.STAGE_TYPE_DEEP
                                        ActivityKind.REM_SLEEP -> SleepSessionRecord.STAGE_TYPE_REM
                                        ActivityKind.AWAKE_SLEEP -> SleepSessionRecord.STAGE_TYPE_AWAKE
                                        else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
                                    }
                                    SleepSessionRecord.Stage(at(stage.startTime), at(stage.endTime), code)
                                }))
                        }.getOrNull()
                    }
            // From here on, each sample becomes one instant record; a sample that the record's
            // constructor rejects is dropped by point() without failing the type.
            HealthConnectDataType.WEIGHT -> coordinator.getWeightSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> WeightRecord(t, offset(s.timestamp), Mass.kilograms(s.weightKg.toDouble()), m) } }
            HealthConnectDataType.BLOOD_OXYGEN -> coordinator.getSpo2SampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> OxygenSaturationRecord(t, offset(s.timestamp), Percentage(s.spo2.toDouble()), m) } }
            // Samples whose temperatureType is 2 are never written.
            HealthConnectDataType.BODY_TEMPERATURE -> coordinator.getTemperatureSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .filter { it.temperatureType != 2 }
                .mapNotNull { s -> point(s.timestamp) { t, m -> BodyTemperatureRecord(t, offset(s.timestamp), m, Temperature.celsius(s.temperature.toDouble())) } }
            HealthConnectDataType.RESPIRATORY_RATE -> coordinator.getRespiratoryRateSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> RespiratoryRateRecord(t, offset(s.timestamp), s.respiratoryRate.toDouble(), m) } }
            HealthConnectDataType.BLOOD_PRESSURE -> coordinator.getBloodPressureSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s ->
                    point(s.timestamp) { t, m ->
                        BloodPressureRecord(t, offset(s.timestamp), m, Pressure.millimetersOfMercury(s.bpSystolic.toDouble()), Pressure.millimetersOfMercury(s.bpDiastolic.toDouble()))
                    }
                }
            HealthConnectDataType.VO2_MAX -> coordinator.getVo2MaxSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> Vo2MaxRecord(t, offset(s.timestamp), m, s.value.toDouble()) } }
            HealthConnectDataType.RESTING_HEART_RATE -> coordinator.getHeartRateRestingSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> RestingHeartRateRecord(t, offset(s.timestamp), s.heartRate.toLong(), m) } }
            HealthConnectDataType.HEART_RATE_VARIABILITY -> coordinator.getHrvValueSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s -> point(s.timestamp) { t, m -> HeartRateVariabilityRmssdRecord(t, offset(s.timestamp), s.value.toDouble(), m) } }
            // A hydration sample becomes a one-minute interval starting at its time, with both
            // ends using the offset of the start.
            HealthConnectDataType.HYDRATION -> coordinator.getHydrationSampleProvider(device, session)?.getAllSamples(from, to).orEmpty()
                .mapNotNull { s ->
                    point(s.timestamp) { t, m -> HydrationRecord(t, offset(s.timestamp), t.plusMillis(STEP_MS), offset(s.timestamp), Volume.milliliters(s.volumeMl.toDouble()), m) }
                }
            // The weigh-ins' composition as the stabilizer gives it, with two weeks before [from]
            // as its history; BMR goes with BASAL_METABOLIC_RATE alone, so it is written once.
            HealthConnectDataType.BODY_COMPOSITION, HealthConnectDataType.BASAL_METABOLIC_RATE ->
                VitaBridgeBodyFatStabilizer.stabilizeSamples(session,
                    coordinator.getWeightSampleProvider(device, session)?.getAllSamples(from - 14 * 86_400_000L, to).orEmpty())
                    .filter { it.timestampMs >= from }
                    .flatMap { s ->
                        val c = s.effectiveComposition ?: return@flatMap emptyList()
                        // Each weigh-in gives records of one type only: the BMR record for
                        // BASAL_METABOLIC_RATE, or the four composition records otherwise, so the
                        // same weigh-in never feeds both types.
                        val ms = s.timestampMs
                        val kg = s.weightKg.toDouble()
                        // Every record of a weigh-in shares its time, and the kind keeps their
                        // client ids apart.
                        fun out(kind: String, make: (Metadata) -> Record) = runCatching { Out(ms, make(meta(kind, ms))) }.getOrNull()
                        if (type == HealthConnectDataType.BASAL_METABOLIC_RATE) {
                            // The rate is converted from an int in kcal per day, as
                            // BodyComposition stores it.
                            listOfNotNull(out("bmr") { BasalMetabolicRateRecord(at(ms), offset(ms), Power.kilocaloriesPerDay(c.basalMetabolicRate.toDouble()), it) })
                        } else listOfNotNull(
                            out("fat") { BodyFatRecord(at(ms), offset(ms), Percentage(c.bodyFatPercent.toDouble()), it) },
                            out("water") { BodyWaterMassRecord(at(ms), offset(ms), Mass.kilograms(kg * c.bodyWaterPercent / 100), it) },
                            out("lean") { LeanBodyMassRecord(at(ms), offset(ms), Mass.kilograms(kg * (1 - c.bodyFatPercent / 100.0)), it) },
                            out("bone") { BoneMassRecord(at(ms), offset(ms), Mass.kilograms(c.boneMassKg.toDouble()), it) },
                        )
                    }
            // Glucose and workout routes have no device samples here.
            else -> emptyList()
        }
    }
}
