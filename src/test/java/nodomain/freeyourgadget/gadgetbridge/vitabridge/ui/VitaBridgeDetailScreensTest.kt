/*
 * Robolectric tests for the metric detail and weight detail screens, run against devices put into
 * the app's device manager. The step counter serves its samples from memory, while the watch and
 * the scale write theirs to the app database. Loads finish on background threads, so each test
 * pumps the main looper through waitFor until a rendered payload or an expected text appears, then
 * reads the screen as the text of its visible TextViews. The step test checks the repository
 * payload first and then the activity's day and range controls. The sleep test scrubs the chart
 * and checks that a finished-data signal reloads an open detail, and the weight test checks the
 * weigh-in list.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.GenericHeartRateSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.GenericSleepStageSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.SampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.Stratos4ProStepsSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSample
import nodomain.freeyourgadget.gadgetbridge.entities.GenericSleepStageSample
import nodomain.freeyourgadget.gadgetbridge.entities.GenericWeightSample
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySample
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vitabridge.MetricDetailRange
import nodomain.freeyourgadget.gadgetbridge.vitabridge.RowGoalState
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeMetricDetailRepository
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VitaBridgeDetailScreensTest {
    /**
     * Each test reads and changes this one application's device manager and database, so state
     * from earlier tests can remain.
     */
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * Day boundaries come from the system zone, so the sample timestamps and the screens agree on
     * which day a sample falls into.
     */
    private val zone = ZoneId.systemDefault()


    /** Runs the main looper until [done] holds; loads finish on background threads. */
    private fun waitFor(done: () -> Boolean) {
        // This allows at most 200 rounds, each with 100 ms of looper time and 25 ms of real sleep.
        // If done never holds it returns quietly, and the caller's next assertion then fails.
        repeat(200) {
            // idleFor moves the paused main looper's clock forward and runs any message that falls
            // due, including the results the background loads post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // The real sleep gives the background threads wall-clock time to finish, which
            // advancing the looper's clock alone does not give.
            Thread.sleep(25)
        }
    }

    /**
     * Walks the tree depth first in child order. A view that is not shown is skipped together with
     * all its children, so hidden rows never reach the assertions.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A fixed walking sample that carries only a step count. Its timestamp is in epoch seconds,
     * unlike the millisecond timestamps of the database samples further down.
     */
    private class Minute(private val ts: Int, private val steps: Int) : ActivitySample {
        override fun getTimestamp() = ts
        override fun getKind() = ActivityKind.WALKING
        override fun getRawKind() = ActivityKind.WALKING.code
        override fun getSteps() = steps
        override fun getHeartRate() = 0
        override fun getDistanceCm() = 0
        override fun getActiveCalories() = 0
    }

    /** A step counter whose samples live in memory; the screens read it like any device. */
    private fun stepCounter(samples: List<ActivitySample>): GBDevice {
        val provider = object : SampleProvider<ActivitySample> {
            // Both bounds are inclusive, so a sample exactly at from or to is returned.
            override fun getAllActivitySamples(from: Int, to: Int) = samples.filter { it.timestamp in from..to }
            override fun getAllActivitySamplesHighRes(from: Int, to: Int) = getAllActivitySamples(from, to)
            override fun hasHighResData() = false
            override fun getActivitySamples(from: Int, to: Int) = getAllActivitySamples(from, to)
            // Storing does nothing and creating throws, so this provider can only be read from.
            override fun addGBActivitySamples(activitySamples: Array<ActivitySample>) {}
            override fun createActivitySample(): ActivitySample = throw UnsupportedOperationException()
            override fun normalizeType(rawType: Int) = ActivityKind.fromCode(rawType)
            // Latest and first go by position in the list as it was passed in, not by timestamp,
            // and both throw on an empty list.
            override fun getLatestActivitySample() = samples.last()
            override fun getFirstActivitySample() = samples.first()
        }
        // This coordinator claims step counter support and returns the in-memory provider whatever
        // session it is given, so no database is touched.
        val coordinator = object : AbstractDeviceCoordinator() {
            override fun getManufacturer() = "Test"
            override fun getDeviceNameResource() = 0
            override fun getDefaultIconResource() = 0
            override fun createDeviceSupport(device: GBDevice): DeviceSupport = throw UnsupportedOperationException()
            override fun supportsStepCounter(device: GBDevice) = true
            override fun getSampleProvider(device: GBDevice, session: DaoSession) = provider
        }
        // Overriding getDeviceCoordinator ties the device to the coordinator above, even though
        // its type is UNKNOWN.
        return object : GBDevice("AA:00:00:00:00:07", "Band", null, DeviceType.UNKNOWN) {
            override fun getDeviceCoordinator() = coordinator
        }
    }

    @Test
    fun metricDetailShowsTheWeekOfStepsWithTheGoalState() {
        val today = LocalDate.now(zone)
        // 9000 steps today (one walking minute an hour from 8:00) and 3000 two days ago.
        fun day(date: LocalDate, perHour: Int) = (8 until 17).map {
            Minute(date.atTime(it, 0).atZone(zone).toEpochSecond().toInt(), perHour)
        }
        val device = stepCounter(day(today, 1000) + day(today.minusDays(2), 333))
        // Removes every device left by earlier tests so that only this step counter feeds the
        // repository. toList copies the list, so removing does not change the collection being
        // iterated.
        app.deviceManager.devices.toList().forEach { app.deviceManager.remove(it) }
        app.deviceManager.add(device)

        val payload = runBlocking { VitaBridgeMetricDetailRepository.load(app, TodayCardId.STEPS, today, MetricDetailRange.WEEK, true) }
        // The week has seven rows, newest first: row 0 is today, row 1 is yesterday with no
        // samples, and row 2 holds the 2997 steps.
        assertEquals(7, payload.rows.size)
        assertEquals("9,000", payload.rows.first().valueText)
        assertEquals(RowGoalState.OK, payload.rows.first().goalState)
        assertEquals(RowGoalState.WARN, payload.rows[2].goalState)
        assertEquals("--", payload.rows[1].valueText)
        assertEquals("9,000", payload.dayDetail.heroValue)
        // Summed card: total, daily average over the recorded days, peak and the met days.
        assertEquals(listOf("11,997", "5,999", "9,000", "1 / 7"), payload.periodSummary.kpis.map { it.value })

        // setup takes the activity through create, start and resume, which starts its asynchronous
        // load.
        val activity = Robolectric.buildActivity(
            VitaBridgeMetricDetailActivity::class.java,
            VitaBridgeMetricDetailActivity.createIntent(app, TodayCardId.STEPS, today),
        ).setup().get()
        // rendered stays null until the first load has been applied.
        waitFor { activity.rendered != null }
        // The first argument is the failure message, so a failure prints every visible text.
        assertTrue(texts(activity.window.decorView).toString(), texts(activity.window.decorView).any { it.startsWith("9,000") })
        // The next-day arrow stops at today; the previous day has no data.
        activity.selectDate(today.plusDays(1))
        assertEquals(today, activity.selectedDate)
        VitaBridgeMetricDetailActivityAction(activity, 1).invoke()
        // The wait checks the rendered payload's date rather than selectedDate, so the assertions
        // below see the reloaded data and not the previous day's.
        waitFor { activity.rendered?.selectedDate == today.minusDays(1) }
        assertEquals(today.minusDays(1), activity.selectedDate)
        assertEquals("--", activity.rendered!!.dayDetail.heroValue)
        // The range is chosen by its enum ordinal, so reordering MetricDetailRange changes what
        // this selects.
        VitaBridgeMetricDetailActivitySelect(activity, 0).invoke(MetricDetailRange.MONTH.ordinal)
        waitFor { activity.rendered?.range == MetricDetailRange.MONTH }
        // The month range yields 30 daily rows.
        assertEquals(30, activity.rendered!!.rows.size)
    }

    @Test
    fun sleepChartScrubsItsStagesAndAnOpenDetailReloadsOnNewData() {
        // A real device type, so the screens find these samples through the database providers
        // rather than an in-memory one.
        val watch = GBDevice("E4:9A:30:00:00:28", "Stratos 4 Pro", null, DeviceType.ZEBLAZE_STRATOS_4_PRO)
        app.deviceManager.devices.toList().forEach { app.deviceManager.remove(it) }
        app.deviceManager.add(watch)
        // Uses yesterday so that the whole night and the later step samples lie in the past.
        val day = LocalDate.now(zone).minusDays(1)
        // 01:00 of that day in epoch milliseconds, the unit these database samples use.
        val night = day.atTime(1, 0).atZone(zone).toInstant().toEpochMilli()
        // Each call stores one step sample hour hours after 01:00 through its own database handle.
        // For example, steps(10, 1000) lands at 11:00.
        fun steps(hour: Int, count: Int) = GBApplication.acquireDB().use { db ->
            Stratos4ProStepsSampleProvider(watch, db.daoSession).addSample(Stratos4ProStepsSample().apply { timestamp = night + hour * 3_600_000L; steps = count })
        }
        // From 01:00 an hour each of light, deep, REM and awake (watch codes 2, 1, 4, 3), a heart rate every 10 minutes.
        GBApplication.acquireDB().use { db ->
            listOf(2, 1, 4, 3).forEachIndexed { i, code ->
                GenericSleepStageSampleProvider(watch, db.daoSession).addSample(GenericSleepStageSample().apply { timestamp = night + i * 3_600_000L; stage = code; duration = 60 })
            }
            (0 until 24).forEach { GenericHeartRateSampleProvider(watch, db.daoSession).addSample(GenericHeartRateSample().apply { timestamp = night + it * 600_000L; heartRate = 55 }) }
        }
        // 1000 steps at 11:00; the steps detail opened later reads this as its hero value.
        steps(10, 1000)
        // The watch's sync ends; that drops the details that earlier tests left cached.
        GB.signalActivityDataFinish(watch)

        val sleep = Robolectric.buildActivity(VitaBridgeMetricDetailActivity::class.java, VitaBridgeMetricDetailActivity.createIntent(app, TodayCardId.SLEEP, day)).setup()
        waitFor { sleep.get().rendered != null }
        val screen = sleep.get().window.decorView
        val chart = findChart(screen)!!
        // getLocationInWindow gives the chart's top-left corner in window coordinates, which are
        // the coordinates the decor view's dispatchTouchEvent expects.
        val at = IntArray(2).also(chart::getLocationInWindow)
        // The night runs 01:00-04:51, so REM (03:00-04:00) lies about two thirds across.
        screen.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, at[0] + chart.width * 0.65f, at[1] + chart.height / 2f, 0))
        // The scrub label names the stage and its hours, with an en dash between the two times.
        assertTrue(texts(screen).toString(), "REM sleep 03:00–04:00" in texts(screen))
        sleep.destroy()

        val detail = Robolectric.buildActivity(VitaBridgeMetricDetailActivity::class.java, VitaBridgeMetricDetailActivity.createIntent(app, TodayCardId.STEPS, day)).setup()
        waitFor { detail.get().rendered != null }
        // Only the 1000-step sample exists yet.
        assertEquals("1,000", detail.get().rendered!!.dayDetail.heroValue)
        // 500 more steps at 12:00, so the day's total becomes 1,500 once the screen reloads.
        steps(11, 500)
        GB.signalActivityDataFinish(watch)
        // Nothing reopens the detail; only the signal after the new sample can bring the total to
        // 1,500.
        waitFor { detail.get().rendered!!.dayDetail.heroValue == "1,500" }
        assertTrue(texts(detail.get().window.decorView).toString(), texts(detail.get().window.decorView).any { it.startsWith("1,500") })
        detail.destroy()
    }

    /**
     * Depth-first search that returns the first chart found, or null if there is none. Unlike
     * texts, it also descends into hidden views.
     */
    private fun findChart(view: View): VitaBridgeMetricMiniChartView? = when (view) {
        is VitaBridgeMetricMiniChartView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findChart(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun weightDetailListsTheWeighInsWithTheCarriedBodyFat() {
        val scale = GBDevice("C8:47:80:00:00:03", "Scale", null, DeviceType.YUNMAI_SCALE)
        app.deviceManager.add(scale)
        // A weigh-in at 07:00 local time, daysAgo days back, in epoch milliseconds. A null ohm
        // stores a sample with no impedance.
        fun sample(daysAgo: Long, kg: Float, ohm: Int?) = GenericWeightSample().apply {
            timestamp = LocalDate.now(zone).minusDays(daysAgo).atTime(7, 0).atZone(zone).toInstant().toEpochMilli()
            weightKg = kg
            impedanceOhm = ohm
        }
        GBApplication.acquireDB().use { db ->
            GenericWeightSampleProvider(scale, db.daoSession).addSamples(listOf(sample(5, 81.0f, 500), sample(1, 80.2f, null)))
        }
        val activity = Robolectric.buildActivity(
            VitaBridgeWeightDetailActivity::class.java,
            VitaBridgeWeightDetailActivity.createIntent(app, LocalDate.now(zone)),
        ).setup().get()
        waitFor { texts(activity.window.decorView).any { it.contains("80.2 kg") } }
        val shown = texts(activity.window.decorView)
        // The first visible text that contains 80.2 kg is taken as the newest weigh-in's entry.
        val latest = shown.first { it.contains("80.2 kg") }
        // The newest weigh-in measured no impedance, so its body fat is carried from the one before.
        assertTrue(latest, latest.contains("from "))
        // 80.2 − 81.0 = −0.8 kg. The expected text uses the minus sign character, not a hyphen.
        assertTrue(shown.toString(), shown.any { it.contains("Change −0.8 kg") })
    }
}
