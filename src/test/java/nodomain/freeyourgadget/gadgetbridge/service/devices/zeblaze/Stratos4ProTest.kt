/*
 * Checks a watch of type ZEBLAZE_STRATOS_4_PRO in two areas: its lights and its merged activity
 * samples. The light tests connect a Stratos4ProStandIn through the device service and switch
 * lights either by tapping a view found by its content description in ControlCenterv2, or through
 * onSendConfiguration after setting prefs. They then inspect the text commands the watch object
 * recorded. The sample test writes step, heart-rate and sleep-stage rows straight into the
 * database and reads them back through the coordinator's sample provider, which joins them by
 * timestamp.
 */
package nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.devices.GenericHeartRateSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.GenericSleepStageSampleProvider
import nodomain.freeyourgadget.gadgetbridge.devices.Stratos4ProStepsSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.GenericHeartRateSample
import nodomain.freeyourgadget.gadgetbridge.entities.GenericSleepStageSample
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.StandIns
import standins.Stratos4ProStandIn
import java.time.Duration

/** The Stratos 4 Pro: its lights from the device card, and its merged activity samples. */
@RunWith(RobolectricTestRunner::class)
class Stratos4ProTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() = StandIns.start(app)

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns only once the device reports INITIALIZED, so the light commands that follow go to a
     * live connection.
     */
    private fun connected(watch: Stratos4ProStandIn): GBDevice {
        val device = GBDevice(watch.address, watch.name, null, DeviceType.ZEBLAZE_STRATOS_4_PRO)
        app.deviceManager.add(device)
        GBApplication.deviceService(device).connect()
        idle()
        assertEquals(GBDevice.State.INITIALIZED, device.state)
        return device
    }

    /**
     * Depth-first search that checks the view itself before its children and descends only into
     * ViewGroups; it returns the first match in child order, or null when no view carries the
     * description.
     */
    private fun find(v: View, description: String): View? = if (v.contentDescription == description) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), description) } }

    @Test
    fun lightSwitchesFromTheDeviceCard() {
        val watch = Stratos4ProStandIn("E4:9A:30:00:00:01")
        connected(watch)
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Tab 2 is the one that shows the device card; the idle that follows lets its views be
        // built before the search.
        activity.navigateToVitaBridgeTab(2)
        idle()
        // The !! makes the test fail at once if the button is absent from the view tree.
        find(activity.window.decorView, "White light")!!.performClick()
        idle()
        // The watch has both opened its stream and switched the white light on, and exactly one
        // command has been recorded.
        assertTrue(watch.streamOpen && watch.whiteOn)
        assertEquals(listOf("LED W ON"), watch.commands)
        // The card redrew with the light's new icon; a second tap turns it off
        find(activity.window.decorView, "White light")!!.performClick()
        idle()
        assertEquals(false, watch.whiteOn)
        assertEquals(listOf("LED W ON", "LED W OFF"), watch.commands)
    }

    @Test
    fun lightLeftOnIsResentAndAStrobeToggles() {
        val watch = Stratos4ProStandIn("E4:9A:30:00:00:02")
        val device = connected(watch)
        // The red strobe period is stored as the string "500" before the red light is switched on,
        // so the strobe reads it when it starts.
        GBApplication.getDeviceSpecificSharedPrefs(device.address).edit().putString("stratos4pro_light_red_strobe_ms", "500").apply()
        GBApplication.deviceService(device).onSendConfiguration("stratos4pro_light_white")
        // Seven seconds holds sends at 0, 3 and 6 seconds, but not a fourth at 9.
        idle(7)
        // On at once, then the 3 s keepalive twice
        assertEquals(3, watch.commands.count { it == "LED W ON" })
        GBApplication.deviceService(device).onSendConfiguration("stratos4pro_light_red")
        // At a 500 ms period, 1.1 simulated seconds covers at least one on and one off command.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(watch.commands.containsAll(listOf("LED R ON", "LED R OFF")))
    }

    @Test
    fun samplesMergeStepsHeartRateAndTheSleepStageEachSecondFallsIn() {
        val device = GBDevice("E4:9A:30:00:00:03", "Stratos 4 Pro", null, DeviceType.ZEBLAZE_STRATOS_4_PRO)
        app.deviceManager.add(device)
        // t is in epoch seconds; rows are stored in milliseconds (t * 1000), while
        // getAllActivitySamples takes seconds as Int.
        val t = 1_700_000_000L
        GBApplication.acquireDB().use { db ->
            val s = db.daoSession
            Stratos4ProStepsSampleProvider(device, s).addSample(Stratos4ProStepsSample().apply { timestamp = t * 1000; steps = 42; distanceCm = 3000; activeCalories = 5 })
            GenericHeartRateSampleProvider(device, s).addSample(GenericHeartRateSample().apply { timestamp = t * 1000; heartRate = 61 })
            GenericHeartRateSampleProvider(device, s).addSample(GenericHeartRateSample().apply { timestamp = (t + 600) * 1000; heartRate = 55 })
            // Deep sleep for 30 minutes, starting before the window
            GenericSleepStageSampleProvider(device, s).addSample(GenericSleepStageSample().apply { timestamp = (t - 60) * 1000; stage = 1; duration = 30 })
        }
        // The window runs from t to t + 3600 seconds.
        val samples = GBApplication.acquireDbReadOnly().use { db ->
            device.deviceCoordinator.getSampleProvider(device, db.daoSession).getAllActivitySamples(t.toInt(), (t + 3600).toInt())
        }
        // Only the two seconds that have step or heart-rate rows come back; the sleep row's start
        // at t - 60 lies outside the window.
        assertEquals(listOf(t.toInt(), (t + 600).toInt()), samples.map { it.timestamp })
        assertEquals(42, samples[0].steps)
        assertEquals(61, samples[0].heartRate)
        assertEquals(ActivityKind.DEEP_SLEEP, samples[0].kind)
        // The row at t + 600 has no step record but still falls inside the sleep stage, so it
        // takes DEEP_SLEEP too.
        assertEquals(ActivityKind.DEEP_SLEEP, samples[1].kind)
        // The earliest sample is reported at t, not at the sleep row's start of t - 60.
        val first = GBApplication.acquireDbReadOnly().use { db -> device.deviceCoordinator.getSampleProvider(device, db.daoSession).firstActivitySample }
        assertEquals(t.toInt(), first.timestamp)
    }
}
