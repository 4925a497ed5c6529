/*
 * Runs VitaBridgeCloudClient against CloudServerStandIn, which is reset before every test so that
 * accounts and codes do not carry over. The tests cover registration with an emailed code, token
 * refresh through the secret store, and the mapping of server, network and size errors to
 * DeliveryOutcome values with a SinkErrorKind.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.CloudServerStandIn
import standins.StandIns

@RunWith(RobolectricTestRunner::class)
class VitaBridgeCloudClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var client: VitaBridgeCloudClient

    @Before
    fun start() {
        StandIns.start(context)
        CloudServerStandIn.reset()
        // The !! throws if "vb_cloud_server" is unset, so StandIns.start must run first.
        client = VitaBridgeCloudClient(PreferenceManager.getDefaultSharedPreferences(context).getString("vb_cloud_server", null)!!)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndTheNewTokensStored() {
        client.sendEmailCode("ann@example.org", "register", null, "en")
        // mailbox returns the code sent to that address; registering with a mixed-case address
        // yields a lower-case emailFull.
        val session = client.registerWithEmail("Ann@Example.org", CloudServerStandIn.mailbox("ann@example.org")!!, "secret-pass", "UTC", "Pixel", null)
        assertEquals("ann@example.org", session.emailFull)
        val store = VitaBridgeSecretStore(context)
        // The session is saved first so that executeWithAutoRefresh has a stored session to
        // replace with the rotated tokens.
        store.saveCloudV1Session(session)

        CloudServerStandIn.expireAccessTokens()
        // The first try fails on the expired token; the client refreshes once, retries the block
        // with the new token, and writes the new tokens to the store.
        val keys = client.executeWithAutoRefresh(store, session) { token -> client.executeJson("GET", "/v1/mcp/tokens", token) }
        assertEquals(1, keys!!.getJSONArray("tokens").length())
        assertNotEquals(session.accessToken, store.cloudV1Session()!!.accessToken)
        // The old refresh token was used up by the rotation.
        val stale = runCatching { client.executeJson("POST", "/v1/auth/refresh", body = """{"refresh_token":"${session.refreshToken}"}""") }
        // The cast fails the test if refresh throws anything other than ApiException.
        assertEquals(401, (stale.exceptionOrNull() as VitaBridgeCloudClient.ApiException).httpCode)
    }

    @Test
    fun serverErrorsBecomeRetryableOrPermanentOutcomes() {
        val wrongPassword = runCatching { client.loginWithEmail("nobody@example.org", "whatever1", "Pixel") }.exceptionOrNull() as Exception
        // A failed login maps to a permanent AUTH failure, not a retryable one.
        val auth = VitaBridgeCloudClient.outcomeFromThrowable(null, wrongPassword)
        assertTrue(auth is DeliveryOutcome.PermanentFailure && auth.errorKind == SinkErrorKind.AUTH)

        client.sendEmailCode("bo@example.org", "register", null, "en")
        // A second code request straight after the first is refused with code_cooldown and a
        // positive retry-after, which maps to a retryable failure.
        val cooldown = runCatching { client.sendEmailCode("bo@example.org", "register", null, "en") }.exceptionOrNull() as VitaBridgeCloudClient.ApiException
        assertEquals("code_cooldown", cooldown.errorCode)
        assertTrue(cooldown.retryAfterSeconds!! > 0)
        assertTrue(VitaBridgeCloudClient.outcomeFromThrowable(null, cooldown) is DeliveryOutcome.RetryableFailure)

        // An IOException maps to a retryable NETWORK failure.
        val offline = VitaBridgeCloudClient.outcomeFromThrowable(null, IOException("refused"))
        assertTrue(offline is DeliveryOutcome.RetryableFailure && offline.errorKind == SinkErrorKind.NETWORK)
        // 1_048_577 characters is 1024 * 1024 + 1, one over a mebibyte; the resulting exception
        // maps to a permanent failure.
        val tooLarge = runCatching { client.ingest("any", "x".repeat(1_048_577)) }.exceptionOrNull() as Exception
        assertTrue(VitaBridgeCloudClient.outcomeFromThrowable(null, tooLarge) is DeliveryOutcome.PermanentFailure)
    }
}
