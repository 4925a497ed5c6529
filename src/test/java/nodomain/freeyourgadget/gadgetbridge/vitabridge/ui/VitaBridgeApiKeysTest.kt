/*
 * Walks the API key manager dialog through creating, copying and revoking a key against
 * CloudServerStandIn. A plain AppCompatActivity with the app theme hosts the dialogs. After
 * registration, the test opens showApiKeyManager and reaches each follow-up dialog through
 * ShadowDialog.getLatestDialog. Server calls finish off the main thread, so waitFor polls the
 * manager's key-count label while idling the looper. Each step is checked on both sides: the
 * account's keys on the server and the keys kept in VitaBridgeSecretStore.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import nodomain.freeyourgadget.gadgetbridge.vitabridge.AssistantPromptTemplate
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standins.CloudServerStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeApiKeysTest {

    @Test
    fun keyManagerCreatesCopiesAndRevokesKeysOnTheServer() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup, so it is in place when the activity is created.
        controller.get().setTheme(R.style.AppTheme)
        val activity = controller.setup().get()
        StandIns.start(activity)
        CloudServerStandIn.reset()
        // The server address comes from the default shared prefs key vb_cloud_server; !! needs
        // that preference to be set by this point.
        val client = VitaBridgeCloudClient(PreferenceManager.getDefaultSharedPreferences(activity).getString("vb_cloud_server", null)!!)
        client.sendEmailCode("kim@example.org", "register", null, "en")
        val session = client.registerWithEmail("kim@example.org", CloudServerStandIn.mailbox("kim@example.org")!!, "long-password", "UTC", "Pixel", null)
        val store = VitaBridgeSecretStore(activity)
        store.saveCloudV1Session(session)

        VitaBridgeCloudAuthDialogs.showApiKeyManager(activity, session, store, AssistantPromptTemplate.UNIVERSAL) {}
        val manager = ShadowDialog.getLatestDialog()
        // Registration leaves one key, so the count label first shows 1 and 1.
        waitFor { text(manager, activity.getString(R.string.vb_cloud_keys_count, 1, 1)) != null }

        // The manager's positive button opens the create dialog.
        click(manager.findViewById(android.R.id.button1))
        val create = ShadowDialog.getLatestDialog()
        // The first EditText in the create dialog takes the new key's label.
        find(create.window!!.decorView) { it is EditText }!!.let { (it as EditText).setText("Laptop") }
        click(create.findViewById(android.R.id.button1))
        // The count reaches 2 and 2 once the server holds the new key.
        waitFor { text(manager, activity.getString(R.string.vb_cloud_keys_count, 2, 2)) != null }

        val account = CloudServerStandIn.account("kim@example.org")!!
        val laptop = account.keys.single { it.label == "Laptop" }
        // The phone keeps the new key's full token, looked up by its id and prefix.
        assertEquals(laptop.token, store.findLocalMcpKey(laptop.id, laptop.prefix)!!.token)
        // The key's dialog copies the assistant prompt with the new key and the server's MCP address.
        click(text(ShadowDialog.getLatestDialog(), activity.getString(R.string.vb_cloud_copy_connect))!!)
        val prompt = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(prompt.contains(laptop.token) && prompt.contains("${session.server}/mcp"))

        // The new key is the one kept on this phone, so its row carries the "current" tag.
        val laptopTitle = "Laptop · " + activity.getString(R.string.vb_cloud_keys_current_tag)
        // Two parents up from the title is the row that also holds its revoke action.
        val laptopRow = text(manager, laptopTitle)!!.parent.parent as ViewGroup
        click(text(laptopRow, activity.getString(R.string.vb_cloud_keys_revoke_action))!!)
        // The confirmation dialog's positive button carries out the revoke.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        waitFor { text(manager, activity.getString(R.string.vb_cloud_keys_count, 1, 1)) != null }
        // Only the key made at registration, labelled Default, is left on the server.
        assertEquals(listOf("Default"), account.keys.map { it.label })
        // Revoking also drops the copy kept on the phone.
        assertNull(store.findLocalMcpKey(laptop.id, laptop.prefix))
    }

    /** Clicks the view, or the nearest ancestor that takes clicks (a capsule's label sits inside it). */
    private fun click(view: View) {
        var target = view
        // A view with no click listener hands the click to its parent, and the cast throws if the
        // root is reached without one.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Tries up to 100 times, 50 ms apart (about 5 s), and fails the test with AssertionError if
     * the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }

    private fun text(dialog: Dialog, value: String) = text(dialog.window!!.decorView, value)

    private fun text(root: View, value: String): View? = find(root) { it is TextView && it.text.toString() == value }

    /**
     * Searches depth first, checking each view before its children, and returns the first match or
     * null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
