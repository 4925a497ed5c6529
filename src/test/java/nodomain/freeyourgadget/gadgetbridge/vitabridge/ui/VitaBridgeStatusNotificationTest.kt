/*
 * Checks that a device update broadcast makes the status notification show three things: the
 * device name with its connection state, the sum of today's stored step samples, and a single
 * Connect action. The test adds an unconnected device, stores two step samples for it and sends
 * the update intent. It then polls the posted notification, because the text can appear only after
 * several looper runs and real-time waits.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.devices.Stratos4ProStepsSampleProvider
import nodomain.freeyourgadget.gadgetbridge.entities.Stratos4ProStepsSample
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VitaBridgeStatusNotificationTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Reads whatever Robolectric's shadow NotificationManager holds under the builder's fixed id.
     * The result is null while nothing has been posted under that id.
     */
    private fun shown(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(VitaBridgeNotificationBuilder.NOTIFICATION_ID)

    @Test
    fun aDeviceChangeShowsItsStateAndTodaysStepsWithAConnectAction() {
        val device = GBDevice("E4:9A:30:00:00:21", "Stratos 4 Pro", null, DeviceType.ZEBLAZE_STRATOS_4_PRO)
        app.deviceManager.add(device)
        val now = System.currentTimeMillis()
        GBApplication.acquireDB().use { db ->
            val provider = Stratos4ProStepsSampleProvider(device, db.daoSession)
            // Both samples fall within the last minute, so they count for today, and 1200 + 34 =
            // 1234 is the total the text must show.
            provider.addSample(Stratos4ProStepsSample().apply { timestamp = now - 60_000; steps = 1200 })
            provider.addSample(Stratos4ProStepsSample().apply { timestamp = now; steps = 34 })
        }

        device.sendDeviceUpdateIntent(app)
        // Up to 200 rounds of main-looper idling and 20 ms sleeps give the notification time to be
        // rebuilt with the expected text.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shown()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() == "1234 steps today") return@repeat
            Thread.sleep(20)
        }
        val notification = shown()!!
        assertEquals("1234 steps today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The title joins the device name and its state with a middle dot. The device was never
        // connected, so the state reads Disconnected.
        assertEquals("Stratos 4 Pro · Disconnected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Connect"), notification.actions.map { it.title.toString() })
    }
}
