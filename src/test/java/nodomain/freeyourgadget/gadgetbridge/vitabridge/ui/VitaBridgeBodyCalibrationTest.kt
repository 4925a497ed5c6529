/*
 * Drives the tape-measure calibration on a scale's settings page from start to finish under
 * Robolectric. The test first sets up a profile, turns on Health Connect for the scale's address,
 * connects an OKOK scale and records an 80 kg, 500 ohm weigh-in. It then opens the "scale_power"
 * settings group and reaches the calibration dialog through the waist hint. In the dialog it
 * checks that an empty waist is refused, then saves waist and neck values. Finally it checks the
 * stored factor, the finished resync work, the body fat written to Health Connect and the redrawn
 * page. The helpers idle, find and texts are shared by every step, and each UI step is followed by
 * idle().
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.health.connect.datatypes.BodyFatRecord
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.HealthConnectStandIn
import standins.OkOkScaleStandIn
import standins.StandIns
import java.time.Duration
import java.time.LocalDate

/** The tape-measure calibration from a scale's settings page. */
@RunWith(RobolectricTestRunner::class)
class VitaBridgeBodyCalibrationTest {
    /**
     * Typed as GBApplication so that deviceManager and deviceService can be reached from it.
     */
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Advances the main looper's clock by 200 ms, which runs every task that is posted or delayed
     * within that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Collects views depth-first in pre-order, starting with the root. The list therefore follows
     * layout order, which is why fields[0] below is the waist field and fields[1] the neck field.
     */
    private fun <T : View> find(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { find(group.getChildAt(it), type) } } ?: emptyList())

    /**
     * Keeps only views whose isShown is true, so a validation message counts only once it has been
     * made visible.
     */
    private fun texts(view: View) = find(view, TextView::class.java).filter { it.isShown }.map { it.text.toString() }

    @Test
    fun savedTapeMeasuresGiveTheScaleFactorAndStartTheResync() {
        StandIns.start(app)
        // With SynchronousExecutor, enqueued workers run on the thread that enqueues them, so the
        // resync can finish inside the polling below.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The birth date is thirty years and one day ago, so the birthday has already passed and
        // the age is 30. commit() writes synchronously, so the values are in place before the
        // scale connects.
        prefs.edit().putString("activity_user_gender", "1").putString("activity_user_height_cm", "180")
            .putString("activity_user_date_of_birth", LocalDate.now().minusYears(30).minusDays(1).toString())
            .putBoolean("health_connect_enabled", true)
            .putStringSet("health_connect_devices_multiselect", setOf("A4:C1:38:00:00:08")).commit()
        // Grants every permission the app declares.
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app))
        // The address is the same one placed in the Health Connect device multiselect above.
        val scale = GBDevice("A4:C1:38:00:00:08", "Gym OKOK", null, DeviceType.OKOK_SCALE)
        app.deviceManager.add(scale)
        GBApplication.deviceService(scale).connect()
        idle()
        OkOkScaleStandIn(scale.address).weigh(80f, 500f)
        idle()

        val activity = Robolectric.buildActivity(
            VitaBridgeSettingsGroupActivity::class.java,
            VitaBridgeDialogs.createIntent(app, "scale_power", scale.address),
        ).setup().get()
        val hint = find(activity.window.decorView, TextView::class.java).first { it.text.startsWith("Measure your waist") }
        // Walks up from the hint text through its parents and clicks the first one that has a
        // click listener.
        generateSequence<View>(hint) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // A man's form asks for waist and neck only; without a waist it stays open.
        val fields = find(dialog, EditText::class.java)
        assertEquals(2, fields.size)
        // Pressing the positive button with empty fields must leave the dialog open.
        dialog.findViewById<View>(android.R.id.button1).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(texts(dialog).contains("Enter the waist in cm"))

        fields[0].setText("90")
        fields[1].setText("40")
        // Clears any earlier toast so that the loop below waits only for the one that this save
        // produces.
        ShadowToast.reset()
        dialog.findViewById<View>(android.R.id.button1).performClick()
        // Polls up to 100 times. Each round that still has no toast idles for 200 ms and sleeps 20
        // ms of real time, which lets work done off the main thread post its toast.
        repeat(100) { if (ShadowToast.getLatestToast() == null) { idle(); Thread.sleep(20) } }

        assertEquals("Calibration saved; body composition is being recalculated", ShadowToast.getTextOfLatestToast())
        assertEquals(90f, prefs.getFloat("vitabridge_body_cal_waist_cm", 0f))
        // Navy estimate 18.4 % on the 80 kg, 500 ohm weigh-in: k = 80 * 0.816 / 64.78 kg lean mass.
        assertEquals(1.008f, prefs.getFloat("vitabridge_body_cal_k", 0f), 0.001f)
        assertNotNull(prefs.getString("vitabridge_cloud_body_calibration_resync", null))
        // The resync ends and Health Connect holds the calibrated body fat, the tape's 18.4 %.
        repeat(100) { if (!WorkManager.getInstance(app).getWorkInfosForUniqueWork("HealthConnectBodyCompResync").get().single().state.isFinished) { idle(); Thread.sleep(50) } }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("HealthConnectBodyCompResync").get().single().state)
        // Exactly one BodyFatRecord must exist, and it must match the tape estimate to within 0.05
        // percentage points.
        assertEquals(18.4, HealthConnectStandIn.stored().filterIsInstance<BodyFatRecord>().single().percentage.value, 0.05)
        // The page redraws with the stored measurements.
        assertTrue(texts(activity.window.decorView).contains("Waist 90 cm · Neck 40 cm"))
    }
}
