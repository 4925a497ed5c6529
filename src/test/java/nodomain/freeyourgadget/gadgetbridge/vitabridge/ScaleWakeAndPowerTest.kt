/*
 * Exercises VitaBridgeScalePowerManager for a scale of type XIAOMI_SCALE_S400: the hardware scan
 * that reacts to its advertisement, the manual mode, the temporary wake, and the daily schedule
 * check. scale() only registers the device and its bind key. Whether the manager is watching is
 * read from the shadow LE scanner's active scans that carry a PendingIntent. Timing relies on
 * idling the Robolectric main looper, for example 181 seconds to pass the three-minute wake.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.BluetoothRadioStandIn
import standins.StandIns
import standins.XiaomiS400StandIn
import java.time.Duration
import java.time.LocalTime

@RunWith(RobolectricTestRunner::class)
class ScaleWakeAndPowerTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    private val key = "00112233445566778899aabbccddeeff"

    @Before
    fun start() = StandIns.start(app)

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The scale is registered but not connected; each test either connects it itself or expects
     * the power manager to do so.
     */
    private fun scale(address: String): GBDevice {
        val device = GBDevice(address, "S400", null, DeviceType.XIAOMI_SCALE_S400)
        app.deviceManager.add(device)
        GBApplication.getDeviceSpecificSharedPrefs(address).edit().putString("authkey", key).apply()
        return device
    }

    /**
     * Only scans that deliver results through a PendingIntent are counted, which leaves out
     * callback-based scans.
     */
    private fun pendingIntentScans() = shadowOf(BluetoothRadioStandIn.adapter.bluetoothLeScanner).activeScans.filter { it.pendingIntent() != null }

    @Test
    fun hardwareScanHandsTheAdvertisementToTheScaleAndWakesIt() {
        val device = scale("C8:47:80:00:01:01")
        VitaBridgeScalePowerManager.syncHardwareScanWatch(app)
        // One PendingIntent scan with one filter for the one registered scale.
        assertEquals(1, pendingIntentScans().single().scanFilters().size)

        XiaomiS400StandIn(device.address, key).weigh(70.1f, 61, 470f, 505f)
        // The test never calls connect(), so the INITIALIZED state checked below comes from the
        // advertisement alone.
        idle()
        // The receiver parsed the weigh-in and connected the idle scale
        val stored = GBApplication.acquireDbReadOnly().use { GenericWeightSampleProvider(device, it.daoSession).getAllSamples(0, Long.MAX_VALUE) }
        assertEquals(70.1f, stored.single().weightKg, 0.01f)
        assertEquals(GBDevice.State.INITIALIZED, device.state)
    }

    @Test
    fun manualModeDisconnectsAndATemporaryWakeConnectsForThreeMinutes() {
        val device = scale("C8:47:80:00:01:02")
        GBApplication.deviceService(device).connect()
        idle()
        // The stored policy for this address, with only the mode changed to MANUAL.
        val manual = VitaBridgeScalePowerManager.loadPolicy(app, device.address).copy(mode = ScalePowerMode.MANUAL)
        VitaBridgeScalePowerManager.updateDevicePolicy(app, device, manual)
        idle()
        // MANUAL both drops the connection and removes the hardware scan.
        assertEquals(GBDevice.State.NOT_CONNECTED, device.state)
        assertTrue(pendingIntentScans().isEmpty())

        VitaBridgeScalePowerManager.triggerTemporaryWake(app, device)
        idle()
        assertEquals(GBDevice.State.INITIALIZED, device.state)
        assertEquals(1, pendingIntentScans().size)
        // 181 seconds is just over three minutes, so the wake has expired: the scale disconnects
        // and its scan is removed.
        idle(181)
        assertEquals(GBDevice.State.NOT_CONNECTED, device.state)
        assertTrue(pendingIntentScans().isEmpty())
    }

    @Test
    fun scheduledWindowsWrapAroundMidnightAndEndExclusive() {
        // The morning window is off; the evening one starts at minute 1320 (22:00) and ends at
        // minute 90 (01:30), an end below its start, so it wraps past midnight.
        val policy = VitaBridgeScalePowerManager.loadPolicy(app, null).copy(
            mode = ScalePowerMode.SCHEDULED_DAILY, morningEnabled = false, eveningStartMinute = 22 * 60, eveningEndMinute = 90,
        )
        // The final 0L stands for no temporary wake, as the 1L in the last assertion shows.
        fun at(h: Int, m: Int) = VitaBridgeScalePowerManager.shouldAllowReconnectAt(policy, 0L, LocalTime.of(h, m), 0L)
        assertTrue(at(23, 30))
        assertTrue(at(0, 30))
        // 01:30 is the end minute 90 itself, and the end is exclusive, so it is refused; 23:30 and
        // 00:30 lie inside, noon outside.
        assertFalse(at(1, 30))
        assertFalse(at(12, 0))
        // A temporary wake overrides the schedule
        assertTrue(VitaBridgeScalePowerManager.shouldAllowReconnectAt(policy, 0L, LocalTime.NOON, 1L))
    }
}
