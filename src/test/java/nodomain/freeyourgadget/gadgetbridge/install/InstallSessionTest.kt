/*
 * Runs FwAppInstallerActivity against GarminWatchStandIn watches paired through StandIns. Each
 * test writes a file into a temporary folder, opens the install screen on it and polls the status
 * line until preparation ends. The tests cover a ready Connect IQ app whose notification goes away
 * when the screen is destroyed, and sending the app with the install button. They also cover files
 * the watch refuses, and a watch without app management that accepts files only when its
 * install_unsupported_files preference is set.
 */
package nodomain.freeyourgadget.gadgetbridge.install

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.install.FwAppInstallerActivity
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCapability.CONNECTIQ_APP_MANAGEMENT
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCapability
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.GarminWatchStandIn
import standins.StandIns
import java.io.File
import java.nio.file.Files

/** Files picked for a device: prepared, checked against the device, installed and closed with the screen. */
@RunWith(RobolectricTestRunner::class)
class InstallSessionTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * A fresh temporary folder per test instance holds the picked files.
     */
    private val folder = Files.createTempDirectory("install").toFile()
    /**
     * A counter shared by watch() and prg. Each watch gets its own address ending, and a prg made
     * after it takes the new value in its name. JUnit creates a new instance per test, so it
     * restarts at 0; the address has room for one digit, which allows ten watches per test.
     */
    private var next = 0

    @Before
    fun start() = StandIns.start(app)

    private fun file(name: String, vararg bytes: Int) =
        Uri.fromFile(File(folder, name).apply { writeBytes(ByteArray(bytes.size) { bytes[it].toByte() } + ByteArray(64)) })

    /**
     * A file starting with the bytes these tests use as the prg header. Each read of this property
     * writes a new file.
     */
    private val prg get() = file("face${next}.prg", 0xD0, 0x00, 0xD0, 0x00)

    private fun watch(vararg capabilities: GarminCapability) =
        GarminWatchStandIn("C4:E2:5A:00:01:0${next++}", capabilities.toSet()).pair(app)

    /** The install screen's status line and its install button. */
    private fun screen(activity: FwAppInstallerActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    /**
     * Relies on layout order: the status line is child 0, and child 1 is the install button used
     * by the button test.
     */
    private fun status(activity: FwAppInstallerActivity) = screen(activity).getChildAt(0) as TextView

    /** Opens the install screen as the watch-face screen does and waits until the session leaves Preparing. */
    private fun install(watch: GarminWatchStandIn, uri: Uri): Pair<ActivityController<FwAppInstallerActivity>, String> {
        // The picked file is the intent's data, and the watch's device goes in the "device" extra.
        val controller = Robolectric.buildActivity(FwAppInstallerActivity::class.java,
            Intent(app, FwAppInstallerActivity::class.java).setData(uri).putExtra("device", watch.device)).setup()
        val status = status(controller.get())
        // Polls up to 1000 times, 20 ms apart, running the main looper each time. It returns the
        // first status that is neither empty nor the Preparing text, or whatever is shown after
        // about 20 s.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (status.text.isNotEmpty() && status.text != app.getString(R.string.install_preparing)) return controller to status.text.toString()
            Thread.sleep(20)
        }
        return controller to status.text.toString()
    }

    private fun notification(watch: GarminWatchStandIn) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(watch.device.address, 2)

    @Test
    fun aPickedAppIsPreparedCheckedOnTheConnectedWatchAndClosedWithTheScreen() {
        val watch = watch(CONNECTIQ_APP_MANAGEMENT)
        val (controller, text) = install(watch, prg)
        // The screen asked the device service to connect the watch; the check waited for it
        assertTrue(watch.device.isInitialized)
        // install_ready is formatted with 1, for the one file picked.
        assertEquals(app.getString(R.string.install_ready, 1), text)
        // The notification text mirrors the status line.
        assertEquals(text, notification(watch)!!.extras.getString("android.text"))
        // Destroying the screen ends the session, which removes its notification.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notification(watch))
        // A new screen without files finds no session to reattach to
        val again = Robolectric.buildActivity(FwAppInstallerActivity::class.java,
            Intent(app, FwAppInstallerActivity::class.java).putExtra("device", watch.device)).setup().get()
        // With no data in the intent and no session left, the status line stays empty.
        assertEquals("", status(again).text.toString())
    }

    @Test
    fun theInstallButtonSendsAReadyAppToTheWatchUntilItIsInstalled() {
        val watch = watch(CONNECTIQ_APP_MANAGEMENT)
        val uri = prg
        val (controller, _) = install(watch, uri)
        // The install button is enabled once the app is ready.
        val button = screen(controller.get()).getChildAt(1) as Button
        assertTrue(button.isEnabled)
        button.performClick()
        // The Installing text is set synchronously on click; the result only arrives after the
        // looper runs.
        assertEquals(app.getString(R.string.installing), status(controller.get()).text.toString())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.installation_successful), status(controller.get()).text.toString())
        // The watch received the whole file, padding included, as its only app.
        assertArrayEquals(File(uri.path!!).readBytes(), watch.apps.single())
    }

    @Test
    fun filesTheWatchCantTakeBlockTheSession() {
        val notCompatible = app.getString(R.string.fwinstaller_file_not_compatible_to_device)
        // no handler takes a file that isn't a Connect IQ app, nor one named .prg without its header
        assertEquals(notCompatible, install(watch(CONNECTIQ_APP_MANAGEMENT), file("face.zip", 0xD0, 0x00, 0xD0, 0x00)).second)
        assertEquals(notCompatible, install(watch(CONNECTIQ_APP_MANAGEMENT), file("face.prg", 0x50, 0x4B, 0x03, 0x04)).second)
        // a file that can't be read
        assertEquals(app.getString(R.string.installation_failed_),
            install(watch(CONNECTIQ_APP_MANAGEMENT), Uri.fromFile(File(folder, "gone.prg"))).second)
    }

    @Test
    fun aWatchWithoutAppManagementRefusesUnlessUnsupportedFilesAreAllowed() {
        // A watch without capabilities refuses even a prg with the expected header.
        assertEquals(app.getString(R.string.fwapp_install_device_not_supported), install(watch(), prg).second)
        val watch = watch()
        // The override is stored in the device's own preferences, keyed by its address, before the
        // screen opens.
        GBApplication.getDeviceSpecificSharedPrefs(watch.device.address).edit().putBoolean("install_unsupported_files", true).apply()
        // The file is accepted, but the ready text gains the warning on a second line.
        assertEquals(app.getString(R.string.install_ready, 1) + "\n" + app.getString(R.string.install_unsupported_files_warning),
            install(watch, prg).second)
    }
}
