/*
 * The Endurain service's credentials in their encrypted store: the access token with its expiry
 * and the refresh token of an OAuth login, and, while a login runs, its state and PKCE verifier.
 * The tokens are exchanged and refreshed at the server's OAuth token endpoint; a refresh token the
 * server refuses ends the login.
 */
package nodomain.freeyourgadget.gadgetbridge.externalservices.endurain

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceTokenStore
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class EndurainTokenManager(context: Context, fileName: String) : ExternalServiceTokenStore(context, fileName) {
    val accessToken: String? get() = preferences.getString("access_token", null)
    val refreshToken: String? get() = preferences.getString("refresh_token", null)

    /**
     * Refreshes the access token when it has expired (or expires within a minute), then runs
     * [onDone]. A failed or refused refresh leaves no valid access token; [onDone] runs anyway.
     */
    fun performTokenRefresh(server: String, onDone: Runnable) {
        if (refreshToken != null && preferences.getLong("expires_at", 0L) - 60_000L < System.currentTimeMillis()) {
            try {
                refresh(server)
            } catch (e: IOException) {
                LOG.warn("Refreshing the Endurain token failed", e)
            }
        }
        onDone.run()
    }

    /**
     * Asks the server for a new access token with the refresh token. Returns false when the server
     * refused it: the login has then ended and the tokens are removed.
     */
    @Throws(IOException::class)
    fun refresh(server: String): Boolean {
        val token = refreshToken ?: return false
        val reply = requestToken(server, FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", token)
            .add("client_id", CLIENT_ID)
            .build())
        if (reply == null) {
            LOG.warn("Endurain refused the refresh token, logging out")
            clear()
            return false
        }
        store(reply)
        return true
    }

    /** Exchanges the authorization [code] of a login callback for tokens; false when refused. */
    @Throws(IOException::class)
    fun exchangeCode(server: String, code: String, redirectUri: String, verifier: String): Boolean {
        val reply = requestToken(server, FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("redirect_uri", redirectUri)
            .add("client_id", CLIENT_ID)
            .add("code_verifier", verifier)
            .build()) ?: return false
        store(reply)
        return true
    }

    /** The token reply, or null when the server answered 400 or 401 (grant refused). */
    private fun requestToken(server: String, form: FormBody): JSONObject? {
        val request = Request.Builder().url("$server/api/v1/oauth/token").post(form).build()
        HTTP.newCall(request).execute().use { response ->
            if (response.code == 400 || response.code == 401) return null
            if (!response.isSuccessful) throw IOException("Endurain token endpoint answered ${response.code}")
            return JSONObject(response.body.string())
        }
    }

    private fun store(reply: JSONObject) {
        preferences.edit()
            .putString("access_token", reply.getString("access_token"))
            .putString("refresh_token", reply.optString("refresh_token").ifEmpty { refreshToken })
            .putLong("expires_at", System.currentTimeMillis() + reply.optLong("expires_in", 3600L) * 1000L)
            .commit()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    companion object {
        const val CLIENT_ID = "vitabridge"
        private val HTTP = OkHttpClient.Builder().followRedirects(false).connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }
}
