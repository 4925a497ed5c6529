/*
 * Tests, under Robolectric, the cloud sign-in activity's email registration against
 * CloudServerStandIn, which is reset before every test and hands out the mailed codes through
 * mailbox(). Each test opens the activity in REGISTER mode with the server from prefs and
 * anonymous sign-in enabled. The form's three EditTexts are taken in layout order as email, code
 * and password. Buttons are clicked by their label, and waitFor polls the main looper while
 * network results arrive. One test follows the successful path through to the stored session, and
 * the other checks that a wrong code is refused and that resending waits for a cooldown.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudAuthCapabilities
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standins.CloudServerStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeCloudAuthActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    @Before
    fun start() {
        StandIns.start(app)
        CloudServerStandIn.reset()
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist once this
     * returns.
     */
    private fun open(mode: VitaBridgeCloudAuthActivity.Mode): VitaBridgeCloudAuthActivity {
        val intent = VitaBridgeCloudAuthActivity.createIntent(app, mode, VitaBridgePrefs(app).cloudServer, CloudAuthCapabilities(anonymousEnabled = true))
        return Robolectric.buildActivity(VitaBridgeCloudAuthActivity::class.java, intent).setup().get()
    }

    @Test
    fun registerWithEmailedCodeStoresTheSignedInSession() {
        val activity = open(VitaBridgeCloudAuthActivity.Mode.REGISTER)
        // The destructuring depends on edits returning at least three fields, in the order email,
        // code, password.
        val (email, code, password) = edits(activity)
        // The address is typed in mixed case, while every later lookup uses lower case. This shows
        // the address is lower-cased before the code is sent and before the session is stored.
        email.setText("Ada@Example.org")
        click(activity, activity.getString(R.string.vb_cloud_send_code))
        // The code is sent asynchronously, so the test waits until the server's mailbox for the
        // address holds it.
        waitFor { CloudServerStandIn.mailbox("ada@example.org") != null }
        code.setText(CloudServerStandIn.mailbox("ada@example.org"))
        password.setText("correct-horse")
        click(activity, activity.getString(R.string.vb_cloud_email_register_action))
        // The activity finishes only after it has set its result, so the checks below can read
        // that result.
        waitFor { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("ada@example.org", result.getStringExtra(VitaBridgeCloudAuthActivity.EXTRA_EMAIL_FULL))
        val session = VitaBridgeSecretStore(app).cloudV1Session()!!
        assertEquals("ada@example.org", session.emailFull)
        // The stored session must carry the id of the account the server created for this address.
        assertEquals(CloudServerStandIn.account("ada@example.org")!!.id, session.accountId)
        assertTrue(VitaBridgePrefs(app).cloudEnabled)
    }

    @Test
    fun wrongCodeIsRefusedAndResendWaitsForTheCooldown() {
        val activity = open(VitaBridgeCloudAuthActivity.Mode.REGISTER)
        val (email, code, password) = edits(activity)
        email.setText("bo@example.org")
        click(activity, activity.getString(R.string.vb_cloud_send_code))
        waitFor { CloudServerStandIn.mailbox("bo@example.org") != null }
        val sent = CloudServerStandIn.mailbox("bo@example.org")!!
        // Chooses a six-digit code that can never equal the one sent.
        code.setText(if (sent == "000000") "111111" else "000000")
        password.setText("correct-horse")
        click(activity, activity.getString(R.string.vb_cloud_email_register_action))
        // The activity must stay open with an error shown, and no session may be saved.
        waitFor { find(activity.window.decorView) { it is TextView && it.text.toString() == "Wrong or expired code" } != null }
        assertFalse(activity.isFinishing)
        assertEquals(null, VitaBridgeSecretStore(app).cloudV1Session())
        // The send button counts down the server's resend cooldown instead of sending again.
        assertTrue(find(activity.window.decorView) { it is TextView && it.text.startsWith("Resend in") } != null)
    }

    /**
     * Gathers every EditText in pre-order, hidden ones included.
     */
    private fun edits(activity: Activity): List<EditText> {
        val all = ArrayList<EditText>()
        fun walk(v: View) { if (v is EditText) all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        return all
    }

    /** Clicks the last shown button with [text]: the form's primary button follows the title and tabs of the same name. */
    private fun click(activity: Activity, text: String) {
        val buttons = ArrayList<View>()
        fun walk(v: View) { if (v is android.widget.Button && v.isShown && v.text.toString() == text) buttons += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        buttons.last().performClick()
        // One idle pass runs the handlers posted by the click. Results from the network come later
        // and need waitFor.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Makes up to 100 rounds of 50 ms, about 5 s of real time. It idles before each check so that
     * callbacks posted from worker threads are delivered, and throws an AssertionError if the
     * condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met")
    }

    /**
     * Returns the first matching view in pre-order, root included, or null when nothing matches.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
