/*
 * Tests the account screen against CloudServerStandIn. signUp registers a fresh account with an
 * emailed code, stores the session in VitaBridgeSecretStore and turns cloud on. Each test then
 * taps a capsule on VitaBridgeAccountActivity and confirms the dialog's positive button. Because
 * the session work finishes off the main thread, the test polls, idling the main looper between 50
 * ms sleeps up to 200 times, until the stored session changes. Results are checked both in the
 * phone's stores and on the server through the client.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.vitabridge.CloudV1Session
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeCloudClient
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgePrefs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeSecretStore
import nodomain.freeyourgadget.vitabridge.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import standins.CloudServerStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeAccountActivityTest {
    private val app = ApplicationProvider.getApplicationContext<GBApplication>()

    /** Registers an account on the cloud stand-in and signs the phone in with it. */
    private fun signUp(email: String): Pair<VitaBridgeCloudClient, CloudV1Session> {
        StandIns.start(app)
        // Resetting the server for each sign-up means the mailbox holds only this account's code.
        CloudServerStandIn.reset()
        val client = VitaBridgeCloudClient(VitaBridgePrefs(app).cloudServer)
        client.sendEmailCode(email, "register", null, "en")
        // The code is read back from the mailbox and used to register; !! fails if no code was
        // sent.
        val session = client.registerWithEmail(email, CloudServerStandIn.mailbox(email)!!, "long-password", "UTC", "Pixel", null)
        VitaBridgeSecretStore(app).saveCloudV1Session(session)
        VitaBridgePrefs(app).setCloudEnabled(true)
        return client to session
    }

    @Test
    fun signOutEndsTheSessionOnTheServerAndOnThePhone() {
        val (client, session) = signUp("lee@example.org")

        val activity = Robolectric.buildActivity(VitaBridgeAccountActivity::class.java).setup().get()
        val signOut = activity.getString(R.string.vb_cloud_sign_out)
        val capsules = ArrayList<View>()
        // Collects, in tree order, every shown TextView whose text is the sign-out label.
        fun walk(v: View) { if (v is TextView && v.isShown && v.text.toString() == signOut) capsules += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(activity.window.decorView)
        // The last match in tree order is used when the label appears more than once.
        var target = capsules.last()
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        ShadowLooper.idleMainLooper()
        // button1 is the dialog's positive button and confirms the sign-out.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        // Waits at most 200 × 50 ms, about 10 s; the loop exits without failing, so a timeout
        // shows up in the asserts below.
        for (attempt in 0 until 200) {
            ShadowLooper.idleMainLooper()
            if (VitaBridgeSecretStore(app).cloudV1Session() == null) break
            Thread.sleep(50)
        }

        assertNull(VitaBridgeSecretStore(app).cloudV1Session())
        assertFalse(VitaBridgePrefs(app).cloudEnabled)
        // The old access token must now get HTTP 401, proving the server ended the session too; if
        // the call succeeded, refused would be null and the cast would throw.
        val refused = runCatching { client.executeJson("GET", "/v1/mcp/tokens", session.accessToken) }.exceptionOrNull()
        assertEquals(401, (refused as VitaBridgeCloudClient.ApiException).httpCode)
    }

    @Test
    fun rotatingTheKeyAfterTheAccessTokenExpiredKeepsTheRefreshedSession() {
        val (client, session) = signUp("kim@example.org")
        val activity = Robolectric.buildActivity(VitaBridgeAccountActivity::class.java).setup().get()
        // With the access tokens expired first, the rotation has to go through a refreshed
        // session.
        CloudServerStandIn.expireAccessTokens()

        // The rotate row's capsule is the last child of the row that holds its title.
        val title = activity.getString(R.string.vb_cloud_rotate_token)
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString() == title) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var row = find(activity.window.decorView)!!
        // Climbs until it reaches a group whose last child has a click listener; that child is the
        // rotate capsule.
        while ((row as? ViewGroup)?.let { it.getChildAt(it.childCount - 1).hasOnClickListeners() } != true) row = row.parent as View
        (row as ViewGroup).getChildAt(row.childCount - 1).performClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        for (attempt in 0 until 200) {
            ShadowLooper.idleMainLooper()
            // The rotation counts as done once the stored MCP token differs from the one made at
            // sign-up.
            if (VitaBridgeSecretStore(app).cloudV1Session()?.mcpToken != session.mcpToken) break
            Thread.sleep(50)
        }

        val stored = VitaBridgeSecretStore(app).cloudV1Session()!!
        assertNotEquals(session.mcpToken, stored.mcpToken)
        // This call passes only if the stored access token is one the server still accepts; a
        // refusal throws ApiException, as the sign-out test shows.
        client.executeJson("GET", "/v1/mcp/tokens", stored.accessToken)
    }
}
