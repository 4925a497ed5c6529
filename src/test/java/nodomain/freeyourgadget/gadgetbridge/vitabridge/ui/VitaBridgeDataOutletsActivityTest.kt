/*
 * Tests the panels of the data outlets screen under Robolectric. The file panel keeps a picked
 * folder and has an on/off switch. The webhook panel is set up from pasted JSON and sends a test
 * ping to WebhookReceiverStandIn. The cloud panel creates an anonymous account, signs out, and
 * logs back in with a recovery code, both wrong and right. The last test checks that a text dialog
 * does not block the keyboard. setUp makes WorkManager synchronous, resets the receiver and grants
 * only read permissions. The shared helpers find views by predicate, click through to a clickable
 * ancestor and poll the main looper.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSafExportSettingsActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import standins.CloudServerStandIn
import standins.DocumentTreeStandIn
import standins.HealthConnectStandIn
import standins.StandIns
import standins.WebhookReceiverStandIn

@RunWith(RobolectricTestRunner::class)
class VitaBridgeDataOutletsActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()
    /**
     * An object whose state outlives a single test, which is why setUp resets it.
     */
    private val receiver = WebhookReceiverStandIn

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start(app)
        receiver.reset()
        HealthConnectStandIn.grant(app, HealthConnectStandIn.declared(app).filter { "READ_" in it })
    }

    @Test
    fun outletsAreTurnedOnAndOffAndSetUpInTheirPanels() {
        // The "file" argument opens the screen with the file panel shown.
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java,
            VitaBridgeDataOutletsActivity.createIntent(app, "file")).setup().get()
        val prefs = VitaBridgePrefs(app)

        // File panel: the picked folder is kept and turns the file outlet on.
        click(text(activity, "Export folder")!!)
        // Delivers the folder pick as the activity's result. Idling afterwards lets the activity
        // handle it.
        DocumentTreeStandIn.pickFolder(activity, File(DocumentTreeStandIn.root, "Download/VitaBridge"))
        ShadowLooper.idleMainLooper()
        assertTrue(prefs.safEnabled)
        assertTrue(texts(activity).any { it.startsWith("Internal storage/Download/VitaBridge") })
        // The first SwitchCompat in pre-order is taken as the file outlet's switch, and clicking
        // it turns the outlet off.
        click(find(activity.window.decorView) { it is SwitchCompat }!!)
        assertFalse(prefs.safEnabled)
        // Its advanced rows lead to the file outlet's settings screen.
        click(text(activity, "Advanced")!!)
        click(text(activity, "All settings of this outlet")!!)
        // The Advanced row must start the file outlet's own settings activity.
        assertEquals(VitaBridgeSafExportSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Webhook panel: settings pasted from the receiver are applied and tested quietly.
        receiver.secret = "s3cret"
        click(text(activity, "Webhook")!!)
        click(text(activity, "Paste webhook settings")!!)
        val paste = ShadowDialog.getLatestDialog()
        (find(paste.window!!.decorView) { it is EditText } as EditText)
            .setText("{\"url\": \"${receiver.url}\", \"secret\": \"s3cret\", \"interval\": 30}")
        // The first button applies the paste, and the second confirms the dialog that follows it.
        click(paste.findViewById(android.R.id.button1))
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        // Waits until a request carrying the test_ping event header has arrived and the panel has
        // cleared testingWebhook.
        waitFor { receiver.received.any { it.headers["x-vitabridge-event"] == "test_ping" } && !activity.testingWebhook }

        assertTrue(prefs.webhookEnabled)
        assertEquals(receiver.url, prefs.webhookUrl)
        assertEquals(30, prefs.webhookIntervalMinutes)
        assertEquals("s3cret", VitaBridgeSecretStore(app).hmacSecret)
        assertEquals(0, receiver.rejected)
        // The webhook's lamp shows the delivery.
        assertTrue(texts(activity).any { it.startsWith("Synced · ") })
    }

    @Test
    fun anonymousAccountLogsInWithItsRecoveryCodeOnTheCloudPanel() {
        val server = VitaBridgePrefs(app).cloudServer
        // Registers an anonymous account straight through the client, which yields an account id
        // and a recovery code.
        val account = VitaBridgeCloudClient(server).register("UTC", "Old phone", null)
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        // The panel fills in asynchronously, so the test waits for the login entry to appear.
        waitFor { text(activity, "Log in with recovery code") != null }

        // The recovery details as copied from the other phone: the id, then the code in small letters.
        logIn(activity, account.accountId, account.recoveryCode!!.lowercase())

        val session = VitaBridgeSecretStore(app).cloudV1Session()!!
        assertEquals(account.accountId, session.accountId)
        assertTrue(VitaBridgePrefs(app).cloudEnabled)
    }

    @Test
    fun anonymousAccountIsMadeWithoutInviteCodeAndLogsBackInWithItsRecoveryCode() {
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java).setup().get()
        // The invite field is left empty, and Create is then confirmed.
        waitFor { text(activity, "Create") != null }
        // The invite code is optional: Create with the field left empty.
        click(text(activity, "Create")!!)
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        // Waits until both the setup flag and the sync flag have been cleared.
        waitFor { !activity.configuringCloud && !activity.syncingCloud }
        val accountId = VitaBridgeSecretStore(app).cloudV1Session()!!.accountId
        // The account on the server has no email, so it is an anonymous account.
        assertNull(CloudServerStandIn.account(accountId)!!.email)

        // Cloud account: Recovery code copies the id and code, then Sign out.
        click(text(activity, "Cloud account")!!)
        // Builds the account activity from the intent that the outlets screen started.
        val account = Robolectric.buildActivity(VitaBridgeAccountActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        click(find(account.window.decorView) { it is TextView && it.text.toString() == "Recovery code" }!!)
        // The clipboard holds the id and the code separated by a newline. The destructuring takes
        // the first two parts.
        val (copiedId, code) = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.split("\n")
        click(find(account.window.decorView) { it.contentDescription?.toString() == "Sign out" }!!)
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1))
        // After sign-out the session is gone and the outlets panel offers the recovery login
        // again.
        waitFor { VitaBridgeSecretStore(app).cloudV1Session() == null && text(activity, "Log in with recovery code") != null }

        // A well-formed but wrong code brings a toast and leaves no session behind.
        logIn(activity, copiedId, "1111-1111-1111-1111")
        assertEquals("Wrong account id or recovery code", ShadowToast.getTextOfLatestToast())
        assertNull(VitaBridgeSecretStore(app).cloudV1Session())
        logIn(activity, copiedId, code)
        assertEquals(accountId, VitaBridgeSecretStore(app).cloudV1Session()!!.accountId)
    }

    @Test
    fun aTextDialogLetsTheKeyboardUp() {
        val activity = Robolectric.buildActivity(VitaBridgeDataOutletsActivity::class.java,
            VitaBridgeDataOutletsActivity.createIntent(app, "file")).setup().get()
        click(text(activity, "Webhook")!!)
        click(text(activity, "Paste webhook settings")!!)
        // The FLAG_ALT_FOCUSABLE_IM bit must be clear, so the soft keyboard can open for the
        // dialog's text field.
        assertEquals(0, ShadowDialog.getLatestDialog().window!!.attributes.flags and WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }

    /** Log in with recovery code on the Cloud panel, and wait until the panel has tried it. */
    private fun logIn(activity: VitaBridgeDataOutletsActivity, accountId: String, recoveryCode: String) {
        click(text(activity, "Log in with recovery code")!!)
        val form = ShadowDialog.getLatestDialog()
        val fields = ArrayList<EditText>()
        // A predicate that always returns false walks the whole tree and collects every EditText
        // in order: the account id first, then the code.
        find(form.window!!.decorView) { if (it is EditText) fields.add(it); false }
        fields[0].setText(accountId)
        fields[1].setText(recoveryCode)
        click(form.findViewById(android.R.id.button1))
        // configuringCloud clears whether the login succeeds or fails, so callers check the
        // outcome themselves.
        waitFor { !activity.configuringCloud }
    }

    private fun click(view: View) {
        var target = view
        // Climbs to the first ancestor that has a click listener. This fails at the root if there
        // is none.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Includes every TextView, hidden or shown.
     */
    private fun texts(activity: VitaBridgeDataOutletsActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view is TextView) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun text(activity: VitaBridgeDataOutletsActivity, value: String): View? =
        find(activity.window.decorView) { it is TextView && it.text.toString() == value }

    /**
     * Returns the first match in pre-order, root included, or null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * Makes up to 600 rounds of 100 ms, about 60 s, idling before each check.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(600) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(100)
        }
        throw AssertionError("condition not met")
    }
}
