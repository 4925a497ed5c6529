/*
 * Runs as a WorkManager coroutine job, keyed by a device address in its input data, that turns a
 * device connection or sync into outbound events for the configured sinks. doWork picks one of
 * three paths. Scales go to handleScaleEvent, which stores the weigh-in summary and the profile
 * weight from a weight sample taken in the last 15 minutes, and emits scale_weighed from it when an
 * outlet is on. Other devices first get a pending or newly detected morning_wakeup,
 * guarded by a process-wide mutex, and only if neither returns is device_synced sent. Each
 * emitting path refreshes sources, emits or delivers, runs a sync and schedules a one-time sync,
 * and returns retry only when delivery asks for it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nodomain.freeyourgadget.gadgetbridge.GBApplication.acquireDbReadOnly
import nodomain.freeyourgadget.gadgetbridge.adapter.QuickControlBinder
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.util.BcdUtil
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatStabilizer.Companion.stabilizeSamples
import org.json.JSONObject
import org.slf4j.LoggerFactory

class VitaBridgeEventWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    companion object {
        internal val LOG = LoggerFactory.getLogger(VitaBridgeEventWorker::class.java)
        private val helpers = VitaBridgeUiHelpers
        /**
         * Shared by every worker instance in the process, so the check-then-deliver of a pending
         * morning wakeup runs in one worker at a time; without it two workers could read the same
         * pending record and deliver it twice.
         */
        private val morningWakeupMutex = Mutex()

        /** Runs the worker for the device with this address, after its sync or its weigh-in. */
        fun enqueue(context: Context, address: String) {
            WorkManager.getInstance(context).enqueue(
                OneTimeWorkRequestBuilder<VitaBridgeEventWorker>().setInputData(workDataOf("device_address" to address)).build(),
            )
        }
    }

    override suspend fun doWork(): Result {
        val prefs = VitaBridgePrefs(applicationContext)
        val address = inputData.getString("device_address")
        if (address.isNullOrBlank()) return Result.success()
        // A missing address or an unknown device ends as success rather than retry, so WorkManager
        // does not reschedule a job that can never deliver.
        val device = QuickControlBinder.findDevice(address) ?: return Result.success()
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val deviceCoordinator = device.deviceCoordinator
        // If the coordinator throws, the kind falls back to UNKNOWN, so the device takes the
        // general path instead of failing the job.
        val deviceKind = try {
            deviceCoordinator.getDeviceKind(device)
        } catch (_: Throwable) {
            DeviceCoordinator.DeviceKind.UNKNOWN
        }
        val coordinator = VitaBridgeSyncCoordinator(applicationContext, prefs = prefs, zoneId = zone)

        // Scales get their own dedicated path.
        if (deviceKind == DeviceCoordinator.DeviceKind.SCALE) {
            return handleScaleEvent(prefs, coordinator, device, now)
        }
        // Other devices only deliver, so with no active sink there is nothing to do. Returning
        // success rather than retry keeps WorkManager from rescheduling a job that can never deliver.
        if (!prefs.hasAnyActiveSink()) return Result.success()

        // Prioritize one-shot morning trigger before the lifecycle event gate.
        morningWakeupMutex.withLock {
            // A pending record left by an earlier run is finished first and ends this run. A
            // half-delivered wakeup is therefore retried before any new detection or device_synced
            // event.
            val pendingWakeup = prefs.pendingMorningWakeup
            if (pendingWakeup != null && prefs.prefs.getBoolean("vitabridge_event_morning_wakeup", true)) {
                return deliverMorningWakeup(prefs, coordinator, pendingWakeup)
            }
            if (prefs.prefs.getBoolean("vitabridge_event_morning_wakeup", true)) {
                // Null means no wakeup was due or no sink was usable, and execution falls through
                // to device_synced.
                val earlyResult = maybeHandleMorningWakeup(prefs, coordinator, device, now, zone)
                if (earlyResult != null) return earlyResult
            }
        }

        // Unlike the other event toggles, this one defaults to false, so device_synced is only
        // sent when it is turned on explicitly.
        if (!prefs.prefs.getBoolean("vitabridge_event_device_synced", false)) return Result.success()
        // Best-effort refresh of the sources before emitting the event.
        runCatching { helpers.refreshSourcesBestEffort(applicationContext, device.address) }

        val batteryLevel = device.batteryLevel
        // Levels outside 0..100 are sent as null; for example, -1 becomes null while 87 stays 87.
        val batteryPercent = if (batteryLevel in 0..100) batteryLevel else null
        val payload = mapOf(
            "battery_percent" to batteryPercent,
            "state" to device.state.name.lowercase()
        )
        val summary = coordinator.emitEvent(
            eventType = "device_synced",
            occurredAt = now,
            device = device,
            payload = payload
        )
        LOG.info(
            "Emitted device_synced for {}: {}",
            device.aliasOrName,
            summary.messages.joinToString("; ")
        )
        // Run a sync after emitting, then schedule a one-time sync.
        runCatching { coordinator.runSync() }
        VitaBridgeScheduler.triggerOneTimeSync(applicationContext, 20L)
        // The runSync outcome is ignored; only the emitted event's summary decides between retry
        // and success.
        return if (summary.shouldRetry) Result.retry() else Result.success()
    }

    /**
     * Delivers a stored morning_wakeup envelope one sink at a time and shrinks the pending record
     * as sinks succeed. With sinks {cloud, webhook}, if webhook succeeds and cloud asks to retry,
     * the record is saved as {cloud} and retry is returned, so the next run attempts only cloud.
     */
    suspend fun deliverMorningWakeup(
        prefs: VitaBridgePrefs,
        coordinator: VitaBridgeSyncCoordinator,
        pendingWakeup: VitaBridgePrefs.PendingMorningWakeup
    ): Result {
        val envelope = VitaBridgeJson.gson.fromJson(pendingWakeup.envelopeJson, VitaBridgeEnvelope::class.java)
        var remainingSinks = pendingWakeup.sinks

        // If the secret store cannot be opened or the session cannot be read, this counts as
        // having no cloud token. That disables the cloud sink rather than failing the job.
        val secrets = runCatching { VitaBridgeSecretStore(applicationContext) }.getOrNull()
        val cloudV1Session = runCatching { secrets?.cloudV1Session() }.getOrNull()
        val hasCloudV1Token = cloudV1Session != null

        // The loop walks the set captured at entry; reassigning remainingSinks inside it does not
        // change which sinks are visited. Flags are recomputed from current prefs, and only the
        // sink being iterated can be enabled per call.
        for (sinkName in remainingSinks) {
            val isWebhook = sinkName == "webhook" && prefs.webhookEnabled && !prefs.webhookUrl.isBlank()
            val isSaf = sinkName == "saf" && prefs.safEnabled && prefs.safTreeUri.isNotBlank()
            val isCloud = sinkName == "cloud" && prefs.cloudEnabled && prefs.cloudServer.isNotBlank() && hasCloudV1Token

            val summary = coordinator.deliverEvent(
                envelope = envelope,
                bodyJson = pendingWakeup.envelopeJson,
                sendToWebhook = isWebhook,
                sendToSaf = isSaf,
                sendToCloud = isCloud,
                deviceHash = null,
            )
            LOG.info("morning_wakeup {} via {}: {}", pendingWakeup.date, sinkName, summary.messages.joinToString("; "))
            if (!summary.shouldRetry) {
                // Saving after each success means a retry or crash later in the loop does not
                // resend to a sink that already got the event.
                remainingSinks = remainingSinks - sinkName
                // Persist success on a per-sink basis
                prefs.saveMorningWakeup(
                    VitaBridgePrefs.PendingMorningWakeup(
                        date = pendingWakeup.date,
                        envelopeJson = pendingWakeup.envelopeJson,
                        sinks = remainingSinks
                    )
                )
            }
        }
        return if (remainingSinks.isEmpty()) Result.success() else Result.retry()
    }

    /**
     * Handles a scale weigh-in event.
     */
    suspend fun handleScaleEvent(
        prefs: VitaBridgePrefs,
        coordinator: VitaBridgeSyncCoordinator,
        device: GBDevice,
        now: Instant,
    ): Result {
        // The payload is only built when the newest weight sample is at most 15 minutes (900,000
        // ms) old. If no sample qualifies, or any read fails, no event is sent and the job
        // succeeds.
        // Starts as now and moves to the sample's own timestamp when one qualifies, so the event
        // is dated by the weigh-in rather than by when the worker ran.
        var referenceTime = now

        var payload: Map<String, Any>? = null
        try {
            acquireDbReadOnly().use { handler ->
                val session = handler.session
                // Inside this block, coordinator is the device coordinator, shadowing the sync
                // coordinator parameter that is used again after the block.
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                val weightProvider = coordinator.getWeightSampleProvider(device, session)
                val latest = weightProvider?.getLatestSample()
                // Only a sample from the last 15 minutes counts as this weigh-in
                if (weightProvider != null && latest != null &&
                    now.toEpochMilli() - latest.timestamp <= 15L * 60L * 1000L
                ) {
                    referenceTime = Instant.ofEpochMilli(latest.timestamp)
                    // Prefer the stabilized composition of the latest sample,
                    // falling back to a direct calculation.
                    val windowStart = (latest.timestamp - (14L * 24L * 60L * 60L * 1000L))
                        .coerceAtLeast(0L)
                    // The window covers the 14 days (1,209,600,000 ms) up to and including the
                    // latest sample, clamped at epoch zero, which gives the stabilizer history to
                    // work from.
                    val weightSamples = weightProvider.getAllSamples(windowStart, latest.timestamp)
                    handler.ensureNotClosed()
                    val stabilizerOutputs = stabilizeSamples(session, weightSamples)
                    // Only an output whose timestamp equals the latest sample is used. If none
                    // matches, or it has no effective composition, the composition is computed
                    // directly from that one sample.
                    val latestOutput = stabilizerOutputs.lastOrNull { it.timestampMs == latest.timestamp }
                    val composition = latestOutput?.effectiveComposition
                        ?: run {
                            handler.ensureNotClosed()
                            BcdUtil.composition(session, latest)
                        }
                    val builtPayload = buildMap<String, Any> {
                        put("weight_kg", latest.weightKg)
                        // Impedance is optional and is sent as a whole number of ohms; the five
                        // composition fields are added only when a composition was obtained.
                        latest.impedanceOhm?.let { put("impedance_ohm", it.toInt()) }
                        composition?.let { comp ->
                            put("body_fat_percent", comp.bodyFatPercent)
                            put("body_water_percent", comp.bodyWaterPercent)
                            put("muscle_mass_kg", comp.muscleMassKg)
                            put("bone_mass_kg", comp.boneMassKg)
                            put("bmr_kcal", comp.basalMetabolicRate)
                        }
                    }
                    payload = builtPayload

                    // Store the weigh-in snapshot for this device and as the latest one
                    val store = VitaBridgeHealthStore(applicationContext)
                    val deviceAddress = device.address ?: ""
                    val deviceName = device.aliasOrName ?: ""
                    val snapshot = JSONObject()
                    snapshot.put("addr", deviceAddress)
                    snapshot.put("name", deviceName)
                    snapshot.put("ts", latest.timestamp)
                    snapshot.put("kg", latest.weightKg.toDouble())
                    // Records how many payload entries were built: for example, 7 with weight,
                    // impedance and all composition values, or 1 with weight alone.
                    snapshot.put("fields", builtPayload.size)
                    val editor = store.prefs.edit()
                    // Written twice, under a per-address key and under the latest key, so the
                    // newest weigh-in can be read regardless of which scale made it.
                    editor.putString("vitabridge_scale_weighin_$deviceAddress", snapshot.toString())
                    editor.putString("vitabridge_scale_weighin_latest", snapshot.toString())
                    editor.apply()
                    store.notifyUpdated()
                    VitaBridgeHealthStore.syncLatestScaleWeightToProfile(applicationContext)
                }
            }
        } catch (e: Exception) {
            LOG.warn("Failed reading latest weight sample for scale_weighed event", e)
        }
        // payload is still null when no recent sample was found or the read threw. The summary and
        // the profile weight above are kept for every weigh-in; only the delivery needs an active
        // sink and the scale_weighed switch.
        val eventPayload = payload ?: return Result.success()
        if (!prefs.hasAnyActiveSink() || !prefs.prefs.getBoolean("vitabridge_event_scale_weighed", true)) return Result.success()

        runCatching { helpers.refreshSourcesBestEffort(applicationContext, device.address) }

        val summary = coordinator.emitEvent(
            eventType = "scale_weighed",
            occurredAt = referenceTime,
            device = device,
            payload = eventPayload
        )
        LOG.info(
            "Emitted scale_weighed for {}: {}",
            device.aliasOrName,
            summary.messages.joinToString("; ")
        )
        runCatching { coordinator.runSync() }
        VitaBridgeScheduler.triggerOneTimeSync(applicationContext, 20L)
        return if (summary.shouldRetry) Result.retry() else Result.success()
    }

    /**
     * Detects a morning wakeup from today's sleep data, saves it as a pending record and delivers
     * it. Returns null when nothing qualifies or no sink is usable, so doWork goes on to
     * device_synced; otherwise it returns the delivery result.
     */
    suspend fun maybeHandleMorningWakeup(
        prefs: VitaBridgePrefs,
        coordinator: VitaBridgeSyncCoordinator,
        device: GBDevice,
        now: Instant,
        zone: ZoneId
    ): Result? {
        val nowZoned = now.atZone(zone)
        val localDate = nowZoned.toLocalDate().toString()
        // Minutes since local midnight, compared with the configured start and end minutes; for
        // example, 06:48 gives 408.
        val minuteOfDay = nowZoned.hour * 60 + nowZoned.minute

        // Pull the latest long sleep session that ended since 03:00 today
        val windowDay = nowZoned.toLocalDate()
        val latestSleepSession = try {
            acquireDbReadOnly().use { handler ->
                val coordinator = device.deviceCoordinator
                handler.ensureNotClosed()
                val provider = coordinator.getSleepSessionProvider(device, handler.session)
                // Sessions ending from 03:00 local today up to now are queried. Those shorter than
                // three hours (10,800,000 ms of endTime minus startTime) are dropped, and the
                // latest-ending one wins.
                val dayStart = windowDay.atTime(LocalTime.of(3, 0)).atZone(zone).toEpochSecond().toInt()
                val dayEnd = now.epochSecond.toInt()
                provider.getSleepSessionsEndingIn(dayStart, dayEnd)
                    .filter { it.endTime - it.startTime >= 3 * 60 * 60 * 1000L }
                    .maxByOrNull { it.endTime }
            }
        } catch (e: Exception) {
            LOG.debug("Unable to query sleep sessions for morning_wakeup", e)
            null
        }
        if (latestSleepSession == null) return null

        val sleepDurationMs = latestSleepSession.endTime - latestSleepSession.startTime
        val timeSinceWakeMs = now.toEpochMilli() - latestSleepSession.endTime
        val wakeTime = latestSleepSession.endTime

        val steps = runCatching {
            acquireDbReadOnly().use { dbHandler ->
                val deviceCoordinator = device.deviceCoordinator
                dbHandler.ensureNotClosed()
                val activityProvider = deviceCoordinator.getSampleProvider(device, dbHandler.session)
                    ?: return@use 0
                // Counts steps from wake time to now, clamping negative sample values to zero; a
                // missing provider or any error yields 0.
                activityProvider.getActivitySamples((wakeTime / 1000).toInt(), (now.toEpochMilli() / 1000).toInt())
                    .sumOf { sample -> sample.steps.coerceAtLeast(0) }
            }
        }.getOrDefault(0)

        val lastTriggerDate = prefs.prefs.getString("vitabridge_last_morning_wakeup_date", "") ?: ""
        val startMinute = prefs.morningWakeupStartMinute
        val endMinute = prefs.morningWakeupEndMinute

        // All of these must hold: not yet triggered for today's date string, the minute inside the
        // window, at least three hours of sleep, a wake time not in the future, and either 15
        // minutes awake or 50 steps. For sleep from 23:10 to 06:40, a run at 06:48 is 8 minutes
        // after waking and needs 50 steps; at 06:56 it is 16 minutes and qualifies without them.
        val isWithinWindow = lastTriggerDate != localDate &&
            VitaBridgeScalePowerManager.isMinuteInWindow(minuteOfDay, startMinute, endMinute) &&
            sleepDurationMs >= 3 * 60 * 60 * 1000L &&
            timeSinceWakeMs >= 0 &&
            (timeSinceWakeMs >= 15 * 60 * 1000L || steps >= 50)

        if (!isWithinWindow) return null

        // Best-effort refresh of the sources before building the payload.
        runCatching { helpers.refreshSourcesBestEffort(applicationContext, device.address) }

        // The envelope is dated at wake time, while nowInstant carries the detection time.
        // duration_minutes divides milliseconds by 60000; for example, 27,000,000 ms gives 450.
        val envelope = VitaBridgeUiHelpers.buildEventEnvelope(
            event = "morning_wakeup",
            occurredAt = Instant.ofEpochMilli(wakeTime),
            device = device,
            data = mapOf(
                "sleep_start" to VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(latestSleepSession.startTime), zone, null),
                "sleep_end" to VitaBridgeJson.formatTimestamp(Instant.ofEpochMilli(latestSleepSession.endTime), zone, null),
                "duration_minutes" to ((latestSleepSession.endTime - latestSleepSession.startTime) / 60000L).coerceAtLeast(0L),
                "light_sleep_minutes" to (latestSleepSession.getDuration(ActivityKind.LIGHT_SLEEP) / 60),
                "deep_sleep_minutes" to (latestSleepSession.getDuration(ActivityKind.DEEP_SLEEP) / 60),
                "rem_sleep_minutes" to (latestSleepSession.getDuration(ActivityKind.REM_SLEEP) / 60)
            ),
            zoneId = zone,
            sentAt = now
        )

        val secretsStore = try { VitaBridgeSecretStore(applicationContext) } catch (e: Throwable) { null }
        val hasCloudToken = (try { secretsStore?.cloudV1Session() } catch (e: Throwable) { null }) != null

        val sinksBuilder = mutableSetOf<String>()
        // Cloud needs a server and a session token as well as being enabled; the same conditions
        // are checked again per sink at delivery.
        if (prefs.cloudEnabled && prefs.cloudServer.isNotBlank() && hasCloudToken) {
            sinksBuilder.add("cloud")
        }
        if (prefs.webhookEnabled && prefs.webhookUrl.isNotBlank()) {
            sinksBuilder.add("webhook")
        }
        if (prefs.safEnabled && prefs.safTreeUri.isNotBlank()) {
            sinksBuilder.add("saf")
        }
        val sinks = sinksBuilder.toSet()
        // With no usable sink nothing is saved, so detection is tried again on a later run.
        if (sinks.isEmpty()) return null

        // Persist the pending wakeup state before delivery
        val pendingWakeup = VitaBridgePrefs.PendingMorningWakeup(
            date = localDate,
            envelopeJson = VitaBridgeJson.gson.toJson(envelope),
            sinks = sinks
        )
        // Saved before delivery so that a retry or a process death leaves a record. The next run
        // then delivers it through the pending path in doWork.
        prefs.saveMorningWakeup(pendingWakeup)

        val result = deliverMorningWakeup(prefs, coordinator, pendingWakeup)
        // Run a sync after delivering, then schedule a one-time sync.
        runCatching { coordinator.runSync() }
        VitaBridgeScheduler.triggerOneTimeSync(applicationContext, 20L)
        return result
    }

}
