/*
 * Checks that a sync timestamp is written to the default prefs only when an INITIALIZED device's
 * busy task ends. The test announces each state with sendDeviceUpdateIntent and idles the main
 * looper so the update is delivered. While busy, no entry exists; after unsetBusyTask and a second
 * update, the stored time is positive.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VitaBridgeDeviceSyncTrackerTest {
    @Test
    fun aDeviceThatFinishesItsSyncGetsItsSyncTimeStamped() {
        val app = ApplicationProvider.getApplicationContext<GBApplication>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The key holds the address in upper case while the device is built with a lower-case one,
        // so the stored key uses the upper-case form.
        val key = "vitabridge_last_device_sync_ms_AA:BB:CC:00:00:07"
        val watch = GBDevice("aa:bb:cc:00:00:07", "Watch", null, DeviceType.UNKNOWN)
        watch.state = GBDevice.State.INITIALIZED

        watch.busyTask = "Fetching activity data"
        watch.sendDeviceUpdateIntent(app)
        // idle() runs only the tasks due now, which is enough to deliver the update broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.contains(key))

        watch.unsetBusyTask()
        watch.sendDeviceUpdateIntent(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.getLong(key, 0) > 0)
    }
}
