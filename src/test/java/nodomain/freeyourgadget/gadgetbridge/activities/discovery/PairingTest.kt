/*
 * Robolectric tests of adding a scale from DiscoveryActivityV2 through to an initialized device,
 * using the StandIns classes started before each test. The first two tests drive the screen. A
 * scale advertises, the test taps its row and answers the companion chooser, and for the S400 also
 * the bind-key prompt. It then reads the device from the device manager. The third test feeds
 * events straight to DevicePairingViewModel and checks that its state holds once it has reached
 * the initialized phase.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.discovery

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.DevicePairingViewModel
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingEvent
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingPhase
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.PairingStep
import nodomain.freeyourgadget.gadgetbridge.activities.pairing.StepStatus
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.impl.GBDeviceCandidate
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.BluetoothRadioStandIn
import standins.CompanionChooserStandIn
import standins.StandIns
import standins.XiaomiS400StandIn
import standins.YunmaiScaleStandIn
import java.time.Duration

/** Adding a device from the discovery screen: found, associated, connected, initialized. */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Every test starts StandIns with the application before any Bluetooth work.
     */
    @Before
    fun start() = StandIns.start(app)

    /**
     * Moves the main looper's clock forward a second, so delayed tasks due in that span also run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun tap(root: View, text: String) {
        // Matches on the start of the text, so a row whose label goes on past the device name
        // still matches.
        fun find(v: View): View? = if (v is TextView && v.text.toString().startsWith(text)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Climbs from the label to its first clickable ancestor. The sequence ends at the root, so
        // first throws if no ancestor has a listener.
        generateSequence(find(root)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    @Test
    fun yunmaiScaleIsFoundAssociatedAndInitialized() {
        val scale = YunmaiScaleStandIn("D0:3E:7D:00:00:11")
        val activity = Robolectric.buildActivity(DiscoveryActivityV2::class.java).setup().get()
        // The advertisement, followed by idle, puts the scale's row on screen for the tap below.
        scale.advertise()
        idle()
        tap(activity.window.decorView, "YUNMAI-ISM2-W")
        // pick is asserted true, so the tap must have raised a chooser request for this address
        // that pick could answer.
        assertTrue(CompanionChooserStandIn.pick(app, scale.address))
        idle()
        val device = app.deviceManager.getDeviceByAddress(scale.address)!!
        assertEquals(DeviceType.YUNMAI_SCALE, device.type)
        assertEquals(GBDevice.State.INITIALIZED, device.state)
        assertTrue(scale.started)
        // Reaching the initialized state finishes the discovery screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun s400AsksForTheBindKeyBeforeConnecting() {
        val address = "C8:47:80:00:00:12"
        val key = "0f1e2d3c4b5a69788796a5b4c3d2e1f0"
        val activity = Robolectric.buildActivity(DiscoveryActivityV2::class.java).setup().get()
        // The weigh call makes the S400 show up in discovery; its numbers play no part in the
        // checks.
        XiaomiS400StandIn(address, key).weigh(70f, 60, 470f, 500f)
        idle()
        tap(activity.window.decorView, "Xiaomi Body Composition Scale S400")
        // Tapping the S400 opens a dialog that asks for the bind key before association.
        val prompt = ShadowDialog.getLatestDialog().window!!.decorView
        // Depth-first search for the first EditText in the dialog.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(prompt)!!.setText(key)
        // button1 is the dialog's positive button.
        prompt.findViewById<View>(android.R.id.button1).performClick()
        idle()
        CompanionChooserStandIn.pick(app, address)
        idle()
        // The typed key is stored in the device's own preferences under authkey, the key that the
        // settings screen also edits.
        assertEquals(key, GBApplication.getDeviceSpecificSharedPrefs(address).getString("authkey", null))
        assertEquals(GBDevice.State.INITIALIZED, app.deviceManager.getDeviceByAddress(address)!!.state)
    }

    @Test
    fun lateOrForeignEventsDoNotMoveAFinishedPairing() {
        val scale = YunmaiScaleStandIn("D0:3E:7D:00:00:13")
        val candidate = GBDeviceCandidate(BluetoothRadioStandIn.adapter.getRemoteDevice(scale.address), scale.address, scale.name, null)
        // The model is built without any activity, so the test controls the order of events.
        val model = DevicePairingViewModel(app, candidate)
        // Not associated: the association is declined, which skips the step and still connects
        model.onAssociationFinished()
        idle()
        // Finishing association without associating marks ASSOCIATE as SKIPPED, and pairing still
        // reaches Initialized after idling.
        assertEquals(StepStatus.SKIPPED, model.state.value.steps[PairingStep.ASSOCIATE])
        assertEquals(PairingPhase.Initialized, model.state.value.phase)
        model.dispatch(PairingEvent.ErrorReported("late", false))
        // An error and a disconnect that arrive after initialization must leave the phase at
        // Initialized.
        model.dispatch(PairingEvent.DeviceStateChanged(GBDevice.State.NOT_CONNECTED))
        assertEquals(PairingPhase.Initialized, model.state.value.phase)
    }
}
