package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.DeviceType
import nodomain.freeyourgadget.gadgetbridge.util.CompanionDeviceUtil
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.CompanionChooserStandIn

@RunWith(RobolectricTestRunner::class)
class VitaBridgeKeepAliveActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /**
     * Pre-order list of the root and all its descendants, including views that are not shown.
     */
    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(screen: VitaBridgeKeepAliveActivity) =
        all(screen.window.decorView).filterIsInstance<TextView>()

    /**
     * Runs the main looper's due messages without moving its clock, for up to 200 rounds with 20
     * ms sleeps. It returns quietly if done never holds.
     */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** Clicks the capsule that holds [label]. */
    private fun tap(label: View) {
        var view = label
        // Climbs from the label to the first clickable ancestor. If none is found, the cast fails
        // at the top, where the parent is no longer a View.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
    }

    /**
     * Reads the first "N step left" or "N steps left" number on the screen, or null if none is
     * shown.
     */
    private fun pending(screen: VitaBridgeKeepAliveActivity): Int? =
        texts(screen).firstNotNullOfOrNull { Regex("(\\d+) steps? left").find(it.text)?.groupValues?.get(1)?.toInt() }

    @Test
    fun confirmingAManualStepCountsItDoneAndAMissingAccessOpensItsSettings() {
        val screen = Robolectric.buildActivity(VitaBridgeKeepAliveActivity::class.java).setup().get()
        settle { pending(screen) != null }
        val before = pending(screen)!!

        tap(texts(screen).first { it.text == screen.getString(R.string.vb_keepalive_mark_done) })
        // One confirmed step should lower the count by exactly one.
        settle { pending(screen) == before - 1 }
        assertEquals(before - 1, pending(screen))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("vitabridge_keepalive_autostart_confirmed", false))

        // Notification access isn't granted here: its row's button opens the listener settings.
        val listenerRow = texts(screen).first { it.text == screen.getString(R.string.permission_listener_title) }
        var row = listenerRow.parent as ViewGroup
        // Widens from the label's parent until the subtree also holds a fix button, so the button
        // found belongs to this row.
        while (all(row).none { it is TextView && it.text == screen.getString(R.string.vb_keepalive_fix) }) row = row.parent as ViewGroup
        val fix = all(row).filterIsInstance<TextView>().first { it.text == screen.getString(R.string.vb_keepalive_fix) }
        tap(fix)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun linkingOffersTheUnlinkedDevicesAndLinksThePickedOne() {
        val watch = GBDevice("AA:BB:CC:00:27:01", "Stratos", null, DeviceType.UNKNOWN)
        val band = GBDevice("AA:BB:CC:00:27:02", "Band", null, DeviceType.UNKNOWN)
        app.deviceManager.add(watch)
        app.deviceManager.add(band)
        val screen = Robolectric.buildActivity(VitaBridgeKeepAliveActivity::class.java).setup().get()
        // The lookup runs again on each call, because the link label may be rebuilt after every
        // change.
        val link = { texts(screen).firstOrNull { it.text == screen.getString(R.string.vb_keepalive_link) } }
        settle { link() != null }

        tap(link()!!)
        tap(all(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text == "Band" })
        // pickIn reports whether a chooser was open and could pick the given address.
        assertTrue(CompanionChooserStandIn.pickIn(screen, band.address))
        settle { link() != null }
        assertEquals(screen.getString(R.string.vb_permissions_association_success, "Band"), ShadowToast.getTextOfLatestToast())
        assertTrue(CompanionDeviceUtil.isCompanionAssociated(app, band.address))

        // Only the watch is left unlinked: its link starts without the list.
        tap(link()!!)
        // Only the earlier list dialog has been shown, so this second link opened no new list.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertTrue(CompanionChooserStandIn.pickIn(screen, watch.address))
        settle { link() != null }
        assertEquals(screen.getString(R.string.vb_permissions_association_success, "Stratos"), ShadowToast.getTextOfLatestToast())
    }
}
