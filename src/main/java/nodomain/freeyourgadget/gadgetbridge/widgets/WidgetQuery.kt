/*
 * What a widget loads: the dashboard's time window and the devices whose data it shows. The day is
 * the one the window ends in. Database reads go through db, which runs its block on the IO
 * dispatcher with a read-only access to the database.
 */
package nodomain.freeyourgadget.gadgetbridge.widgets

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.LockHandler
import nodomain.freeyourgadget.gadgetbridge.activities.charts.ActivityAnalysis
import nodomain.freeyourgadget.gadgetbridge.activities.charts.StepAnalysis
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.model.ActivityUser

/** The window [query] and the [devices] a widget loads its data for. */
class WidgetQuery(val query: DashboardQuery, val devices: List<GBDevice>) {
    val zone: ZoneId get() = Companion.zone

    /** The day the window ends in. */
    val day: LocalDate get() = Instant.ofEpochSecond(query.timeTo).atZone(zone).toLocalDate()

    /** Start of [day], epoch seconds. */
    val dayStart: Long get() = day.atStartOfDay(zone).toEpochSecond()

    val isToday: Boolean get() = day == LocalDate.now(zone)

    /** The devices the widget shows data of. */
    val connectedDevices: List<GBDevice> get() = devices

    /** Hours of [day] begun by now: 24 for a past day. */
    val hoursStarted: Int get() = WidgetHistory.hoursStarted(dayStart, System.currentTimeMillis() / 1000)

    /** Start of the day [days] days before [day], epoch seconds. */
    fun dayStartMinusDays(days: Int): Long = day.minusDays(days.toLong()).atStartOfDay(zone).toEpochSecond()

    suspend fun <T> db(block: LockHandler.(LockHandler) -> T): T = Companion.db(block)

    /** The activity samples of [device] on [day], oldest first. */
    fun activitySamples(handler: LockHandler, device: GBDevice): List<ActivitySample> {
        handler.ensureNotClosed()
        return device.deviceCoordinator.getSampleProvider(device, handler.session)
            ?.getAllActivitySamples(dayStart.toInt(), (dayStart + 86399).toInt()).orEmpty()
    }

    /** Per hour of [day], the sum of [value] over the activity samples of [devices]. */
    suspend fun hourlySums(devices: List<GBDevice>, value: (ActivitySample) -> Float): FloatArray = db { handler ->
        val sums = FloatArray(24)
        for (device in devices) {
            for (sample in activitySamples(handler, device)) {
                val hour = ((sample.timestamp - dayStart) / 3600).toInt()
                if (hour in 0..23) sums[hour] += value(sample).coerceAtLeast(0f)
            }
        }
        sums
    }

    /** The walking minutes of [day] on the step-counting devices. */
    suspend fun activeMinutesTotal(): Long = db { handler ->
        stepDevices().sumOf { device ->
            val analysis = StepAnalysis()
            val summary = analysis.calculateSummary(analysis.calculateStepSessions(activitySamples(handler, device), emptyList()))
            (summary.endTime.time - summary.startTime.time) / 60000
        }
    }

    /** Per hour of [day], the walking minutes that fall into it. */
    suspend fun hourlyActiveMinutes(): FloatArray = db { handler ->
        val minutes = FloatArray(24)
        for (device in stepDevices()) {
            for (session in StepAnalysis().calculateStepSessions(activitySamples(handler, device), emptyList())) {
                var t = session.startTime.time / 1000
                while (t < session.endTime.time / 1000) {
                    val hour = ((t - dayStart) / 3600).toInt()
                    if (hour in 0..23) minutes[hour] += 1f
                    t += 60
                }
            }
        }
        minutes
    }

    private fun stepDevices() = devices.filter { it.deviceCoordinator.supportsStepCounter(it) }

    /** Steps of [day] on the step-counting devices. */
    internal fun steps(handler: LockHandler): Int = stepDevices().sumOf { device ->
        ActivityAnalysis().calculateActivityAmounts(activitySamples(handler, device)).amounts.sumOf { it.totalSteps }
    }.toInt()

    /** Metres walked on [day]; a device that records no distance counts its steps times the step length. */
    internal fun distanceMeters(handler: LockHandler): Float {
        val strideCm = ActivityUser().stepLengthCm
        return stepDevices().sumOf { device ->
            val amounts = ActivityAnalysis().calculateActivityAmounts(activitySamples(handler, device)).amounts
            val steps = amounts.sumOf { it.totalSteps }
            val cm = amounts.sumOf { it.totalDistance }
            if (steps <= 0 || cm <= 0) steps * strideCm else cm
        } / 100f
    }

    /** Active kilocalories of [day]; the samples hold calories. */
    internal fun activeKcal(handler: LockHandler): Int = devices
        .filter { it.deviceCoordinator.supportsActiveCalories(it) }
        .sumOf { device -> activitySamples(handler, device).sumOf { it.activeCalories.coerceAtLeast(0) } } / 1000

    /** The resting kilocalories of [day] so far: the share of the user's BMR of the elapsed minutes. */
    internal fun restingKcal(): Int {
        val minutes = if (isToday) ((System.currentTimeMillis() / 1000 - dayStart) / 60).toInt() else 1440
        val bmr = nodomain.freeyourgadget.gadgetbridge.vitabridge.estimateBmr(
            nodomain.freeyourgadget.gadgetbridge.vitabridge.loadUserProfile(GBApplication.getContext())
        ).kcalPerDay
        return (minutes.coerceIn(0, 1440) / 1440.0 * bmr).toInt()
    }

    companion object {
        val zone: ZoneId get() = ZoneId.systemDefault()

        /** Runs [block] with a read-only database access on the IO dispatcher. */
        suspend fun <T> db(block: LockHandler.(LockHandler) -> T): T = withContext(Dispatchers.IO) {
            GBApplication.acquireDbReadOnly().use { handler -> handler.block(handler) }
        }
    }
}
