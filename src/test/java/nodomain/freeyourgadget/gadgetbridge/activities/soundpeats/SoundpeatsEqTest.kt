/*
 * Robolectric tests of SoundpeatsEqEditorActivity driving SoundpeatsEarbudsStandIn. editor
 * connects the earbuds, opens their sheet on the Devices tab of ControlCenterv2 and taps Custom
 * EQ. It then builds the editor from the intent the main activity started. The tests drag a band
 * slider, import a text EQ file through the document picker, and save and reapply a preset from
 * the options menu. Each time they read the band gains the earbuds received.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.soundpeats

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.devices.soundpeats.SoundpeatsCustomEqStore
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.SoundpeatsEarbudsStandIn
import standins.StandIns
import java.io.File
import java.time.Duration

/** The SoundPEATS custom EQ editor, opened from the device sheet, against the earbuds stand-in. */
@RunWith(RobolectricTestRunner::class)
class SoundpeatsEqTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() = StandIns.start(app)

    /**
     * Moves the main looper forward a second, running the delayed tasks due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /**
     * Every view of the given type under v, starting with v, in depth-first order.
     */
    private fun <T : View> all(v: View, type: Class<T>): List<T> =
        (if (type.isInstance(v)) listOf(type.cast(v)!!) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    private fun editor(earbuds: SoundpeatsEarbudsStandIn): SoundpeatsEqEditorActivity {
        val device = GBDevice(earbuds.address, earbuds.name, null, DeviceType.SOUNDPEATS_EARBUDS)
        app.deviceManager.add(device)
        // Connected and idled before the main screen is built.
        GBApplication.deviceService(device).connect()
        idle()
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        main.navigateToVitaBridgeTab(2)
        idle()
        generateSequence(find(main.window.decorView, earbuds.name)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Custom EQ")!!.performClick()
        idle()
        // Made visible so the sliders have real sizes for the touch arithmetic below.
        return Robolectric.buildActivity(SoundpeatsEqEditorActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
    }

    @Test
    fun draggedBandIsSentToTheEarbudsWhenTheFingerLifts() {
        val earbuds = SoundpeatsEarbudsStandIn("AE:30:00:00:00:01")
        val editor = editor(earbuds)
        // The third slider, which drives bands[2].
        val slider = all(editor.window.decorView, SoundpeatsBandSlider::class.java)[2]
        val t = SystemClock.uptimeMillis()
        // A quarter down the track is +6 dB
        val y = slider.inset + (slider.height - 2 * slider.inset) * 0.25f
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, y, 0))
        // Down and move happen at the same y, and nothing is sent while the finger stays down.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10f, y, 0))
        idle()
        assertEquals(0, earbuds.framesReceived)
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10f, y, 0))
        idle()
        // Lifting the finger sends exactly one frame.
        assertEquals(1, earbuds.framesReceived)
        assertEquals(listOf(0, 0, 6, 0, 0, 0, 0, 0, 0), earbuds.bands)
        // Along with that band, the earbuds receive a master value of -2.
        assertEquals(-2, earbuds.master)
    }

    @Test
    fun importedFileIsRoundedAndItsExtraValuesLeftOut() {
        val earbuds = SoundpeatsEarbudsStandIn("AE:30:00:00:00:02")
        val editor = editor(earbuds)
        val file = File(app.cacheDir, "eq.txt").apply {
            // A preamp line and eleven PK filters: filter 1 at -2.6 dB and the other ten at 1.2
            // dB.
            writeText("Preamp: -3 dB\n" + (1..11).joinToString("\n") { "Filter $it: ON PK Fc ${it * 100} Hz Gain ${if (it == 1) "-2.6" else "1.2"} dB Q 1.41" })
        }
        find(editor.window.decorView, "Import EQ file")!!.performClick()
        val request = shadowOf(editor).nextStartedActivityForResult
        // The file's URI goes back as the picker's result.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // Nine bands are sent: -2.6 rounds to -3, each 1.2 rounds to 1, and filters 10 and 11 are
        // left out.
        assertEquals(listOf(-3, 1, 1, 1, 1, 1, 1, 1, 1), earbuds.bands)
        // Parsing keeps the file's exact filter gains without the preamp, so rounding happens only
        // when the values go to the earbuds.
        assertEquals(listOf(-2.6, 1.2), SoundpeatsCustomEqStore.parseEqTxt(file.readBytes()).take(2))
    }

    @Test
    fun savedPresetPickedFromTheMenuIsSentAndLabelled() {
        val earbuds = SoundpeatsEarbudsStandIn("AE:30:00:00:00:03")
        val editor = editor(earbuds)
        val gains = listOf(4, -3, 0, 0, 2, 0, 0, 0, -6)
        // A plain file with one gain per line is accepted as well.
        val file = File(app.cacheDir, "bass.txt").apply { writeText(gains.joinToString("\n")) }
        find(editor.window.decorView, "Import EQ file")!!.performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        find(editor.window.decorView, "Save as preset")!!.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        all(dialog.window!!.decorView, android.widget.EditText::class.java).single().setText("Bass")
        // Saving under the name Bass adds that name to the options menu.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        find(editor.window.decorView, "Reset to flat")!!.performClick()
        idle()
        // Reset sends nine zero gains, so applying the preset has to change them back.
        assertEquals(List(9) { 0 }, earbuds.bands)

        val menu = shadowOf(editor).optionsMenu
        // The preset is picked by its menu title.
        shadowOf(editor).clickMenuItem((0 until menu.size()).map { menu.getItem(it) }.single { it.title == "Bass" }.itemId)
        idle()
        assertEquals(gains, earbuds.bands)
        val labels = all(editor.window.decorView, TextView::class.java).map { it.text.toString() }.filter { it.endsWith(" dB") }
        // The first nine labels ending in dB show the preset's gains in band order.
        assertEquals(gains.map { "$it dB" }, labels.take(9))
    }
}
