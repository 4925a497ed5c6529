/*
 * Robolectric tests of GalleryActivity driving DjiCameraStandIn. openGallery connects the camera,
 * opens the Devices tab of ControlCenterv2 and taps the camera's row and the sheet's Gallery
 * entry. It then builds the gallery from the intent that entry started. The tests poll
 * GalleryViewModel state with waitFor, which idles the main looper and sleeps so that background
 * transfers can finish. They check the listed files, the thumbnail requests, a download written to
 * the pictures folder, and that a cancelled delete confirmation leaves a file selectable.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.gallery

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.LocalDateTime
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standins.DjiCameraStandIn
import standins.DjiCameraStandIn.Companion.jpeg
import standins.DjiCameraStandIn.Media
import standins.StandIns

/** The DJI camera's gallery, opened from the device sheet, against the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() = StandIns.start(app)

    /**
     * Polls the condition for up to 15 s of wall time and fails with the given label once that
     * deadline passes.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!condition()) {
            assertTrue("Timed out waiting for $what", System.currentTimeMillis() < until)
            // Each round moves the looper clock by 100 ms and sleeps 20 ms of real time for
            // threads that run off the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    /** Connects the camera and opens its gallery from its device sheet on the Devices tab. */
    private fun openGallery(camera: DjiCameraStandIn): GalleryActivity {
        val device = GBDevice(camera.address, camera.name, null, DeviceType.DJI_CAMERA)
        app.deviceManager.add(device)
        // Connecting first lets the idle below finish the connection before the main screen is
        // built.
        GBApplication.deviceService(device).connect()
        shadowOf(Looper.getMainLooper()).idle()
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Index 2 opens the Devices tab, where the camera's row is listed.
        main.navigateToVitaBridgeTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        // Climbs from the name label to its first clickable ancestor to open the device sheet.
        generateSequence(find(main.window.decorView, camera.name)!!) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "Gallery")!!.performClick()
        // The sheet starts the gallery through the main activity, so the gallery is built from the
        // intent recorded there. It is made visible so its views report themselves as shown.
        return Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
    }

    @Test
    fun listsTheCameraFilesWithThumbnailsAndDownloadsOne() {
        val day = LocalDateTime.of(2025, 3, 14, 10, 30, 42)
        // media[1] is the one the test treats as the video (flag true): it has a 300,000-byte
        // original, an extra image and the favourite mark, and its original is compared byte for
        // byte after the download.
        val camera = DjiCameraStandIn("60:60:1F:5A:00:10", mutableListOf(
            Media(day, false, jpeg(0xFF0000, 640), jpeg(0xFF0000, 64)),
            Media(day.plusMinutes(5), true, ByteArray(300_000) { (it % 251).toByte() }, jpeg(0x00FF00, 64), jpeg(0x00FF00, 320), favorite = true),
            Media(day.plusDays(1), false, jpeg(0x0000FF, 640), jpeg(0x0000FF, 64)),
        ))
        val gallery = openGallery(camera)
        val viewModel = ViewModelProvider(gallery)[GalleryViewModel::class.java]

        waitFor("the file list") { viewModel.state.value.complete }
        // The listed names keep the camera's media order.
        assertEquals(camera.media.map { it.name }, viewModel.state.value.files.map { it.name })
        assertEquals(listOf(false, true, false), viewModel.state.value.files.map { it.favorite })
        // A name ending in .thm.scr is requested for each of the three files.
        waitFor("the thumbnails") { camera.requested.count { it.endsWith(".thm.scr") } == 3 }
        // By the time all thumbnails are requested, exactly one acknowledgement has reached the
        // camera.
        assertEquals(1, camera.acks)

        val grid = gallery.findViewById<ViewGroup>(R.id.gallery_grid)
        // The video's cell is the one whose duration label is shown and reads 0:42.
        val video = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.gallery_file_duration)?.let { d -> d.isShown && d.text == "0:42" } == true }
        video.findViewById<View>(R.id.gallery_file_download).performClick()
        // Downloads go to the external pictures folder, in a subfolder named after the camera,
        // under the camera's file name.
        val target = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${camera.name}/${camera.media[1].name}")
        waitFor("the download") { target.exists() }
        assertArrayEquals(camera.media[1].original, target.readBytes())
        // Once the file exists locally, the cell hides its download button.
        waitFor("the downloaded mark") { !video.findViewById<View>(R.id.gallery_file_download).isShown }
    }

    @Test
    fun aFileIsSelectableAgainAfterTheDeleteConfirmationIsCancelled() {
        val camera = DjiCameraStandIn("60:60:1F:5A:00:10", mutableListOf(
            Media(LocalDateTime.of(2025, 3, 14, 10, 30, 42), false, jpeg(0xFF0000, 640), jpeg(0xFF0000, 64))))
        val gallery = openGallery(camera)
        val viewModel = ViewModelProvider(gallery)[GalleryViewModel::class.java]
        waitFor("the file list") { viewModel.state.value.complete }

        val grid = gallery.findViewById<ViewGroup>(R.id.gallery_grid)
        fun cell() = (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.findViewById<View>(R.id.gallery_file_download) != null }
        // A long click starts selection mode, whose action menu holds the delete item.
        cell().performLongClick()
        waitFor("the action mode") { all(gallery.window.decorView).any { it is ActionMenuView && it.menu.findItem(R.id.gallery_action_delete) != null } }
        // Runs delete by its identifier, as the action bar would.
        all(gallery.window.decorView).filterIsInstance<ActionMenuView>().first { it.menu.findItem(R.id.gallery_action_delete) != null }
            .menu.performIdentifierAction(R.id.gallery_action_delete, 0)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the negative button dismisses the confirmation, a fresh long click must select the
        // same file again.
        cell().performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly that one file is selected, compared by name.
        assertEquals(setOf(camera.media[0].name), viewModel.selectedFiles().map { it.name }.toSet())
    }

    /**
     * Every view under v in depth-first order, starting with v.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
}

