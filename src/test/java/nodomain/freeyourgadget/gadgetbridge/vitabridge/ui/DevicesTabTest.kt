/*
 * Drives the main screen's Devices tab under Robolectric, with the scales simulated by the
 * StandIns classes. Each test registers devices through added and lets the main looper run with
 * idle. It then builds ControlCenterv2, switches to tab index 2, and reads the visible text or
 * clicks rows by their label. The helpers texts and click walk the view tree from a decor view, so
 * they work the same on the activity and on its dialogs. start runs before every test, so each one
 * begins with the banner installed against the current application.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.DeviceDeleteActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ScalePowerMode
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeScalePowerManager
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.OkOkScaleStandIn
import standins.StandIns
import standins.XiaomiS400StandIn
import standins.XiaomiS800StandIn
import standins.YunmaiScaleStandIn
import java.time.Duration

/** The Devices tab of the main screen: the scales' weigh-ins, the device sheet and its actions. */
@RunWith(RobolectricTestRunner::class)
class DevicesTabTest {
    /**
     * The GBApplication that Robolectric creates for each test; the device manager, the prefs and
     * the banner all come from it.
     */
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * The authkey that added writes for every device and that the Xiaomi StandIns receive, so both
     * sides hold the same value.
     */
    private val key = "00112233445566778899aabbccddeeff"

    @Before
    fun start() {
        StandIns.start(app)
        // Each test's application is a new process to the app, but the banner's install flag is
        // a static that outlived the previous one
        VitaBridgeScaleBanner::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        // Runs install again now that the flag reads false; weighInShowsItsBannerOverTheOpenScreen
        // depends on the banner being in place.
        VitaBridgeScaleBanner.install(app)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs everything that falls due,
     * including delayed posts; the banner test passes 4 to outlast the banner.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Registers the device with the device manager and stores the shared authkey in its
     * per-address prefs, both before connect is called on its device service.
     */
    private fun added(address: String, name: String, type: DeviceType): GBDevice {
        val device = GBDevice(address, name, null, type)
        app.deviceManager.add(device)
        GBApplication.getDeviceSpecificSharedPrefs(address).edit().putString("authkey", key).apply()
        GBApplication.deviceService(device).connect()
        return device
    }

    /**
     * Collects the text of every shown TextView, depth first; a hidden group returns empty at
     * once, so nothing inside it is visited.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds the first TextView, depth first, whose text equals text exactly, clicks it and then
     * idles one second; the !! below fails the test when no such label is shown.
     */
    private fun click(root: View, text: String) {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(root)!!
        // A row's click listener sits on the row around its name
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    @Test
    fun eachScalesWeighInShowsOnTheDevicesTab() {
        // The Yunmai StandIn is created first so its address can be handed to added.
        val yunmai = YunmaiScaleStandIn("D0:3E:7D:00:00:04")
        added("C8:47:80:00:00:01", "Bathroom S400", DeviceType.XIAOMI_SCALE_S400)
        added("5C:E5:0C:00:00:02", "Hall S800", DeviceType.XIAOMI_SCALE_S800)
        added("A4:C1:38:00:00:03", "Gym OKOK", DeviceType.OKOK_SCALE)
        added(yunmai.address, "Bedroom Yunmai", DeviceType.YUNMAI_SCALE)
        idle()
        // Weigh-ins are sent only after idle has let the four connections settle; the S400 and
        // S800 StandIns take the same key the device prefs hold.
        XiaomiS400StandIn("C8:47:80:00:00:01", key).weigh(72.4f, 64, 480f, 512f)
        XiaomiS800StandIn("5C:E5:0C:00:00:02", key).weigh(65.3f)
        OkOkScaleStandIn("A4:C1:38:00:00:03").weigh(58.9f, 530f)
        yunmai.weigh(81.2f, 498, 21.5f)
        idle()

        // setup() carries the activity through create, start and resume, so the tab's views exist
        // before it is switched.
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Tab index 2 is the one these tests read as the Devices tab.
        activity.navigateToVitaBridgeTab(2)
        idle()
        val shown = texts(activity.window.decorView)
        for (kg in listOf("72.4", "65.3", "58.9", "81.2")) {
            // Each weight is matched as the start of a row's weigh-in line, so any text after "kg"
            // is allowed; the message prints the whole shown list on failure.
            assertTrue("$kg in $shown", shown.any { it.startsWith("Last weigh-in $kg kg") })
        }
        // All four added scales count as ready in the summary line.
        assertTrue(shown.contains("4 devices · 4 ready"))
    }

    @Test
    fun deviceSheetDisconnectsSetsScalePowerAndDeletes() {
        val device = added("C8:47:80:00:00:05", "Bathroom S400", DeviceType.XIAOMI_SCALE_S400)
        idle()
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        activity.navigateToVitaBridgeTab(2)
        idle()
        click(activity.window.decorView, "Bathroom S400")
        // The sheet's decor view is kept and reused for the later clicks, so the sheet has to stay
        // open after Disconnect and after the power choice.
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        click(sheet, "Disconnect")
        // The state change happens within click's one-second idle.
        assertEquals(GBDevice.State.NOT_CONNECTED, device.state)

        click(sheet, "Scale power")
        // This choice in the power dialog must be saved as ScalePowerMode.MANUAL in the
        // per-address policy that loadPolicy reads back.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Sleeping · wake by hand")
        assertEquals(ScalePowerMode.MANUAL, VitaBridgeScalePowerManager.loadPolicy(app, device.address).mode)

        click(sheet, "Delete device")
        // Delete device does not remove the device itself; it starts DeviceDeleteActivity, which
        // the test then builds from the captured intent.
        val delete = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceDeleteActivity::class.java.name, delete.component!!.className)
        Robolectric.buildActivity(DeviceDeleteActivity::class.java, delete).setup()
        // That activity shows its own confirmation dialog, whose button has the same label.
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Delete device")
        assertNull(app.deviceManager.getDeviceByAddress(device.address))
        // With its only device gone, the tab falls back to its empty-state text.
        assertTrue(texts(activity.window.decorView).contains("No devices yet. Tap + to add one."))
    }

    @Test
    fun readyDeviceThatFetchesNothingHasNoSyncButton() {
        added("A4:C1:38:00:00:08", "Gym OKOK", DeviceType.OKOK_SCALE)
        idle()
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        activity.navigateToVitaBridgeTab(2)
        idle()
        val shown = texts(activity.window.decorView)
        // A single OKOK scale counts as ready, yet no Sync button is shown for it.
        assertTrue(shown.contains("1 devices · 1 ready"))
        assertTrue("$shown", shown.none { it == "Sync" })
    }

    @Test
    fun weighInShowsItsBannerOverTheOpenScreen() {
        added("A4:C1:38:00:00:06", "Gym OKOK", DeviceType.OKOK_SCALE)
        added("5C:E5:0C:00:00:07", "Hall S800", DeviceType.XIAOMI_SCALE_S800)
        // The activity is left on its opening tab: the banner appears over whatever screen is
        // open.
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        idle()
        OkOkScaleStandIn("A4:C1:38:00:00:06").weigh(58.9f, 530f)
        idle()
        // The OKOK weigh-in, sent with two figures, gives the body composition banner; the
        // weight-only S800 weigh-in that follows gives the weight banner with its kg value.
        assertTrue(texts(activity.window.decorView).contains("Body composition recorded"))
        XiaomiS800StandIn("5C:E5:0C:00:00:07", key).weigh(65.3f)
        idle()
        val shown = texts(activity.window.decorView)
        assertTrue(shown.contains("Weight recorded") && shown.contains("65.3 kg"))
        idle(4)
        // Four seconds later the weight banner is gone, so it hides itself on a timer.
        assertTrue(texts(activity.window.decorView).none { it == "Weight recorded" })
    }

    @Test
    fun outletsCardOpensEachOutletsPanel() {
        val activity = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        activity.navigateToVitaBridgeTab(2)
        idle()
        val root = activity.window.decorView
        // Pairs each clickable view id with the outlet the opened screen must select; both the
        // webhook section and its primary button lead to WEBHOOK.
        val links = listOf(
            R.id.vb_outlet_cloud_section to VitaBridgeDataOutletsActivity.Outlet.SETUP,
            R.id.vb_outlet_webhook_section to VitaBridgeDataOutletsActivity.Outlet.WEBHOOK,
            R.id.vb_outlet_webhook_primary_btn to VitaBridgeDataOutletsActivity.Outlet.WEBHOOK,
            R.id.vb_outlet_jsonl_section to VitaBridgeDataOutletsActivity.Outlet.FILE,
        )
        for ((id, outlet) in links) {
            root.findViewById<View>(id).performClick()
            // nextStartedActivity takes each click's intent off the queue, so every pass reads
            // only the intent its own click started.
            val screen = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            assertEquals(outlet, screen.selectedOutlet)
        }
    }
}
