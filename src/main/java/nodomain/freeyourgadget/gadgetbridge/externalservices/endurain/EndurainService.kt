/*
 * The Endurain fitness service: the user logs in through the server's OAuth page in the browser
 * (authorization code with PKCE); the redirect comes back to ExternalServiceOAuthCallbackActivity,
 * which hands it here to exchange the code for tokens, kept encrypted in EndurainTokenManager.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices.endurain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import nodomain.freeyourgadget.gadgetbridge.externalservices.AuthStyle
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalService
import nodomain.freeyourgadget.vitabridge.R
import org.slf4j.LoggerFactory

/**
 * Holds no tokens itself: each call builds a new EndurainTokenManager over the TOKEN_FILE store,
 * so the tokens, the login state and the verifier stay in that store between opening the browser
 * and the callback.
 */
object EndurainService : ExternalService {
    const val ID = "endurain"
    const val TOKEN_FILE = "endurain_tokens"
    /**
     * The host of this URI is ID, and the same constant is sent in the authorize request and again
     * in the code exchange, where OAuth requires the two to match.
     */
    const val REDIRECT_URI = "vitabridge://$ID/callback"

    private val LOG = LoggerFactory.getLogger(EndurainService::class.java)
    /**
     * Only the listener from the latest refreshStatus call is kept; the login callback runs it on
     * the main thread once the token exchange ends.
     */
    private var statusListener: Runnable? = null

    override fun getId(): String = ID

    override fun getNameRes(): Int = R.string.endurain

    override fun getAuthStyle(): AuthStyle = AuthStyle.LOGIN

    fun tokens(context: Context) = EndurainTokenManager(context, TOKEN_FILE)

    /**
     * A stored refresh token counts as logged in even when the access token has expired; a refresh
     * the server refuses clears the store, which turns this false.
     */
    override fun isLoggedIn(context: Context): Boolean = tokens(context).refreshToken != null

    override fun refreshCredentials(context: Context): Boolean {
        // With no server URL there is nothing to refresh against, so this reports failure.
        val server = serverUrl() ?: return false
        return try {
            // A network failure is logged and returns false with the tokens kept, while a refusal
            // has already cleared them inside refresh.
            tokens(context).refresh(server)
        } catch (e: IOException) {
            LOG.warn("Refreshing the Endurain login failed", e)
            false
        }
    }

    override fun refreshStatus(context: Context, onChange: Runnable) {
        statusListener = onChange
        // Runs the listener at once so the caller shows the current status before any login
        // finishes.
        onChange.run()
    }

    /** Opens the server's login page in the browser, with a fresh state and PKCE verifier. */
    override fun showSetup(fragment: Fragment) {
        val context = fragment.requireContext()
        val server = serverUrl()
        if (server.isNullOrBlank()) {
            Toast.makeText(context, R.string.service_server_missing, Toast.LENGTH_SHORT).show()
            return
        }
        // State and verifier are separate random values, each 32 random bytes as base64url without
        // padding or wrapping, which gives 43 characters.
        val state = randomToken()
        val verifier = randomToken()
        // commit() writes synchronously, so both values are stored before the browser opens;
        // onLoginCallback reads them back from this store.
        tokens(context).preferences.edit().putString("login_state", state).putString("login_verifier", verifier).commit()
        // S256 challenge: the SHA-256 of the verifier's bytes as base64url without padding (a
        // 32-byte digest gives 43 characters). Only the verifier itself is sent later, in the code
        // exchange.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        val authorize = Uri.parse("$server/api/v1/oauth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", EndurainTokenManager.CLIENT_ID)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build()
        fragment.startActivity(Intent(Intent.ACTION_VIEW, authorize))
    }

    /** Exchanges the callback's code for tokens when its state is the one this login sent. */
    override fun onLoginCallback(context: Context, callback: Uri) {
        val server = serverUrl() ?: return
        val store = tokens(context)
        val state = store.preferences.getString("login_state", null)
        val verifier = store.preferences.getString("login_verifier", null)
        val code = callback.getQueryParameter("code")
        // A missing stored state or verifier means no login is pending here, for example because
        // its callback was already handled; a different state rejects a redirect that this login
        // did not send.
        if (state == null || verifier == null || code == null || callback.getQueryParameter("state") != state) {
            LOG.error("Endurain login callback without a code or with another state")
            Toast.makeText(context, R.string.service_invalid_oauth_callback, Toast.LENGTH_SHORT).show()
            return
        }
        // Removed before the exchange, so a second delivery of the same callback is rejected
        // above.
        store.preferences.edit().remove("login_state").remove("login_verifier").commit()
        // The token request is blocking network I/O, so it runs on its own thread; the toast and
        // the status listener are posted back to the main looper.
        Thread {
            val loggedIn = try {
                store.exchangeCode(server, code, REDIRECT_URI, verifier)
            } catch (e: IOException) {
                LOG.error("Endurain token exchange failed", e)
                false
            }
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, if (loggedIn) R.string.service_logged_in else R.string.service_login_failed, Toast.LENGTH_SHORT).show()
                statusListener?.run()
            }
        }.start()
    }

    /**
     * Clears only the local store and sends nothing to the server, so this returns true in every
     * case.
     */
    override fun logout(context: Context): Boolean {
        tokens(context).clear()
        return true
    }

    private fun randomToken(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
}
