/*
 * Follows a watch face from a picked package file to the watch: it is imported into the phone
 * library, passed to FwAppInstallerActivity, installed, made current, and then the preinstalled
 * face is removed. The watch and band are modelled by HuaweiWatchStandIn and NxWearB8StandIn, and
 * StandIns.start runs before every test. Each screen is built from the intent the previous click
 * started, so the steps depend on running in order. A second test feeds HuaweiSupport a face list
 * split over two GATT notifications and checks that the stored snapshot holds the whole list.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2
import nodomain.freeyourgadget.gadgetbridge.activities.install.FwAppInstallerActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.service.devices.huawei.HuaweiSupport
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeWatchfaces
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import standins.BluetoothRadioStandIn
import standins.HuaweiWatchStandIn
import standins.NxWearB8StandIn
import standins.StandIns

/** The watch-face centre: a package imported into the phone library, installed on the watch and listed there. */
@RunWith(RobolectricTestRunner::class)
class WatchfaceCentreTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() = StandIns.start(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Flattens the view tree depth first, parent before children, including views that are not
     * shown.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Clicks the first view whose text matches exactly, or the nearest ancestor with a click
     * listener. first throws NoSuchElementException when nothing matches.
     */
    private fun click(root: View, text: String) =
        generateSequence(views(root).first { it is TextView && it.text.toString() == text }) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    /** A Huawei watch-face package for a 466*466 screen: description.xml and a cover under preview/. */
    private fun watchfacePackage(): File {
        // A 48 by 48 single-colour cover gives the library a bitmap preview to decode and show.
        val cover = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 120, 20)) }
        return File(app.cacheDir, "sunrise.hwt").apply {
            ZipOutputStream(outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("description.xml"))
                // The screen element is the value compatibility checks against the watch. This one
                // is accepted, while HWHD01 is refused further down.
                zip.write("<HwTheme><title>Sunrise</title><version>2.1</version><author>Test</author><screen>HWHD09</screen></HwTheme>".toByteArray())
                zip.putNextEntry(ZipEntry("preview/cover.png"))
                cover.compress(Bitmap.CompressFormat.PNG, 100, zip)
                // closeEntry ends the PNG entry, and leaving use closes the stream, which writes
                // the zip's central directory.
                zip.closeEntry()
            }
        }
    }

    @Test
    fun importedPackageIsCheckedInstalledOnTheWatchAndListedThere() {
        val watch = HuaweiWatchStandIn("00:9A:CD:14:00:01")
        val device = GBDevice(watch.address, watch.name, null, DeviceType.HUAWEI_WATCH)
        // Connected together with another device, as at the program's start
        val band = NxWearB8StandIn("B8:00:00:14:00:02").let { GBDevice(it.address, it.name, null, DeviceType.NX_WEAR_B8) }
        // Both devices are added and connected before any screen opens.
        listOf(band, device).forEach { app.deviceManager.add(it); GBApplication.deviceService(it).connect() }
        idle()
        // Registers FileProvider under the screenshot_provider authority with URI grants, so code
        // resolving that authority finds a provider in the test.
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "${app.packageName}.screenshot_provider"
            grantUriPermissions = true
        })

        // Devices tab, the watch's sheet, its watch faces: the watch lists its preinstalled face
        val main = Robolectric.buildActivity(ControlCenterv2::class.java).setup().get()
        // Tab index 2 is the devices tab.
        main.navigateToVitaBridgeTab(2)
        idle()
        click(main.window.decorView, watch.name)
        idle()
        click(ShadowDialog.getLatestDialog().window!!.decorView, "Watch faces")
        // The watch-face screen is built from the intent the sheet started, so it receives the
        // same extras the running app would pass.
        val deviceScreen = Robolectric.buildActivity(VitaBridgeWatchfaceActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        idle()
        assertTrue(texts(deviceScreen).contains("Classic"))

        // The phone library for this watch imports the picked package
        click(deviceScreen.window.decorView, "Install from the library")
        val library = Robolectric.buildActivity(VitaBridgeWatchfaceActivity::class.java, shadowOf(deviceScreen).nextStartedActivity).setup().visible().get()
        click(library.window.decorView, "Import")
        val request = shadowOf(library).nextStartedActivityForResult
        // Answers the picker request directly with a file Uri to the package built above.
        shadowOf(library).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(watchfacePackage())))

        // Stored under its content hash with its title and preview; made for this watch's screen, it goes to the installer
        var installer: Intent? = null
        // The import is stored and parsed in the background, so up to 100 rounds wait for both the
        // installer intent and the listed title. The installer intent is kept once found, since
        // nextStartedActivity removes each intent as it returns it.
        for (i in 0 until 100) {
            idle()
            installer = installer ?: generateSequence { shadowOf(library).nextStartedActivity }.firstOrNull { it.component?.className == FwAppInstallerActivity::class.java.name }
            if (installer != null && texts(library).contains("Sunrise")) break
            Thread.sleep(50)
        }
        assertNotNull(installer)
        val stored = VitaBridgeWatchfaces.directory(app).listFiles()!!.single()
        // The stored name is 64 lowercase hex characters, a 256-bit content hash, followed by the
        // package extension.
        assertTrue(stored.name.matches(Regex("[0-9a-f]{64}\\.hwt")))
        assertTrue(texts(library).any { "HWHD09" in it && "2.1" in it })
        assertNotNull(views(library.window.decorView).filterIsInstance<ImageView>().firstNotNullOfOrNull { (it.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap })
        // A package for another screen would have been refused
        assertEquals("The watch face is made for another screen", VitaBridgeWatchfaces.compatibility(device, "hwt", "HWHD01", app))

        // The installer sends it to the watch, which installs it; the device screen lists it
        val install = Robolectric.buildActivity(FwAppInstallerActivity::class.java, installer).setup().get()
        click(install.window.decorView, "Install")
        // Two idles let the transfer to the watch and the watch's reply both run.
        idle()
        idle()
        assertEquals(listOf("Classic", "Sunrise"), watch.faces.map { it.name })
        assertTrue(texts(deviceScreen).contains("Sunrise"))
        // The face the watch added under id "2" maps back to the stored file's name.
        assertEquals(stored.name, VitaBridgeWatchfaces.packageName(app, device.address, "2"))

        // The new face is set current, then the preinstalled one is removed from the watch
        click(deviceScreen.window.decorView, "Use")
        idle()
        assertEquals("Sunrise", watch.faces.single { it.current }.name)
        // Opens the overflow of the last row labelled More, picks the popup's first item, then
        // confirms with Remove from device.
        generateSequence(views(deviceScreen.window.decorView).last { it is TextView && it.text.toString() == "More" }) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.let { it.performIdentifierAction(it.getItem(0).itemId, 0) }
        views(ShadowDialog.getLatestDialog().window!!.decorView).last { it is TextView && it.text.toString() == "Remove from device" }.performClick()
        idle()
        assertEquals(listOf("Sunrise"), watch.faces.map { it.name })
        assertTrue(!texts(deviceScreen).contains("Classic"))
    }

    @Test
    fun watchFaceListSentOverSeveralNotificationsIsKept() {
        val device = GBDevice("00:9A:CD:14:00:03", "HUAWEI WATCH 5", null, DeviceType.HUAWEI_WATCH)
        val support = HuaweiSupport().apply { setContext(device, BluetoothRadioStandIn.adapter, app) }
        val gatt = BluetoothRadioStandIn.adapter.getRemoteDevice(device.address).connectGatt(app, false, object : BluetoothGattCallback() {})
        val notify = BluetoothGattCharacteristic(HuaweiSupport.UUID_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        val list = HuaweiSupport.frame(HuaweiSupport.LIST, """[{"id":"1","name":"Classic","version":"1.0","current":true,"factory":true}]""".toByteArray())
        // The frame is delivered as a 20-byte chunk and then the rest, so it has to be reassembled
        // before the list can be parsed.
        support.onCharacteristicChanged(gatt, notify, list.copyOfRange(0, 20))
        support.onCharacteristicChanged(gatt, notify, list.copyOfRange(20, list.size))
        assertEquals(listOf("Classic"), VitaBridgeWatchfaces.snapshot(app, device.address)!!.faces.map { it.name })
    }
}
