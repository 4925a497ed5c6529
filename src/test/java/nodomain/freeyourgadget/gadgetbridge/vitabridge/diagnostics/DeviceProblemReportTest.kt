/*
 * Tests the device problem report: starting a recording, doing something on the device, then
 * describing, previewing and sending the captured events to DiagnosticsServerStandIn. An unsent
 * report stays for retry, and the report can be edited and deleted. It also tests the pairing
 * screen's recording, the one-shot finish of VitaBridgeDiagnostics, and the permissions screen
 * reached from the device sheet. Screens are driven by finding views by their text and clicking
 * the nearest clickable ancestor. Background work is awaited by idling the main looper in bounded
 * loops.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.permissions.DevicePermissionsActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics.Outcome
import nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics.VitaBridgeDiagnostics.Stage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2
import org.json.JSONObject
import standins.CompanionChooserStandIn
import standins.DiagnosticsServerStandIn
import standins.YunmaiScaleStandIn
import standins.StandIns
import java.time.Duration

/** The device sheet's problem report (record, describe, preview, send) and permissions screen. */
@RunWith(RobolectricTestRunner::class)
class DeviceProblemReportTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() = StandIns.start(app)

    /**
     * Moves the main looper's clock forward, one second by default, and runs what falls due.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Visible text in depth order; edit fields are left out, so only labels and messages are
     * compared.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView && view !is EditText -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first search for the first TextView whose whole text matches exactly.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /**
     * The matched text view may not take clicks itself, so its parents are walked up to the first
     * one with a click listener.
     */
    private fun click(root: View, text: String) {
        generateSequence(find(root, text)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        idle()
    }

    /**
     * Set by fromDeviceSheet, because later steps reopen the same device sheet.
     */
    private lateinit var main: ControlCenterv2

    /** Opens the device's sheet on the Devices tab and taps one of its rows; returns the started intent. */
    private fun fromDeviceSheet(device: GBDevice, row: String): Intent {
        main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Tab index 2 is the Devices tab.
        main.navigateToVitaBridgeTab(2)
        idle()
        // Tapping the device row opens its sheet as a dialog; the row is then found in that
        // dialog's views.
        click(main.window.decorView, device.aliasOrName)
        click(ShadowDialog.getLatestDialog().window!!.decorView, row)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun recordedConnectionProblemIsDescribedPreviewedAndSent() {
        val device = GBDevice("C8:47:80:00:0D:01", "Bathroom S400", null, DeviceType.XIAOMI_SCALE_S400)
        device.firmwareVersion = "2.1.4"
        app.deviceManager.add(device)
        // The scale driver needs the bind key stored before it can connect.
        GBApplication.getDeviceSpecificSharedPrefs(device.address).edit().putString("authkey", "00112233445566778899aabbccddeeff").apply()
        GBApplication.deviceService(device).connect()
        val open = fromDeviceSheet(device, "Report a problem")

        // The intent from the sheet opens the diagnostics screen for this device.
        val recorder = Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup()
        click(recorder.get().window.decorView, "Start recording")
        // Starting a recording closes the screen, so the user can go back and reproduce the
        // problem.
        assertTrue(recorder.get().isFinishing)
        click(main.window.decorView, device.aliasOrName)
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        click(sheet, "Disconnect")
        click(sheet, "Connect")

        // Reopening with the same intent shows the captured events.
        val screen = Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup().get()
        idle()
        val root = screen.window.decorView
        click(root, "Describe the problem")
        // Walks the view tree level by level and collects the edit fields in order: the model
        // field first, then the description.
        val fields = generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().toList()
        // The model field is filled in from the device type's name.
        assertEquals("Xiaomi Body Composition Scale S400", fields[0].text.toString())
        fields[1].setText("It drops the connection after a minute")
        click(root, "Preview")
        click(root, "Show")
        assertTrue(texts(root).containsAll(listOf("Connection", "It drops the connection after a minute")))
        // Each " ms" line has its number and unit stripped to leave the label, so "seen after 120
        // ms" becomes "seen after".
        assertEquals(listOf("seen after", "started after", "succeeded after"), texts(root).filter { it.endsWith(" ms") }.map { it.substringBeforeLast(" ", "").substringBeforeLast(" ") })
        click(root, "Send report")
        // Waits up to about 5 s for the server to hold a report and for the confirmation to show.
        repeat(50) { if (DiagnosticsServerStandIn.reports.isEmpty() || texts(root).none { it.startsWith("Report sent") }) { Thread.sleep(100); idle() } }
        val report = DiagnosticsServerStandIn.reports.last()
        assertEquals("connection", report.getString("category"))
        assertEquals("2.1.4", report.getString("firmware"))
        // The installed version, as About and the update check name it
        assertEquals("0.1.0-beta.2", report.getString("app_version"))
        // The disconnect and reconnect give three events in order: observed, started, success.
        assertEquals(listOf("observed", "started", "success"), (0 until report.getJSONArray("events").length()).map { report.getJSONArray("events").getJSONObject(it).getString("outcome") })
        assertTrue(texts(root).contains("Report sent. Its number is ${report.getString("report_id")}."))
    }

    @Test
    fun unsentReportStaysForRetryAndCanBeDeletedAfterAnEdit() {
        val settings = androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
        // A loopback port with nothing listening, so each send fails.
        settings.edit().putString("vb_diagnostics_server", "https://127.0.0.1:1").apply()
        val open = Intent(app, VitaBridgeDiagnosticsActivity::class.java)
        val screen = Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup().get()
        idle()
        val root = screen.window.decorView
        // A failed send opens a new dialog; the loop waits until the latest dialog changes and
        // then closes it with OK.
        fun failed(tap: String) {
            val before = ShadowDialog.getLatestDialog()
            click(root, tap)
            repeat(50) { if (ShadowDialog.getLatestDialog() === before) { Thread.sleep(100); idle() } }
            click(ShadowDialog.getLatestDialog().window!!.decorView, "OK")
        }
        click(root, "Describe the problem")
        click(root, "Preview")
        failed("Send report")
        // After a failure the report stays and can be sent again.
        failed("Try again")
        click(root, "Edit")
        // The second edit field is the description, changed before the next preview.
        generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
            .flatten().filterIsInstance<EditText>().toList()[1].setText("It never syncs")
        click(root, "Preview")
        failed("Send report")
        click(root, "Delete")
        // button1 is the positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        // Deleting returns the screen to its start, where "Describe the problem" shows again.
        repeat(50) { if (find(root, "Describe the problem") == null) { Thread.sleep(100); idle() } }

        // With a reachable server, a new report goes through; the deleted one does not block it.
        settings.edit().putString("vb_diagnostics_server", DiagnosticsServerStandIn.url).apply()
        val next = Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup().get().window.decorView
        idle()
        click(next, "Describe the problem")
        click(next, "Preview")
        click(next, "Send report")
        repeat(50) { if (texts(next).none { it.startsWith("Report sent") }) { Thread.sleep(100); idle() } }
        assertTrue(texts(next).toString(), texts(next).any { it.startsWith("Report sent") })
    }

    @Test
    fun pairingScreenRecordsTheScanAndPairSteps() {
        val scale = YunmaiScaleStandIn("D0:3E:7D:00:0D:03")
        val discovery = Robolectric.buildActivity(DiscoveryActivityV2::class.java).setup().get()
        click(discovery.window.decorView, "Report a problem")
        val open = shadowOf(discovery).nextStartedActivity
        click(Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup().get().window.decorView, "Start recording")
        scale.advertise()
        idle()
        // The advertised scale shows up in discovery under its advertised name.
        click(discovery.window.decorView, "YUNMAI-ISM2-W")
        // Answers the companion device chooser with the scale's address, which lets pairing go on.
        CompanionChooserStandIn.pick(app, scale.address)
        idle()
        val screen = Robolectric.buildActivity(VitaBridgeDiagnosticsActivity::class.java, open).setup().get()
        idle()
        click(screen.window.decorView, "Describe the problem")
        click(screen.window.decorView, "Preview")
        val events = JSONObject(screen.previewedDraft!!).getJSONArray("events")
        // Scan, pair, connection and driver steps are recorded in the order they happened.
        assertEquals(listOf("scan observed", "pair started", "connection started", "connection success", "driver started", "pair success"),
            (0 until events.length()).map { events.getJSONObject(it).run { getString("stage") + " " + getString("outcome") } })
    }

    @Test
    fun finishedRecordingIsOneShotAndOnlyForItsDevice() {
        // Starts a recording directly, without going through the screen.
        VitaBridgeDiagnostics.recording = VitaBridgeDiagnostics.Recording(true, null, android.os.SystemClock.elapsedRealtime())
        VitaBridgeDiagnostics.record(Stage.SCAN, Outcome.OBSERVED, null)
        VitaBridgeDiagnostics.pairingStarted("AA:BB:CC:00:00:01", "Watch")
        VitaBridgeDiagnostics.pairingStarted("AA:BB:CC:00:00:02", "Other")
        VitaBridgeDiagnostics.record(Stage.SCAN, Outcome.OBSERVED, null)
        VitaBridgeDiagnostics.record(Stage.PAIR, Outcome.FAILED, "AA:BB:CC:00:00:02")
        // The capture for the first address has two events, a scan and then a pair, and takes its
        // model from the name passed with that address's pairingStarted.
        val capture = VitaBridgeDiagnostics.finish("AA:BB:CC:00:00:01", true)
        assertEquals("Watch", capture.model)
        assertEquals(listOf("scan", "pair"), (0 until capture.events.length()).map { capture.events.getJSONObject(it).getString("stage") })
        // Finishing again gives no events, because the first finish used up the recording.
        assertEquals(0, VitaBridgeDiagnostics.finish("AA:BB:CC:00:00:01", true).events.length())
    }

    @Test
    fun permissionsScreenGroupsTheNeededOneAndAnnouncesItsGrant() {
        val device = GBDevice("C8:47:80:00:0D:02", "Bathroom S400", null, DeviceType.XIAOMI_SCALE_S400)
        app.deviceManager.add(device)
        // Both Bluetooth permissions start out denied, so the screen lists them as needed.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        val open = fromDeviceSheet(device, "Permissions")
            .putExtra("needed_for", "Pairing").putStringArrayListExtra("needed", arrayListOf("BLUETOOTH"))
        val granted = mutableListOf<String>()
        // Collects the permission names that each grant broadcast carries.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) { granted += intent.getStringArrayListExtra("permissions")!! }
        }, android.content.IntentFilter("nodomain.freeyourgadget.gadgetbridge.action.PERMISSIONS_GRANTED"))
        val controller = Robolectric.buildActivity(DevicePermissionsActivity::class.java, open).setup()
        // The list's diff runs on a background thread
        fun shown(): List<String> {
            repeat(50) { Thread.sleep(20); idle() }
            return texts(controller.get().window.decorView)
        }
        val shown = shown()
        assertEquals("Needed for Pairing", shown.first())
        // The action bar names the device under the app's name
        assertTrue(shown.containsAll(listOf("VitaBridge", "Bathroom S400")))
        assertTrue(shown.contains("Grant recommended"))
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
        // Pause and resume make the screen check its permissions again, which finds the new grant.
        controller.pause().resume()
        idle()
        // The broadcast names the group, not the single Android permissions.
        assertEquals(listOf("BLUETOOTH"), granted)
        assertTrue(shown().contains("Granted"))
    }
}
