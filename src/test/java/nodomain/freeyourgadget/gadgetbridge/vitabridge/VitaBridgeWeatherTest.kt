/*
 * Covers the built-in weather: VitaBridgeWeatherWorker fetches a forecast from
 * WeatherServerStandIn and pushes it to a paired watch through the device service.
 * VitaBridgeWeatherWorker.evaluatePush decides whether a push happens. The stored latitude and
 * longitude set the place, and the settings tab's automatic-weather row schedules and cancels the
 * periodic "vitabridge_weather" work. The worker is run directly through
 * TestListenableWorkerBuilder with a trigger name. Afterwards the main looper is idled so that
 * pushes posted to it reach the watch.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWeatherPolicy.Trigger
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsTabFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import standins.WeatherServerStandIn
import standins.WeatherWatchStandIn
import java.time.Duration
import java.time.LocalTime

/** Weather: fetched from the forecast service, pushed to the watch through the device service. */
@RunWith(RobolectricTestRunner::class)
class VitaBridgeWeatherTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * A getter, so each read picks up the current default preferences.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() {
        StandIns.start(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The worker takes the forecast location from these stored coordinates.
        prefs.edit().putString("location_latitude", "48.137").putString("location_longitude", "11.575").apply()
    }

    /**
     * Idles the main looper for one second of virtual time, so delayed posts also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The trigger goes in by enum name, which is how the worker reads it from its input data.
     */
    private fun run(trigger: Trigger) = runBlocking {
        TestListenableWorkerBuilder<VitaBridgeWeatherWorker>(app).setInputData(workDataOf("trigger" to trigger.name)).build().doWork()
        idle()
    }

    @Test
    fun weatherIsFetchedAndPushedToTheWatchUnderThePushPolicy() {
        val watch = WeatherWatchStandIn("E4:AA:00:00:00:01").pair(app)
        idle()
        // The request count before this test, because the count carries over.
        val asked = WeatherServerStandIn.requests
        run(Trigger.MANUAL_REFRESH)
        val spec = watch.received.single()
        // Exactly one forecast request for the one push.
        assertEquals(asked + 1, WeatherServerStandIn.requests)
        // The place sent to the watch is the stored coordinates, each rounded to two decimals.
        assertEquals("48.14,11.58", spec.location)
        // Six daily forecasts, in addition to the current and hourly values.
        assertEquals(6, spec.forecasts.size)
        // Only a plausible range and the order of min and max are checked, because the forecast
        // values are not fixed.
        assertTrue(spec.currentTemp in 230..330 && spec.todayMinTemp <= spec.todayMaxTemp)
        assertTrue(spec.hourly.isNotEmpty())
        // A scheduled poll right after a push is throttled (or falls in the quiet hours): nothing
        // is fetched or sent
        run(Trigger.SCHEDULED_POLL)
        assertEquals(1, watch.received.size)
        assertEquals(asked + 1, WeatherServerStandIn.requests)
    }

    @Test
    fun pushPolicy() {
        val noon = LocalTime.NOON
        val hour = 3_600_000L
        // A manual refresh pushes even late at night and right after the last push.
        assertTrue(VitaBridgeWeatherWorker.evaluatePush(Trigger.MANUAL_REFRESH, 10 * hour, LocalTime.of(23, 30), 10 * hour, 120).shouldPush)
        // A city change at 06:29 with no earlier push is still held back by the quiet hours.
        assertEquals("quiet_hours", VitaBridgeWeatherWorker.evaluatePush(Trigger.CITY_CHANGED, 10 * hour, LocalTime.of(6, 29), 0, 120).reason)
        // A scheduled poll at noon only 1 h after the last push, with a 120-minute interval, is
        // throttled.
        assertEquals("throttled", VitaBridgeWeatherWorker.evaluatePush(Trigger.SCHEDULED_POLL, 10 * hour, noon, 9 * hour, 120).reason)
        // A reconnect pushes despite the same 1-hour gap.
        assertEquals("device_reconnected", VitaBridgeWeatherWorker.evaluatePush(Trigger.DEVICE_RECONNECTED, 10 * hour, noon, 9 * hour, 120).reason)
        // After 2 h the 120-minute interval counts as elapsed, so reaching the boundary is enough.
        assertEquals("interval_elapsed", VitaBridgeWeatherWorker.evaluatePush(Trigger.SCHEDULED_POLL, 10 * hour, noon, 8 * hour, 120).reason)
    }

    /**
     * Collects the text of the visible views in depth order, skipping hidden subtrees.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun turningAutomaticWeatherOnFetchesSchedulesAndShowsThePushedPlace() {
        WeatherWatchStandIn("E4:AA:00:00:00:02").pair(app)
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Tab index 3 opens the VitaBridge settings tab.
        main.navigateToVitaBridgeTab(3)
        idle()
        val tab = main.supportFragmentManager.fragments.filterIsInstance<VitaBridgeSettingsTabFragment>().single()
        val auto = tab.searchRows.getValue(nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeSettingsSearchIndex.Entry.WEATHER_AUTO)
        auto.performClick()
        // Waits up to about 2 s while the tab shows a refresh in progress.
        repeat(20) { if (tab.weather!!.refreshing) { Thread.sleep(100); idle() } }
        assertTrue(prefs.getBoolean("vitabridge_builtin_weather", false))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vitabridge_weather").get().single()
        // Scheduled: waiting for its period, or already on its first (throttled) poll
        assertTrue(work.periodicityInfo != null && !work.state.isFinished)
        // The last push shows its time and the place it was for
        assertTrue(texts(tab.requireView()).any { it.endsWith(" · 48.14,11.58") })

        // A second tap turns automatic weather off and cancels the unique work.
        auto.performClick()
        idle()
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("vitabridge_weather").get().single().state.isFinished)
    }
}
