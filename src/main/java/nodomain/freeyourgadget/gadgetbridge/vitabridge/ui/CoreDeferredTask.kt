/*
 * Builds the core Today snapshot for one day from every device's stored data, all inside one
 * read-only database handle. invoke opens the handle, delegates to buildBundle, and returns an
 * all-null bundle with 24 zeroed hourly calorie slots when there are no devices or anything fails.
 * buildBundle loads activity samples once per device into a map. It then reuses that map for the
 * steps, distance and active-time totals, the hourly active calories and the heart-rate
 * computation. The other metrics query the handle through VitaBridgeTodaySnapshotLoader helpers,
 * and the goals step runs last because it consumes the earlier results.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import java.util.HashMap

import nodomain.freeyourgadget.gadgetbridge.GBApplication.acquireDbReadOnly
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.charts.ActivityAnalysis
import nodomain.freeyourgadget.gadgetbridge.activities.charts.StepAnalysis
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetHistory

/** Reads the core Today snapshot data within a single read-only database session. */
internal class CoreDeferredTask(
    private val context: Context,
    private val devices: List<GBDevice>,
    private val day: LocalDate,
    private val isToday: Boolean,
    private val zone: ZoneId,
    private val dayStartSec: Long,
    private val dayEndSec: Long,
    private val dayStartMs: Long,
    private val dayEndMs: Long,
    private val sleepRange: IntArray,
    private val localSleep: VitaBridgeTodaySnapshotLoader.LocalSleep?,
) {
    suspend operator fun invoke(): VitaBridgeTodaySnapshotLoader.CoreDbBundle {
        val emptyHourly = FloatArray(24)
        // With no devices the database is never opened, and the result is the same empty bundle
        // used on failure.
        if (devices.isEmpty()) {
            return VitaBridgeTodaySnapshotLoader.CoreDbBundle(
                emptyHourly, null, null, null, null, null, null, null, null, null, null, null, null,
            )
        }

        // use closes the handle when the block exits, including on an exception. Any failure
        // opening or reading is logged and replaced by the empty bundle.
        return runCatching {
            GBApplication.acquireDbReadOnly().use { helper -> buildBundle(helper) }
        }.getOrElse { e ->
            VitaBridgeTodaySnapshotLoader.LOG.warn("Failed loading core Today snapshot for $day", e)
            VitaBridgeTodaySnapshotLoader.CoreDbBundle(
                emptyHourly, null, null, null, null, null, null, null, null, null, null, null, null,
            )
        }
    }

    private fun buildBundle(helper: LockHandler): VitaBridgeTodaySnapshotLoader.CoreDbBundle {
        val user = ActivityUser()
        // Today counts only the hours already started, while past days count all 24;
        // computeStressInDb receives this value.
        val hoursPastDay =
            if (isToday) WidgetHistory.hoursStarted(dayStartSec, System.currentTimeMillis() / 1000)
            else 24
        // Checked once before the session is taken, so a closed handle fails here and lands in
        // invoke's fallback.
        helper.ensureNotClosed()
        val session = helper.session
        // The sample provider takes second-based Int timestamps, so the day bounds are narrowed
        // here.
        val tsFrom = dayStartSec.toInt()
        val tsTo = dayEndSec.toInt()

        val activityByDevice = HashMap<GBDevice, List<ActivitySample>>(devices.size)
        for (device in devices) {
            val coordinator = device.deviceType.deviceCoordinator
            // A device with none of these three features is never queried and gets no map entry.
            // Later lookups use orEmpty, so such a device reads as having no samples.
            if (
                !coordinator.supportsStepCounter(device) &&
                    !coordinator.supportsHeartRateMeasurement(device) &&
                    !coordinator.supportsActiveCalories(device)
            ) {
                continue
            }
            // A missing provider or a failing query stores an empty list, so one bad device cannot
            // stop the others from loading.
            activityByDevice[device] =
                runCatching {
                    val provider = coordinator.getSampleProvider(device, session)
                    provider?.getAllActivitySamples(tsFrom, tsTo)
                }.getOrNull() ?: emptyList()
        }

        val strideCm = user.stepLengthCm
        var totalSteps = 0L
        var totalMeters = 0L
        var totalActiveMin = 0L
        val amountTimer = ActivityAnalysis()
        val walkingAnalysis = StepAnalysis()
        val stepDevices = devices.filter { it.deviceType.deviceCoordinator.supportsStepCounter(it) }
        for (device in stepDevices) {
            val samples = activityByDevice[device].orEmpty()
            if (samples.isEmpty()) continue
            // A device whose amounts cannot be computed contributes no steps or distance
            runCatching {
                var stepsSample = 0L
                var distanceSample = 0L
                // Distance totals are kept in centimeters and only become meters once all devices
                // are summed.
                for (amount in amountTimer.calculateActivityAmounts(samples).amounts) {
                    stepsSample += amount.totalSteps
                    distanceSample += amount.totalDistance
                }
                totalSteps += stepsSample
                // If either the steps or the distance is not positive, distance is re-derived from
                // steps. For example, 5000 steps with a 70 cm stride gives 350000 cm, which
                // becomes 3500 m. With zero steps the distance stays 0.
                if (stepsSample <= 0 || distanceSample <= 0) {
                    distanceSample = stepsSample * strideCm
                }
                totalMeters += distanceSample
            }
            runCatching {
                val stepSummary = walkingAnalysis.calculateSummary(
                    walkingAnalysis.calculateStepSessions(samples, emptyList()),
                )
                // Active minutes are the span from the summary start time to its end time, in
                // whole minutes. For example, 08:00 to 08:45 adds 45.
                totalActiveMin +=
                    (stepSummary.endTime.time - stepSummary.startTime.time) / 1000 / 60
            }
        }

        // Each of these three results stays null unless some device counts steps and the total is
        // positive.
        val stepsData =
            if (stepDevices.isNotEmpty() && totalSteps > 0) {
                TodaySnapshot.StepsData(totalSteps.toInt(), user.stepsGoal)
            } else {
                null
            }
        val meters = totalMeters * 0.01f
        val distanceData =
            if (stepDevices.isNotEmpty() && meters > 0f) {
                TodaySnapshot.DistanceData(meters, user.distanceGoalMeters)
            } else {
                null
            }
        val activeData =
            if (stepDevices.isNotEmpty() && totalActiveMin > 0) {
                TodaySnapshot.ActiveTimeData(totalActiveMin.toInt(), user.activeTimeGoalMinutes)
            } else {
                null
            }

        // Active calories (kcal) per hour of the day
        val hourlyCalories = FloatArray(24)
        for (device in devices) {
            if (!device.deviceType.deviceCoordinator.supportsActiveCalories(device)) continue
            for (sample in activityByDevice[device].orEmpty()) {
                // A sample falling on another calendar date gets -1 and is skipped.
                val sampleDate = Instant.ofEpochSecond(sample.timestamp.toLong()).atZone(ZoneId.systemDefault())
                val sec =
                    if (sampleDate.toLocalDate() == day) {
                        sampleDate.toLocalTime().toSecondOfDay()
                    } else {
                        -1
                    }
                if (sec >= 0) {
                    val hour = sec / 3600
                    if (hour in 0..23) {
                        // Dividing by 1000 turns the stored value into kcal, so 25000 adds 25.
                        // Negative values are clamped to 0.
                        hourlyCalories[hour] += (sample.activeCalories / 1000f).coerceAtLeast(0f)
                    }
                }
            }
        }

        // Stretches the end to the last millisecond of the final second, so a dayEndSec of 86399
        // gives 86399999.
        val dayEndMsInclusive = dayEndSec * 1000 + 999

        // Each metric below has its own runCatching, so one failure nulls only that metric and
        // keeps the rest.
        val heartRate =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeHrFromSamples(
                    devices,
                    activityByDevice,
                    helper,
                    dayStartMs,
                    dayEndMsInclusive,
                )
            }.getOrNull()

        val sleepData =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeSleep(devices, helper, sleepRange, localSleep, dayStartMs, dayEndMs)
            }.getOrNull()

        val hrv =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeHrv(devices, helper, dayStartMs, dayEndMsInclusive)
            }.getOrNull()

        val dbStress =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeStressInDb(
                    devices,
                    helper,
                    dayStartMs,
                    dayEndMs,
                    hoursPastDay,
                )
            }.getOrNull()
        // The stress result is split into its data and its min and max, each passed to the bundle
        // separately.
        val stressData = dbStress?.data

        val spo2Data =
            runCatching { VitaBridgeTodaySnapshotLoader.computeSpo2(devices, helper, dayStartMs, dayEndMs) }.getOrNull()

        val bodyData =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeWeight(
                    context,
                    devices,
                    helper,
                    day,
                    zone,
                    dayStartSec,
                    dayEndMs,
                )
            }.getOrNull()

        // Computed last because it takes the steps, distance, active time and sleep results
        // already built.
        val goalsData =
            runCatching {
                VitaBridgeTodaySnapshotLoader.computeGoals(
                    context,
                    devices,
                    helper,
                    user,
                    stepsData,
                    distanceData,
                    activeData,
                    sleepData,
                    day,
                    zone,
                )
            }.getOrNull()

        return VitaBridgeTodaySnapshotLoader.CoreDbBundle(
            hourlyCalories,
            heartRate,
            sleepData,
            hrv,
            stepsData,
            distanceData,
            activeData,
            stressData,
            dbStress?.min,
            dbStress?.max,
            spo2Data,
            bodyData,
            goalsData,
        )
    }
}
