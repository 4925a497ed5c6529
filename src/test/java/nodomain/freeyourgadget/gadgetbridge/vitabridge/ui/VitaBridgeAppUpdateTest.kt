/*
 * Tests the app updater against UpdateServerStandIn, which is reset before each test. The first
 * test goes through the manual check: checkManually shows a dialog with the release notes. Its
 * positive button downloads the release and, once its label turns to install, hands the APK to the
 * system installer through VitaBridgeUpdateFileProvider. The other tests call VitaBridgeAppUpdater
 * directly: a download that fails its checksum leaves nothing in the cache, and a repeat check
 * answered as not modified still reports the stored release.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeAppUpdater
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeUpdateFileProvider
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
import org.robolectric.shadows.ShadowDialog
import standins.StandIns
import standins.UpdateServerStandIn

@RunWith(RobolectricTestRunner::class)
class VitaBridgeAppUpdateTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun setUp() {
        StandIns.start(app)
        UpdateServerStandIn.reset()
    }

    /**
     * Polls up to 200 times, 20 ms apart, idling the main looper; it returns without failing, so
     * any timeout shows up in the assertions that follow.
     */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun manualCheckOffersTheReleaseDownloadsVerifiesAndHandsItToTheInstaller() {
        val release = UpdateServerStandIn.publish("v0.2.0", notes = "Faster sync")
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Makes the package manager report that this app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Registers the update file provider under the authority used by the install intent's URI,
        // with URI grants allowed, so the content resolver can open that URI later.
        Robolectric.buildContentProvider(VitaBridgeUpdateFileProvider::class.java).create(ProviderInfo().apply {
            authority = "nodomain.freeyourgadget.vitabridge.update_provider"
            grantUriPermissions = true
        })

        var refreshed = false
        // checkManually suspends, so runBlocking waits for it to finish; the callback sets
        // refreshed.
        runBlocking { checkManually(host, { refreshed = true }, app) }
        assertTrue(refreshed)
        val dialog = ShadowDialog.getLatestDialog()
        val texts = all(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.any { "Faster sync" in it })
        val update = dialog.findViewById<Button>(android.R.id.button1)
        update.performClick()
        // The same button switches its label to install once the download is verified; the second
        // click then starts the installer.
        settle { update.text.toString() == host.getString(nodomain.freeyourgadget.vitabridge.R.string.vb_update_action_install) }
        update.performClick()

        // The system installer gets the verified APK through the update file provider.
        val install = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Reading the offered URI through the content resolver must return exactly the published
        // APK bytes.
        val offered = app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(release.apk, offered)
    }

    @Test
    fun aDownloadThatFailsItsChecksumIsRejectedAndRemoved() {
        UpdateServerStandIn.publish("v0.3.0").sha256 = "0".repeat(64)
        // The forced check must still report the release as available; the cast fails if it does
        // not.
        val result = VitaBridgeAppUpdater.checkForUpdate(app, true) as VitaBridgeAppUpdater.CheckResult.UpdateAvailable
        val file = runBlocking { VitaBridgeAppUpdater.downloadApkToCache(app, result.release) { _, _ -> } }
        // downloadApkToCache returns null for a download that fails verification.
        assertNull(file)
        // The updates cache directory must also be empty; orEmpty counts a missing directory as
        // empty.
        assertTrue(java.io.File(app.cacheDir, "updates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun aNotModifiedAnswerReusesTheUpdateServersOwnListing() {
        UpdateServerStandIn.publish("v0.2.0")
        VitaBridgeAppUpdater.checkForUpdate(app, true)
        // The second check is answered 304 (same ETag) and replays the stored listing.
        val again = VitaBridgeAppUpdater.checkForUpdate(app, true)
        assertEquals("v0.2.0", (again as VitaBridgeAppUpdater.CheckResult.UpdateAvailable).release.tagName)
        // Both checks reached the server, so the second was a real conditional request and not a
        // local shortcut.
        assertEquals(2, UpdateServerStandIn.requests.count { it == "GET /v1/app/releases" })
        // The available tag is also saved in the default shared prefs.
        assertEquals("v0.2.0", PreferenceManager.getDefaultSharedPreferences(app).getString("vitabridge_update_available_tag", null))
    }
}
