/*
 * Drives the NX Wear B8 measurement flow against a NxWearB8StandIn band object with preset
 * readings. The first test starts from the device sheet's Measure entry and expects a result
 * dialog that hides its negative button and closes on its own. The second starts from the
 * heart-rate detail screen's live card. Both tests check that the band received exactly one
 * measurement request.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.nxwear

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeMetricDetailActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.NxWearB8StandIn
import standins.StandIns
import java.time.Duration
import java.time.LocalDate

/** The NX Wear B8 measurement dialog, opened from the device sheet, against the band's stand-in. */
@RunWith(RobolectricTestRunner::class)
class NxWearB8MeasurementTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Runs the main looper for the given number of simulated seconds, one by default; the dialog
     * test passes 5 to let the dialog close.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    @Test
    fun resultFromTheBandIsShownAndTheDialogClosesItself() {
        StandIns.start(app)
        // The band's preset readings, which the dialog should show formatted as asserted below.
        val band = NxWearB8StandIn("B8:00:00:00:00:01").apply { heartRate = 64; spo2 = 97; systolic = 121; diastolic = 79 }
        val device = GBDevice(band.address, band.name, null, DeviceType.NX_WEAR_B8)
        app.deviceManager.add(device)
        GBApplication.deviceService(device).connect()
        idle()
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        main.navigateToVitaBridgeTab(2)
        idle()
        // Walks up from the band's name to its clickable card, which opens the sheet.
        generateSequence(find(main.window.decorView, band.name)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Measure")!!.performClick()
        idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, band.measurements)
        // Heart rate, SpO2 and blood pressure are joined into a single line.
        assertNotNull(find(dialog.window!!.decorView, "64 bpm, SpO2 97 %, 121/79 mmHg"))
        // Once the result is in, the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        // Five simulated seconds later, the dialog has dismissed itself.
        idle(5)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun liveCardOfTheHeartRateDetailShowsTheBandsMeasurement() {
        StandIns.start(app)
        val band = NxWearB8StandIn("B8:00:00:00:00:02").apply { heartRate = 58 }
        val device = GBDevice(band.address, band.name, null, DeviceType.NX_WEAR_B8)
        app.deviceManager.add(device)
        GBApplication.deviceService(device).connect()
        idle()
        // The detail screen opens directly on today's HR card, with no navigation through the main
        // screen.
        val detail = Robolectric.buildActivity(
            VitaBridgeMetricDetailActivity::class.java,
            VitaBridgeMetricDetailActivity.createIntent(app, TodayCardId.HR, LocalDate.now()),
        ).setup().get()
        idle()
        find(detail.window.decorView, "Measure now")!!.performClick()
        idle()

        assertEquals(1, band.measurements)
        // Only the heart rate is set on this band, and the live card shows it as 58 bpm.
        assertNotNull(find(detail.window.decorView, "58 bpm"))
    }
}
