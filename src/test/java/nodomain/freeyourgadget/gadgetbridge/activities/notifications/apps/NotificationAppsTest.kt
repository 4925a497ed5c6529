/*
 * Robolectric tests of the per-app notification screens and of the storage they write through
 * NotificationAppRepository. Apps are registered with the shadow package manager, and each
 * activity is built with a package name extra. The tests tap rows, switches, dialogs and buttons
 * that they find by type and predicate. Writes finish asynchronously, so settle alternates idling
 * the main looper with short sleeps until the expected state shows, and stored reads a config back
 * from loadAppConfigs. The tests cover list order and the send switch, blocking several selected
 * apps, the filter mode and override choices, filter entries, two quick edits, and the
 * replacement-rule editor.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterMode
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppRepository
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppSendState
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppToggleOverride
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationAppsTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    private fun install(pkg: String, label: String) {
        // Each package gets a fixed label so its row can be found by that text.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
    }

    /** Lets the IO work and the main looper run until [done]. */
    private fun settle(done: () -> Boolean = { false }) {
        // At most 50 rounds of about 20 ms each, roughly one second of real time. It returns early
        // once done holds, and without a condition it runs every round.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Null when nothing has been stored for the package.
     */
    private fun stored(pkg: String) = NotificationAppRepository.loadAppConfigs().firstOrNull { it.packageName == pkg }

    @Test
    fun appListPutsChatAppsFirstAndItsSwitchStoresTheSendState() {
        install("com.example.flashlight", "Flashlight")
        install("org.telegram.messenger", "Telegram")
        val screen = Robolectric.buildActivity(NotificationAppListActivity::class.java).setup().get()
        val list = find<RecyclerView>(screen.window.decorView) { true }!!
        // The adapter holds more than the two app rows, so five items means the list has loaded.
        settle { (list.adapter?.itemCount ?: 0) >= 5 }
        val rows = (list.adapter as NotificationAppListAdapter).currentList.filterIsInstance<NotificationAppListItem.App>()
        // Telegram comes first even though it was installed second and sorts later alphabetically,
        // so the order is by app kind, not by name or install order.
        assertEquals(listOf("org.telegram.messenger", "com.example.flashlight"), rows.map { it.packageName })

        // One tap on Flashlight's switch turns sending off for that app.
        find<SwitchCompat>(row(list, "Flashlight")) { it.id == R.id.notification_app_switch }!!.performClick()
        settle { stored("com.example.flashlight") != null }
        assertEquals(NotificationAppSendState.DO_NOT_SEND, stored("com.example.flashlight")!!.sendState)
    }

    /** Lays the list out and returns the row labelled [label]. */
    private fun row(list: RecyclerView, label: String): View {
        // A RecyclerView creates its child rows only once it is measured and laid out; 1080 by
        // 4000 px holds every row in these tests.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { row -> find<TextView>(row) { it.text == label } != null }
    }

    @Test
    fun selectedAppsAreBlockedTogetherAndTheOthersKeepTheirState() {
        listOf("Flashlight", "Mail", "Shop").forEach { install("com.example.${it.lowercase()}", it) }
        val screen = Robolectric.buildActivity(NotificationAppListActivity::class.java).setup().get()
        val list = find<RecyclerView>(screen.window.decorView) { true }!!
        // Three apps plus the same three extra items seen in the first test.
        settle { (list.adapter?.itemCount ?: 0) >= 6 }
        // A long click starts selection with Flashlight picked, which brings up the row
        // checkboxes.
        row(list, "Flashlight").performLongClick()
        fun mailBox() = find<CompoundButton>(row(list, "Mail")) { it.id == R.id.notification_app_checkbox }!!
        settle { mailBox().isShown }
        // In selection mode a plain click on Mail's row checks its box.
        row(list, "Mail").performClick()
        settle { mailBox().isChecked }
        // The block button is matched by its string resource text.
        find<Button>(screen.window.decorView) { it.text == screen.getString(R.string.vb_notif_block_selected) }!!.performClick()
        settle { stored("com.example.mail") != null }
        assertEquals(NotificationAppSendState.DO_NOT_SEND, stored("com.example.flashlight")!!.sendState)
        assertEquals(NotificationAppSendState.DO_NOT_SEND, stored("com.example.mail")!!.sendState)
        // Shop was never selected, so nothing at all is stored for it, not even a default entry.
        assertNull(stored("com.example.shop"))
    }

    @Test
    fun appSettingsStoreTheFilterAndOfferTheOverrideChoices() {
        install("com.example.mail", "Mail")
        val screen = Robolectric.buildActivity(NotificationAppSettingsActivity::class.java,
            Intent().putExtra("packageName", "com.example.mail")).setup().get()
        // With no condition, settle runs all its rounds so the screen can finish loading.
        settle()
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        val mode = fragment.findPreference<ListPreference>("notif_app_filter_mode")!!
        // Calling the change listener stores the mode as a user's choice would, with the enum name
        // as the value.
        mode.callChangeListener(NotificationAppFilterMode.BLOCK_MATCHING.name)
        settle { stored("com.example.mail") != null }
        assertEquals(NotificationAppFilterMode.BLOCK_MATCHING, stored("com.example.mail")!!.filter.mode)
        // Each override offers default, on and off (slip: they had no entries).
        val privacy = fragment.findPreference<ListPreference>("notif_app_privacy")!!
        assertEquals(NotificationAppToggleOverride.entries.map { it.name }, privacy.entryValues.map { it.toString() })
    }

    @Test
    fun filterEntryAddedInTheDialogIsStoredAndListed() {
        val screen = Robolectric.buildActivity(NotificationAppFilterEntriesActivity::class.java,
            Intent().putExtra("packageName", "com.example.shop")).setup().get()
        settle()
        // The floating button opens the dialog for a new entry.
        find<View>(screen.window.decorView) { it.id == R.id.fab }!!.performClick()
        settle()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The surrounding spaces are there on purpose: the stored entry is trimmed to sale.
        find<EditText>(dialog.window!!.decorView) { true }!!.setText("  sale  ")
        dialog.findViewById<View>(android.R.id.button1).performClick()
        val list = find<RecyclerView>(screen.window.decorView) { true }!!
        // The on-screen list also shows the new entry.
        settle { (list.adapter?.itemCount ?: 0) == 1 }
        assertEquals(listOf("sale"), stored("com.example.shop")!!.filter.entries)
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun twoQuickEditsOfDifferentAppsAreBothStored() {
        // Two updates back to back with no wait in between. If the second started from a list read
        // before the first was saved, mail's change would be lost, and the assertions would catch
        // it.
        NotificationAppEditor.update("com.example.mail", {}) { copy(sendState = NotificationAppSendState.DO_NOT_SEND) }
        NotificationAppEditor.update("com.example.shop", {}) { copy(sendState = NotificationAppSendState.DO_NOT_SEND) }
        settle { stored("com.example.mail") != null && stored("com.example.shop") != null }
        assertEquals(NotificationAppSendState.DO_NOT_SEND, stored("com.example.mail")?.sendState)
        assertEquals(NotificationAppSendState.DO_NOT_SEND, stored("com.example.shop")?.sendState)
    }

    @Test
    fun replacementEditorPreviewsValidatesAndSavesTheRule() {
        // With index -1 the editor opens an empty rule, and saving adds it as the app's only
        // replacement.
        val editor = Robolectric.buildActivity(NotificationAppReplacementActivity::class.java,
            Intent().putExtra("packageName", "com.example.bank").putExtra("index", -1)).setup().get()
        fun field(id: Int) = editor.findViewById<EditText>(id)
        field(R.id.notification_app_replacement_pattern).setText("code (\\d+)")
        // $2 refers to a second group that the pattern does not have.
        field(R.id.notification_app_replacement_replacement).setText("code $2")
        field(R.id.notification_app_replacement_sample).setText("Your code 1234")
        val save = editor.findViewById<View>(R.id.fab_save)
        assertTrue(save.visibility != View.VISIBLE) // $2 names a group the pattern lacks
        // With no group reference the rule is valid again.
        field(R.id.notification_app_replacement_replacement).setText("code ***")
        // The preview applies the rule to the sample: code 1234 matches and becomes code ***.
        assertEquals("Your code ***", editor.findViewById<TextView>(R.id.notification_app_replacement_result).text.toString())
        save.performClick()
        settle { stored("com.example.bank") != null }
        // What is stored is the pattern as typed, not the preview.
        assertEquals("code (\\d+)", stored("com.example.bank")!!.replacements.single().pattern)

        val list = Robolectric.buildActivity(NotificationAppReplacementsActivity::class.java,
            Intent().putExtra("packageName", "com.example.bank")).setup().get()
        val rows = find<RecyclerView>(list.window.decorView) { true }!!
        // The list screen built afterwards loads the saved rule from storage.
        settle { (rows.adapter?.itemCount ?: 0) == 1 }
        assertEquals(1, rows.adapter!!.itemCount)
    }

    private fun all(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The first view of type T under root that matches, in depth-first order.
     */
    private inline fun <reified T : View> find(root: View, match: (T) -> Boolean): T? = all(root).filterIsInstance<T>().firstOrNull(match)
}
